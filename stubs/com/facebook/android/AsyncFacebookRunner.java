// Stand-in for the legacy Facebook Android SDK's com.facebook.android.AsyncFacebookRunner: posts to the graph host.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AsyncFacebookRunner {
    private static final String GRAPH_URL = "http://graph.facebook.com/";

    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    /** Ends the session on a background thread and reports "true", as the SDK's logout does. */
    public void logout(Context context, final RequestListener listener) {
        // The SDK's logout also clears cookies and calls the server to expire the session; this
        // stub only resets the token and expiry locally.
        new Thread() {
            @Override
            public void run() {
                fb.setAccessToken(null);
                fb.setAccessExpires(0);
                listener.onComplete("true", null);
            }
        }.start();
    }

    /** Sends the params form-encoded on a background thread; the response body goes to the listener. */
    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(send(graphPath, parameters, httpMethod), state);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                }
            }
        }.start();
    }

    private String send(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        StringBuilder body = new StringBuilder();
        for (String key : parameters.keySet()) {
            append(body, key, parameters.getString(key));
        }
        if (fb.isSessionValid()) {
            append(body, "access_token", fb.getAccessToken());
        }
        // Unlike the SDK, which uses https and multipart bodies for POST and adds format=json,
        // this stub sends form-encoded parameters to a plain http host.
        HttpURLConnection conn = (HttpURLConnection) new URL(GRAPH_URL + graphPath).openConnection();
        try {
            conn.setRequestMethod(httpMethod);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void append(StringBuilder body, String key, String value) {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
