/*
 * Wraps the system clipboard service for reading, writing and clearing text, and for hearing about
 * clip changes. The listener constructor registers a primary-clip listener by reflection on
 * HONEYCOMB and later. The proxy it registers is built around this object, and fireEvent reads the
 * clip and passes non-blank text to the ClipboardListener. Each call catches its exception and
 * logs it. Call destroy last, because it unregisters and then clears the held service.
 */
package net.jalrenex.ui;

import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Timer;

import net.jalrenex.util.LogService;

public class ClipboardProxy {
    /**
     * Held as Object and cast to android.text.ClipboardManager at each use. The service's
     * android.content.ClipboardManager extends that class, so the cast holds on every SDK level.
     */
    private Object clipboardManager;
    private ClipboardListener clipboardListener;
    private Object mPrimaryChangeListener;
    private Timer clipTimer;
    
    public static interface ClipboardListener {
        public void clipChanged(String text);
    }
    
    public ClipboardProxy(final Context ctx, ClipboardListener l) {
        super();
        clipboardListener = l;
        try {
            clipboardManager = ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            // Below HONEYCOMB, nothing is registered and fireEvent is never driven by a clip
            // change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                addListener();
            }
        } catch (Exception e) {
            LogService.err("ERROR", e.getMessage(), e);
        }
    }
    
    /**
     * Builds no listener and registers nothing. Only the text methods are of use on such an
     * instance.
     */
    public ClipboardProxy(final Context ctx) {
        super();
        clipboardManager = ctx.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    // Registers a primary clip listener through reflection, as the API is only available from SDK 11
    private void addListener() {
        try {
            // Reached through reflection because the listener interface and the add/remove methods
            // exist only from SDK 11. Any failure is logged, and mPrimaryChangeListener may then
            // be set although registration failed.
            final Class<?> cl = Class.forName("android.content.ClipboardManager$OnPrimaryClipChangedListener");
            mPrimaryChangeListener = Proxy.newProxyInstance(
                    cl.getClassLoader(), 
                    new Class[] { cl },
                    new ClipboardProxyListener(this));
            final Method m = clipboardManager.getClass().getMethod("addPrimaryClipChangedListener", cl);
            m.invoke(clipboardManager, mPrimaryChangeListener);
        } catch(Throwable e) {
            LogService.err("ERROR", e.getMessage(), e);
        }
    }

    public void fireEvent() {
        try {
            // If getText returns null, toString throws and the catch logs it. Whitespace-only text
            // such as "  " trims to length 0 and is not passed on.
            final String clipText = ((ClipboardManager) clipboardManager).getText().toString();
            if(clipText.trim().length() > 0) {
                clipboardListener.clipChanged(clipText);
            }
        } catch (Exception e) {
            LogService.err("ERROR", e.getMessage(), e);
        }
    }

    private long startTime;
    
    public void destroy() {
        try {
            // The timer branch runs only when the first condition fails. On HONEYCOMB and later
            // with no registered listener, the timer is left untouched.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mPrimaryChangeListener != null) {
                try {
                    final Method m = clipboardManager.getClass().getMethod("removePrimaryClipChangedListener", 
                        Class.forName("android.content.ClipboardManager$OnPrimaryClipChangedListener"));
                    m.invoke(clipboardManager, mPrimaryChangeListener);
                    
                    // Cleared only after a successful removal. After that, getText returns "" and
                    // hasText returns false through their catch blocks.
                    clipboardManager = null;
                } catch(Throwable e) {
                }
            } else if(clipTimer != null) {
                clipTimer.cancel();
                clipTimer = null;
            }
        } catch (Exception e) {
            LogService.err("ERROR", e.getMessage(), e);
        }
    }
    
    public String getText() {
        try {
            // hasText is checked first, so an empty clipboard gives "" rather than a null
            // dereference.
            return ((ClipboardManager) clipboardManager).hasText()?((ClipboardManager) clipboardManager).getText().toString():"";
        } catch (Exception e) {
            LogService.err("ERROR", e.getMessage(), e);
        }
        return "";
    }
    
    public boolean hasText() {
        try {
            return ((ClipboardManager) clipboardManager).hasText();
        } catch (Exception e) {
            LogService.err("ERROR", e.getMessage(), e);
        }
        return false;
    }

    public void clear() {
        try {
            ((ClipboardManager) clipboardManager).setText("");
        } catch (Exception e) {
            LogService.err("ERROR", e.getMessage(), e);
        }
    }
    
    public void setText(final String text) {
        // A null text is ignored without logging. To empty the clipboard, use clear.
        if(text != null) {
            try {
                ((ClipboardManager) clipboardManager).setText(text);
            } catch (Exception e) {
                LogService.err("ERROR", e.getMessage(), e);
            }
        }
    }
}
