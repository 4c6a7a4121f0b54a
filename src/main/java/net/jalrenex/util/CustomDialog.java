/*
 * Fills an AlertDialog with a text and one OK button and shows it; the back key or a tap outside
 * also closes it, and nothing is reported back to the caller.
 */
package net.jalrenex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message box; onBuildingCustomDialog builds and shows a pop-up with a long, scrolling text and a close button.
 */
public class CustomDialog extends AlertDialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public void onBuildingCustomDialog(String message) {
        setMessage(message);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // a button with no listener just dismisses the dialog
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        show();
    }
}
