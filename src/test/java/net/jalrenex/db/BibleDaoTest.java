/*
 * Builds small SQLite modules in the app's database directory and runs BibleDao.find over them to
 * see which verses a search range keeps. find creates the database only if it is absent, loads the
 * book-name map, points the criteria at the module and formats each hit as book:chapter:verse. The
 * plain table matches the search word regardless of case and diacritics: "lumina" finds rows
 * written as "Lumină" and "lumină".
 */
package net.jalrenex.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.jalrenex.content.BookNameUtil;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.Verset;
import net.jalrenex.search.SearchCriteria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search conditions of BibleDao.find on a small plain module (P) and a small interlinear one (N). */
@RunWith(RobolectricTestRunner.class)
public class BibleDaoTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Builds module db from the statements, then searches it; gives the found verses as "book:chapter:verse ...". */
    private String find(String db, String[] sql, SearchCriteria criteria, boolean allWords) {
        // An existing database is reused, so the statements run only once per name.
        if (!ctx.getDatabasePath(db).exists()) {
            SQLiteDatabase d = ctx.openOrCreateDatabase(db, 0, null);
            for (String statement : sql) {
                d.execSQL(statement);
            }
            d.close();
        }
        BookNameUtil.getBookNameMap(ctx);
        // The module's name and path are both db, so BibleDao opens the table just created under
        // that name.
        criteria.bibleVersion = new ContentEntity(0, db, db, "1", db, true, true);
        StringBuilder found = new StringBuilder();
        ArrayList<Verset> versets = BibleDao.recreateInstance(ctx, db, db).find(ctx, criteria, allWords);
        for (Verset v : versets) {
            found.append(v.bookId).append(':').append(v.chapter).append(':').append(v.verset).append(' ');
        }
        return found.toString().trim();
    }

    /**
     * Five rows across books 39 and 40; every one holds a form of the search word, so only the
     * range decides which are kept.
     */
    private static final String[] PLAIN = { "CREATE TABLE Books (ID)",
            "CREATE TABLE P (ID INTEGER PRIMARY KEY, BOK, CHP, VRS, TYP, TXT)",
            "INSERT INTO P (BOK, CHP, VRS, TYP, TXT) VALUES (39,3,1,'SCR','lumină'), (39,4,1,'SCR','Lumină'),"
            + " (40,4,9,'SCR','Să fie lumină'), (40,5,3,'SCR','din lumina fie'), (40,5,4,'SCR','lumină')" };

    @Test
    public void rangeKeepsLaterChaptersOfTheBoundaryBooks() {
        // Of the five rows, the first (39:3:1) and the last (40:5:4) fall outside the range. The
        // three in between stay, including 39:4:1 and 40:4:9, which lie in later chapters of the
        // two boundary books.
        assertEquals("39:4:1 40:4:9 40:5:3",
                find("P", PLAIN, new SearchCriteria(null, "lumina", 39, 3, 2, 5, 40, 3), false));
    }

    @Test
    public void interlinearWordSearchStaysInRange() {
        // Interlinear tables keep one row per word with its Strong number and Greek form. Both
        // rows hold the same word, in chapters 1 and 3 of book 43, and only chapter 1's lies
        // inside the range.
        String[] interlinear = { "CREATE TABLE N (ID INTEGER PRIMARY KEY, Book, Chapter, Verse, Word, Strong, Greek1)",
                "INSERT INTO N (Book, Chapter, Verse, Word, Strong, Greek1) VALUES (43,1,1,1,'G3056','λόγος'),"
                + " (43,3,1,1,'G3056','λόγος')" };
        assertEquals("43:1:1", find("N", interlinear, new SearchCriteria(null, "λόγος", 43, 1, 1, 2, 43, 9), false));
    }
}
