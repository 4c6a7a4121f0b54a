// Stand-in for the view-inspector debug server com.sriramramani.droid.inspector.server.ViewServer: serves nothing.
package com.sriramramani.droid.inspector.server;

import android.app.Activity;
import android.content.Context;

public class ViewServer {
    private static final ViewServer INSTANCE = new ViewServer();

    /**
     * Ignores the context and starts no listening server, unlike the library in debuggable apps.
     */
    public static ViewServer get(Context context) {
        return INSTANCE;
    }

    public void addWindow(Activity activity) {
    }

    public void removeWindow(Activity activity) {
    }

    public void setFocusedWindow(Activity activity) {
    }
}
