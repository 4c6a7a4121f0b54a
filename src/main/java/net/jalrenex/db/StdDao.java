/*
 * Reads study lessons from an encrypted module database. Both queries are synchronized, open the
 * database read-only through the inherited openDatabase, read the table named by name, and close
 * cursor and database before returning. getStdLessons builds the ordered list of lesson labels,
 * and getStd then fetches one lesson by the same ID number.
 */
package net.jalrenex.db;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.LinkedHashMap;

import net.jalrenex.db.entity.Std;
import net.jalrenex.util.LogService;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Studies: table name holds one row per lesson; ID is the lesson number 1..N, LES its label, SUB
 * its subject and TXT its HTML text.
 */
public class StdDao extends GeneralDao {
    // Database version
    public static final int DATABASE_VERSION = 1;
    private static final String TAG = StdDao.class.getSimpleName();
    public String stdVersion;
    public String name;

    /**
     * Every call builds a new instance with its own open helper for the stdVersion database.
     */
    public static StdDao recreateInstance(Context ctx, String stdVersion, String name) {
        return new StdDao(ctx, stdVersion, name);
    }

    private StdDao(Context ctx, String stdVersion, String name) {
        this.stdVersion = stdVersion;
        this.name = name;
        // The helper stays bound to the stdVersion file for the life of this instance.
        dbHelper = new MyCipherDbOpenHelper(ctx, stdVersion);
    }

    /**
     * Lesson number to label, in lesson order (the spinner position + 1 is the lesson number).
     */
    public synchronized HashMap<Integer, String> getStdLessons() {
        // Declared as HashMap but built as LinkedHashMap, so iteration follows insertion order,
        // which is ascending ID from the ORDER BY. Example: rows 1 and 2 give keys 1 then 2, so
        // spinner position 0 maps to lesson 1. A plain HashMap does not promise this order.
        HashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
        SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            String query = "SELECT ID, LES FROM '" + name + "' ORDER BY ID";
            LogService.log(TAG, "getStdLessons : " + query);
            Cursor c = db.rawQuery(query, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Columns are read by position, matching the SELECT list: 0 is ID and 1 is LES.
                result.put(c.getInt(0), c.getString(1));
                c.moveToNext();
            }
            c.close();
            db.close();
        }
        // The map is empty when the database cannot be opened or the table has no rows.
        return result;
    }

    /**
     * The lesson with the given number, or null.
     */
    public synchronized Std getStd(int id) {
        Std result = null;
        SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            String query = "SELECT * FROM '" + name + "' WHERE ID=?";
            LogService.log(TAG, "getStd : " + query + " " + id);
            Cursor c = db.rawQuery(query, new String[]{String.valueOf(id)});
            c.moveToFirst();
            // Only the first row with this ID is used.
            if (c.getCount() > 0) {
                result = new Std(c.getString(c.getColumnIndex("LES")), c.getString(c.getColumnIndex("SUB")),
                        c.getString(c.getColumnIndex("TXT")));
            }
            c.close();
            db.close();
        }
        return result;
    }
}
