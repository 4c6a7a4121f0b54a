/*
 * Static relay for Facebook login results. Listeners register with addAuthListener, and
 * onLoginSuccess or onLoginError calls each of them in registration order on the calling thread.
 */
package net.jalrenex.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalrenex.util.LogService;

/**
 * Passes Facebook login events on to the registered listeners.
 */
public class SessionEvents {

    private static final String TAG = SessionEvents.class.getSimpleName();

    /**
     * Copy-on-write, so a listener can be added while an event is being delivered without breaking
     * the loop; the new listener is not called for the event in progress.
     */
    private static final List<AuthListener> authListeners = new CopyOnWriteArrayList<AuthListener>();

    public interface AuthListener {
        public void onAuthSucceed();

        public void onAuthFail(String error);
    }

    public static void addAuthListener(AuthListener listener) {
        authListeners.add(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : authListeners) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : authListeners) {
            listener.onAuthFail(error);
        }
    }

    /**
     * Nothing listens for logout here; the event is only logged.
     */
    public static void onLogoutBegin() {
        LogService.log(TAG, "logout begin");
    }
}
