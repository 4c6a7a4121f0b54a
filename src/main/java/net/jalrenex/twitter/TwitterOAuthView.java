/*
 * Runs a Twitter OAuth 1.0a sign-in inside a WebView as two background steps joined by a page
 * redirect. start builds a twitter4j client and launches RequestTokenTask, which keeps its token
 * in requestToken and loads that token's authorization URL into the view. When the page moves to a
 * URL that begins with callbackUrl, the web client passes it to onCallback, which reads the
 * verifier and launches AccessTokenTask; that task reports success or failure to the listener. The
 * fields hold the state these steps share, and close clears listener so that late results are
 * dropped.
 */
package net.jalrenex.twitter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.jalrenex.util.LogService;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * WebView that runs the Twitter OAuth 1.0a flow: gets a request token, shows the authorization
 * page, catches the redirect to the callback URL to read oauth_verifier, then gets the access
 * token. Network calls run off the UI thread; the listener is called on the UI thread.
 */
public class TwitterOAuthView extends WebView {
    private static final String TAG = TwitterOAuthView.class.getSimpleName();

    public enum Result {
        REQUEST_TOKEN_ERROR, AUTHORIZATION_ERROR, ACCESS_TOKEN_ERROR
    }

    public interface Listener {
        void onSuccess(TwitterOAuthView view, AccessToken accessToken);

        void onFailure(TwitterOAuthView view, Result result);
    }

    private Twitter twitter;
    /**
     * Set on the UI thread by RequestTokenTask.onPostExecute before the page loads, so it is in
     * place when AccessTokenTask reads it.
     */
    private RequestToken requestToken;
    private String callbackUrl;
    private boolean dummyCallbackUrl;
    private Listener listener;
    /**
     * Makes onCallback start the access step at most once per start, because both
     * shouldOverrideUrlLoading and onPageStarted can report the same callback URL.
     */
    private boolean callbackHandled;
    /**
     * The step now running, kept so that close can cancel it.
     */
    private AsyncTask<?, ?, ?> task;

    public TwitterOAuthView(Context context) {
        super(context);
        // Scripts are switched on for the authorization page that RequestTokenTask loads.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new OAuthWebViewClient());
    }

    /**
     * @param dummyCallbackUrl true when the callback URL is not a real page: it is never loaded
     */
    public void start(String consumerKey, String consumerSecret, String callbackUrl, boolean dummyCallbackUrl,
            Listener listener) {
        this.callbackUrl = callbackUrl;
        this.dummyCallbackUrl = dummyCallbackUrl;
        this.listener = listener;
        // Reset here so a view that already finished one sign-in can take the callback again when
        // it is started anew.
        callbackHandled = false;
        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(consumerKey, consumerSecret);
        task = new RequestTokenTask().execute();
    }

    /**
     * Stops the running step and the page; the listener is not called afterwards.
     */
    public void close() {
        if (task != null) {
            // A cancelled AsyncTask does not run onPostExecute, and cancel(true) also interrupts
            // the worker thread while the network call is under way.
            task.cancel(true);
            task = null;
        }
        listener = null;
        stopLoading();
        destroy();
    }

    private boolean isCallback(String url) {
        return callbackUrl != null && url != null && url.startsWith(callbackUrl);
    }

    private void onCallback(String url) {
        // After close the listener is null, so a redirect that arrives late starts no token step.
        if (callbackHandled || listener == null) {
            return;
        }
        callbackHandled = true;
        String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
        if (verifier == null) {
            // Redirected without a verifier, e.g. the user denied access.
            listener.onFailure(this, Result.AUTHORIZATION_ERROR);
            return;
        }
        task = new AccessTokenTask().execute(verifier);
    }

    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isCallback(url)) {
                onCallback(url);
                // true keeps the WebView from loading a dummy callback URL; false lets a real
                // callback page load while the token step runs.
                return dummyCallbackUrl;
            }
            return false;
        }

        // Redirects that do not pass through shouldOverrideUrlLoading (e.g. after a form POST).
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isCallback(url)) {
                if (dummyCallbackUrl) {
                    // Loading has already begun at this point, so a dummy page is halted here
                    // rather than refused.
                    view.stopLoading();
                }
                onCallback(url);
                return;
            }
            super.onPageStarted(view, url, favicon);
        }
    }

    private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
        @Override
        protected RequestToken doInBackground(Void... params) {
            try {
                // Runs on the worker thread; a null result stands for any failure, since the
                // listener gets no exception.
                return twitter.getOAuthRequestToken(callbackUrl);
            } catch (TwitterException e) {
                LogService.err(TAG, "request token: " + e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(RequestToken token) {
            if (listener == null) {
                return;
            }
            if (token == null) {
                listener.onFailure(TwitterOAuthView.this, Result.REQUEST_TOKEN_ERROR);
                return;
            }
            requestToken = token;
            loadUrl(token.getAuthorizationURL());
        }
    }

    private class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {
        @Override
        protected AccessToken doInBackground(String... verifier) {
            try {
                // verifier[0] is the single argument passed to execute in onCallback.
                return twitter.getOAuthAccessToken(requestToken, verifier[0]);
            } catch (TwitterException e) {
                LogService.err(TAG, "access token: " + e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(AccessToken accessToken) {
            if (listener == null) {
                return;
            }
            if (accessToken == null) {
                listener.onFailure(TwitterOAuthView.this, Result.ACCESS_TOKEN_ERROR);
            } else {
                listener.onSuccess(TwitterOAuthView.this, accessToken);
            }
        }
    }
}
