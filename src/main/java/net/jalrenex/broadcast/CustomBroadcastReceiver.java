/*
 * Reacts to system broadcasts. On low storage it marks storage unavailable in the shared
 * Constants, shows a toast and asks FileUtil to clear temporary files and re-resolve storage; on
 * storage OK it marks storage available again. For every received intent, unless the app is
 * flagged as backgrounded, it then checks the active network and, when a Wi-Fi or mobile
 * connection is up, waits 20 seconds before authorizing the saved user notes account.
 */
package net.jalrenex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.util.FileUtil;
import net.jalrenex.util.LogService;
import net.jalrenex.webservice.UserNotesApiUtil;

public class CustomBroadcastReceiver extends BroadcastReceiver
{
    
    private SharedPreferences settings;
    /****************** LogService Tag Name ***********/
    private static final String TAG = CustomBroadcastReceiver.class.getSimpleName();
    /*************** User Notes Email Address *********/
    private String email;
    
    @Override
    public void onReceive(final Context context, Intent intent)
    {
    	LogService.log( TAG , " ----------- broadcast receiver");
        
        // Everything below, including the network check, is skipped while the app is flagged as
        // backgrounded.
        if(Constants.APP_SENT_TO_BACKGROUND)
        	return;
        
        if(intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_LOW)){
        	Constants.STORAGE_AVAILABLE = false;
        	
        	// A failure in any of these steps is logged and the remaining steps are skipped; the
        	// storage flag above is already cleared by then.
        	try
        	{
        		Toast.makeText(context, context.getResources().getString(R.string.lowDiskSpace ), Toast.LENGTH_LONG).show();
        		
	        	FileUtil.clearTemp( context ); 
	        	
	        	FileUtil.releaseStorage();
	        	
	        	FileUtil.resolveStorage( context );
        	}
        	catch(Exception ex)
        	{
        		 LogService.err("CustomBroadcastReceiver", ex.getMessage(),ex);
        	}
        }
        else if(intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_OK)){
        	Constants.STORAGE_AVAILABLE = true;
        }
        
        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                 
        // Other network types, or no active network at all, fall through with no action.
        if(networkInfo != null && (networkInfo.getType()== ConnectivityManager.TYPE_WIFI || networkInfo.getType()== ConnectivityManager.TYPE_MOBILE))
        {
        	LogService.log( TAG , "network CHANGED : " + networkInfo);
        	 boolean isConnected = networkInfo.isConnected();
        	 
        	 if(isConnected)
        	 {
        		 LogService.log( TAG , "network IS CONNECTED : " + networkInfo );
        		 
        		 // A Handler built this way uses the looper of the thread running onReceive, so
        		 // the delayed run happens there 20000 ms later.
        		 Handler handler = new Handler();
        		 
        		 handler.postDelayed(new Runnable(){
        			 
                     public void run() { 
                         
                    	 LogService.log( TAG , "WIFI ON");
                    	 
                    	 onWifiOnSync( context );
                      }
                 },20000); 
        	 }
        }             
    }
    
    
   
   
    /**
     * Authorizes the stored user notes account once a connection is available.
     */
	@SuppressWarnings("deprecation")
	private void onWifiOnSync(final Context ctx)
    {
		
		LogService.log( TAG , "onWifiOnSync");
		
		 // autentificare si sincronizare 
        settings = ctx.getSharedPreferences("EBIBLIA_SETTTINGS", Context.MODE_PRIVATE);
        email = settings.getString( "USER_NOTES_EMAIL", "");
        String password = settings.getString("USER_NOTES_PASSWORD", "");
        String displayName = settings.getString( "USER_NOTES_DISPLAY_NAME" , "");
        
        // Authorization runs only when an email is stored; the getString default makes a missing
        // key compare equal to the empty string.
        if(!email.equalsIgnoreCase(""))
        {
        	UserNotesApiUtil.authorize(ctx, "RequestAuthorization", "NOTES_APP_KEY_PLACEHOLDER" + "-" + UserNotesApiUtil.getUniqueDeviceId(), email, password, displayName , -1); 	
        }
    }
}
