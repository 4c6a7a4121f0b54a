/*
 * Loads devotional reading plans from an encrypted SQLCipher table whose name is held in the name
 * field, and turns one or two matching rows into DevotionalRead objects. Each load method opens
 * the database through the inherited openDatabase and builds a SQL string from its arguments. It
 * reads from the first row, then closes the cursor and the database in a finally block. A null
 * result means the database did not open, no row matched, or an exception was caught and logged.
 * Instances come only from recreateInstance, which fixes the database file and the table name up
 * front.
 */
package net.jalrenex.db;

import android.content.Context;
import android.database.Cursor;

import net.jalrenex.db.entity.DevotionalRead;
import net.jalrenex.util.LogService;
import net.sqlcipher.database.SQLiteDatabase;

public class ReadDao extends GeneralDao {
	
	private static final String TAG = ReadDao.class.getSimpleName();
	/**
	 * Table name, placed between single quotes in the FROM clause of every query below.
	 */
	public String name;
	public String readVersion;
	public static final int DATABASE_VERSION = 1;

	/**
	 * Looks up a calendar month and day and builds the reading from ID, MTH, DAY, BOK, CHP1 and
	 * CHP2. Only the first row is used if several match; for example, month 2 and day 14 run
	 * SELECT * FROM the table where MTH=2 and DAY=14.
	 */
	public synchronized DevotionalRead loadReadByLine(int month, int day) {
		DevotionalRead dayReading = null;
		final Object SYNC_OBJ = new Object();
		synchronized (SYNC_OBJ) {
			SQLiteDatabase db = openDatabase(false);
			// openDatabase(false) comes from the parent class; a null database skips the query and
			// leaves the result null.
			if (db != null) {
				Cursor c = null;
				try {
					String query = "SELECT * FROM '" + name + "' where MTH=" + month + " and DAY=" + day;
					LogService.log(TAG, "readByLine : " + query);
					c = db.rawQuery(query, null);
					// The cursor must be moved onto the first row before any getInt call; a count
					// of zero means no match, and null is returned.
					c.moveToFirst();
					if (c.getCount() > 0) {
						// Argument order is id, month, week, day, so the literal 0 fills week.
						dayReading = new DevotionalRead(c.getInt(c.getColumnIndex("ID")), 
								c.getInt(c.getColumnIndex("MTH")), 
								0, 
								c.getInt(c.getColumnIndex("DAY")), 
								c.getInt(c.getColumnIndex("BOK")), 
								c.getInt(c.getColumnIndex("CHP1")), 
								c.getInt(c.getColumnIndex("CHP2")));
					}
				} catch (Exception e) {
					// Any exception is logged under the upper-cased class name and swallowed, so
					// the caller gets null instead of an error.
					LogService.err(this.getClass().getSimpleName().toUpperCase(), e.getMessage(), e);
				} finally {
					// The cursor is closed before the database, and both closes run whether or not
					// the query succeeded.
					if (c != null)
						c.close();
					db.close();
				}
			}
		}
		return dayReading;
	}

	/**
	 * Reads the chapters for the given day of the given week; the column names depend on the day.
	 */
	public synchronized DevotionalRead loadReadByWeek(int weekNumber, int dayOfTheWeek) {
		DevotionalRead dayOfTheWeekread = null;
		final Object SYNC_OBJ = new Object();
		synchronized (SYNC_OBJ) {
			SQLiteDatabase db = openDatabase(false);
			if (db != null) {
				Cursor c = null;
				try {
					// The day number selects the column set. For example, dayOfTheWeek 3 gives
					// CHP31, CHP32 and BOK3, so week 5 runs SELECT ID,CHP31,CHP32,BOK3 FROM the
					// table where WEK=5.
					String chp1Col = "CHP" + dayOfTheWeek + "1";
					String chp2Col = "CHP" + dayOfTheWeek + "2";
					String bookCol = "BOK" + dayOfTheWeek;
					LogService.log(TAG, "Week of the year : " + weekNumber);
					String query = "SELECT ID," + chp1Col + "," + chp2Col + "," + bookCol + " FROM '" + name
							+ "' where WEK=" + weekNumber;
					LogService.log(TAG, " === loadReadByWeek" + query);
					c = db.rawQuery(query, null);
					c.moveToFirst();
					if (c.getCount() > 0) {
						// Month and day are passed as 0 and week holds weekNumber; values are read
						// back by the same built column names.
						dayOfTheWeekread = new DevotionalRead(c.getInt(c.getColumnIndex("ID")), 0, weekNumber, 0,
								c.getInt(c.getColumnIndex(bookCol)), c.getInt(c.getColumnIndex(chp1Col)), c.getInt(c
										.getColumnIndex(chp2Col)));
						
					}
					LogService.log(TAG, " - " + dayOfTheWeekread);

				} catch (Exception e) {
					LogService.err(this.getClass().getSimpleName().toUpperCase(), e.getMessage(), e);
				} finally {
					if (c != null)
						c.close();
					db.close();
				}
			}
		}
		return dayOfTheWeekread;
	}

