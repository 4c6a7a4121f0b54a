/*
 * Sync runs as a chain of asynchronous calls. authorize saves the session id and minimum interval,
 * then calls read with the stored timestamp plus one. read merges each server entry into the local
 * notes or bookmarks, saves the server ts, and passes every locally modified entry to store, which
 * clears the modified flags once the server accepts them. Each step starts from a callback on a
 * fresh WebServiceTask, so callers get no return value. The settings hold the device id, the
 * minimum interval and the last read time, which minIntervalPassed compares.
 */
package net.jalrenex.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;

import net.jalrenex.Constants;
import net.jalrenex.EbibliaApplication;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.content.BookNameUtil;
import net.jalrenex.content.BookProperty;
import net.jalrenex.db.ContentDao;
import net.jalrenex.db.entity.Bookmark;
import net.jalrenex.db.entity.NoteEntity;
import net.jalrenex.fragment.SettingsFragment;
import net.jalrenex.util.CustomDialog;
import net.jalrenex.util.LogService;
import net.jalrenex.webservice.entity.Authorization;
import net.jalrenex.webservice.entity.Read;
import net.jalrenex.webservice.entity.Store;

/**
 * Notes and bookmarks sync through the command API (RequestAuthorization, Read, Store). Each call
 * uses a new WebServiceTask; results show only in ContentDao's sync state, the local notes and
 * bookmarks, and the Constants flags.
 */
public class UserNotesApiUtil {
    private static final String TAG = UserNotesApiUtil.class.getSimpleName();

    /**
     * Settings keys: the server's minimum interval in seconds (kept as a string), the time of the
     * last read in milliseconds, and the per-install id.
     */
    private static final String MIN_INTERVAL = "USER_NOTES_MIN_INTERVAL";
    private static final String LAST_SYNC = "USER_NOTES_LAST_SYNC";
    private static final String DEVICE_ID = "USER_NOTES_DEVICE_ID";

    /**
     * Gets a session id. On success it is stored and, unless the caller is NotesFragment
     * (AVOID_SESSION_EXPIRED_ERROR, which reads and stores by itself), a sync follows.
     */
    public static void authorize(final Context ctx, String command, String clientId, final String email,
            String password, String displayName, final int flag) {
        WebServiceTask task = ServiceProxy.createWebServiceTask(ctx, new WebServiceTask.RemoteCallListener() {
            @Override
            public void onRemoteCallComplete(Object results) {
                Authorization authorization = (Authorization) results;
                // Success needs both an empty error and a session id; an answer lacking either
                // goes to the failure path with rejected true.
                if (TextUtils.isEmpty(authorization.err) && !TextUtils.isEmpty(authorization.sessionId)) {
                    onAuthorized(ctx, email, authorization, flag);
                } else {
                    onAuthorizationFailed(ctx, authorization.err, true);
                }
            }

            @Override
            public void onRemoteCallError(String error) {
                // A transport error counts as not reached, so the stored e-mail is kept.
                onAuthorizationFailed(ctx, error, false);
            }

            @Override
            public void onUnauthorized(String error) {
                onAuthorizationFailed(ctx, error, true);
            }

            @Override
            public void onNoInternetError() {
                onAuthorizationFailed(ctx, "No internet connection!", false);
            }
        }, false);
        task.newinvokeRequestAuthorization(command, clientId, email, password, displayName);
    }

