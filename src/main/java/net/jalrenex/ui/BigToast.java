/*
 * Shows a toast built from the toast_layout view with the given title, at a chosen gravity and
 * offset, for a chosen duration. The three public show overloads only fill in defaults and pass on
 * to the private six-argument show, which inflates, fills and shows the toast; nothing is kept
 * between calls.
 */
package net.jalrenex.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import net.jalrenex.R;

/**
 * Methods to be used for showing a big toast on the 
 * middle of the screen. 
 * 
 */
public class BigToast {
    /**
     * Centers the toast with zero offsets but keeps the caller's duration.
     */
    public final static void show(final Activity ctx, final String title, final int duration) {
        BigToast.show(ctx, title, Gravity.CENTER, 0, 0, duration);
    }

    public final static void show(final Activity ctx, final String title) {
        BigToast.show(ctx, title, Gravity.CENTER, 0, 0);
    }

    /**
     * Keeps the caller's placement and defaults the duration to Toast.LENGTH_SHORT.
     */
    public final static void show(final Activity ctx, final String title, final int gravity, final int padded_x,
            final int padded_y) {
        BigToast.show(ctx, title, gravity, padded_x, padded_y, Toast.LENGTH_SHORT);
    }

    private final static void show(final Activity ctx, final String title, final int gravity, final int padded_x,
            final int padded_y, final int duration) {
        LayoutInflater inflater = ctx.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)ctx.findViewById(R.id.toast_layout_root));
        TextView text = (TextView)layout.findViewById(R.id.text);
        text.setText(title);
        // The toast is built on the application context, while its view comes from the activity's
        // own inflater.
        Toast toast = new Toast(ctx.getApplicationContext());
        toast.setGravity(gravity, padded_x, padded_y);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }
}
