package net.jalrenex.db;

import android.content.Context;
import android.database.Cursor;

import net.jalrenex.books.BibleBook;
import net.jalrenex.books.BookMetaData;
import net.jalrenex.books.Books;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BookNameUtil;
import net.jalrenex.content.BookProperty;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.Sch;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.util.LogService;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Book outlines: table name holds one row per Bible book (BOK) with a title (TTL) and an HTML
 * text (TXT).
 */
public class SchDao extends GeneralDao {
    // Database version
    public static final int DATABASE_VERSION = 1;
    private static final String TAG = SchDao.class.getSimpleName();
    public String schVersion;
    public String name;

    /**
     * Every call builds a new instance with its own open helper for the schVersion database.
     */
    public static SchDao recreateInstance(Context ctx, String schVersion, String name) {
        return new SchDao(ctx, schVersion, name);
    }

    private SchDao(Context ctx, String schVersion, String name) {
        this.schVersion = schVersion;
        this.name = name;
        dbHelperBible = new MyCipherDbOpenHelper(ctx, schVersion);
    }

    /**
     * The outline of the given book, or null if there is none.
     */
    public synchronized Sch loadSch(int bookId) {
        Sch result = null;
        SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            Cursor c = null;
            try {
                String query = "SELECT * FROM '" + name + "' WHERE BOK=?";
                LogService.log(TAG, "loadSch : " + query + " " + bookId);
                c = db.rawQuery(query, new String[]{String.valueOf(bookId)});
                c.moveToFirst();
                if (c.getCount() > 0) {
                    result = new Sch(c.getString(c.getColumnIndex("TTL")), c.getString(c.getColumnIndex("TXT")));
                }
            } catch (Exception e) {
                LogService.err(TAG, e.getMessage(), e);
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
        }
        return result;
    }

    /**
     * The books the outline collection covers, in book order (same as
     * CommentDao.loadBooksForComment). Opens the database named by schita.path.
     */
    public synchronized Books loadBooksForSchita(Context ctx, ContentEntity schita) {
        Books books = new Books();
        SQLiteDatabase db = new MyCipherDbOpenHelper(ctx, schita.path).getReadableDatabase("YOUR_DATABASE_KEY");
        String bibleVersion = null;
        // With no Bible installed the books get only id and number.
        try {
            bibleVersion = BibleService.getInstance(ctx).getBibleMetaData().name;
        } catch (NoContentException e) {
        }
        if (db != null) {
            String query = "SELECT distinct(BOK) FROM '" + schita.name + "' order by BOK";
            LogService.log(TAG, "loadBooksForSchita : query " + query);
            Cursor c = db.rawQuery(query, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                BookMetaData bmd = new BookMetaData();
                BibleBook book = new BibleBook(bmd);
                book.id = book.number = c.getInt(0);
                BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(book.number);
                if (bp != null && bibleVersion != null) {
                    bmd.initials = bp.getActualBibleBookShortName(bibleVersion);
                    book.shortTitle = bmd.initials;
                    book.color = bp.COLOR;
                }
                books.addBook(book);
                c.moveToNext();
            }
            c.close();
            db.close();
        }
        return books;
    }
}
