/*
 * Thin open helper for the plain, unencrypted ebiblia_CNT database; callers choose the name and
 * version, and the empty hooks leave the copied file's schema as it is.
 */
package net.jalrenex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Plain helper for ebiblia_CNT. The tables come with the copied asset eBiblia-Content.sqlite
 * (DatabaseFiller), which is already at version 1, so there is nothing to create or upgrade.
 */
public class MyDbOpenHelper extends SQLiteOpenHelper {

    public MyDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // A version above the file's own would run the empty onUpgrade, which leaves the tables as
        // copied.
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
