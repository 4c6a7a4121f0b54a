/*
 * Hosts a TwitterOAuthView that runs the Twitter login. On success it saves the token pair and
 * flags through PersistentUtil, builds tweet text from the bookmark passed in the intent, posts
 * it, and closes. onCreate must run PersistentUtil.init before the success callback writes
 * settings. onResume starts the login only once per instance.
 */
package net.jalrenex.twitter;

import android.app.Activity;
import android.os.Bundle;

import net.jalrenex.db.entity.Bookmark;
import net.jalrenex.util.LogService;
import net.jalrenex.util.PersistentUtil;

import twitter4j.auth.AccessToken;

public class TwitterOAuthActivity extends Activity implements TwitterOAuthView.Listener {
	private static final String TAG = TwitterOAuthActivity.class.getSimpleName();
	
	/**
	 * Guards against restarting login each time the activity resumes; a recreated instance resets
	 * it to false in onCreate and so starts again.
	 */
	private boolean oauthStarted;
	private TwitterOAuthView view;
	private Bookmark bookmark;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        
        view = new TwitterOAuthView(this);
        setContentView(view);
        oauthStarted = false;
        
        Bundle b = getIntent().getExtras();
    	if (b!= null) {
	        // The bookmark stays null when the intent carries no extras.
	        bookmark = (Bookmark) b.getSerializable("BOOKMARK");
    	}
    	
    	PersistentUtil.init(getSharedPreferences("FACEBOOK_TWITTER_SETTINGS_TAG", MODE_PRIVATE));
    }

	@Override
	protected void onResume() {
		
		super.onResume();

		LogService.log(TAG, " === Value of oauthStarted : " + oauthStarted);
		
		if (!oauthStarted) {
			oauthStarted = true;
			view.start("YOUR_TWITTER_CONSUMER_KEY", 
					"YOUR_TWITTER_CONSUMER_SECRET", 
					"http://www.someurl.com", true, this);
		}
	}

	@Override
	protected void onDestroy() {
		
		if (view != null) {
			view.close();
		}
		view = null;


		super.onDestroy();
	}

	@Override
	public void onSuccess(TwitterOAuthView view, AccessToken accessToken) {

		// These flags are stored before the token pair and the tweet.
		PersistentUtil.putBoolean("TWITTER_AUTHENTICATED", true);
		PersistentUtil.putBoolean("BACK_FROM_TWITTER_ACTIVITY", true);
		
		String token = accessToken.getToken();
		String tokenSecret = accessToken.getTokenSecret();
		
		PersistentUtil.putString("accessToken", token);
		PersistentUtil.putString("accessTokenSecret", tokenSecret);

		String cleanedText = TwitterUtils.customizeBookmarkText(bookmark); 
		LogService.log(TAG, "cleanedText : " + cleanedText);
		TwitterUtils.sendTweet(this, accessToken, cleanedText);
		
		// finish runs right after the tweet task is handed off; the send continues on its own
		// thread.
		finish();
	}

	@Override
	public void onFailure(TwitterOAuthView view, TwitterOAuthView.Result result) {
		// Failure only shows a toast and leaves the activity open.
		LogService.toast(this, "Failed due to " + result);
	}
}
