/*
 * Shares a link to the user's Facebook feed through the Facebook Android SDK, and logs the user
 * out. share posts at once when a stored session is valid, and otherwise runs the login dialog
 * first. Login success flows through SessionEvents to SessionListener, which saves the session.
 * Posting and logout run asynchronously, with results shown as toasts, a progress dialog held in
 * the dialog field, and a session flag kept in PersistentUtil.
 */
package net.jalrenex.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.util.LogService;
import net.jalrenex.util.PersistentUtil;

public class FacebookHelper 
{
	public static boolean onActivityResult = false;
	public final String TAG = this.getClass().getSimpleName();	
	private Context context;
	private Facebook facebook;	
	private AsyncFacebookRunner asyncFacebookRunner;	
	private volatile SessionListener mSessionListener;
	private Handler mHandler;	
	protected ProgressDialog dialog = null;
	
	/**
	 * Restores any saved session and registers the session listener before first use. The Handler
	 * is bound to the constructing thread's Looper, so the helper should be built on the UI
	 * thread.
	 */
	public FacebookHelper (Context mContext) 
	{
        context = mContext;
        facebook = new Facebook("YOUR_FACEBOOK_APP_ID") ;
        asyncFacebookRunner = new AsyncFacebookRunner(facebook);	        
        mSessionListener = new SessionListener();	        
        mHandler = new Handler();
        
        SessionStore.restore(facebook , context);
        SessionEvents.addAuthListener(mSessionListener);
        PersistentUtil.init(context.getSharedPreferences("FACEBOOK_TWITTER_SETTINGS_TAG", Context.MODE_PRIVATE));
    }
	
	/**
	 * Does nothing when no dialog was created or it is already hidden, so every callback may call
	 * it.
	 */
	private void dismissLoader()
	{
		if(dialog != null && dialog.isShowing()) dialog.dismiss();
	}
	
	/**
	 * context must be an Activity for the login path, because of the cast. On login success the
	 * dialog listener's onComplete fires onLoginSuccess first, then the flag is set and the post
	 * starts.
	 */
	public void share(final String link)
	{		
		onActivityResult = true;
		if (facebook.isSessionValid()) {
			asyncPost(link);
        } else {
        	facebook.authorize(((Activity)context), Constants.FACEBOOK_PERMISSIONS, -1, new LoginDialogListener()
        	{
	            @Override
	            public void onComplete (Bundle values) 
	            {
	                super.onComplete(values);
	                PersistentUtil.putBoolean("IS_SESSION_VALID", true);	                
	                asyncPost(link);
	            }
	        });
        }
	}
	
	
	public void logout() 
	{
        // onComplete dismisses the dialog and clears the stored flag; an error dismisses the dialog
        // and tells the user, as a failed post does.
        SessionEvents.onLogoutBegin();
    	// Stored in the field so the listener's dismissLoader closes this dialog on failure.
    	dialog = new ProgressDialog(context);
    	dialog.setMessage(context.getResources().getString(R.string.logging_out));
    	dialog.show();
        
        // Errors are passed to the shared listener, which posts its toast and dismissal through
        // mHandler.
        AsyncFacebookRunner.RequestListener logoutListener = new AsyncFacebookRunner.RequestListener() 
        {
            @Override
            public void onMalformedURLException (MalformedURLException e, Object state) { listener.onMalformedURLException(e, state); }
            @Override
            public void onIOException (IOException e, Object state) { listener.onIOException(e, state); }           
            @Override
            public void onFacebookError (FacebookError e, Object state) { listener.onFacebookError(e, state); }
            @Override
            public void onFileNotFoundException (FileNotFoundException e, Object state) { listener.onFileNotFoundException(e, state); }

			@Override
			public void onComplete (String response, Object state) 
			{
                dismissLoader();
                PersistentUtil.putBoolean("IS_SESSION_VALID", false);
                LogService.log(TAG, response);
                LogService.log(TAG, state + "");
                ((Activity) context).runOnUiThread(new Runnable() 
                {
					@Override
					public void run() {
						LogService.toast(context, context.getResources().getString(R.string.logged_out_successfully));	
					}
				});
                SessionStore.clear(context);
			}
        };
        asyncFacebookRunner.logout(context, logoutListener);
    }
	
	/**
	 * Turns login dialog outcomes into SessionEvents calls; a cancel is reported as a login error
	 * with a fixed message.
	 */
	private class LoginDialogListener implements Facebook.DialogListener {
	       
		@Override
        public void onComplete (Bundle values) {
            SessionEvents.onLoginSuccess();
        }  
        
		@Override
        public void onFacebookError (FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        @Override
        public void onError (DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }  
        
        @Override
        public void onCancel () {
            SessionEvents.onLoginError("Action Canceled");
        }
    }
	
	/**
	 * On login success saves the session through SessionStore and sets the stored flag; failures
	 * are ignored here.
	 */
	private class SessionListener implements SessionEvents.AuthListener 
	{
        @Override
        public void onAuthSucceed () {
            SessionStore.save(facebook, context);
            PersistentUtil.putBoolean("IS_SESSION_VALID", true);
        }

        @Override
        public void onAuthFail (String error) {}
    }	
	/**
	 * Shared result listener for posting, and for logout errors. Each callback posts its UI work
	 * to mHandler, so toasts and dialog dismissal run on the thread that built the helper.
	 */
	AsyncFacebookRunner.RequestListener listener = new AsyncFacebookRunner.RequestListener()
	{	
		@Override
		public void onMalformedURLException (MalformedURLException e, Object state) 
		{	
			mHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					dismissLoader();
					Toast.makeText (context, R.string.error_malformed_url, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		@Override
		public void onIOException (IOException e, Object state) 
		{			
			mHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					dismissLoader();
					Toast.makeText (context, R.string.an_error_occured_please_try_again_later, Toast.LENGTH_LONG).show();
				}
			});
		}
		@Override 
		public void onFileNotFoundException (FileNotFoundException e, Object state) 
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					dismissLoader();
					Toast.makeText (context, R.string.an_error_occured_please_try_again_later, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		@Override
		public void onFacebookError (final FacebookError e, Object state) 
		{			
			mHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					Toast.makeText (context, "ERROR: "+ e.getMessage(), Toast.LENGTH_LONG).show();
					dismissLoader();
				}
			});
		}
		
		@Override
		public void onComplete (String response, Object state) 
		{	
			mHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					Toast.makeText (context, R.string.posted_successfully, Toast.LENGTH_LONG).show();
					dismissLoader();
				}
			});
		}
	};
	
	/**
	 * Replaces the dialog field with an indeterminate, cancelable progress dialog. It then POSTs
	 * to me/feed with the link as the message, plus a fixed picture and a name and link from
	 * resources. The outcome comes back through listener.
	 */
	private void asyncPost(String link)
	{
		dialog = ProgressDialog.show(context, null, context.getString(R.string.posting_to_facebook_), true, true);			
		Bundle parameters	= new Bundle();
		parameters.putString ("message", link);
		parameters.putString ("picture", "http://www.app-host.example/android/facebook_app_icon.png");
		parameters.putString ("name", context.getResources().getString(R.string.facebookSubjectFooter));
		parameters.putString ("link", context.getResources().getString(R.string.ebiblia_ro));
		asyncFacebookRunner.request ("me/feed", parameters, "POST", listener, null);
	}
}
