/*
 * Thin wrappers over android.util.Log with fixed levels, plus toasts that always run on the main
 * thread.
 */
package net.jalrenex.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Logging and toasts. Messages may be null; toast may be called from any thread.
 */
public class LogService {

    /** Switches debug logging (log) off; err and forceLog always log. */
    private static final boolean DEBUG = true;
    private static final String FORCE_TAG = "EBIBLIA";

    public static void log(String tag, String msg) {
        if (DEBUG) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void err(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void forceLog(String msg) {
        Log.i(FORCE_TAG, String.valueOf(msg));
    }

    public static void toast(Context ctx, final String msg) {
        if (ctx == null || msg == null) {
            return;
        }
        // The application context is used so that the toast holds no reference to an activity.
        final Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appCtx, msg, Toast.LENGTH_SHORT).show();
            }
        };
        // A toast must be made on a looper thread, so calls from other threads are posted to the
        // main looper and run later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
