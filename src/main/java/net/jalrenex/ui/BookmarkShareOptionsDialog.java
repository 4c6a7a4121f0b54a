/*
 * Shows a title-less dialog that asks where to share a bookmark, and sends the pick to the
 * ActionListener passed in. Each of the three buttons calls onAtion with its constant, then
 * dismiss. Closing by back or an outside touch reports nothing.
 */
package net.jalrenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import net.jalrenex.R;

public class BookmarkShareOptionsDialog extends Dialog {
    
    
    public static enum Action { 
        FACEBOOK,
        TWITTER,
        SHARE
    }
    
    private final ActionListener actionListener;
    
    public BookmarkShareOptionsDialog(final Context context, final ActionListener al) {
        super(context);
        // Not null-checked, so a null listener throws only on a tap.
        actionListener = al;
        // Has to precede setContentView in onCreate, because features can't be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);                
    }

    public static interface ActionListener {
        public void onAtion(Action action);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_share_option_dialog);
        
        findViewById(R.id.btn_bShareDialog_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports first and dismisses second. If the listener throws, the dialog stays up.
                actionListener.onAtion(Action.FACEBOOK);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bShareDialog_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.TWITTER);
                dismiss();
            }
        });
        
        findViewById(R.id.btn_bShareDialog_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.SHARE);
                dismiss();
            }
        });
    }

}