    private static void onAuthorized(Context ctx, String email, Authorization authorization, int flag) {
        ContentDao contentDao = new ContentDao(ctx);
        contentDao.setSessionId(authorization.sessionId);
        // minInterval is saved as the server sent it; minIntervalPassed parses it and treats an
        // unparseable value as 0.
        getSettings(ctx).edit().putString(MIN_INTERVAL, authorization.minInterval).commit();
        // Returning here skips the toast, the view switch and the read, but the session id and
        // interval are already saved.
        if (flag == Constants.AVOID_SESSION_EXPIRED_ERROR) {
            return;
        }
        // ALREADY_TOASTED is not cleared in this class, so the toast shows at most once unless
        // other code resets the flag.
        if (!Constants.ALREADY_TOASTED) {
            Constants.ALREADY_TOASTED = true;
            LogService.toast(ctx, "Notes sync is on.");
        }
        // The flag is cleared on use, so a later authorization does not switch views again.
        if (Constants.FROM_AUTHENTICATE_SCREEN && ctx instanceof EBibliaHomeActivity) {
            Constants.FROM_AUTHENTICATE_SCREEN = false;
            ((EBibliaHomeActivity) ctx).switchToView(EBibliaHomeActivity.VIEW_USER_NOTES_CONTROL, false, false, null, false);
        }
        // Asks for changes after the stored ts: a timestamp of 42 gives since "43". A null or
        // unparseable one falls back to 1, giving "2".
        read(ctx, "Read", email, authorization.sessionId, "" + (toLong(contentDao.getTimestamp(), 1) + 1));
    }

    /**
     * @param rejected the server refused the credentials (as opposed to not being reached)
     */
    private static void onAuthorizationFailed(Context ctx, String error, boolean rejected) {
        LogService.log(TAG, "authorization failed: " + error);
        // The dialog shows only for an attempt started from the authentication screen; other
        // callers get only the log line.
        if (Constants.FROM_AUTHENTICATE_SCREEN && ctx instanceof EBibliaHomeActivity) {
            Constants.FROM_AUTHENTICATE_SCREEN = false;
            if (rejected) {
                // AuthenticateFragment stored the e-mail before asking; without it nothing retries.
                getSettings(ctx).edit().putString("USER_NOTES_EMAIL", "").commit();
            }
            CustomDialog alert = new CustomDialog(ctx);
            alert.setTitle(R.string.error_title);
            alert.setCancelable(true);
            alert.setCanceledOnTouchOutside(true);
            alert.setMessage(TextUtils.isEmpty(error) ? "Authorization failed!" : error);
            alert.show();
        }
    }

