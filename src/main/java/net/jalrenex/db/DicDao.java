/*
 * Reads dictionary entries from one encrypted module database whose table is named by name. Each
 * public query is synchronized and opens the database read-only through the inherited
 * openDatabase. It checks which column layout the table has, runs a parameterised query, maps rows
 * with readDic, and closes cursor and database before returning, so calls never share an open
 * connection. Word search compares a lower-case, diacritic-free form built the same way on both
 * sides: cleanWordForSQL for the column and cleanWordForSearch for the term.
 */
package net.jalrenex.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.Dic;
import net.jalrenex.util.LogService;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Dictionaries: table name holds one entry per row: ID, WRD (word), CAT (category), DEF (HTML
 * definition), PRN, ORG, USE, REF, and in Strong dictionaries Strong (e.g. G25 or |G25¦). The
 * non-standard layout has only ID, Words and Definition.
 */
public class DicDao extends GeneralDao {
    // Database version
    public static final int DATABASE_VERSION = 1;
    private static final String TAG = DicDao.class.getSimpleName();
    // Romanian letters with diacritics (comma and cedilla forms) and their plain letters.
    private static final String[][] DIACRITICS = { { "ă", "a" }, { "â", "a" }, { "î", "i" }, { "ș", "s" },
            { "ş", "s" }, { "ț", "t" }, { "ţ", "t" }, { "Ă", "a" }, { "Â", "a" }, { "Î", "i" }, { "Ș", "s" },
            { "Ş", "s" }, { "Ț", "t" }, { "Ţ", "t" } };
    /**
     * Database file name given to the open helper; name is the table that gets queried.
     */
    public String dicVersion;
    public String name;

    /**
     * Every call builds a new instance with its own open helper for the dicVersion database.
     */
    public static DicDao recreateInstance(Context ctx, String dicVersion, String name) {
        // The helper is bound to its database file at construction, so switching dictionary means
        // building a new instance.
        return new DicDao(ctx, dicVersion, name);
    }

    private DicDao(Context ctx, String dicVersion, String name) {
        this.dicVersion = dicVersion;
        this.name = name;
        dbHelper = new MyCipherDbOpenHelper(ctx, dicVersion);
    }

    /**
     * SQL expression giving the column lower-cased and without diacritics.
     */
    public static String cleanWordForSQL(String column) {
        // Each pass wraps the previous expression, so the first pair ends up innermost. Example:
        // for "WRD" the result is lower(...replace(WRD,'ă','a')...), with 14 nested replace calls.
        // The replacements run before lower(), which is why capital diacritics are mapped
        // explicitly instead of being left to lower().
        String result = column;
        for (String[] d : DIACRITICS) {
            result = "replace(" + result + ",'" + d[0] + "','" + d[1] + "')";
        }
        return "lower(" + result + ")";
    }

    /**
     * The search term lower-cased and without diacritics, to compare with cleanWordForSQL.
     */
    public static String cleanWordForSearch(String term) {
        // Lower-casing comes first, so only the lower-case pairs can match here. Example: "Ștefan"
        // becomes "ștefan" and then "stefan", which is compared with the cleaned column.
        String result = term.toLowerCase();
        for (String[] d : DIACRITICS) {
            result = result.replace(d[0], d[1]);
        }
        return result;
    }

    /**
     * Entries whose word starts with the term, ignoring case and diacritics; in a Strong dictionary
     * a term like G25 or H7225 finds the entry with that Strong number. Empty when nothing matches.
     */
    public synchronized ArrayList<Dic> getWordResults(String word) {
        ArrayList<Dic> result = new ArrayList<Dic>();
        SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            String term = word.trim();
            // The Strong check runs only for the standard layout, because the non-standard table
            // has no Strong column.
            boolean nonStandard = isNonStandardDictionaryDatabase(db, name);
            boolean strong = !nonStandard && isSpecificDatabase(db, name, "Strong");
            String query;
            String[] args;
            if (nonStandard) {
                // Words is aliased to WRD so that readDic finds it; every other field comes back
                // null.
                query = "SELECT ID, Words AS WRD FROM '" + name + "' WHERE " + cleanWordForSQL("Words")
                        + " LIKE ? ORDER BY Words";
                args = new String[]{cleanWordForSearch(term) + "%"};
            } else if (strong && term.matches("[gGhH]\\d+")) {
                query = "SELECT ID, WRD, CAT, Strong FROM '" + name + "' WHERE Strong LIKE ? OR Strong LIKE ?";
                args = new String[]{term, "|" + term + "¦"};
            } else {
                query = "SELECT ID, WRD, CAT" + (strong ? ", Strong" : "") + " FROM '" + name + "' WHERE "
                        + cleanWordForSQL("WRD") + " LIKE ? ORDER BY WRD";
                // The trailing % makes this a prefix search: "ab" finds "abba" and "abel".
                args = new String[]{cleanWordForSearch(term) + "%"};
            }
            LogService.log(TAG, "getWordResults : " + query + " " + args[0]);
            Cursor c = db.rawQuery(query, args);
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                result.add(readDic(c));
                c.moveToNext();
            }
            c.close();
            db.close();
        }
        return result;
    }

    /**
     * The whole entry with this ID, or null.
     */
    public synchronized Dic getWordDeffinition(int id) {
        Dic result = null;
        SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            // SELECT * returns whatever columns the table has; readDic leaves the absent ones
            // null.
            String query = "SELECT * FROM '" + name + "' WHERE ID=?";
            if (isNonStandardDictionaryDatabase(db, name)) {
                query = "SELECT ID, Words AS WRD, Definition AS DEF FROM '" + name + "' WHERE ID=?";
            }
            LogService.log(TAG, "getWordDeffinition : " + query + " " + id);
            Cursor c = db.rawQuery(query, new String[]{String.valueOf(id)});
            c.moveToFirst();
            // Only the first matching row is used.
            if (c.getCount() > 0) {
                result = readDic(c);
            }
            c.close();
            db.close();
        }
        return result;
    }

    /**
     * The HTML definition of a Strong number (bare or as |code¦), or null. The caller has already
     * switched this DAO to the dictionary that fits selectedTranslation.
     */
    public synchronized String getWordDeffinitionForStrongPopUp(String strong, ContentEntity selectedTranslation) {
        String result = null;
        SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            // Example: both "|H7225¦" and "H7225" become "H7225", which is then matched against
            // both stored forms.
            String code = strong.replace("|", "").replace("¦", "").trim();
            String query = "SELECT DEF FROM '" + name + "' WHERE Strong LIKE ? OR Strong LIKE ?";
            LogService.log(TAG, "getWordDeffinitionForStrongPopUp : " + query + " " + code);
            Cursor c = db.rawQuery(query, new String[]{code, "|" + code + "¦"});
            c.moveToFirst();
            if (c.getCount() > 0) {
                result = c.getString(0);
            }
            c.close();
            db.close();
        }
        return result;
    }

    private Dic readDic(Cursor c) {
        // Every query selects ID, so its index is always found; all other columns go through
        // getString.
        return new Dic(c.getInt(c.getColumnIndex("ID")), getString(c, "WRD"), getString(c, "CAT"),
                getString(c, "Strong"), getString(c, "DEF"), getString(c, "PRN"), getString(c, "ORG"),
                getString(c, "USE"), getString(c, "REF"));
    }

    // Null for a column the query did not return.
    private static String getString(Cursor c, String column) {
        // getColumnIndex gives -1 when the column is not in the result.
        int idx = c.getColumnIndex(column);
        return idx < 0 ? null : c.getString(idx);
    }
}
