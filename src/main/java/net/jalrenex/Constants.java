/*
 * Holds endpoint paths, caller codes and process-wide flags that the rest of the app reads and
 * writes as static fields; only getDBName has logic. The volatile flags are the ones shared across
 * threads: download cancellation, auto-scroll set from the JavaScript bridge, and notes sync
 * state. The plain flags follow the one-thread rule in the class comment. Screen and dictionary
 * flags start false, and IS_PHONE starts true, until code such as EbibliaApplication.onCreate sets
 * them.
 */
package net.jalrenex;

import android.os.Build;

/**
 * Application-wide constants and flags. Flags written on one thread and read on another are volatile.
 */
public class Constants {

    /** Path of the notes command endpoint, appended to a host ending in '/'. */
    public static final String CMD_HOST = "api/cmd";
    /** Path of the content catalogue endpoint (no query string: the GET appends '?'). */
    public static final String HTTP_EBIBLIA_CONTENT = "api/content";

    /**
     * Permission list handed to the Facebook login; it has a single entry.
     */
    public static final String[] FACEBOOK_PERMISSIONS = { "publish_stream" };

    /**
     * Evaluated once when the class loads: true on API level 12 and up, false on 11 and below.
     */
    public static final boolean SDK_IS_GREATER_THAN_11 = Build.VERSION.SDK_INT > 11;

    /* caller codes for UserNotesApiUtil (-1 means no particular caller) */
    public static final int NOTES_FRAGMENT_SAVE_NOTE = 1;
    public static final int NOTES_FRAGMENT_DELETE_DIALOG = 2;
    public static final int USER_CONTROL_SYNC_BUTTON = 3;
    /**
     * Each caller has its own small number so the notes helper can tell which screen started a
     * request; -1 lies outside this set.
     */
    public static final int AVOID_SESSION_EXPIRED_ERROR = 4;

    /* application state */
    public static boolean APP_KILLED = false;
    /**
     * Unlike the download and sync flags these are plain fields, so each one is written and read
     * on a single thread.
     */
    public static boolean APP_SENT_TO_BACKGROUND = false;

    /* downloads */
    public static volatile boolean STORAGE_AVAILABLE = true;
    public static volatile boolean KILL_DOWNLOAD = false;
    public static final boolean ALLOW_BACKGROUND_DOWNLOAD = true;
    public static volatile boolean BACKGROUND_DOWNLOADING = false;

    /* dictionaries */
    public static boolean OLD_TESTAMENT = true;
    public static boolean DGR_DICTIONARY_EXISTS = false;
    public static boolean DER_DICTIONARY_EXISTS = false;
    public static boolean DGE_DICTIONARY_EXISTS = false;
    public static boolean DEE_DICTIONARY_EXISTS = false;

    /* auto-scroll (also set from the page's JavaScript bridge) */
    public static volatile boolean SCROLLING = false;
    public static volatile boolean DEVOTIONAL_TEXT_SCROLLING = false;
    public static volatile boolean DEVOTIONAL_MED_SCROLLING = false;

    /* screen */
    public static boolean ORIENTATION_CHANGE_HAPPENED = false;
    public static boolean SCREEN_ORIENTATION_LAND = false;
    /**
     * Both are zero until the screen size has been stored, so read them only after that.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static boolean IS_HDPI = false;
    public static boolean IS_MDPI = false;
    public static boolean IS_LDPI = false;
    public static boolean IS_XLARGE_SCREEN = false;
    public static boolean IS_LARGE_SCREEN = false;
    public static boolean IS_NORMAL_SCREEN = false;
    public static boolean IS_SMALL_SCREEN = false;
    /** Phone or tablet image set; computed at application start. */
    public static boolean IS_PHONE = true;

    /* notes synchronisation */
    public static volatile boolean FROM_AUTHENTICATE_SCREEN = false;
    public static volatile boolean ALREADY_TOASTED = false;
    public static volatile boolean STORED_SUCCESSFULLY = false;
    public static volatile boolean LAST_ACTION_WAS_MERGE = false;

    /**
     * Database-file prefix for a content type (0 Bible, 1 meditations, 2 readings, 3 dictionaries, 4 outlines,
     * 5 studies, 6 commentaries), or null for an unknown type.
     */
    public static String getDBName(int type) {
        // Example: getDBName(3) gives "ebiblia_DIC", while 7 or -1 fall to default and give null,
        // so callers must check the result before building a file name.
        switch (type) {
            case 0:
                return "ebiblia_BIBLE";
            case 1:
                return "ebiblia_MED";
            case 2:
                return "ebiblia_CIT";
            case 3:
                return "ebiblia_DIC";
            case 4:
                return "ebiblia_SCH";
            case 5:
                return "ebiblia_STD";
            case 6:
                return "ebiblia_COM";
            default:
                return null;
        }
    }
}
