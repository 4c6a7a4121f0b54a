// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: plain host SQLite, keys ignored.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {
    /**
     * Every call goes to the platform database, so the data is stored unencrypted, unlike
     * SQLCipher's files.
     */
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** No native libraries to load here; context may be null. */
    public static void loadLibs(Context context) {
    }

    public static void releaseMemory() {
        android.database.sqlite.SQLiteDatabase.releaseMemory();
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public void close() {
        db.close();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }
}
