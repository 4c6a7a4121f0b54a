/*
 * Static helpers that open a database either as a plain Android SQLite file or as an encrypted
 * SQLCipher one. The encrypted path passes the pwd constant to MyCipherDbOpenHelper.open.
 */
package net.jalrenex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SQLiteDatabaseWrapper {

	public static final String pwd = "YOUR_DATABASE_PASSWORD";
	
	
	
	public static SQLiteDatabase openOrCreateDatabase(Context ctx, String dbName, int openMode){		
		return openOrCreateNormalDatabase(ctx, dbName, openMode);
	}

	
	private static SQLiteDatabase openOrCreateNormalDatabase(Context ctx, String dbName, int openMode){
		return ctx.openOrCreateDatabase(dbName, openMode, null);
	}
	
	public static net.sqlcipher.database.SQLiteDatabase openOrCreateCriptedDatabase(Context ctx, String dbName){
		return new MyCipherDbOpenHelper(ctx, dbName).open(pwd, true);
	}
}
