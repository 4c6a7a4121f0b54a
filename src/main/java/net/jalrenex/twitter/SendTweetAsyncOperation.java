/*
 * Posts one text status to Twitter through twitter4j on a background thread. It authenticates with
 * the app's consumer pair and the caller's access token, and reports the outcome through
 * TwitterListener.
 */
package net.jalrenex.twitter;

import android.os.AsyncTask;

import net.jalrenex.util.LogService;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class SendTweetAsyncOperation extends AsyncTask<String, Integer, Void> {
	private static final String TAG = SendTweetAsyncOperation.class.getSimpleName();
	
	private TwitterListener twitterListener;
	private AccessToken accessToken;
	
    public SendTweetAsyncOperation(TwitterListener twitterListener, AccessToken accessToken) {
    	this.twitterListener = twitterListener;
    	this.accessToken = accessToken;
    }

    @Override
    protected Void doInBackground(String... params) {
    	LogService.log(TAG, "doInBackground");
    	// Only the first argument is used; execute() with no arguments throws here.
    	String message = params[0];
        try {
            Twitter twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
            twitter.setOAuthAccessToken(accessToken);
            
			LogService.log(TAG, "message1 : " + message);
            twitter.updateStatus(message);
            
            LogService.log(TAG, "message2 : " + message);
			// Both listener callbacks run on the worker thread, not the UI thread, so any UI work
			// inside them must be posted back.
			twitterListener.onSuccess();
			LogService.log(TAG, "message3 : " + message);
        } catch (TwitterException e) {
        	twitterListener.onTwitterError(e);
        }
        return null;
    }

	public interface TwitterListener{
		void onSuccess();
		
		void onTwitterError(TwitterException e);
	}
}
