/*
 * Reads book outlines from an encrypted module database. loadSch is synchronized, opens the
 * database read-only through the inherited openDatabase, looks up one book's row in the table
 * named by name, and closes everything before returning. The list of covered books is not computed
 * here: loadBooksForSchita passes the module to a CommentDao and reuses its book loading.
 */
package net.jalrenex.db;

import android.content.Context;
import android.database.Cursor;

import net.jalrenex.books.Books;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.Sch;
import net.jalrenex.util.LogService;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Book outlines: table name holds one row per Bible book (BOK) with a title (TTL) and an HTML
 * text (TXT).
 */
public class SchDao extends GeneralDao {
    // Database version
    public static final int DATABASE_VERSION = 1;
    private static final String TAG = SchDao.class.getSimpleName();
    public String schVersion;
    public String name;

    /**
     * Every call builds a new instance with its own open helper for the schVersion database.
     */
    public static SchDao recreateInstance(Context ctx, String schVersion, String name) {
        return new SchDao(ctx, schVersion, name);
    }

    private SchDao(Context ctx, String schVersion, String name) {
        this.schVersion = schVersion;
        this.name = name;
        // The helper stays bound to the schVersion file for the life of this instance.
        dbHelper = new MyCipherDbOpenHelper(ctx, schVersion);
    }

    /**
     * The outline of the given book, or null if there is none.
     */
    public synchronized Sch loadSch(int bookId) {
        Sch result = null;
        SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            String query = "SELECT * FROM '" + name + "' WHERE BOK=?";
            LogService.log(TAG, "loadSch : " + query + " " + bookId);
            // Example: loadSch(1) binds "1" and returns the first row whose BOK matches, or null.
            Cursor c = db.rawQuery(query, new String[]{String.valueOf(bookId)});
            c.moveToFirst();
            if (c.getCount() > 0) {
                result = new Sch(c.getString(c.getColumnIndex("TTL")), c.getString(c.getColumnIndex("TXT")));
            }
            c.close();
            db.close();
        }
        return result;
    }

    /**
     * The books the outline collection covers, in book order, as for a commentary.
     */
    public synchronized Books loadBooksForSchita(Context ctx, ContentEntity schita) {
        // A new CommentDao is built on schita.path and schita.name on every call; this instance's
        // own helper and table are not used.
        return CommentDao.recreateInstance(ctx, schita.path, schita.name).loadBooksForComment(ctx, schita);
    }
}
