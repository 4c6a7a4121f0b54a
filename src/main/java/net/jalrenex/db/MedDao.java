/*
 * Loads one day's meditation text from an encrypted module database. loadMed is synchronized,
 * opens the database read-only through the inherited openDatabase, and queries the table named by
 * name by month and day. It closes cursor and database before returning. A failed open gives null,
 * the same as a missing day.
 */
package net.jalrenex.db;

import android.content.Context;
import android.database.Cursor;

import net.jalrenex.db.entity.DevotionalMed;
import net.jalrenex.util.LogService;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Meditations: table name holds one text (TXT) per month (MTH, 1-12) and day (DAY).
 */
public class MedDao extends GeneralDao {
    // Database version
    public static final int DATABASE_VERSION = 1;
    private static final String TAG = MedDao.class.getSimpleName();
    public String medVersion;
    public String name;

    /**
     * Every call builds a new instance with its own open helper for the medVersion database.
     */
    public static MedDao recreateInstance(Context ctx, String medVersion, String name) {
        return new MedDao(ctx, medVersion, name);
    }

    private MedDao(Context ctx, String medVersion, String name) {
        this.medVersion = medVersion;
        this.name = name;
        // Each instance has its own helper, bound to the medVersion database file.
        dbHelper = new MyCipherDbOpenHelper(ctx, medVersion);
    }

    /**
     * The meditation of the given day (month 1-12), or null if there is none.
     */
    public synchronized DevotionalMed loadMed(int month, int day) {
        DevotionalMed result = null;
        SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            String query = "SELECT * FROM '" + name + "' WHERE MTH=? AND DAY=?";
            LogService.log(TAG, "loadMed : " + query + " " + month + "/" + day);
            // Example: loadMed(12, 25) binds the strings "12" and "25" as query arguments.
            Cursor c = db.rawQuery(query, new String[]{String.valueOf(month), String.valueOf(day)});
            c.moveToFirst();
            // If several rows share a day, only the first is used; the month and day in the result
            // are the arguments, not values read from the row.
            if (c.getCount() > 0) {
                result = new DevotionalMed(c.getInt(c.getColumnIndex("ID")), month, day,
                        c.getString(c.getColumnIndex("TXT")));
            }
            c.close();
            db.close();
        }
        return result;
    }
}
