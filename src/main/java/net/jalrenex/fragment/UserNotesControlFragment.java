/*
 * Offers three controls for synchronised user notes: stop syncing, sync now, and delete every note
 * and bookmark. Each click is handled in onClick. Stopping and deleting first ask for confirmation
 * and act only on the positive button. The email in the preferences and the session id and
 * timestamp held by ContentDao are read before each web-service call. Deletion sends delete
 * records to the server first and clears local data half a second later.
 */
package net.jalrenex.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BibleServiceListener;
import net.jalrenex.db.ContentDao;
import net.jalrenex.db.entity.Bookmark;
import net.jalrenex.db.entity.NoteEntity;
import net.jalrenex.util.LogService;
import net.jalrenex.webservice.UserNotesApiUtil;

public class UserNotesControlFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = UserNotesControlFragment.class.getSimpleName();

	
	/**
	 * Set in onCreate, so the click handlers depend on onCreate having run first.
	 */
	private SharedPreferences prefs;
	private ContentDao contentDao;
	/**
	 * Filled from the preferences and the DAO just before a server call, and read again by the
	 * deletion helper.
	 */
	private String email;
	private String sessionId;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("EBIBLIA_SETTTINGS", Context.MODE_PRIVATE);
		contentDao = new ContentDao(getActivity());
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.user_notes_control_screen, null);

		view.findViewById(R.id.StopSyncControl).setOnClickListener(this);
		view.findViewById(R.id.SyncControl).setOnClickListener(this);
		view.findViewById(R.id.DeleteAllNotesAndBookmarksControl).setOnClickListener(this);
		
		return view;
	}
	
	public void onClick(View view) {
		 switch (view.getId()) { 
	      case R.id.StopSyncControl:
	    	 AlertDialog.Builder stopSyncDialog = new AlertDialog.Builder(getActivity());  
	    	 stopSyncDialog.setMessage(R.string.log_off_alert); 
	    	 stopSyncDialog.setNegativeButton("Nu", new DialogInterface.OnClickListener() { 
	    		 public void onClick(DialogInterface dialog, int which) {  
	    			 dialog.dismiss(); 
	    		 }  
    		 }); 
	    	 stopSyncDialog.setPositiveButton("Da", new DialogInterface.OnClickListener() { 
	    		 public void onClick(DialogInterface dialog, int which) {  
	 	    		// Stopping sync clears the stored email, resets the DAO's timestamp to 1,
	 	    		// clears its session id and last called method, and removes all local notes
	 	    		// and bookmarks before the authentication screen is shown.
	 	    		prefs.edit().putString("USER_NOTES_EMAIL", "").commit();
	 				
	 				contentDao.setTimestamp(1L);
	 				contentDao.setSessionId("");
	 				contentDao.setLastCalledMethodToNothing();
	 				contentDao.deleteAllNotes();
	 				contentDao.deleteAllBookmarks();
	 				
	 				AuthenticateFragment authenticateFragment = new AuthenticateFragment();
	 				authenticateFragment.clearInputText();
	 				
	 				((EBibliaHomeActivity)getActivity()).switchToView(EBibliaHomeActivity.VIEW_AUTHENTICATE_FOR_USER_NOTES, false, false, null, false);
	 				
	 				Constants.ALREADY_TOASTED = false;
	    		 }  
	    	});
	    	 stopSyncDialog.show();  
	         break;
	      case R.id.SyncControl:
	    	  email = prefs.getString("USER_NOTES_EMAIL", "");
				sessionId = contentDao.getSessionId();
				String timeStamp = contentDao.getTimestamp();
				
	    	  LogService.log(TAG, "Sync BTN SYNC");
	          // A read is requested only when the minimum interval since the previous call has
	          // passed; otherwise the click does nothing.
	          if (UserNotesApiUtil.minIntervalPassed(getActivity()))
	          {
	        	  // Asks for changes after the stored timestamp, so a stored "1" sends "2".
	        	  UserNotesApiUtil.read(getActivity(), "Read", email, sessionId, "" + (Long.parseLong(timeStamp)+1));
	          }
	         break;
	      case R.id.DeleteAllNotesAndBookmarksControl:
		    	 AlertDialog.Builder deleteAllNotesDialog = new AlertDialog.Builder(getActivity());  
		    	 deleteAllNotesDialog.setMessage(R.string.delete_all_notes_alert); 
		    	 deleteAllNotesDialog.setNegativeButton("Nu", new DialogInterface.OnClickListener() { 
		    		 public void onClick(DialogInterface dialog, int which) {  
		    			 dialog.dismiss(); 
		    		 }  
	    		 }); 
		    	 deleteAllNotesDialog.setPositiveButton("Da", new DialogInterface.OnClickListener() { 
		    		 public void onClick(DialogInterface dialog, int which) {  
		 	    		email = prefs.getString("USER_NOTES_EMAIL", "");
		 				sessionId = contentDao.getSessionId();
		 				
		 				// The last called method is cleared before the deletion calls start.
		 				contentDao.setLastCalledMethodToNothing();
		 				deleteAllNotesAndBookmarksFromLocalAndFromServer();
		    		 }  
		    	});
		    	 deleteAllNotesDialog.show();  
	         break;
	      default:
	         break;   
	   }
	}
	
	/**
	 * Deletes all the notes and bookmarks from local storage
	 * and also from the server (web-service)
	 */
	private void deleteAllNotesAndBookmarksFromLocalAndFromServer()
	{
		// generate a list of deletable notes 
        List<NoteEntity> deleteableObjectsList = new ArrayList<NoteEntity>();
        // Each note becomes a record that keeps its id and timestamp, with empty text and "-1" as
        // the last value.
        List<NoteEntity> passableNotesList = contentDao.getNotes();
        for (NoteEntity noteEntity : passableNotesList) {
			deleteableObjectsList.add(new NoteEntity(noteEntity.getId(), "", noteEntity.getTs(),"-1"));
		}
        // generate a list of deletable bookmarks 
        List<Bookmark> passableBookmarksList = contentDao.getBookmarks();
        for (Bookmark bookmarkEntity : passableBookmarksList) {
			// Bookmarks are sent in the same NoteEntity form, using the bookmark id and timestamp.
			deleteableObjectsList.add(new NoteEntity(bookmarkEntity.getIdBookmark(), "", bookmarkEntity.getTsBookmark(),"-1"));
		}
        
        //delete all notes and bookmarks from server
        if(deleteableObjectsList.size() > 0) {
	        // Nothing is sent when there is nothing to delete; the local deletion below still
	        // runs.
	        UserNotesApiUtil.store(getActivity(), "Store", 
	        		email, sessionId, deleteableObjectsList, Constants.USER_CONTROL_SYNC_BUTTON);
        }
        
        // delete the local notes after half a second
        Handler h = new Handler();
        // The local deletion is scheduled 500 ms later on this Handler's thread, after the store
        // request has been started.
        h.postDelayed(new Runnable(){

			@Override
			public void run() {
				BibleService.getInstance(getActivity()).deleteNotesAsync(getActivity(), new BibleServiceListener<Integer>() 
		 	    { 
		            @Override 
		            public void done(Integer result, String error){ 
		            	// Local rows are removed only when the service reports a non-null result;
		            	// the toast and the DAO deletion run on the UI thread.
		            	if (result != null) {
		            		getActivity().runOnUiThread(new Runnable(){
		            			public void run(){
					        		String deletedAllNotesAndBookmarksSuccessfullyMsg = getActivity().getResources().getString(R.string.deleted_all_notes_successfully);
									LogService.toast(getActivity(), deletedAllNotesAndBookmarksSuccessfullyMsg);
									// delete all notes and bookmarks from local db  
					        		contentDao.deleteAllNotes();
					        		contentDao.deleteAllBookmarks();		            				
		            			}});
		            	}
		            } 
		 	    });
			}
        	
        }, 500);
        
    	
	}

}
