// Stand-in for BugSense's crash reporter com.bugsense.trace.BugSenseHandler: reports nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
    /**
     * The apiKey is ignored here.
     */
    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void closeSession(Context context) {
    }
}
