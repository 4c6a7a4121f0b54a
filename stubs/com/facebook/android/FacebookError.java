// Stand-in for the legacy Facebook Android SDK's com.facebook.android.FacebookError (error reported by the API).
package com.facebook.android;

/**
 * Only the message constructor is here; the SDK's FacebookError also has one taking an error type
 * and code.
 */
public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
