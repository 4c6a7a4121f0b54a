/*
 * Wraps the SQLCipher open helper for one downloaded module file at version 1. open() picks the
 * readable or writable getter and passes on the caller's password.
 */
package net.jalrenex.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Helper for one content database (a downloaded module), named by its Context database name.
 * The hooks do nothing: any table created here would be taken for the module's table by
 * DatabaseFiller.getTableName and GeneralDao.getTableNames.
 */
public class MyCipherDbOpenHelper extends SQLiteOpenHelper {

    /**
     * The helper version is fixed at 1, so onUpgrade is not reached for files already at version
     * 1.
     */
    public static final int DATABASE_VERSION = 1;

    public MyCipherDbOpenHelper(Context ctx, String dbName) {
        super(ctx, dbName, null, DATABASE_VERSION);
    }

    /**
     * Writable opens create a missing file; may throw android.database.sqlite.SQLiteException.
     */
    public SQLiteDatabase open(String password, boolean writable) {
        // No exception is caught here, so open failures reach the caller.
        return writable ? getWritableDatabase(password) : getReadableDatabase(password);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
