/*
 * Shows a title-less dialog of bookmark actions and reports the tapped button to the
 * ActionListener passed in. The view, delete, cancel and share buttons each call onAtion with
 * their constant and then dismiss. Closing by back or an outside touch calls nothing, so the
 * listener hears CANCELED only from the cancel button.
 */
package net.jalrenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import net.jalrenex.R;

public class BookmarkOptionsDialog extends Dialog {
    
    
    public static enum Action { 
        DELETE, 
        VIEW, 
        CANCELED, 
        SHARE, 
        HIGHLIGHT
    }
    
    private final ActionListener actionListener;
    
    public BookmarkOptionsDialog(final Context context, final ActionListener al) {
        super(context);
        actionListener = al;
        // Runs before onCreate's setContentView, as window features must be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);                
    }

    public static interface ActionListener {
        public void onAtion(Action action);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ids used below must exist in this layout. A missing one makes findViewById return
        // null and onCreate throw.
        setContentView(R.layout.bookmarks_options_dialog);
        
        findViewById(R.id.btn_bDialog_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it can still use the showing dialog. A
                // throw from it leaves the dialog open.
                actionListener.onAtion(Action.VIEW);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bDialog_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.DELETE);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bDialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.CANCELED);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bDialog_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.SHARE);
                dismiss();
            }
        });
    }

}
