// Stand-in for the legacy Facebook Android SDK's com.facebook.android.Facebook: signs in at once as one stand-in user.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {
    private static final String STAND_IN_TOKEN = "stand-in-user-token";
    private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

    private volatile String accessToken = null;
    private volatile long accessExpires = 0;

    /**
     * The appId is ignored; the SDK's constructor throws IllegalArgumentException when it is null.
     */
    public Facebook(String appId) {
    }

    /** A token is set and has not expired (0 = never expires). */
    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** No login dialog: the stand-in user is signed in and the listener completes on the calling thread. */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        // The permissions are ignored and all count as granted, where the SDK asks the user for
        // them.
        accessToken = STAND_IN_TOKEN;
        accessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf(SESSION_SECONDS));
        listener.onComplete(values);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
