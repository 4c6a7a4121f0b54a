/*
 * Reads comment data from encrypted SQLCipher databases. Each instance comes from recreateInstance
 * and pairs an open helper for one database, commentVersion, with one table, name. loadComment
 * opens that database, runs one query and closes it again on every call. loadBooksForComment
 * ignores the instance helper: it opens the database at a ContentEntity's path and builds a Books
 * collection from the distinct BOK values in that entity's table.
 */
package net.jalrenex.db;

import android.content.Context;
import android.database.Cursor;

import net.jalrenex.books.BibleBook;
import net.jalrenex.books.BookMetaData;
import net.jalrenex.books.Books;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BookNameUtil;
import net.jalrenex.content.BookProperty;
import net.jalrenex.db.entity.Comment;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.util.LogService;
import net.sqlcipher.database.SQLiteDatabase;

public class CommentDao extends GeneralDao {
	// Database version
	public static final int DATABASE_VERSION = 1;
	private static final String TAG = CommentDao.class.getSimpleName();
	/**
	 * Database name handed to MyCipherDbOpenHelper when the instance is built.
	 */
	public String commentVersion;
	/**
	 * Table name that loadComment puts into its query.
	 */
	public String name;

	/**
	 * Every call builds a new instance with its own open helper for the commentVersion database.
	 */
	public static CommentDao recreateInstance(Context ctx, String commentVersion,
			String name) {
		return new CommentDao(ctx, commentVersion, name);
	}

	private CommentDao(Context ctx, String commentVersion, String name) {
		this.commentVersion = commentVersion;
		this.name = name;
		dbHelper = new MyCipherDbOpenHelper(ctx, commentVersion);
	}

	// load comment with specified parameters
	public synchronized Comment loadComment(int bookId, int chapter, int verset) {
		Comment result = null;
		Object lock = new Object();
		synchronized (lock) {
			// openDatabase returns null when opening throws SQLiteException, so this method then
			// returns null, just as it does when no row matches.
			SQLiteDatabase db = openDatabase(false);
			if (db != null) {
				// Matches rows where BOK equals bookId, CHP equals chapter, TYP is 'COM' and
				// verset lies within VRS1..VRS2 inclusive. For example, verset 5 matches a row
				// with VRS1 3 and VRS2 7.
				String query = "SELECT * FROM '" + name + "' where BOK="
						+ bookId + " and CHP=" + chapter + " and VRS1<="
						+ verset + " and VRS2>=" + verset + " AND (TYP='COM')";
				LogService.log("CommentDao", " ----- " + query);
				Cursor c = db.rawQuery(query, null);
				c.moveToFirst();
				// If several rows match, only the first row of the cursor becomes the result.
				if (c.getCount() > 0) {
					result = new Comment(c.getInt(c.getColumnIndex("ID")),
							c.getInt(c.getColumnIndex("BOK")),
							c.getInt(c.getColumnIndex("CHP")),
							c.getInt(c.getColumnIndex("VRS1")),
							c.getInt(c.getColumnIndex("VRS2")),
							c.getString(c.getColumnIndex("TYP")),
							c.getString(c.getColumnIndex("TXT")));
				}
				c.close();
				db.close();
			}
		}
		return result;
	}

	public synchronized Books loadBooksForComment(Context ctx,
			ContentEntity comment) {
		Books books = new Books();
		Object lock = new Object();
		synchronized (lock) {
			// Opens the database at comment.path with its own helper, not with this instance's
			// dbHelper, so any registered comment database can be listed.
			SQLiteDatabase db = new MyCipherDbOpenHelper(ctx, comment.path)
					.getReadableDatabase("YOUR_DATABASE_KEY");
			String bibleVersion = null;
			try {
				// A NoContentException leaves bibleVersion null. Books are then still added, but
				// without a short title or color.
				bibleVersion = BibleService.getInstance(ctx).getBibleMetaData().name;
			} catch (NoContentException e) {
			}
			if (db != null) {
				// DISTINCT plus ORDER BY yields each BOK value once, in ascending order.
				String query = "SELECT distinct(BOK) FROM '" + comment.name
						+ "' order by BOK";
				LogService.log(TAG, "loadBooksForComment : query " + query);
				Cursor c = db.rawQuery(query, null);
				c.moveToFirst();
				if (c.getCount() > 0) {
					// ASC
					c.moveToFirst();
					while (!c.isAfterLast()) {
						int bookId = c.getInt(0);
						BookMetaData bmd = new BookMetaData();
						BibleBook book = new BibleBook(bmd);
						// The BOK value goes into both id and number; number is then the key for
						// the book-name map lookup.
						book.id = book.number = bookId;
						BookProperty bp = BookNameUtil.getBookNameMap()
								.getBookProperty(book.number);
						if (bp != null && bibleVersion != null) {
							bmd.initials = bp
									.getActualBibleBookShortName(bibleVersion);
							book.shortTitle = bmd.initials;
							book.color = bp.COLOR;
						}

						books.addBook(book);
						c.moveToNext();
					}
				}
				c.close();
				db.close();
			}
			return books;
		}
	}
}