	/**
	 * Reads two records for the given day; the second one is attached to the first.
	 */
	public synchronized DevotionalRead loadReadByVTandNT(int month, int day) {
		
		DevotionalRead dayReading = null;
		final Object SYNC_OBJ = new Object();
		synchronized (SYNC_OBJ) {
			SQLiteDatabase db = openDatabase(false);
			if (db != null) {
				Cursor c = null;
				try {
					// Uses the same month and day filter as loadReadByLine, but these rows also
					// carry the verse bounds VRS1 and VRS2.
					String query = "SELECT * FROM '" + name + "' where MTH=" + month + " and DAY=" + day;
					c = db.rawQuery(query, null);
					c.moveToFirst();
					if (c.getCount() > 0) {
						// Month and day are taken from the arguments rather than from the row;
						// this eight-argument constructor leaves week at 0.
						dayReading = new DevotionalRead(
								c.getInt(c.getColumnIndex("ID")),
								month,
								day,
								c.getInt(c.getColumnIndex("BOK")), 
								c.getInt(c.getColumnIndex("CHP1")),
								c.getInt(c.getColumnIndex("CHP2")),
								c.getInt(c.getColumnIndex("VRS1")),
								c.getInt(c.getColumnIndex("VRS2")));

						// second record
						c.moveToNext();
						// The next row becomes the nested devotionalRead, so both readings for the
						// day travel together in the order the cursor returns them.
						dayReading.devotionalRead = new DevotionalRead(
								c.getInt(c.getColumnIndex("ID")),
								month,
								day,
								c.getInt(c.getColumnIndex("BOK")), 
								c.getInt(c.getColumnIndex("CHP1")),
								c.getInt(c.getColumnIndex("CHP2")),
								c.getInt(c.getColumnIndex("VRS1")),
								c.getInt(c.getColumnIndex("VRS2")));
						

					}
					LogService.log(TAG, " === loadReadByVTandNT" + query);
					LogService.log(TAG, " - " + dayReading.vtntToString());
					LogService.log(TAG, " - " + dayReading.devotionalRead.vtntToString());

				} catch (Exception e) {
					LogService.err("READDAO", e.getMessage(), e);
				} finally {
					if (c != null)
						c.close();
					db.close();
				}
			}
		}
		return dayReading;
	}

	/**
	 * Reads three book and chapter ranges for one day from a single row.
	 */
	public  synchronized DevotionalRead loadReadFrom3Places(int month, int day) {
		DevotionalRead dayReading = null;
		final Object SYNC_OBJ = new Object();
		synchronized (SYNC_OBJ) {
			SQLiteDatabase db = openDatabase(false);
			if (db != null) {
				Cursor c = null;
				try {
					String query = "SELECT * FROM '" + name + "' where MTH=" + month + " and DAY=" + day;

					c = db.rawQuery(query, null);
					c.moveToFirst();
					if (c.getCount() > 0) {
						// Columns map with a shift: BOK1, CHP11 and CHP12 fill bookId, chapter1
						// and chapter2; BOK2, CHP21 and CHP22 fill bookId1, chapter11 and
						// chapter12; BOK3, CHP31 and CHP32 fill bookId2, chapter21 and chapter22.
						dayReading = new DevotionalRead(c.getInt(c.getColumnIndex("ID")),
								month, 
								day, 
								c.getInt(c.getColumnIndex("BOK1")), 
								c.getInt(c.getColumnIndex("CHP11")), 
								c.getInt(c.getColumnIndex("CHP12")), 
								c.getInt(c.getColumnIndex("BOK2")), 
								c.getInt(c.getColumnIndex("CHP21")), 
								c.getInt(c.getColumnIndex("CHP22")), 
								c.getInt(c.getColumnIndex("BOK3")), 
								c.getInt(c.getColumnIndex("CHP31")), 
								c.getInt(c.getColumnIndex("CHP32")));
					}
					LogService.log(TAG, " === loadReadFrom3Places  :" + query);
					LogService.log(TAG, " " + dayReading);	

				} catch (Exception e) {
					LogService.err("READDAO", e.getMessage(), e);
				} finally {
					if (c != null)
						c.close();
					db.close();
				}
			}
		}
		return dayReading;
	}

	/**
	 * Builds a new ReadDao on every call; nothing is cached, so each call creates its own open
	 * helper.
	 */
	public static ReadDao recreateInstance(Context context, String readVersion, String name) {
		return new ReadDao(context, readVersion, name);
	}

	/**
	 * Private, so other classes must go through recreateInstance.
	 */
	private ReadDao(Context context, String readVersion, String name) {
		super();
		this.readVersion = readVersion;
		this.name = name;
		// readVersion is the database name the helper opens.
		this.dbHelper = new MyCipherDbOpenHelper(context, readVersion);
	}

}
