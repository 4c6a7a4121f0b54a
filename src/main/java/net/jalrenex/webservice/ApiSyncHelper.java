/*
 * Pushes the user's notes to the remote notes service through UserNotesApiUtil.store, either as a
 * batch of local notes or as one bookmark turned into a note for removal. Both methods read the
 * saved email from the "EBIBLIA_SETTTINGS" preferences and the session id from ContentDao on every
 * call. They send nothing when the device is offline or the session id is empty, so the email and
 * session must be stored before either method can send anything.
 */
package net.jalrenex.webservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import net.jalrenex.Constants;
import net.jalrenex.db.ContentDao;
import net.jalrenex.db.entity.Bookmark;
import net.jalrenex.db.entity.NoteEntity;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.LogService;

public class ApiSyncHelper {
    private final static String TAG = ApiSyncHelper.class.getSimpleName();
    private String email;
    private SharedPreferences prefs;
    private ContentDao contentDao;
    private Context context;

    public ApiSyncHelper(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("EBIBLIA_SETTTINGS",
                Context.MODE_PRIVATE);
        this.contentDao = new ContentDao(context);
    }


    public void saveLocalNotesIntoRemoteDatabase(List<NoteEntity> localNoteList) {
        if (CommonUtils.hasNetworkConnection(context)) {
            // An empty list sends nothing and logs nothing; only the offline case is logged.
            if (localNoteList.size() > 0) {
                email = prefs.getString("USER_NOTES_EMAIL", "");
                String sessionId = contentDao.getSessionId();
                if (sessionId.length() > 0) {
                    UserNotesApiUtil.store(context, "Store", email, sessionId, localNoteList, Constants.NOTES_FRAGMENT_SAVE_NOTE);
                }
            }
        } else {
            LogService.log(TAG, "No internet connection");
        }
    }

    public void deleteLocalObjectFromRemoteDatabase(Bookmark deleteableObject) {
        if (CommonUtils.hasNetworkConnection(context)) {
            if (deleteableObject != null) {
                List<NoteEntity> deleteableNote = new ArrayList<NoteEntity>();
                // Deletion goes through the same store call: the note carries the bookmark id,
                // timestamp and colour (as text) with an empty second field, and the operation
                // code passed below is what tells the two requests apart.
                deleteableNote.add(new NoteEntity(
                        deleteableObject.getIdBookmark(),
                        "",
                        deleteableObject.getTsBookmark(),
                        deleteableObject.getColorBookmark() + ""));

                email = prefs.getString("USER_NOTES_EMAIL", "");
                String sessionId = contentDao.getSessionId();
                if (sessionId.length() > 0) {
                    UserNotesApiUtil.store(context, "Store", email, sessionId, deleteableNote, Constants.NOTES_FRAGMENT_DELETE_DIALOG);
                }
            }
        } else {
            LogService.log(TAG, "No internet connection!");
        }
    }
}
