/*
 * Shows a title-less dialog of eight color buttons and passes the tapped one to the ActionListener
 * given at construction. Each handler calls onAtion before dismiss, so the listener still sees the
 * dialog showing, and dismiss runs only once the listener returns. Unlike the filter dialog, there
 * is no option to clear a choice, and there is no cancel button, so leaving by back or an outside
 * touch reports nothing.
 */
package net.jalrenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import net.jalrenex.R;

public class BookmarkColorOptionsDialog extends Dialog {
        
    /**
     * Ordinals run 0 to 7 in the listed order, from ROSU at 0 to ALBASTRU at 7. This is one less
     * than the same names in BookmarkColorFilterOptionsDialog.Action, which puts ELIMINATE first.
     */
    public static enum Action { 
        ROSU, 
        GALBEN, 
        VERDE, 
        MARO, 
        CARAMIZIU,
        PORTOCALIU, 
        GRI, 
        ALBASTRU
    }
    
    /**
     * Not null-checked. A null listener fails only when a button is tapped.
     */
    private final ActionListener actionListener;
    
    public BookmarkColorOptionsDialog(final Context context, final ActionListener al) {
        super(context);
        actionListener = al;
        // Must precede setContentView in onCreate. Window features can't be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);                
    }

    public static interface ActionListener {
        public void onAtion(Action action);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every id below must exist in this layout. findViewById would otherwise give null and the
        // listener assignment would throw.
        setContentView(R.layout.bookmarks_color_options_dialog);
        
        findViewById(R.id.btn_bDialog_rosu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports before dismissing. If the listener throws, the dialog stays open.
                actionListener.onAtion(Action.ROSU);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bDialog_galben).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.GALBEN);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bDialog_verde).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.VERDE);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bDialog_maro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.MARO);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bDialog_caramiziu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.CARAMIZIU);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bDialog_portocaliu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.PORTOCALIU);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bDialog_gri).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.GRI);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bDialog_albastru).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.ALBASTRU);
                dismiss();
            }
        });
        
    }

}
