/*
 * Shows a title-less dialog with one button per color plus a remove-filter button, and reports the
 * tapped button to the ActionListener given at construction as an Action constant. Each click
 * handler calls onAtion first and dismiss second. So the listener runs while the dialog is still
 * on screen, and the dialog closes only after the listener returns. Nothing else is stored, and no
 * result is kept after dismissal.
 */
package net.jalrenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import net.jalrenex.R;

public class BookmarkColorFilterOptionsDialog extends Dialog {
    
    /**
     * Nine constants with ELIMINATE first, so each color's ordinal here is one higher than the
     * same name in BookmarkColorOptionsDialog.Action: ROSU is 1 here and 0 there. Code that maps
     * colors by ordinal must not mix the two enums.
     */
    public static enum Action { 
        ELIMINATE,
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
     * Not null-checked: a null listener throws on the first button tap, not at construction.
     */
    private final ActionListener actionListener;
    
    public BookmarkColorFilterOptionsDialog(final Context context, final ActionListener al) {
        super(context);
        actionListener = al;
        // requestWindowFeature must run before any content view is set, and onCreate sets one
        // later, so the call sits in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);                
    }

    public static interface ActionListener {
        public void onAtion(Action action);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold every button id looked up below. For a missing id, findViewById
        // returns null and the setOnClickListener call throws inside onCreate.
        setContentView(R.layout.bookmark_color_filter_dialog);
        
        // remove filter button 
        findViewById(R.id.btn_bDialog_elimina_filtru).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only action that names no color. Like every other handler, it reports first
                // and then dismisses.
                actionListener.onAtion(Action.ELIMINATE);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bDialog_rosu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
