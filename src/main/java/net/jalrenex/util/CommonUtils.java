/*
 * Static helpers for network checks, the choice of mirror, and the plain text of verses and their
 * ids. isOnline starts a probe thread and waits for it a bounded time. It then turns the value or
 * exception the probe left in a shared AtomicReference into a result or a rethrown exception.
 * verseCleanup and getParamFromObjectId are pure string functions.
 */
package net.jalrenex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

public class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();
    /** Connect and read timeout of the reachability probe, in ms. */
    private static final int PROBE_TIMEOUT = 3000;
    /** 1 = the first (Romanian) mirror, 2 = the second; fixed for the whole session. */
    private static final int CLOSEST_SERVER = TimeZone.getDefault().getID().startsWith("Europe/") ? 1 : 2;

    public static boolean hasNetworkConnection(Context ctx) {
        ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        NetworkInfo networkInfo = conn == null ? null : conn.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static int getClosestServer() {
        // Computed once when the class loads: a default zone such as Europe/Paris gives 1, while
        // America/Chicago or UTC gives 2.
        return CLOSEST_SERVER;
    }

    /**
     * Whether the server of url answers (any HTTP status below 500). The probe runs on a worker thread, so
     * this may be called on the UI thread; a timeout returns false so the caller falls back to the other
     * mirror.
     */
    public static boolean isOnline(Context ctx, final String url)
            throws SocketTimeoutException, UnknownHostException, ProtocolException {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Thread probe = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(PROBE_TIMEOUT);
                    con.setReadTimeout(PROBE_TIMEOUT);
                    con.setRequestMethod("HEAD");
                    // Any status below 500 counts as online: 200 or 404 give true, and 503 gives
                    // false.
                    result.set(con.getResponseCode() < 500);
                } catch (Exception e) {
                    result.set(e);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }, TAG);
        probe.start();
        try {
            // Connect and read may each take up to 3000 ms, so the wait is 2 × 3000 + 500 = 6500
            // ms; if it runs out, result is still null and the method returns false.
            probe.join(2 * PROBE_TIMEOUT + 500);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; result is read anyway and may still be
            // null.
            Thread.currentThread().interrupt();
        }
        Object r = result.get();
        if (r instanceof Boolean) {
            return (Boolean) r;
        }
        // Only these two exception types reach the caller; a timeout or any other error from the
        // probe falls through to the log line and false.
        if (r instanceof UnknownHostException) {
            throw (UnknownHostException) r;
        }
        if (r instanceof ProtocolException) {
            throw (ProtocolException) r;
        }
        LogService.log(TAG, url + " not reachable: " + r);
        return false;
    }

    /** Plain shareable verse text: Strong codes, verse markers and entities removed, whitespace collapsed. */
    public static String verseCleanup(String text) {
        if (text == null) {
            return "";
        }
        // Strips codes like |G1234¦, turns entities such as &amp; into spaces, drops the * and %
        // markers, then collapses whitespace: "word|H1234¦ &amp;  next*" becomes "word next".
        return text.replaceAll("\\|.\\d+\u00A6", "").replaceAll("&#?\\w+;", " ").replaceAll("[*%]", "")
                .replaceAll("\\s+", " ").trim();
    }

    public static String stripNote(String noteText) {
        return noteText == null ? "" : noteText.trim();
    }

    /** The index-th part of an id "book_chapter_verse", or null when there is no such part. */
    public static String getParamFromObjectId(String objectId, int index) {
        if (objectId == null) {
            return null;
        }
        String[] parts = objectId.split("_");
        // split drops trailing empty parts: for "1_3_16", index 2 gives "16", and index 3 or -1
        // gives null.
        return index >= 0 && index < parts.length ? parts[index] : null;
    }
}