    /**
     * A per-install id (kept in the settings), so the server can tell this client apart.
     */
    public static String getUniqueDeviceId() {
        SharedPreferences settings = getSettings(EbibliaApplication.getContext());
        String id = settings.getString(DEVICE_ID, "");
        // The first call makes a random UUID and commits it, so later calls return the same id
        // until the settings are cleared.
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            settings.edit().putString(DEVICE_ID, id).commit();
        }
        return id;
    }

    /**
     * Reads the server changes since the given ts into the local notes and bookmarks, stores the
     * new ts, then sends what is modified locally.
     */
    public static void read(final Context ctx, String command, final String email, final String sessionId,
            String since) {
        // The time is saved before the request, so a failed read still starts the minimum-interval
        // wait.
        getSettings(ctx).edit().putLong(LAST_SYNC, System.currentTimeMillis()).commit();
        WebServiceTask task = ServiceProxy.createWebServiceTask(ctx, new WebServiceTask.RemoteCallListener() {
            @Override
            public void onRemoteCallComplete(Object results) {
                Read read = (Read) results;
                if (!TextUtils.isEmpty(read.err)) {
                    LogService.log(TAG, "read failed: " + read.err);
                    // On a server error nothing is merged, the ts stays and no store follows.
                    return;
                }
                ContentDao contentDao = new ContentDao(ctx);
                boolean merged = false;
                if (read.result != null) {
                    for (NoteEntity apiNote : read.result) {
                        // The non-short-circuit |= still merges every entry; merged only records
                        // whether any of them changed something.
                        merged |= mergeIntoLocal(ctx, contentDao, apiNote);
                    }
                }
                // Written on every successful read, so a read that changes nothing resets it to
                // false.
                Constants.LAST_ACTION_WAS_MERGE = merged;
                // The ts is saved only when the server sends one; otherwise the next read asks
                // from the old one again.
                if (!TextUtils.isEmpty(read.ts)) {
                    contentDao.setTimestamp(Long.parseLong(read.ts));
                }
                contentDao.setLastCalledMethodToRead();

                // Notes and bookmarks go in one list, and store runs only if at least one entry is
                // modified; origin -1 is the value this file uses for a store that follows a read.
                List<NoteEntity> modified = contentDao.getAllModifiedNotes();
                modified.addAll(contentDao.getAllModifiedBookmarks());
                if (modified.size() > 0) {
                    store(ctx, "Store", email, sessionId, modified, -1);
                }
            }

            @Override
            public void onRemoteCallError(String error) {
                LogService.log(TAG, "read failed: " + error);
            }

            @Override
            public void onUnauthorized(String error) {
                LogService.log(TAG, "read unauthorized: " + error);
            }

            @Override
            public void onNoInternetError() {
                LogService.log(TAG, "read: no internet connection");
            }
        }, false);
        task.invokeRead(command, email, sessionId, since);
    }

    /**
     * Applies one server entry locally; returns true if anything local changed. Ids
     * "book_chapter_verse" are notes, "TRANSLATION_book_chapter_verse" bookmarks; an empty text
     * means deleted.
     */
    private static boolean mergeIntoLocal(Context ctx, ContentDao contentDao, NoteEntity apiNote) {
        String id = apiNote.getId();
        // An entry without an id is skipped and counts as no change.
        if (id == null) {
            return false;
        }
        // The count of '_'-separated parts picks the kind: "3_1_16" gives 3 parts and is a note,
        // "X_3_1_16" gives 4 and is a bookmark, and any other count is ignored.
        String[] parts = id.split("_");
        String text = apiNote.getNoteValue();
        boolean deleted = TextUtils.isEmpty(text);
        if (parts.length == 3) {
            List<NoteEntity> local = contentDao.noteIsInTheLocalDB(id);
            // A null lookup result is treated as no change.
            if (local == null) {
                return false;
            }
            if (local.isEmpty()) {
                // Deleting a note that does not exist locally changes nothing.
                if (deleted) {
                    return false;
                }
                // modified 0 marks the note as already in sync, so the store that follows the read
                // does not send it back.
                apiNote.setModified(0);
                contentDao.addNote(apiNote, null, null, null);
            } else if (deleted) {
                contentDao.deleteNote(id);
            } else if (text.equals(local.get(0).getNoteValue())) {
                return false;
            } else {
                contentDao.mergeNoteFromApi(apiNote);
            }
            return true;
        } else if (parts.length == 4) {
            List<NoteEntity> local = contentDao.bookmarkIsInTheLocalDB(id);
            if (local == null) {
                return false;
            }
            if (deleted) {
                if (local.isEmpty()) {
                    return false;
                }
                contentDao.deleteBookmark(id);
                return true;
            }
            // The colour is parsed leniently, so a missing or non-numeric value becomes 0. Boxing
            // it lets equals simply return false if getBookmarkColor gives null.
            Integer color = (int) toLong(apiNote.getColor(), 0);
            // An existing bookmark is left alone only when both its text and its colour match.
            if (!local.isEmpty() && text.equals(local.get(0).getNoteValue())
                    && color.equals(contentDao.getBookmarkColor(id))) {
                return false;
            }
            // The parts are read as translation, book, chapter and verse in that order; a
            // non-numeric number part makes parseInt throw NumberFormatException.
            int bookId = Integer.parseInt(parts[1]);
            Bookmark bookmark = new Bookmark(id, parts[0], bookId, Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]), text, getBookName(ctx, bookId, parts[0]), 0, color, apiNote.getTs());
            if (local.isEmpty()) {
                contentDao.addBookmark(bookmark);
            } else {
                contentDao.updateBookmark(bookmark);
            }
            return true;
        }
        return false;
    }

    /**
     * The book's short name in the given translation, as BookmarksFragment shows it.
     */
    private static String getBookName(Context ctx, int bookId, String translation) {
        BookProperty bookProperty = BookNameUtil.getBookNameMap(ctx).getBookProperty(bookId);
        // Returns null when the book id is not in the map, leaving the bookmark without a book
        // name.
        return bookProperty == null ? null : bookProperty.getActualBibleBookShortName(translation);
    }

    /**
     * Sends notes and bookmarks (empty text = deleted). On success the modified flags are cleared
     * and Store is recorded as the last command.
     */
    public static void store(final Context ctx, String command, String email, String sessionId,
            List<NoteEntity> notes, final int origin) {
        // Cleared before sending, so anyone reading STORED_SUCCESSFULLY sees false until this
        // store succeeds; every failure path leaves it false.
        Constants.STORED_SUCCESSFULLY = false;
        WebServiceTask task = ServiceProxy.createWebServiceTask(ctx, new WebServiceTask.RemoteCallListener() {
            @Override
            public void onRemoteCallComplete(Object results) {
                Store store = (Store) results;
                if (!TextUtils.isEmpty(store.err)) {
                    onStoreFailed(ctx, store.err, origin);
                    return;
                }
                ContentDao contentDao = new ContentDao(ctx);
                // The flags are cleared only after the server accepts the batch, so a failed store
                // leaves the entries marked for the next sync.
                contentDao.setModifiedNotesFlagToZero();
                contentDao.setModifiedBookmarkFlagToZero();
                contentDao.setLastCalledMethodToStore();
                Constants.STORED_SUCCESSFULLY = true;
                LogService.log(TAG, "stored (" + origin + "): " + store.result);
            }

            @Override
            public void onRemoteCallError(String error) {
                onStoreFailed(ctx, error, origin);
            }

            @Override
            public void onUnauthorized(String error) {
                onStoreFailed(ctx, error, origin);
            }

            @Override
            public void onNoInternetError() {
                onStoreFailed(ctx, "No internet connection!", origin);
            }
        }, false);
        task.invokeStore(command, email, sessionId, notes);
    }

    private static void onStoreFailed(Context ctx, String error, int origin) {
        LogService.log(TAG, "store failed (" + origin + "): " + error);
        // Delete-all removes the local copies whatever the answer, so the user is told.
        if (origin == Constants.USER_CONTROL_SYNC_BUTTON) {
            LogService.toast(ctx, "The server did not delete the notes: " + error);
        }
    }

    /**
     * True when the server's minimum interval (seconds) has passed since the last read; otherwise
     * says how long to wait.
     */
    public static boolean minIntervalPassed(Context ctx) {
        SharedPreferences settings = getSettings(ctx);
        // Example: an interval of "60" with the last read 45 000 ms ago leaves 60 000 − 45 000 =
        // 15 000 ms to wait. With no saved read time LAST_SYNC is 0, the difference is large and
        // negative, and the check passes.
        long waitMillis = toLong(settings.getString(MIN_INTERVAL, "0"), 0) * 1000
                - (System.currentTimeMillis() - settings.getLong(LAST_SYNC, 0));
        if (waitMillis <= 0) {
            return true;
        }
        // Integer division rounds down, so the +1 keeps 500 ms left from showing as 0 s; 15 000 ms
        // shows as 16 s.
        LogService.toast(ctx, "Please wait " + (waitMillis / 1000 + 1) + " s before the next sync.");
        return false;
    }

    private static SharedPreferences getSettings(Context ctx) {
        // This is the same settings file that holds the notes e-mail cleared in
        // onAuthorizationFailed.
        return ctx.getSharedPreferences(SettingsFragment.SETTINGS, Context.MODE_PRIVATE);
    }

    private static long toLong(String value, long defaultValue) {
        try {
            // trim allows surrounding spaces. Because every exception is caught, null, empty or
            // non-numeric input, or an overflowing value, all return the default.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
