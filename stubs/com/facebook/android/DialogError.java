// Stand-in for the legacy Facebook Android SDK's com.facebook.android.DialogError (login dialog failure).
package com.facebook.android;

/**
 * Only a message is taken here; the SDK's DialogError also takes an error code and a failing URL.
 */
public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
