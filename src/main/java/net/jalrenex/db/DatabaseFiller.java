/*
 * Installs and removes content databases and records each one in the content registry through
 * ContentDao. When run as a Runnable on first application start, it copies the
 * eBiblia-Content.sqlite asset into the app database directory, creates a ContentDao, marks the
 * first start as stored and reports to the listener. installContent joins downloaded part files
 * into one encrypted database, sets its version, names it after a table and registers it.
 * deleteContent deletes a database and then its registry entry. Registration goes to
 * BibleService's ContentDao when an instance exists, and otherwise to the ContentDao made during
 * first-start setup.
 */
package net.jalrenex.db;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import net.jalrenex.EbibliaApplication;
import net.jalrenex.R;
import net.jalrenex.content.BibleService;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.util.FileUtil;
import net.jalrenex.util.LogService;
import net.jalrenex.util.ZipHelper;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class is used to fill the content database.
 */
public class DatabaseFiller implements Runnable {
	private final String JALRENEX_INTERNAL_DATABASES;
	private final String JALRENEX_EXTERNAL_DATABASES;
	private static final String TAG = DatabaseFiller.class.getSimpleName();

	/**
	 * Static, and filled once from resource arrays by the first constructor. getContentFullName
	 * reads the two arrays in parallel, by shared index.
	 */
	private static String[] default_content_options_name;
	private static String[] default_content_options_values;

	private final Context ctx;
	private final DatabaseFillerListener listener;

	private ContentDao temporaryContentDao;

	/**
	 * When first-start setup runs, it calls done on success, ioError for an IOException and error
	 * for any other exception. On later starts none of these is called. installContent and
	 * deleteContent also call error before rethrowing.
	 */
	public interface DatabaseFillerListener {
		public void ioError(String message);

		public void error(String message);

		public void done();
	}

	/**
	 * Initializing the thread
	 * 
	 * @param ctx
	 *            the database context
	 * @param listener
	 *            listener that will be called at completion
	 */
	public DatabaseFiller(Context ctx, DatabaseFillerListener listener) {
		this.ctx = ctx;
		this.listener = listener;
		// Both directory fields point at the same place: the parent of the ebiblia_CNT database
		// path, plus a trailing slash.
		JALRENEX_INTERNAL_DATABASES = JALRENEX_EXTERNAL_DATABASES = ctx.getDatabasePath("ebiblia_CNT").getParent() + "/";
		// Loaded only while either array is missing, so later instances reuse the values loaded by
		// the first one.
		if (default_content_options_values == null
				|| default_content_options_name == null) {
			default_content_options_values = ctx.getResources()
					.getStringArray(R.array.default_content_options_values);
			default_content_options_name = ctx.getResources().getStringArray(
					R.array.default_content_options);
		}
	}

	@Override
	public void run() {
		initDatabase(ctx);
	}

	/**
	 * Finds the short name in the values array, ignoring case, and returns the display name at the
	 * same index. A name not found comes back unchanged; for example, if values[2] equals "abc",
	 * both "ABC" and "abc" return names[2].
	 */
	private static final String getContentFullName(String contentShortName) {
		String result = contentShortName;
		for (int i = 0; i < default_content_options_values.length; i++) {
			if (default_content_options_values[i]
					.equalsIgnoreCase((contentShortName))) {
				result = default_content_options_name[i];
				break;
			}
		}
		return result;
	}

