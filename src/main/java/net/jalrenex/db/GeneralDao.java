package net.jalrenex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import net.jalrenex.util.LogService;
import net.sqlcipher.database.SQLiteDatabase;

public class GeneralDao {
	/**
	 * Null until a subclass constructor assigns it; openDatabase and closeDatabase both depend on
	 * it.
	 */
	protected MyCipherDbOpenHelper dbHelper = null;

	/**
	 * Open the database for read or write, depending on requested access (false
	 * = read only access).
	 * 
	 * @return The opened database, or null if it could not be opened
	 */
	protected SQLiteDatabase openDatabase(boolean isWrite) throws SQLiteException {
		SQLiteDatabase database;
		try {
			database = dbHelper.open("YOUR_DATABASE_KEY", isWrite);
		} catch (SQLiteException ex) {
			LogService.err(getClass().getName(), "ERROR", ex);
			database = null;
		}
		return database;
	}

	/**
	 * close the database.
	 */
	protected void closeDatabase() {
		dbHelper.close();
	}

	/**
	 * @param db
	 * @return Name of internal tables
	 */
	public String[] getTableNames(SQLiteDatabase db) {
		// The array length equals the row count, so a schema with only android_metadata gives an
		// empty array. The result is null only when db is null.
		String result[] = null;
		if (db != null) {
			Cursor c = db.rawQuery(
					"SELECT name FROM sqlite_master WHERE type = 'table' and name <> 'android_metadata'", null);
			c.moveToFirst();
			result = new String[c.getCount()];
			for (int i = 0; i < result.length; i++) {
				result[i] = c.getString(0);
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}

	public boolean isSpecificDatabase(SQLiteDatabase db, String dbName, String specialColumn) {
		return checkSpecificDatabase(db, dbName, specialColumn);

	}

	public boolean isNonStandardDictionaryDatabase(SQLiteDatabase db, String dbName) {
		// True only when the table has both a Words and a Definition column.
		return checkSpecificDatabase(db, dbName, "Words") && checkSpecificDatabase(db, dbName, "Definition");
	}

	private boolean checkSpecificDatabase(SQLiteDatabase db, String dbName, String columnName) {
		boolean result = false;
		if (db != null) {
			// dbName is used as the table name. Each result row describes one column, and its
			// "name" field is compared with columnName.
			Cursor c = db.rawQuery("PRAGMA table_info('" + dbName + "')", null);
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				if (c.getString(c.getColumnIndex("name")).equalsIgnoreCase(columnName)) {
					result = true;
					break;
				}
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}
}
