/*
 * Title-less dialog with two buttons. The first sends a post or tweet action and the second a
 * logout action to whichever listeners were passed, and each press then dismisses the dialog. The
 * constructor records which service the dialog serves in IS_FACEBOOK and IS_TWITTER and hands a
 * private preferences file to PersistentUtil.init. onCreate reads stored flags through
 * PersistentUtil and greys out the logout button with black text when the served service has no
 * stored session.
 */
package net.jalrenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import net.jalrenex.R;
import net.jalrenex.util.PersistentUtil;

public class FacebookTwitterShareOptionsDialog extends Dialog {
	
	private final FacebookActionListener facebookActionListener;
	private final TwitterActionListener twitterActionListener;
	
	/**
	 * When both listeners are given, the Twitter branch runs last, so IS_TWITTER ends true and
	 * IS_FACEBOOK false; when neither is given, both stay false.
	 */
	public boolean IS_FACEBOOK;
	public boolean IS_TWITTER;

	public FacebookTwitterShareOptionsDialog(final Context context,
									final FacebookActionListener facebookActionListener,
									final TwitterActionListener twitterActionListener) {
		super(context);
		if (facebookActionListener != null) {
			this.facebookActionListener = facebookActionListener;
			IS_FACEBOOK = true;
			IS_TWITTER = false;
		} else {
			this.facebookActionListener = null;
		}
		if (twitterActionListener != null) {
			this.twitterActionListener = twitterActionListener;
			IS_FACEBOOK = false;
			IS_TWITTER = true;
		} else {
			this.twitterActionListener = null;
		}
		// Android requires window features to be requested before content is added; the
		// constructor runs before onCreate calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		PersistentUtil.init(context.getSharedPreferences("FACEBOOK_TWITTER_SETTINGS_TAG", Context.MODE_PRIVATE));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_twitter_share_option_dialog);
		
		final Button post_tweet = (Button) findViewById(R.id.facebook_share_dialog_btn_post);
		final Button logout = (Button) findViewById(R.id.facebook_share_dialog_btn_logout);
		
		// A missing key reads as false, so logout is disabled until the flag has been stored as
		// true.
		if (IS_FACEBOOK && !PersistentUtil.getBoolean("IS_SESSION_VALID", false)) {
			logout.setTextColor(Color.BLACK);
			logout.setEnabled(false);
		}
		
		if (IS_TWITTER && !PersistentUtil.getBoolean("TWITTER_AUTHENTICATED", false)) {
			logout.setTextColor(Color.BLACK);
			logout.setEnabled(false);
		}
		
		// Both listeners are called if both were supplied; the flags only decide whether logout is
		// enabled.
		post_tweet.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				if (facebookActionListener != null) {
					facebookActionListener.onFacebookAction(FacebookAction.POST);
				}
				if (twitterActionListener != null) {
					twitterActionListener.onTwitterAction(TwitterAction.TWEET);
				}
				FacebookTwitterShareOptionsDialog.this.dismiss();
			}
		});
		
		logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (facebookActionListener != null) {
					facebookActionListener.onFacebookAction(FacebookAction.LOGOUT);
				}
				if (twitterActionListener != null) {
					twitterActionListener.onTwitterAction(TwitterAction.LOGOUT);
				}
				FacebookTwitterShareOptionsDialog.this.dismiss();
			}
		});
	}
	
	public enum FacebookAction {
		POST,
		LOGOUT
	}
	
	public interface FacebookActionListener {
		public void onFacebookAction(final FacebookAction action);
	}
	
	public enum TwitterAction {
		TWEET,
		LOGOUT
	}
	
	public interface TwitterActionListener {
		public void onTwitterAction(final TwitterAction action);
	}

}