	private final void initDatabase(Context ctx) {
		// Setup runs only on first start. storeFirstApplication is reached only after the copy and
		// the ContentDao creation succeed, so any exception skips marking the start.
		if (EbibliaApplication.isFirstApplicationStart()) {
			LogService.log("DatabaseFiller", "----------------->INSTALL THE BIBLE");
			try {
				/* create content data */
				createContentDatabase(ctx, "ebiblia_CNT");
				// Kept as the fallback target for addTypeContent and removeTypeContent while
				// BibleService has no instance.
				temporaryContentDao = new ContentDao(ctx);
				/* mark the application has started before */
				EbibliaApplication.storeFirstApplication();
				if (listener != null) {
					listener.done();
				}
			} catch (IOException e) {
				LogService.err("DATABASE FILLER", e.getMessage(), e);
				if (listener != null) {
					listener.ioError(e.getMessage());
				}
			} catch (Exception e) {
				LogService.err("DATABASE FILLER", e.getMessage(), e);
				if (listener != null) {
					listener.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * This method creates a certain book
	 * 
	 * @param ctx
	 *            the running application Context
	 * @param bookName
	 *            the bible name
	 * @param db_name
	 *            the database name
	 * @throws Exception
	 */
	private final void createDefaultBibleDatabase(Context ctx, String bookName, String db_name) throws Exception {
		LogService.log("database filler", "----------------->INSTALL THE BOOKS...");
		File dbtemp = new File(FileUtil.getStorage(ctx), "/EBIBLIA/TEMP/dbtemp");
		try {
			// create file to receive the database
			SQLiteDatabase db = SQLiteDatabaseWrapper.openOrCreateCriptedDatabase(ctx, db_name);
			ctx.deleteDatabase(db_name);
			db.close();
			dbtemp.delete();
			ZipHelper.unzip(ctx.getResources().getAssets().open("bible/VDC.zip"), dbtemp);
			OutputStream databaseOutputStream = new FileOutputStream(JALRENEX_EXTERNAL_DATABASES + db_name, false);
			byte[] buffer = new byte[8192];
			String files[] = dbtemp.list();
			// Parts are opened by built names, bookName.00i, for i from 1 to the number of
			// unzipped files. For example, three files give bookName.001, bookName.002 and
			// bookName.003, appended in that order.
			for (int i = 1; i <= files.length; i++) {
				File tmp = new File(dbtemp, bookName + ".00" + i);
				InputStream databaseInputStream = new FileInputStream(tmp);
				int r;
				// transfer bytes from the inputfile to the outputfile
				while ((r = databaseInputStream.read(buffer)) > 0) {
					databaseOutputStream.write(buffer, 0, r);
				}
				databaseInputStream.close();
				tmp.delete();
			}
			databaseOutputStream.close();
			// set database version
			db = SQLiteDatabaseWrapper.openOrCreateCriptedDatabase(ctx, db_name);
			db.setVersion(MyCipherDbOpenHelper.DATABASE_VERSION);
			db.close();

			String bookTitle = getContentFullName(bookName);

			// register the book into application Database
			addTypeContent(ctx, new ContentEntity(0, bookName, bookTitle, null,
					db_name, true, true));

			// clear the temporary directory
			dbtemp.delete();
		} catch (Exception e) {
			LogService.err("DATABASE FILLER", e.getMessage(), e);
			dbtemp.delete();
			throw e;
		}
	}

	/**
	 * Creates the content database, copying its contents to the application
	 * storage media
	 * 
	 * @param ctx
	 *            the application context
	 * @throws IOException
	 */
	private final void createContentDatabase(Context ctx, String db_name) throws IOException {
		LogService.log("database filler", "----------------->INSTALL CONTENT");
		try {
			// The registry database is handled through the platform's android.database.sqlite
			// type, not the SQLCipher type used for content databases, and is written under
			// JALRENEX_INTERNAL_DATABASES.
			android.database.sqlite.SQLiteDatabase db = SQLiteDatabaseWrapper.openOrCreateDatabase(ctx,
					db_name, Context.MODE_PRIVATE);
			ctx.deleteDatabase(db_name);
			db.close();
			OutputStream databaseOutputStream = new FileOutputStream(JALRENEX_INTERNAL_DATABASES + db_name,
					false);
			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[8192];
			InputStream databaseInputStream = ctx.getResources().getAssets().open("eBiblia-Content.sqlite");
			int r;
			// Copies in 8192-byte blocks and stops once read returns no more bytes.
			while ((r = databaseInputStream.read(buffer)) > 0) {
				databaseOutputStream.write(buffer, 0, r);
			}
			databaseInputStream.close();
			databaseOutputStream.close();
		} catch (IOException e) {
			LogService.err("DATABASE FILLER", e.getMessage(), e);
			throw e;
		}
	}

	private final void createDefaultDatabase(Context ctx, String db_name, String assetDir, int type)
			throws Exception {
		LogService.log("database filler", "----------------->INSTALL THE MATERIALS...");
		try {
			String assetNames[] = ctx.getResources().getAssets().list(assetDir);
			String dbName;
			String dbRealName;

			// Each entry of assetDir becomes one database. A plain file is copied directly, while
			// a .zip is unzipped to a temp directory and its parts are joined in filenameSorter
			// order. The seventh ContentEntity argument is true only for the entry at index 0.
			for (int i = 0; i < assetNames.length; i++) {
				dbRealName = assetNames[i];
				// single database
				if (!dbRealName.endsWith(".zip")) {
					// For example, db_name "cnt" and entry "abc.sqlite" give "cnt_abc.sqlite".
					dbName = db_name + "_" + dbRealName;

					// create file to receive the database
					SQLiteDatabase db = SQLiteDatabaseWrapper.openOrCreateCriptedDatabase(ctx, dbName);
					ctx.deleteDatabase(dbName);
					db.close();
					OutputStream databaseOutputStream = new FileOutputStream(JALRENEX_EXTERNAL_DATABASES + dbName,
							false);

					byte[] buffer = new byte[8192];
					InputStream databaseInputStream = ctx.getResources().getAssets()
							.open(assetDir + "/" + dbRealName);
					int r;
					// transfer bytes from the inputfile to the outputfile
					while ((r = databaseInputStream.read(buffer)) > 0) {
						databaseOutputStream.write(buffer, 0, r);
					}
					databaseInputStream.close();
					databaseOutputStream.close();

					// set database version
					db = SQLiteDatabaseWrapper.openOrCreateCriptedDatabase(ctx, dbName);

					db.setVersion(MyCipherDbOpenHelper.DATABASE_VERSION);
					// For type 0, a table named Books is skipped when picking the name. The
					// fallback is the entry name before its first dot, so "abc.sqlite" gives
					// "abc".
					String tableName = getTableName(db, type == 0);
					if (tableName == null) {
						tableName = dbRealName.substring(0, dbRealName.indexOf("."));
					}
					db.close();

					// register the book into application Database
					String bookTitle = getContentFullName(tableName);

					addTypeContent(ctx,
							new ContentEntity(type, tableName, bookTitle, null, dbName,
									true, i == 0));
				} else {
					// zip
					File dbtemp = new File(FileUtil.getStorage(ctx), "/EBIBLIA/TEMP/eBiblia/dbtemp_" + assetDir);

					try {
						// For example, db_name "cnt" and entry "abc.zip" give "cnt_abc.sqlite".
						dbName = (db_name + "_" + dbRealName).replace(".zip", ".sqlite");

						// create file to receive the database
						SQLiteDatabase db = SQLiteDatabaseWrapper.openOrCreateCriptedDatabase(ctx, dbName);
						ctx.deleteDatabase(dbName);
						db.close();

						dbtemp.delete();
						ZipHelper.unzip(ctx.getResources().getAssets().open(assetDir + "/" + dbRealName), dbtemp);
						OutputStream databaseOutputStream = new FileOutputStream(
								JALRENEX_EXTERNAL_DATABASES + dbName, false);
						byte[] buffer = new byte[8192];
						String files[] = dbtemp.list();
						// Parts must be concatenated in suffix order to rebuild the file; see
						// filenameSorter.
						filenameSorter(files);
						for (int k = 0; k < files.length; k++) {
							File tmp = new File(dbtemp, files[k]);
							InputStream databaseInputStream = new FileInputStream(tmp);
							int r;
							// transfer bytes from the inputfile to the outputfile
							while ((r = databaseInputStream.read(buffer)) > 0) {
								databaseOutputStream.write(buffer, 0, r);
							}
							databaseInputStream.close();
							tmp.delete();
						}
						databaseOutputStream.close();
						// set database version
						db = SQLiteDatabaseWrapper.openOrCreateCriptedDatabase(ctx, dbName);
						db.setVersion(MyCipherDbOpenHelper.DATABASE_VERSION);
						String tableName = getTableName(db, type == 0);
						if (tableName == null) {
							tableName = dbRealName.substring(0, dbRealName.indexOf("."));
						}
						db.close();

						// register the book into application Database
						String bookTitle = getContentFullName(tableName);

						addTypeContent(ctx,
								new ContentEntity(type, tableName, bookTitle, null, dbName,
										true, i == 0));
					} finally {
						// clear the temporary directory
						if (dbtemp != null) {
							// Runs after both success and failure, so the unzipped parts never
							// stay behind between entries.
							dbtemp.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			LogService.err("DATABASE FILLER", e.getMessage(), e);
			throw e;
		} finally {
			System.gc();
		}
	}

	/**
	 * Joins the part files in fileDir, sorted by suffix, into database dbName, sets its version
	 * and registers it with the given title and version. The method is synchronized, so installs
	 * through one filler run one at a time. fileDir is cleared whether or not the install
	 * succeeds.
	 */
	public final synchronized void installContent(Context ctx, String dbName, File fileDir, int type, String bookTitle,
			int version) throws Exception {
		LogService.log(TAG, "----------------->INSTALL THE MATERIALS...[" + type + "][" + dbName + "][" + fileDir + "]["
				+ bookTitle + "]");
		Object lock = new Object();

		synchronized (lock) {
			try {
				FileUtil.clearDirectory(new File(JALRENEX_EXTERNAL_DATABASES + dbName));

				// create file to receive the database
				SQLiteDatabase db = SQLiteDatabaseWrapper.openOrCreateCriptedDatabase(ctx, dbName);
				ctx.deleteDatabase(dbName);
				db.close();
				OutputStream databaseOutputStream = new FileOutputStream(JALRENEX_EXTERNAL_DATABASES + dbName, false);
				byte[] buffer = new byte[8192];
				String files[] = fileDir.list();
				// Sorting puts, for example, part.001 before part.002 before they are appended.
				filenameSorter(files);
				for (int k = 0; k < files.length; k++) {
					File tmp = new File(fileDir, files[k]);
					InputStream databaseInputStream = new FileInputStream(tmp);
					int r;
					// transfer bytes from the inputfile to the outputfile
					while ((r = databaseInputStream.read(buffer)) > 0) {
						databaseOutputStream.write(buffer, 0, r);
					}
					databaseInputStream.close();
					tmp.delete();
				}
				databaseOutputStream.close();
				// set database version
				db = SQLiteDatabaseWrapper.openOrCreateCriptedDatabase(ctx, dbName);

				db.setVersion(MyCipherDbOpenHelper.DATABASE_VERSION);
				String tableName = getTableName(db, type == 0);
				if (tableName == null) {
					// Falls back to dbName before its first dot, so "abc.sqlite" gives "abc".
					tableName = dbName.substring(0, dbName.indexOf("."));
				}
				db.close();

				// register the book into application Database
				addTypeContent(ctx, new ContentEntity(type, tableName, bookTitle, ""
						+ version, dbName, true, false));
			} catch (Exception e) {
				LogService.err("DATABASE FILLER", e.getMessage(), e);
				if (listener != null) {
					listener.error(e.getMessage());
				}
				throw e;
			} finally {
				// clear the temporary directory
				if (fileDir != null) {
					FileUtil.clearDirectory(fileDir);
				}
				System.gc();
			}
			// Reached only on success, because the catch rethrows.
			if (listener != null) {
				listener.done();
			}
		}
	}

	public final void deleteContent(Context ctx, ContentEntity contentEntity) throws Exception {
		LogService.log("database filler", "----------------->DELETE THE MATERIALS..["
				+ contentEntity.path + "]");
		try {
			// The registry entry is removed only when deleteDatabase reports the file deleted, so
			// a missing file leaves the entry in place.
			if (ctx.deleteDatabase(contentEntity.path)) {
				removeTypeContent(ctx, contentEntity);
			}
		} catch (Exception e) {
			LogService.err("DATABASE FILLER", e.getMessage(), e);
			if (listener != null) {
				listener.error(e.getMessage());
			}
			throw e;
		} finally {
			System.gc();
		}
	}

	/**
	 * Sorts in place by the text after the last dot, compared as strings, so "b.001" comes before
	 * "a.002". Names with no dot sort before dotted ones, and two dotless names compare whole.
	 * Comparison is lexical, so ".10" sorts before ".9" unless suffixes have equal width.
	 */
	private void filenameSorter(String[] filenames) {
		Arrays.sort(filenames, new Comparator<String>() {

			@Override
			public int compare(String s1, String s2) {
				int result = 0;
				int s1Dot = s1.lastIndexOf('.');
				int s2Dot = s2.lastIndexOf('.');
				if ((s1Dot == -1) == (s2Dot == -1)) {
					result = s1.substring(s1Dot + 1).compareTo(s2.substring(s2Dot + 1));
				} else if (s1Dot == -1) {
					result = -1;
				} else {
					result = 1;
				}
				return result;
			}
		});
	}

	/**
	 * Returns the name in the first row sqlite_master gives for tables. With isBibleType, a table
	 * named Books is excluded. No ORDER BY is used, so with several tables the pick follows
	 * SQLite's row order. The result is null only when db is null.
	 */
	public String getTableName(SQLiteDatabase db, boolean isBibleType) {
		String result = null;
		if (db != null) {

			String query = "SELECT name FROM sqlite_master WHERE type = 'table'";
			if (isBibleType) {
				query = "SELECT name FROM sqlite_master WHERE type = 'table' AND name!='Books'";
			}
			Cursor c = db.rawQuery(query, null);
			c.moveToFirst();
			result = c.getString(0);
			c.close();
		}

		LogService.log(TAG, "getTableName : result : " + result);
		return result;
	}

	/**
	 * Prefers the live BibleService's ContentDao. temporaryContentDao is set only by first-start
	 * setup. Returns true in every case.
	 */
	private boolean addTypeContent(Context ctx, ContentEntity contentEntity) {
		if (BibleService.instance != null) {
			BibleService.getInstance(ctx).getContentDao().addTypeContent(ctx, contentEntity);
		} else {
			temporaryContentDao.addTypeContent(ctx, contentEntity);
		}
		return true;
	}

	/**
	 * Uses the same target choice as addTypeContent and returns true in every case.
	 */
	private boolean removeTypeContent(Context ctx, ContentEntity contentEntity) {
		if (BibleService.instance != null) {
			BibleService.getInstance(ctx).getContentDao().deleteTypeContent(ctx, contentEntity);
		} else {
			temporaryContentDao.deleteTypeContent(ctx, contentEntity);
		}
		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		temporaryContentDao = null;
		SQLiteDatabase.releaseMemory();
		System.gc();
	}
}
