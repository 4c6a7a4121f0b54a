/*
 * Routes each call on a dynamic proxy by method name: a clip change goes to the shared
 * ClipboardProxy, equals, hashCode and toString use the proxy's identity, and every other method
 * does nothing and returns null.
 */
package net.jalrenex.ui;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Handler behind the dynamic OnPrimaryClipChangedListener proxy built by ClipboardProxy: a clip
 * change is passed on to ClipboardProxy.fireEvent(). The Object methods answer for the proxy
 * itself, so the clipboard service can find it again when it is removed.
 */
public class ClipboardProxyListener implements InvocationHandler {

    private final ClipboardProxy clipboardProxy;

    public ClipboardProxyListener(ClipboardProxy clipboardProxy) {
        this.clipboardProxy = clipboardProxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if ("onPrimaryClipChanged".equals(name)) {
            clipboardProxy.fireEvent();
            return null;
        } else if ("equals".equals(name)) {
            // args[0] is the object compared with the proxy; only the proxy itself is equal.
            return proxy == args[0];
        } else if ("hashCode".equals(name)) {
            return System.identityHashCode(proxy);
        } else if ("toString".equals(name)) {
            // Uses the same identity hash as hashCode, giving for example
            // ClipboardProxyListener@1f.
            return ClipboardProxyListener.class.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
        return null;
    }
}
