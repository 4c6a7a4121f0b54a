/*
 * Reads books, chapter and verse counts, verse text and search hits from the SQLCipher database of
 * one Bible edition, and turns the rows into BibleBook and Verset objects. Each public reader
 * opens a connection through GeneralDao's openDatabase or a new MyCipherDbOpenHelper, runs raw
 * SQL, and closes the connection before returning, so no connection outlives a call. Two table
 * layouts are handled. When getTableNames reports exactly one table, the edition is treated as
 * Hebrew or Greek, with one row per word that is grouped into verses. Otherwise there is a Books
 * table plus a text table with one row per typed piece of a verse. getBooks refills the shared
 * Books.installed() collection, which the devotional readers later search for extra books.
 */
package net.jalrenex.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.jalrenex.books.BibleBook;
import net.jalrenex.books.Book;
import net.jalrenex.books.BookMetaData;
import net.jalrenex.books.Books;
import net.jalrenex.content.BookNameUtil;
import net.jalrenex.content.BookProperty;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.DevotionalRead;
import net.jalrenex.db.entity.Verset;
import net.jalrenex.search.SearchCriteria;
import net.jalrenex.util.LogService;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Public readers are synchronized on the instance, so calls on one BibleDao run one at a time.
 * Separate instances made by recreateInstance do not exclude each other.
 */
public class BibleDao extends GeneralDao {
    public static final int DATABASE_VERSION = 1;

    private static final String TAG = BibleDao.class.getSimpleName();

    /**
     * Passed to MyCipherDbOpenHelper and compared with searchCriteria.bibleVersion.path in find,
     * so it holds the edition's database path. It is also the key for short book names in
     * getBooks, getBook and the private chapter readers.
     */
    public String bibleVersion;
    /**
     * Name of the text table that the chapter, verse and devotional queries read, inserted between
     * single quotes into the SQL. The word readers also use it as the key for short book names.
     */
    public String bibleName;

    /**
     * Builds a new DAO on every call and caches nothing. To switch editions, use the returned
     * instance.
     */
    public static BibleDao recreateInstance(Context ctx, String bibleVersion, String bibleName) {
        return new BibleDao(ctx, bibleVersion, bibleName);
    }

    private BibleDao(Context ctx, String bibleVersion, String bibleName) {
        this.bibleVersion = bibleVersion;
        this.bibleName = bibleName;
        // With a null bibleVersion no helper is created here, and dbHelper keeps whatever
        // GeneralDao gives it.
        if (bibleVersion != null) {
            this.dbHelper = new MyCipherDbOpenHelper(ctx, bibleVersion);
        }
    }

    public void close(SQLiteDatabase db) {
        db.close();
    }

    /**
     * Clears and refills the collection that Books.installed() returns, then returns that same
     * object, so earlier references to it see the new list. Book numbers come from the database.
     * Initials and colours come from BookNameUtil's property map, and a book whose number has no
     * map entry keeps the default initials and colour.
     */
    public synchronized Books getBooks() {
        Books books = Books.installed();
        Object dbLock = new Object();
        synchronized (dbLock) {
            books.clear();
            SQLiteDatabase db = openDatabase(false);
            if (db != null) {
                // first we need to identify if we are in a case of Hebrew or Greek
                // setup
                String[] tableNames = getTableNames(db);
                if (tableNames != null && tableNames.length == 1) {
                    // One-table layout. The loop creates one book for every number from min(Book)
                    // up to min(Book)+count-1. For example, a minimum of 40 with 27 distinct books
                    // gives books 40 through 66.
                    String query = "SELECT min(Book),count(distinct Book) FROM '" + tableNames[0] + "'";
                    Cursor c = db.rawQuery(query, null);
                    c.moveToFirst();
                    int minNrOfBooks = c.getInt(0);
                    int nrOfBooks = c.getInt(1);
                    c.close();

                    for (int i = minNrOfBooks; i < (nrOfBooks + minNrOfBooks); i++) {
                        BookMetaData bmd = new BookMetaData();
                        BibleBook book = new BibleBook(bmd);
                        book.id = i;
                        book.number = i;
                        book.isHebrewOrGreekBible = true;
                        // This layout has no Books table, so the short title is taken from the
                        // property map's name for this edition rather than from a row.
                        BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(book.number);
                        if (bp != null) {
                            bmd.initials = bp.getActualBibleBookShortName(bibleVersion);
                            book.shortTitle = bmd.initials;
                            book.color = bp.COLOR;
                        }
                        books.addBook(book);
                    }
                } else {
                    // Multi-table layout: one book per Books row, in ID order, with the number
                    // read from the "Book number" column.
                    Cursor c = db.rawQuery("SELECT * FROM Books bs ORDER BY ID", null);
                    int count = c.getCount();

                    c.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        BookMetaData bmd = new BookMetaData();
                        BibleBook book = new BibleBook(bmd);
                        book.id = c.getInt(c.getColumnIndex("Book number"));
                        book.number = book.id;
                        // Rows with a null or non-positive number are skipped. The cursor still
                        // advances at the end of each pass, so the loop over getCount rows stays
                        // aligned with the cursor position.
                        if (book.number != null && book.number > 0) {
                            book.shortTitle = c.getString(c.getColumnIndex("Book Short Title"));
                            BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(book.number);
                            if (bp != null) {
                                bmd.initials = bp.getActualBibleBookShortName(bibleVersion);
                                book.color = bp.COLOR;
                            }
                            books.addBook(book);
                        }
                        c.moveToNext();
                    }
                    c.close();
                }
            }
            db.close();
            return books;
        }
    }

    /**
     * Resolves the book of a devotional reading. In the one-table layout it builds the book
     * directly from devotionalRead.bookId without querying. Otherwise it looks the number up in
     * Books, and type decides which fallback ids are tried when a lookup finds no row.
     */
    public synchronized Book getBook(final int type, final DevotionalRead devotionalRead) {
        BibleBook book = null;
        Object dbLock = new Object();
        synchronized (dbLock) {
            SQLiteDatabase db = openDatabase(false);

            if (db != null) {
                // first we need to identify if we are in a case of Hebrew or Greek
                String[] tableNames = getTableNames(db);
                if (tableNames != null && tableNames.length == 1) {
                    BookMetaData bmd = new BookMetaData();
                    book = new BibleBook(bmd);
                    book.id = devotionalRead.bookId;
                    book.number = book.id;
                    book.isHebrewOrGreekBible = true;

                    BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(book.number);
                    if (bp != null) {
                        bmd.initials = bp.getActualBibleBookShortName(bibleVersion);
                        book.shortTitle = bmd.initials;
                        book.color = bp.COLOR;
                    }

                } else {
                    Cursor c = null;
                    switch (type) {
                        case 1:
                            LogService.log(TAG, "Citire : " + type);
                            // Type 1 queries the primary book only. If no row matches, a BibleBook
                            // is still built below, with id, number and short title left unset.
                            c = db.rawQuery("SELECT * FROM Books where \"Book number\"="
                                    + devotionalRead.bookId, null);
                            break;
                        case 2:
                            LogService.log(TAG, "Citire : " + type);
                            c = db.rawQuery("SELECT * FROM Books WHERE \"Book number\"="
                                    + devotionalRead.bookId, null);
                            // Type 2 falls back to the book of the nested
                            // devotionalRead.devotionalRead when the primary id has no Books row.
                            // The empty cursor is closed before the second query.
                            if (c.getCount() < 1) {
                                c.close();
                                LogService.log(TAG, "cursor has no values => REQUERY");
                                c = db.rawQuery("SELECT * FROM Books WHERE \"Book number\"="
                                        + devotionalRead.devotionalRead.bookId, null);
                            }
                            break;
                        case 3:
                            LogService.log(TAG, "Citire : "
                                    + type);
                            c = db.rawQuery("SELECT * FROM Books WHERE \"Book number\"="
                                    + devotionalRead.bookId, null);
                            // Type 3 tries bookId, then bookId1, then bookId2, and stops at the
                            // first id that has a Books row. Each empty cursor is closed before
                            // the next query, so only the last cursor reaches the code below.
                            if (c.getCount() < 1) {
                                c.close();
                                LogService.log(TAG, "cursor has no values => REQUERY");
                                c = db.rawQuery("SELECT * FROM Books WHERE \"Book number\"="
                                        + devotionalRead.bookId1, null);
                                if (c.getCount() < 1) {
                                    c.close();
                                    LogService.log(TAG, "the inner cursor has no values => REQUERY");
                                    c = db.rawQuery("SELECT * FROM Books WHERE \"Book number\"="
                                            + devotionalRead.bookId2, null);
                                }
                            }
                            break;
                        case 4:
                            LogService.log(TAG, "Citire : " + type);
                            c = db.rawQuery("SELECT * FROM Books WHERE \"Book number\"="
                                    + devotionalRead.bookId, null);
                            // Only type 4 treats a missing row as no book. It closes both cursor
                            // and connection and returns null, and getVersets(type, …) turns that
                            // null into an empty verse list.
                            if (c.getCount() < 1) {
                                c.close();
                                db.close();
                                return book;
                            }
                            break;
                    }
                    // Only the first row is read. With zero rows the book still exists but has no
                    // BookProperty, so its initials and colour stay at their defaults.
                    c.moveToFirst();
                    BookMetaData bmd = new BookMetaData();
                    book = new BibleBook(bmd);
                    BookProperty bp = null;
                    if (c.getCount() > 0) {
                        book.id = c.getInt(c.getColumnIndex("Book number"));
                        book.number = book.id;
                        book.shortTitle = c.getString(c.getColumnIndex("Book Short Title"));

                        bp = BookNameUtil.getBookNameMap().getBookProperty(book.number);
                    }

                    if (bp != null) {
                        bmd.initials = bp.getActualBibleBookShortName(bibleVersion);
                        book.color = bp.COLOR;
                    }

                    c.close();
                }
            }
            db.close();
            return book;
        }
    }

    /**
     * Counts the distinct non-zero chapters of the book that contain a non-zero verse, then
     * returns the numbers 1..count. The numbers are generated rather than read, so a count of 5
     * yields {1,2,3,4,5} even if the stored chapter numbers are not 1 to 5. The book's own flag
     * picks the column names: BOK/CHP/VRS for the text table, Book/Chapter/Verse for the word
     * table.
     */
    public synchronized Integer[] getChapters(Book book) {
        Object dbLock = new Object();
        synchronized (dbLock) {
            SQLiteDatabase db = openDatabase(false);
            String query = "SELECT count(distinct CHP) FROM '" + bibleName + "' WHERE  CHP<>0 and VRS<>0 " +
                    "and BOK =" + book.getId();
            if (book.getIsHebrewOrGreek()) {
                query = "SELECT count(distinct Chapter) FROM '" + bibleName + "' WHERE  Chapter<>0 and Verse<>0 " +
                        "and Book =" + book.getId();
            }
            Cursor c = db.rawQuery(query, null);
            c.moveToFirst();
            int end = c.getInt(0);
            c.close();
            db.close();
            // A count of 0 gives an empty array rather than null.
            Integer[] chapters = new Integer[end];
            for (int i = 0; i < chapters.length; i++) {
                chapters[i] = new Integer(i + 1);
            }
            return chapters;
        }
    }

    /**
     * Counts distinct positive verse numbers in one chapter, so several rows for the same verse
     * count once. Those rows can be title, footnote and text rows, or one row per word. A null
     * book returns 0 without opening the database.
     */
    public synchronized int getNumberOfVersets(Book book, int chapter) {
        int result = 0;
        Object dbLock = new Object();
        synchronized (dbLock) {
            if (book != null) {
                SQLiteDatabase db = openDatabase(false);
                String query = "SELECT count(distinct VRS) FROM '" + bibleName + "' where BOK=" + book.getId() + " and CHP=" + chapter + " and VRS>0";
                if (book.getIsHebrewOrGreek()) {
                    query = "SELECT count(distinct Verse) FROM '" + bibleName + "' where Book=" + book.getId() + " and Chapter=" + chapter + " and Verse>0";
                }
                Cursor c = db.rawQuery(query, null);
                c.moveToFirst();
                result = c.getInt(0);
                c.close();
                db.close();
            }
            return result;
        }
    }

    /**
     * A null book gives an empty list. A connection that is not open, or any exception while
     * reading, leaves the result null, so callers must handle both an empty list and null. The
     * exception is logged, and the connection is closed in finally either way.
     */
    public synchronized ArrayList<Verset> getVersets(Book book, int chapter) {
        ArrayList<Verset> result = null;
        if (book == null) {
            result = new ArrayList<Verset>();
            LogService.log(TAG, "BOOK SHOULD NEVER BE " + book);
        } else {
            Object dbLock = new Object();
            synchronized (dbLock) {
                SQLiteDatabase db = null;
                try {
                    db = openDatabase(false);
                    try {
                        if (db.isOpen()) {
                            result = getVersets(db, bibleName, book, chapter);
                        }
                    } catch (Exception e) {
                        LogService.err("getVersets", e.getMessage(), e);
                    }
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Decides the layout on each call. With a single table, the incoming book is replaced by a new
     * BibleBook flagged as Hebrew or Greek with map-based initials, so the word reader gets a
     * consistent book whatever object the caller passed.
     */
    private ArrayList<Verset> getVersets(SQLiteDatabase db, String bibleName, Book book, int chapter) throws Exception {
        ArrayList<Verset> versets;
        if (book == null) {
            versets = new ArrayList<Verset>();
        } else {
            boolean isHebrewOrGreek = false;
            String[] tableNames = getTableNames(db);
            if (tableNames != null && tableNames.length == 1) {
                BookMetaData bmd = new BookMetaData();
                BibleBook bb = new BibleBook(bmd);
                bb.id = book.getId();
                bb.number = bb.id;
                bb.isHebrewOrGreekBible = true;
                BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(bb.number);
                if (bp != null) {
                    bmd.initials = bp.getActualBibleBookShortName(bibleVersion);
                    bb.shortTitle = bmd.initials;
                    bb.color = bp.COLOR;
                }
                isHebrewOrGreek = true;
                book = bb;
            }

            // The flag set just above, not the caller's book, chooses between the word-grouping
            // reader and the one-row-per-Verset reader.
            if (isHebrewOrGreek) {
                versets = getVersetForHebrewOrGreek(db, bibleName, book, chapter);
            } else {
                versets = getVersetForNonHebrewOrGreek(db, bibleName, book, chapter);
            }
        }
        return versets;
    }

    /**
     * Same layout decision as the private getVersets above. getVersetsForParallelDisplay calls
     * this with a separate connection and table name for each edition, so the layout is judged per
     * edition.
     */
    private ArrayList<Verset> getVersetsForParallel(SQLiteDatabase db, String bibleName, Book book, int chapter) throws Exception {
        ArrayList<Verset> versets = null;
        if (book == null) {
            versets = new ArrayList<Verset>();
        } else {
            boolean isHebrewOrGreek = false;
            String[] tableNames = getTableNames(db);
            if (tableNames != null && tableNames.length == 1) {
                BookMetaData bmd = new BookMetaData();
                BibleBook bb = new BibleBook(bmd);
                bb.id = book.getId();
                bb.number = bb.id;
                bb.isHebrewOrGreekBible = true;
                BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(bb.number);
                if (bp != null) {
                    bmd.initials = bp.getActualBibleBookShortName(bibleVersion);
                    bb.shortTitle = bmd.initials;
                    bb.color = bp.COLOR;
                }
                isHebrewOrGreek = true;
                book = bb;
            }

            if (isHebrewOrGreek) {
                versets = getVersetForHebrewOrGreek(db, bibleName, book, chapter);
            } else {
                versets = getVersetForNonHebrewOrGreek(db, bibleName, book, chapter);
            }
        }
        return versets;
    }

    /**
     * Devotional entry point. It stores type on devotionalRead, resolves the book with getBook,
     * and then chooses the reader from the book's Hebrew/Greek flag. The pair carries the same
     * devotionalRead object that was passed in. When getBook returns null, which happens for type
     * 4 with no matching row, the list is empty.
     */
    public synchronized Pair<DevotionalRead, ArrayList<Verset>> getVersets(int type, DevotionalRead devotionalRead) {
        Object dbLock = new Object();
        synchronized (dbLock) {
            Book book = getBook(type, devotionalRead);
            Pair<DevotionalRead, ArrayList<Verset>> pair;
            devotionalRead.type = type;
            if (book != null) {
                if (book.getIsHebrewOrGreek()) {
                    pair = new Pair<DevotionalRead, ArrayList<Verset>>(devotionalRead, getVersetForHebrewOrGreekForDevotional(book, type, devotionalRead));
                } else {
                    pair = new Pair<DevotionalRead, ArrayList<Verset>>(devotionalRead, getVersetForNonHebrewOrGreekForDevotional(book, type, devotionalRead));
                }
            } else {
                pair = new Pair<DevotionalRead, ArrayList<Verset>>(devotionalRead, new ArrayList<Verset>());
            }
            return pair;
        }
    }

    /**
     * Whole-chapter read. Passing -1 turns off the Verse= filter in the overload below.
     */
    private ArrayList<Verset> getVersetForHebrewOrGreek(SQLiteDatabase db, String bibleName, Book book, int chapter) {
        return getVersetForHebrewOrGreek(db, bibleName, book, chapter, -1);
    }

    /**
     * Builds one Verset per verse from word rows. Rows arrive ordered by Verse, and the
     * LinkedHashMap keeps first-seen order. Each row either starts a verse, taking metadata and ID
     * from that first word, or appends its word to the verse already in the map. The map is keyed
     * by verse number alone, which works because the query covers one chapter. A searchVerset of 0
     * or more adds a Verse= filter.
     */
    private ArrayList<Verset> getVersetForHebrewOrGreek(SQLiteDatabase db, String bibleName, Book book, int chapter, int searchVerset) {
        ArrayList<Verset> versets = null;
        System.gc();

        String q = "SELECT * from '" + bibleName + "' WHERE Book=" + book.getId() + " AND Chapter=" + chapter + " order by Verse";
        if (searchVerset > -1) {
            q = "SELECT * from '" + bibleName + "' WHERE Book=" + book.getId() + " AND Chapter=" + chapter + " AND Verse=" + searchVerset + " order by Verse";
        }
        Cursor c = db.rawQuery(q, null);
        c.moveToFirst();
        LinkedHashMap<Integer, Verset> versetMap = new LinkedHashMap<Integer, Verset>();
        while (!c.isAfterLast()) {
            int versetNumber = c.getInt(c.getColumnIndex("Verse"));

            if (versetMap.containsKey(versetNumber)) {
                Verset v = versetMap.get(versetNumber);
                Verset.Word w = getWordForVerset(c, v);
                v.addWord(w);
            } else {
                Verset v = new Verset();
                v.Id = c.getInt(c.getColumnIndex("ID"));
                v.bookId = book.getId();
                try {
                    // The short name is looked up with the table name bibleName as key. A missing
                    // entry or an exception falls back to the book's initials.
                    BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(v.bookId);
                    if (bp != null) {
                        v.bookShortName = bp.getActualBibleBookShortName(bibleName);
                    } else {
                        v.bookShortName = book.getInitials();
                    }
                } catch (Exception e) {
                    v.bookShortName = book.getInitials();
                }
                v.bibleVersion = bibleName;
                v.chapter = chapter;
                v.verset = versetNumber;
                // "STRONG" marks word-based verses. The text-layout readers store the row's TYP
                // value in type instead.
                v.type = "STRONG";

                Verset.Word w = getWordForVerset(c, v);
                v.addWord(w);

                versetMap.put(versetNumber, v);
            }
            c.moveToNext();
        }
        c.close();
        versets = new ArrayList<Verset>(versetMap.values());
        return versets;
    }

    /**
     * Reader for the devotional ranges, driven by a ready-made query. Rows are grouped by chapter
     * and verse, so a query spanning several chapters keeps 3:5 and 4:5 apart.
     */
    private ArrayList<Verset> getVersetForHebrewOrGreek(SQLiteDatabase db, String query, Book book) {
        ArrayList<Verset> versets = null;
        System.gc();

        Cursor c = db.rawQuery(query, null);
        c.moveToFirst();
        LinkedHashMap<Integer, Verset> versetMap = new LinkedHashMap<Integer, Verset>();
        while (!c.isAfterLast()) {
            int versetNumber = c.getInt(c.getColumnIndex("Verse"));
            // For example, chapter 3 verse 5 gives key 3005, and chapter 4 verse 5 gives 4005. A
            // verse number of 1000 or more would produce the same key as a verse in the next
            // chapter.
            int key = c.getInt(c.getColumnIndex("Chapter")) * 1000 + versetNumber;
            if (versetMap.containsKey(key)) {
                Verset v = versetMap.get(key);
                Verset.Word w = getWordForVerset(c, v);
                v.addWord(w);
            } else {
                Verset v = new Verset();
                v.Id = c.getInt(c.getColumnIndex("ID"));
                v.bookId = book.getId();
                v.bookShortName = book.getInitials();
                v.bookName = book.getBookMetaData().name;
                // The chapter is read from each row, because one query may cover several chapters.
                v.chapter = c.getInt(c.getColumnIndex("Chapter"));
                v.verset = versetNumber;
                v.type = "STRONG";
                Verset.Word w = getWordForVerset(c, v);
                v.addWord(w);
                versetMap.put(key, v);
            }
            c.moveToNext();
        }
        c.close();
        versets = new ArrayList<Verset>(versetMap.values());
        return versets;
    }

    /**
     * Builds one word from the current row. The script column is chosen by which one the cursor
     * has, checked in the order Greek1, Hebrew2, Greek. The first two pass the script text twice
     * and a flag, true for Greek1 and false for Hebrew2. The plain Greek column uses the
     * five-argument constructor. A cursor with none of these columns yields null.
     */
    private Verset.Word getWordForVerset(Cursor c, Verset v) {
        Verset.Word word = null;
        if (c.getColumnIndex("Greek1") > -1) {
            if (bibleName.equalsIgnoreCase("NTBIO")) {
                word = new Verset.Word(c.getInt(c.getColumnIndex("Word")), c.getString(c.getColumnIndex("Morphology Ro")),
                        c.getString(c.getColumnIndex("Morphology En")), c.getString(c.getColumnIndex("Greek1")),
                        c.getString(c.getColumnIndex("Greek1")), c.getString(c.getColumnIndex("Strong")), true);
            } else {
                word = new Verset.Word(c.getInt(c.getColumnIndex("Word")), c.getString(c.getColumnIndex("Morphology Ro")),
                        c.getString(c.getColumnIndex("Morphology En")), c.getString(c.getColumnIndex("Greek1")),
                        c.getString(c.getColumnIndex("Greek1")), c.getString(c.getColumnIndex("Strong")), true);
            }
        } else if (c.getColumnIndex("Hebrew2") > -1) {
            word = new Verset.Word(c.getInt(c.getColumnIndex("Word")), c.getString(c.getColumnIndex("Morphology Ro")),
                    c.getString(c.getColumnIndex("Morphology En")), c.getString(c.getColumnIndex("Hebrew2")),
                    c.getString(c.getColumnIndex("Hebrew2")), c.getString(c.getColumnIndex("Strong")), false);
        } else if (c.getColumnIndex("Greek") > -1) {
            word = new Verset.Word(c.getInt(c.getColumnIndex("Word")), c.getString(c.getColumnIndex("Morphology Ro")),
                    c.getString(c.getColumnIndex("Morphology En")), c.getString(c.getColumnIndex("Greek")),
                    c.getString(c.getColumnIndex("Strong")));
        }
        return word;
    }

    /**
     * Text layout. Unlike the word reader, every row becomes its own Verset, so one verse number
     * can appear several times, as title, text, footnote or cross-reference. TYP decides which
     * slot receives TXT, and a TYP not listed leaves only the metadata set. Rows are ordered by
     * VRS, and rows that share a VRS come in no specified order.
     */
    private ArrayList<Verset> getVersetForNonHebrewOrGreek(SQLiteDatabase db, String bibleName, Book book, int chapter) throws Exception {
        ArrayList<Verset> versets = new ArrayList<Verset>();

        String q = "SELECT ID,VRS,TYP,TXT from '" + bibleName + "' WHERE BOK=" + book.getId() + " AND CHP=" + chapter + " ORDER BY VRS";
        Cursor c = db.rawQuery(q, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Verset v = new Verset();
            v.Id = c.getInt(c.getColumnIndex("ID"));
            v.bookId = book.getId();
            try {
                BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(v.bookId);
                if (bp != null) {
                    v.bookShortName = bp.getActualBibleBookShortName(bibleName);
                } else {
                    v.bookShortName = book.getInitials();
                }
            } catch (Exception e) {
                v.bookShortName = book.getInitials();
            }
            // bookName comes from the caller's book metadata, whereas the short name comes from
            // the property map keyed by table name.
            v.bookName = book.getBookMetaData().name;
            v.chapter = chapter;
            v.verset = c.getInt(c.getColumnIndex("VRS"));
            v.bibleVersion = bibleName;
            v.type = c.getString(c.getColumnIndex("TYP"));
            if (v.type.equals("TTL")) {
                v.addTitle(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("FTN-TTL")) {
                v.titleFootNotes.add(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("XRF-TTL")) {
                v.addTitleRefference(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("SCR")) {
                v.addText(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("FTN-SCR")) {
                v.addFootNote(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("XRF-SCR")) {
                v.addRefference(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("REF-VDC")) {
                v.refVdc = c.getString(c.getColumnIndex("TXT"));
            }
            versets.add(v);
            c.moveToNext();
        }
        c.close();
        return versets;
    }

    /**
     * Devotional reader for the text layout. Each reading adds a CHP range when its second chapter
     * is positive and a single chapter otherwise. The readings' lists are appended in order. For
     * example, chapter1 3 with chapter2 5 gives CHP>=3 AND CHP<=5, while chapter2 0 gives CHP=3.
     */
    private ArrayList<Verset> getVersetForNonHebrewOrGreekForDevotional(Book book, int type,
                                                                        DevotionalRead devotionalRead) {

        ArrayList<Verset> versets = new ArrayList<Verset>();
        SQLiteDatabase db = openDatabase(false);
        String q = "SELECT ID,CHP,VRS,TYP,TXT from '" + bibleName + "' WHERE BOK=" + book.getId();
        switch (type) {
            case 1:
                if (devotionalRead.chapter2 > 0) {
                    q += " AND CHP>=" + devotionalRead.chapter1 + " AND CHP<=" + devotionalRead.chapter2;
                } else {
                    q += " AND CHP=" + devotionalRead.chapter1;
                }
                versets = getVersets(db, q, book);
                break;
            case 2:
                LogService.log(TAG, " --- CIT2dinVTsiNT");
                if (devotionalRead.chapter2 > 0) {
                    q += " AND CHP>=" + devotionalRead.chapter1 + " AND CHP<=" + devotionalRead.chapter2;
                } else if (devotionalRead.chapter2 == 0 && devotionalRead.verset1 == 0 && devotionalRead.verset2 == 0) {
                    q += " AND CHP=" + devotionalRead.chapter1;
                } else if (devotionalRead.chapter2 == 0 && devotionalRead.verset1 > 0 && devotionalRead.verset2 > 0) {
                    q += " AND CHP=" + devotionalRead.chapter1 + " AND VRS>=" + devotionalRead.verset1 + " AND VRS<=" + devotionalRead.verset2;
                }
                LogService.log(TAG, "vtsint query : " + q);
                versets = getVersets(db, q, book);
                // The second reading's book is looked up in the Books.installed() collection that
                // getBooks refills. It resolves only if that collection currently holds the book,
                // and otherwise the second reading is skipped.
                Book bk = Books.installed().getBookById(devotionalRead.devotionalRead.bookId);
                if (bk != null) {
                    q = "SELECT ID,CHP,VRS,TYP,TXT from '" + bibleName + "' WHERE BOK=" + bk.getId();
                    if (devotionalRead.devotionalRead.chapter2 > 0) {
                        q += " AND CHP>=" + devotionalRead.devotionalRead.chapter1 + " AND CHP<=" + devotionalRead.devotionalRead.chapter2;
                    } else if (devotionalRead.devotionalRead.chapter2 == 0 && devotionalRead.devotionalRead.verset1 == 0 && devotionalRead.devotionalRead.verset2 == 0) {
                        q += " AND CHP=" + devotionalRead.devotionalRead.chapter1;
                    } else if (devotionalRead.devotionalRead.chapter2 == 0 && devotionalRead.devotionalRead.verset1 > 0 && devotionalRead.devotionalRead.verset2 > 0) {
                        q += " AND CHP=" + devotionalRead.devotionalRead.chapter1 + " AND VRS>=" + devotionalRead.devotionalRead.verset1 + " AND VRS<=" + devotionalRead.devotionalRead.verset2;
                    }
                    versets.addAll(getVersets(db, q, bk));
                }
                LogService.log(TAG, "vtsint query : " + q);
                break;
            case 3:
                if (devotionalRead.chapter2 > 0) {
                    q += " AND CHP>=" + devotionalRead.chapter1 + " AND CHP<=" + devotionalRead.chapter2;
                } else {
                    q += " AND CHP=" + devotionalRead.chapter1;
                }
                versets = getVersets(db, q, book);
                // Type 3 adds two more readings: bookId1 with chapter11/chapter12, and bookId2
                // with chapter21/chapter22. Both use the same chapter-range rule and the same
                // installed-books lookup, and a book that is not found drops only its own reading.
                Book bk1 = Books.installed().getBookById(devotionalRead.bookId1);
                if (bk1 != null) {
                    q = "SELECT ID,CHP,VRS,TYP,TXT from '" + bibleName + "' WHERE BOK=" + bk1.getId();
                    if (devotionalRead.chapter12 > 0) {
                        q += " AND CHP>=" + devotionalRead.chapter11 + " AND CHP<=" + devotionalRead.chapter12;
                    } else {
                        q += " AND CHP=" + devotionalRead.chapter11;
                    }
                    versets.addAll(getVersets(db, q, bk1));
                }
                Book bk2 = Books.installed().getBookById(devotionalRead.bookId2);
                if (bk2 != null) {
                    q = "SELECT ID,CHP,VRS,TYP,TXT from '" + bibleName + "' WHERE BOK=" + bk2.getId();
                    if (devotionalRead.chapter22 > 0) {
                        q += " AND CHP>=" + devotionalRead.chapter21 + " AND CHP<=" + devotionalRead.chapter22;
                    } else {
                        q += " AND CHP=" + devotionalRead.chapter21;
                    }
                    versets.addAll(getVersets(db, q, bk2));
                }
                break;
            // Type 4 builds its query exactly like type 1.
            case 4:
                if (devotionalRead.chapter2 > 0) {
                    q += " AND CHP>=" + devotionalRead.chapter1 + " AND CHP<=" + devotionalRead.chapter2;
                } else {
                    q += " AND CHP=" + devotionalRead.chapter1;
                }
                versets = getVersets(db, q, book);
                break;
        }
        // This connection was opened here and is closed here. getBook used and closed its own
        // connection earlier.
        db.close();
        return versets;
    }

    /**
     * Shared row mapper for the devotional text queries. q must select ID, CHP, VRS, TYP and TXT.
     * Chapter and verse come from each row because ranges can span chapters. The book fields come
     * from the passed book rather than from the row.
     */
    private ArrayList<Verset> getVersets(SQLiteDatabase db, String q, Book book) {
        ArrayList<Verset> versets = new ArrayList<Verset>();
        Cursor c = db.rawQuery(q, null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            Verset v = new Verset();
            v.Id = c.getInt(c.getColumnIndex("ID"));
            v.bookId = book.getId();
            v.bookShortName = book.getInitials();
            v.bookName = book.getBookMetaData().name;
            v.chapter = c.getInt(c.getColumnIndex("CHP"));
            v.verset = c.getInt(c.getColumnIndex("VRS"));
            v.type = c.getString(c.getColumnIndex("TYP"));
            if (v.type.equals("TTL")) {
                v.addTitle(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("FTN-TTL")) {
                v.titleFootNotes.add(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("XRF-TTL")) {
                v.addTitleRefference(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("SCR")) {
                v.addText(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("FTN-SCR")) {
                v.addFootNote(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("XRF-SCR")) {
                v.addRefference(c.getString(c.getColumnIndex("TXT")));
            } else if (v.type.equals("REF-VDC")) {
                v.refVdc = c.getString(c.getColumnIndex("TXT"));
            }
            versets.add(v);
            c.moveToNext();
        }

        c.close();
        return versets;
    }

    /**
     * Hebrew/Greek counterpart of the devotional reader, with the same shapes: chapter2 > 0 means
     * the chapter range chapter1 to chapter2, otherwise chapter1 alone (type 2: with its verse
     * range when one is given); type 3 appends the bookId1/bookId2 readings.
     */
    private ArrayList<Verset> getVersetForHebrewOrGreekForDevotional(Book book, int type,
                                                                     DevotionalRead devotionalRead) {
        ArrayList<Verset> versets = new ArrayList<Verset>();
        SQLiteDatabase db = openDatabase(false);
        String q;
        switch (type) {
            case 1:
            case 4:
                // For example, chapter1 2 with chapter2 4 builds "Chapter>=2 AND Chapter<=4", and
                // chapter2 0 builds "Chapter=2".
                q = "SELECT * from '" + bibleName + "' WHERE Book=" + book.getId() + " AND Chapter" + (devotionalRead.chapter2 > 0 ? ">=" : "=") + devotionalRead.chapter1;
                if (devotionalRead.chapter2 > 0) {
                    q += " AND Chapter<=" + devotionalRead.chapter2;
                }
                versets = getVersetForHebrewOrGreek(db, q, book);
                break;
            case 2:
                q = "SELECT * from '" + bibleName + "' WHERE Book=" + book.getId();
                if (devotionalRead.chapter2 > 0) {
                    q += " AND Chapter>=" + devotionalRead.chapter1 + " AND Chapter<=" + devotionalRead.chapter2;
                } else {
                    // Without a chapter range, chapter1, limited to the verse range if one is given.
                    q += " AND Chapter=" + devotionalRead.chapter1;
                    // Unlike the text-layout reader, a single positive verse bound keeps the
                    // chapter filter. Only the verse filter is dropped, so the result never widens
                    // to the whole book.
                    if (devotionalRead.verset1 > 0 && devotionalRead.verset2 > 0) {
                        q += " AND Verse>=" + devotionalRead.verset1 + " AND Verse<=" + devotionalRead.verset2;
                    }
                }
                versets = getVersetForHebrewOrGreek(db, q, book);
                // The second reading comes from the nested devotionalRead and is found through
                // Books.installed(). It is skipped when that lookup returns null.
                Book bk = Books.installed().getBookById(devotionalRead.devotionalRead.bookId);
                if (bk != null) {
                    q = "SELECT * from '" + bibleName + "' WHERE Book=" + bk.getId();
                    if (devotionalRead.devotionalRead.chapter2 > 0) {
                        q += " AND Chapter>=" + devotionalRead.devotionalRead.chapter1 + " AND Chapter<=" + devotionalRead.devotionalRead.chapter2;
                    } else {
                        q += " AND Chapter=" + devotionalRead.devotionalRead.chapter1;
                        if (devotionalRead.devotionalRead.verset1 > 0 && devotionalRead.devotionalRead.verset2 > 0) {
                            q += " AND Verse>=" + devotionalRead.devotionalRead.verset1 + " AND Verse<=" + devotionalRead.devotionalRead.verset2;
                        }
                    }
                    versets.addAll(getVersetForHebrewOrGreek(db, q, bk));
                }
                break;
            case 3:
                q = "SELECT * from '" + bibleName + "' WHERE Book=" + book.getId() + " AND Chapter" + (devotionalRead.chapter2 > 0 ? ">=" : "=") + devotionalRead.chapter1;
                if (devotionalRead.chapter2 > 0) {
                    q += " AND Chapter<=" + devotionalRead.chapter2;
                }
                versets = getVersetForHebrewOrGreek(db, q, book);
                // The extra books are found through Books.installed(), and each one uses its own
                // chapter pair with the same >= / = rule as the first reading.
                Book bk1 = Books.installed().getBookById(devotionalRead.bookId1);
                if (bk1 != null) {
                    q = "SELECT * from '" + bibleName + "' WHERE Book=" + bk1.getId() + " AND Chapter" + (devotionalRead.chapter12 > 0 ? ">=" : "=") + devotionalRead.chapter11;
                    if (devotionalRead.chapter12 > 0) {
                        q += " AND Chapter<=" + devotionalRead.chapter12;
                    }
                    versets.addAll(getVersetForHebrewOrGreek(db, q, bk1));
                }
                Book bk2 = Books.installed().getBookById(devotionalRead.bookId2);
                if (bk2 != null) {
                    q = "SELECT * from '" + bibleName + "' WHERE Book=" + bk2.getId() + " AND Chapter" + (devotionalRead.chapter22 > 0 ? ">=" : "=") + devotionalRead.chapter21;
                    if (devotionalRead.chapter22 > 0) {
                        q += " AND Chapter<=" + devotionalRead.chapter22;
                    }
                    versets.addAll(getVersetForHebrewOrGreek(db, q, bk2));
                }
                break;
        }
        db.close();
        return versets;
    }

    /**
     * Search entry point. It uses this DAO's connection when the criteria name no edition or one
     * with the same path as bibleVersion. Otherwise it opens the named edition through a new
     * helper with the fixed key string. One-table databases go to the word search. Text databases
     * go to the simple search for a single word. For several words, triggerSecondPartOfQuery picks
     * the all-words search (true) or the exact-phrase search (false).
     */
    public synchronized ArrayList<Verset> find(Context ctx, SearchCriteria searchCriteria,
                                               boolean triggerSecondPartOfQuery) {
        Object dbLock = new Object();
        synchronized (dbLock) {
            ArrayList<Verset> result = null;
            SQLiteDatabase db = null;
            if (searchCriteria.bibleVersion == null
                    || bibleVersion.equalsIgnoreCase(searchCriteria.bibleVersion.path)) {
                db = openDatabase(false);
            } else {
                MyCipherDbOpenHelper dbOpenHelper = new MyCipherDbOpenHelper(ctx, searchCriteria.bibleVersion.path);
                db = dbOpenHelper.getReadableDatabase("YOUR_DATABASE_KEY");
            }

            String[] tableNames = getTableNames(db);
            try {
                if (tableNames != null && tableNames.length == 1) {
                    result = findForHebrewOrGreek(db, searchCriteria);
                } else {
                    // The raw search is split on single spaces, so two consecutive spaces produce
                    // an empty element and also count as several words.
                    String[] words = searchCriteria.search.split(" ");
                    if (words.length > 1) {
                        if (triggerSecondPartOfQuery) {
                            result = findForNonHebrewOrGreekComplexPart2(db, searchCriteria);
                        } else {
                            result = findForNonHebrewOrGreekComplexPart1(db, searchCriteria);
                        }
                    } else {
                        result = findForNonHebrewOrGreekSimple(db, searchCriteria);
                    }
                }
            } catch (Exception e) {
                // On success the helpers close the connection themselves. This close covers the
                // failure path, after which null is returned.
                LogService.err("find", e.getMessage(), e);
                if (db != null) {
                    db.close();
                }
            } finally {
                SQLiteDatabase.releaseMemory();
            }
            return result;
        }
    }

    /**
     * Single-word search with two bound patterns: the term between spaces, and the term anywhere.
     * Both are matched against the expression DicDao.cleanWordForSQL builds for TXT. For "lamb"
     * the arguments are "% lamb %" and "%lamb%". Results are capped at searchCriteria.limit.
     */
    private ArrayList<Verset> findForNonHebrewOrGreekSimple(SQLiteDatabase db, SearchCriteria searchCriteria) {
        LogService.log(TAG, "simple");
        ArrayList<Verset> versets = new ArrayList<Verset>();
        String q = "SELECT ID,BOK,CHP,VRS,TXT from '" + searchCriteria.bibleVersion.name + "' WHERE ("
                + DicDao.cleanWordForSQL("TXT") + " LIKE ? OR " + DicDao.cleanWordForSQL("TXT") + " LIKE ?) " +
                "limit " + searchCriteria.limit;
        // A searchType above 1 adds a book/chapter/verse window. An sSelectedBook or eSelectedBook
        // of 0 leaves that side of the window open.
        if (searchCriteria.searchType > 1) {
            String subCriteria = "";
            if (searchCriteria.sSelectedBook > 0) {
                // A start of 40:5:3 yields "( BOK>40 OR (BOK=40 AND (CHP>5 OR CHP=5 AND VRS>=3) ))".
                // The end bound mirrors this with < and <=.
                subCriteria += "( BOK>" + searchCriteria.sSelectedBook;
                subCriteria += " OR (BOK=" + searchCriteria.sSelectedBook;
                subCriteria += " AND (CHP>" + searchCriteria.sSelectedChapter + " OR CHP=" + searchCriteria.sSelectedChapter;
                subCriteria += " AND VRS>=" + searchCriteria.sSelectedVerse + ") ))";
            }
            if (searchCriteria.eSelectedBook > 0) {
                if (subCriteria.length() > 0) {
                    subCriteria += " AND ";
                }
                subCriteria += " ( BOK<" + searchCriteria.eSelectedBook;
                subCriteria += " OR ( BOK=" + searchCriteria.eSelectedBook;
                subCriteria += " AND (CHP<" + searchCriteria.eSelectedChapter + " OR CHP=" + searchCriteria.eSelectedChapter;
                subCriteria += " AND VRS<=" + searchCriteria.eSelectedVerse + ") ))";
            }
            // The " AND (" opened here is closed by the ")" that follows the second LIKE in the
            // query below.
            if (subCriteria.length() > 0) {
                subCriteria += " AND (";
            }
            q = "SELECT ID,BOK,CHP,VRS,TXT from '" + searchCriteria.bibleVersion.name + "' WHERE "
                    + subCriteria + DicDao.cleanWordForSQL("TXT") + " LIKE ? OR " + DicDao.cleanWordForSQL("TXT") + " LIKE ? ) " +
                    "limit " + searchCriteria.limit;
        }
        // The search text passes through DicDao.cleanWordForSearch before the wildcards are added,
        // and only the two patterns are bound as arguments.
        String queryString = DicDao.cleanWordForSearch(searchCriteria.search);
        String[] searchArgs = {"% " + queryString + " %", "%" + queryString + "%"};
        LogService.log(TAG, "query : " + q);
        for (int i = 0; i < searchArgs.length; i++) {
            LogService.log(TAG, "searchArgs : " + searchArgs[i]);
        }
        Cursor c = db.rawQuery(q, searchArgs);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Verset v = new Verset();
            // Only ID, book, chapter, verse, text and short name are set. The short name is keyed
            // by the criteria's edition path, and type stays unset, unlike in the chapter readers.
            v.Id = c.getInt(c.getColumnIndex("ID"));
            v.bookId = c.getInt(c.getColumnIndex("BOK"));
            BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(v.bookId);
            if (bp != null) {
                v.bookShortName = bp.getActualBibleBookShortName(searchCriteria.bibleVersion.path);
            }
            v.chapter = c.getInt(c.getColumnIndex("CHP"));
            v.verset = c.getInt(c.getColumnIndex("VRS"));
            v.text = c.getString(c.getColumnIndex("TXT"));
            versets.add(v);
            c.moveToNext();
        }
        c.close();
        // This helper closes the connection it was given, so find must not use db afterwards.
        db.close();
        return versets;
    }

    /**
     * Exact-phrase search for several words. Whitespace is collapsed and apostrophes are removed,
     * and the phrase must then follow a space, follow the „ quote mark, or start TXT. The phrase
     * goes into the SQL as a literal, not a bound argument, and removing apostrophes keeps that
     * literal closed. For example, "  good   shepherd " becomes "good shepherd", matched as "%
     * good shepherd%", "%„good shepherd%" or "good shepherd%".
     */
    private ArrayList<Verset> findForNonHebrewOrGreekComplexPart1(SQLiteDatabase db, SearchCriteria searchCriteria) {
        LogService.log(TAG, "complex1");
        ArrayList<Verset> versets = new ArrayList<Verset>();
        String q = "SELECT ID,BOK,CHP,VRS,TXT from '" + searchCriteria.bibleVersion.name + "' WHERE ? ";
        String subCriteria = "";
        if (searchCriteria.searchType > 1) {
            if (searchCriteria.sSelectedBook > 0) {
                subCriteria += "( BOK>" + searchCriteria.sSelectedBook;
                subCriteria += " OR (BOK=" + searchCriteria.sSelectedBook;
                subCriteria += " AND (CHP>" + searchCriteria.sSelectedChapter + " OR CHP=" + searchCriteria.sSelectedChapter;
                subCriteria += " AND VRS>=" + searchCriteria.sSelectedVerse + ") ))";
            }
            if (searchCriteria.eSelectedBook > 0) {
                if (subCriteria.length() > 0) {
                    subCriteria += " AND ";
                }
                subCriteria += " ( BOK<" + searchCriteria.eSelectedBook;
                subCriteria += " OR ( BOK=" + searchCriteria.eSelectedBook;
                subCriteria += " AND (CHP<" + searchCriteria.eSelectedChapter + " OR CHP=" + searchCriteria.eSelectedChapter;
                subCriteria += " AND VRS<=" + searchCriteria.eSelectedVerse + ") ))";
            }
            if (subCriteria.length() > 0) {
                subCriteria += " AND ";
            }
            q = "SELECT ID, BOK, CHP, VRS, TXT from '" + searchCriteria.bibleVersion.name + "' WHERE "
                    + subCriteria + " ?";
        }
        String replaced = DicDao.cleanWordForSearch(searchCriteria.search);
        String[] words = replaced.trim().replaceAll("\\s+", " ").replaceAll("'", "").split(" ");
        String filter = TextUtils.join(" ", words);
        filter = "(" + DicDao.cleanWordForSQL("TXT") + " LIKE '% " + filter + "%' OR " + DicDao.cleanWordForSQL("TXT") + " LIKE '%„" + filter + "%' OR "
                + DicDao.cleanWordForSQL("TXT") + " LIKE '" + filter + "%')";
        LogService.log(TAG, "filter: " + filter);

        LogService.log(TAG, "query : " + q);
        LogService.log(TAG, "filter : " + filter);
        // The ? in q only marks where the filter goes. Every ? is deleted, and the filter text is
        // concatenated after the query.
        q = q.replace("?", "");
        LogService.log(TAG, "select : " + q + filter);
        Cursor c = db.rawQuery(q + filter + " limit " + searchCriteria.limit, null);
        LogService.log(TAG, " c.getCount : " + c.getCount());
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Verset v = new Verset();
            v.Id = c.getInt(c.getColumnIndex("ID"));
            v.bookId = c.getInt(c.getColumnIndex("BOK"));
            BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(v.bookId);
            if (bp != null) {
                v.bookShortName = bp.getActualBibleBookShortName(searchCriteria.bibleVersion.path);
            }
            v.chapter = c.getInt(c.getColumnIndex("CHP"));
            v.verset = c.getInt(c.getColumnIndex("VRS"));
            v.text = c.getString(c.getColumnIndex("TXT"));
            versets.add(v);
            c.moveToNext();
        }
        c.close();
        db.close();
        return versets;
    }

    /**
     * All-words search. Each word of two or more characters must begin a word in TXT, meaning it
     * follows a space or „, in any order and position. For "a lion roars", "a" is dropped, and the
     * filter requires both " lion" and " roars" (or their „ forms).
     */
    private ArrayList<Verset> findForNonHebrewOrGreekComplexPart2(SQLiteDatabase db, SearchCriteria searchCriteria) {
        LogService.log(TAG, "complex2");
        ArrayList<Verset> versets = new ArrayList<Verset>();
        String q = "SELECT ID,BOK,CHP,VRS,TXT from '" + searchCriteria.bibleVersion.name + "' WHERE ( ? ";
        String subCriteria = "";
        if (searchCriteria.searchType > 1) {
            if (searchCriteria.sSelectedBook > 0) {
                subCriteria += "( BOK>" + searchCriteria.sSelectedBook;
                subCriteria += " OR (BOK=" + searchCriteria.sSelectedBook;
                subCriteria += " AND (CHP>" + searchCriteria.sSelectedChapter + " OR CHP=" + searchCriteria.sSelectedChapter;
                subCriteria += " AND VRS>=" + searchCriteria.sSelectedVerse + ") ))";
            }
            if (searchCriteria.eSelectedBook > 0) {
                if (subCriteria.length() > 0) {
                    subCriteria += " AND ";
                }
                subCriteria += " ( BOK<" + searchCriteria.eSelectedBook;
                subCriteria += " OR ( BOK=" + searchCriteria.eSelectedBook;
                subCriteria += " AND (CHP<" + searchCriteria.eSelectedChapter + " OR CHP=" + searchCriteria.eSelectedChapter;
                subCriteria += " AND VRS<=" + searchCriteria.eSelectedVerse + ") ))";
            }
            if (subCriteria.length() > 0) {
                subCriteria += " AND (";
            }
            q = "SELECT ID, BOK, CHP, VRS, TXT from '" + searchCriteria.bibleVersion.name + "' WHERE "
                    + subCriteria + " ?";
        }
        String replaced = DicDao.cleanWordForSearch(searchCriteria.search);
        String[] words = replaced.trim().replaceAll("\\s+", " ").replaceAll("'", "").split(" ");

        String filter = "";
        // every word of at least two characters must appear in the text
        if (words.length > 1) {
            for (String w : words) {
                if (w.length() >= 2) {
                    filter += "(" + DicDao.cleanWordForSQL("TXT") + " LIKE '% " + w + "%' OR "
                            + DicDao.cleanWordForSQL("TXT") + " LIKE '%„" + w + "%') AND ";
                }
            }
        }
        LogService.log(TAG, "filter : " + filter);
        if (filter.length() > 0) {
            // The trailing 1 (true) ends the AND chain, and the ")" closes the "(" left open in q.
            // An empty filter gets no suffix.
            filter += " 1)";
        }

        LogService.log(TAG, "query : " + q);
        LogService.log(TAG, "filter : " + filter);
        q = q.replace("?", "");
        LogService.log(TAG, "select : " + q + filter);
        Cursor c = db.rawQuery(q + filter + " limit " + searchCriteria.limit, null);
        LogService.log(TAG, " c.getCount : " + c.getCount());
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Verset v = new Verset();
            v.Id = c.getInt(c.getColumnIndex("ID"));
            v.bookId = c.getInt(c.getColumnIndex("BOK"));
            BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(v.bookId);
            if (bp != null) {
                v.bookShortName = bp.getActualBibleBookShortName(searchCriteria.bibleVersion.path);
            }
            v.chapter = c.getInt(c.getColumnIndex("CHP"));
            v.verset = c.getInt(c.getColumnIndex("VRS"));
            v.text = c.getString(c.getColumnIndex("TXT"));
            versets.add(v);
            c.moveToNext();
        }
        c.close();
        db.close();
        return versets;
    }

    /**
     * Combined search: a verse matches if it contains the exact phrase, as in part 1, or all words
     * of two or more characters, as in part 2. Its window puts the chapter and verse bounds side
     * by side. For example, a start of 40:5:3 gives "( BOK>40 OR (BOK=40 AND CHP>=5 AND VRS>=3
     * ))".
     */
    private ArrayList<Verset> findForNonHebrewOrGreek(SQLiteDatabase db, SearchCriteria searchCriteria) {
        ArrayList<Verset> versets = new ArrayList<Verset>();
        String q = "SELECT ID,BOK,CHP,VRS,TXT from '" + searchCriteria.bibleVersion.name + "' WHERE ? "
                + "limit " + searchCriteria.limit;
        if (searchCriteria.searchType > 1) {
            String subCriteria = "";
            if (searchCriteria.sSelectedBook > 0) {
                subCriteria += "( BOK>" + searchCriteria.sSelectedBook;
                subCriteria += " OR (BOK=" + searchCriteria.sSelectedBook;
                subCriteria += " AND CHP>=" + searchCriteria.sSelectedChapter;
                subCriteria += " AND VRS>=" + searchCriteria.sSelectedVerse + " ))";
            }
            if (searchCriteria.eSelectedBook > 0) {
                if (subCriteria.length() > 0) {
                    subCriteria += " AND ";
                }
                subCriteria += " ( BOK<" + searchCriteria.eSelectedBook;
                subCriteria += " OR ( BOK=" + searchCriteria.eSelectedBook;
                subCriteria += " AND CHP<=" + searchCriteria.eSelectedChapter;
                subCriteria += " AND VRS<=" + searchCriteria.eSelectedVerse + " ))";
            }
            if (subCriteria.length() > 0) {
                subCriteria += " AND ";
            }
            q = "SELECT ID, BOK, CHP, VRS, TXT from '" + searchCriteria.bibleVersion.name + "' WHERE "
                    + subCriteria + " ? ";
        }
        String replaced = DicDao.cleanWordForSearch(searchCriteria.search);
        String[] words = replaced.trim().replaceAll("\\s+", " ").replaceAll("'", "").split(" ");
        String filter = TextUtils.join(" ", words);
        filter = "(" + DicDao.cleanWordForSQL("TXT") + " LIKE '% " + filter + "%' OR "
                + DicDao.cleanWordForSQL("TXT") + " LIKE '%„" + filter + "%' OR "
                + DicDao.cleanWordForSQL("TXT") + " LIKE '" + filter + "%')";
        LogService.log(TAG, "filter: " + filter);

        String filterW = "";
        if (words.length > 1) {
            for (String w : words) {
                if (w.length() >= 2) {
                    filterW += "(" + DicDao.cleanWordForSQL("TXT") + " LIKE '% " + w + "%' OR "
                            + DicDao.cleanWordForSQL("TXT") + " LIKE '%„" + w + "%') AND ";
                }
            }
        }
        if (filterW.length() > 0) {
            // For "lion roars" the result reads (phrase filter OR ((" lion" pair) AND (" roars"
            // pair) AND 1)).
            filter = "(" + filter + " OR (" + filterW + "1))";
        }

        LogService.log(TAG, "query : " + q);
        LogService.log(TAG, "filter : " + filter);
        q = q.replace("?", "");
        LogService.log(TAG, "select : " + q + filter);
        Cursor c = db.rawQuery(q + filter, null);
        LogService.log(TAG, " c.getCount : " + c.getCount());
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Verset v = new Verset();
            v.Id = c.getInt(c.getColumnIndex("ID"));
            v.bookId = c.getInt(c.getColumnIndex("BOK"));
            BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(v.bookId);
            if (bp != null) {
                v.bookShortName = bp.getActualBibleBookShortName(searchCriteria.bibleVersion.path);
            }
            v.chapter = c.getInt(c.getColumnIndex("CHP"));
            v.verset = c.getInt(c.getColumnIndex("VRS"));
            v.text = c.getString(c.getColumnIndex("TXT"));
            versets.add(v);
            c.moveToNext();
        }
        c.close();
        db.close();
        return versets;
    }

    /**
     * Builds the same phrase-or-all-words filter as the combined search above, but over plain TXT
     * with no DicDao cleaning. It passes the filter to rawQuery as the argument for the ? marker
     * instead of concatenating it.
     */
    private ArrayList<Verset> claudiufindForNonHebrewOrGreek(SQLiteDatabase db, SearchCriteria searchCriteria) {
        ArrayList<Verset> versets = new ArrayList<Verset>();
        String q = "SELECT ID,BOK,CHP,VRS,TXT from '" + searchCriteria.bibleVersion.name + "' WHERE ? "
                + "limit " + searchCriteria.limit;
        if (searchCriteria.searchType > 1) {
            String subCriteria = "";
            if (searchCriteria.sSelectedBook > 0) {
                subCriteria += "( BOK>" + searchCriteria.sSelectedBook;
                subCriteria += " OR (BOK=" + searchCriteria.sSelectedBook;
                subCriteria += " AND CHP>=" + searchCriteria.sSelectedChapter;
                subCriteria += " AND VRS>=" + searchCriteria.sSelectedVerse + " ))";
            }
            if (searchCriteria.eSelectedBook > 0) {
                if (subCriteria.length() > 0) {
                    subCriteria += " AND ";
                }
                subCriteria += " ( BOK<" + searchCriteria.eSelectedBook;
                subCriteria += " OR ( BOK=" + searchCriteria.eSelectedBook;
                subCriteria += " AND CHP<=" + searchCriteria.eSelectedChapter;
                subCriteria += " AND VRS<=" + searchCriteria.eSelectedVerse + " ))";
            }
            if (subCriteria.length() > 0) {
                subCriteria += " AND ";
            }
            q = "SELECT ID, BOK, CHP, VRS, TXT from '" + searchCriteria.bibleVersion.name + "' WHERE "
                    + subCriteria + " ? limit " + searchCriteria.limit;
        }
        String[] words = searchCriteria.search.trim().replaceAll("\\s+", " ").replaceAll("'", "").split(" ");
        String filter = TextUtils.join(" ", words);
        filter = "(TXT LIKE '% " + filter + "%' OR TXT LIKE '%„" + filter + "%' OR TXT LIKE '" + filter + "%')";

        String filterW = "";
        if (words.length > 1) {
            for (String w : words) {
                if (w.length() >= 2) {
                    filterW += "(TXT LIKE '% " + w + "%' OR TXT LIKE '%„" + w + "%') AND ";
                }
            }
        }
        if (filterW.length() > 0) {
            filter = "(" + filter + " OR (" + filterW + "1))";
        }

        Cursor c = db.rawQuery(q, new String[]{filter});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Verset v = new Verset();
            v.Id = c.getInt(c.getColumnIndex("ID"));
            v.bookId = c.getInt(c.getColumnIndex("BOK"));
            BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(v.bookId);
            if (bp != null) {
                v.bookShortName = bp.getActualBibleBookShortName(searchCriteria.bibleVersion.path);
            }
            v.chapter = c.getInt(c.getColumnIndex("CHP"));
            v.verset = c.getInt(c.getColumnIndex("VRS"));
            v.text = c.getString(c.getColumnIndex("TXT"));
            versets.add(v);
            c.moveToNext();
        }
        c.close();
        db.close();
        return versets;
    }

    /**
     * Two-step word search. The first step collects the distinct (Book, Chapter, Verse) locations
     * where any word row matches. The second step fetches those verses whole, with each word and
     * its Strong value joined into TXT. The word column is chosen by isSpecificDatabase, checked
     * in the order Greek, Greek1, Hebrew2.
     */
    private ArrayList<Verset> findForHebrewOrGreek(SQLiteDatabase db, SearchCriteria searchCriteria) {
        ArrayList<Verset> versets = new ArrayList<Verset>();

        // we first get all Book,Chapters,Verse that has the sequence
        boolean greek = isSpecificDatabase(db, searchCriteria.bibleVersion.name, "Greek");
        boolean greek1 = isSpecificDatabase(db, searchCriteria.bibleVersion.name, "Greek1");
        boolean hebrew = isSpecificDatabase(db, searchCriteria.bibleVersion.name, "Hebrew2");
        String q = "SELECT distinct(Verse) as Verse,Book,Chapter from '" + searchCriteria.bibleVersion.name + "' WHERE ";

        // we limit the search depending on how many books we have to search in
        String subCriteria = "";
        // The range clause ends in " AND " so the term condition below can be appended directly. A
        // start of 40:5:3 gives "( Book>40 OR (Book=40 AND (Chapter>5 OR Chapter=5 AND Verse>=3) )) AND ".
        if (searchCriteria.searchType > 1) {
            if (searchCriteria.sSelectedBook > 0) {
                subCriteria += "( Book>" + searchCriteria.sSelectedBook;
                subCriteria += " OR (Book=" + searchCriteria.sSelectedBook;
                subCriteria += " AND (Chapter>" + searchCriteria.sSelectedChapter + " OR Chapter=" + searchCriteria.sSelectedChapter;
                subCriteria += " AND Verse>=" + searchCriteria.sSelectedVerse + ") ))";
            }
            if (searchCriteria.eSelectedBook > 0) {
                if (subCriteria.length() > 0) {
                    subCriteria += " AND ";
                }
                subCriteria += " ( Book<" + searchCriteria.eSelectedBook;
                subCriteria += " OR ( Book=" + searchCriteria.eSelectedBook;
                subCriteria += " AND (Chapter<" + searchCriteria.eSelectedChapter + " OR Chapter=" + searchCriteria.eSelectedChapter;
                subCriteria += " AND Verse<=" + searchCriteria.eSelectedVerse + ") ))";
            }
            if (subCriteria.length() > 0) {
                subCriteria += " AND ";
            }
            q += subCriteria;
        }

        String[] args = null;
        if (greek) {
            // A term starting with g for Greek or h for Hebrew, in either case, is treated as a
            // Strong number. The Strong column must then equal the term or the term wrapped as
            // "|term¦", with no % wildcards. Any other term is matched as a substring of the word
            // column.
            if (searchCriteria.search.toLowerCase().startsWith("g")) {
                q += "(Strong like ? OR Strong like ?) order by Book, Chapter limit " + searchCriteria.limit;
                args = new String[]{searchCriteria.search, "|" + searchCriteria.search + "¦"};
            } else {
                q += "Greek like ? order by Book, Chapter limit " + searchCriteria.limit;
                args = new String[]{"%" + searchCriteria.search + "%"};
            }
        } else if (greek1) {
            if (searchCriteria.search.toLowerCase().startsWith("g")) {
                q += "(Strong like ? OR Strong like ?) order by Book, Chapter limit " + searchCriteria.limit;
                args = new String[]{searchCriteria.search, "|" + searchCriteria.search + "¦"};
            } else {
                q += "(Greek1 like ? OR Greek1 like ?) order by Book, Chapter limit " + searchCriteria.limit;
                args = new String[]{"%" + searchCriteria.search + "%", "%" + searchCriteria.search + "%"};
            }
        } else if (hebrew) {
            if (searchCriteria.search.toLowerCase().startsWith("h")) {
                q += "(Strong like ? OR Strong like ?) order by Book, Chapter limit " + searchCriteria.limit;
                args = new String[]{searchCriteria.search, "|" + searchCriteria.search + "¦"};
            } else {
                q += "(Hebrew2 like ? OR Hebrew2 like ?) order by Book, Chapter limit " + searchCriteria.limit;
                args = new String[]{"%" + searchCriteria.search + "%", "%" + searchCriteria.search + "%"};
            }
        }
        Cursor c = db.rawQuery(q, args);
        if (c.getCount() > 0) {
            // at this step we prepare the new query
            c.moveToFirst();
            String additionalQuery = "";
            while (!c.isAfterLast()) {
                int versetNumber = c.getInt(c.getColumnIndex("Verse"));
                int bookNumber = c.getInt(c.getColumnIndex("Book"));
                int chapterNumber = c.getInt(c.getColumnIndex("Chapter"));
                // Each hit becomes "(Book=b AND Chapter=c AND Verse=v) OR ". For example, 43:3:16
                // adds "(Book=43 AND Chapter=3 AND Verse=16) OR ". After the loop, the last four
                // characters, the trailing " OR ", are cut off.
                additionalQuery += "(Book=" + bookNumber + " AND Chapter=" + chapterNumber + " AND Verse=" + versetNumber + ") OR ";
                c.moveToNext();
            }
            additionalQuery = additionalQuery.substring(0, (additionalQuery.length() - 4));
            c.close();

            if (greek) {
                // GROUP_CONCAT joins the "word Strong" pairs of each verse with SQLite's default
                // comma separator. ID comes from one row of the group.
                q = "SELECT ID,Book,Chapter,Verse,GROUP_CONCAT(Greek || ' ' || Strong) as TXT from '" + searchCriteria.bibleVersion.name + "' WHERE "
                        + additionalQuery + " group by Book,Chapter,Verse order by Book, Chapter limit " + searchCriteria.limit;
            } else if (greek1) {
                q = "SELECT ID,Book,Chapter,Verse,GROUP_CONCAT(Greek1 || ' ' || Strong) as TXT from '" + searchCriteria.bibleVersion.name + "' WHERE "
                        + additionalQuery + " group by Book,Chapter,Verse order by Book, Chapter limit " + searchCriteria.limit;
            } else if (hebrew) {
                q = "SELECT ID,Book,Chapter,Verse,GROUP_CONCAT(Hebrew2 || ' ' || Strong) as TXT from '" + searchCriteria.bibleVersion.name + "' WHERE "
                        + additionalQuery + " group by Book,Chapter,Verse order by Book, Chapter limit " + searchCriteria.limit;
            }

            c = db.rawQuery(q, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int versetNumber = c.getInt(c.getColumnIndex("Verse"));
                Verset v = new Verset();
                v.type = "STRONG";
                v.Id = c.getInt(c.getColumnIndex("ID"));
                v.bookId = c.getInt(c.getColumnIndex("Book"));
                BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(v.bookId);
                if (bp != null) {
                    v.bookShortName = bp.getActualBibleBookShortName(searchCriteria.bibleVersion.path);
                }
                v.chapter = c.getInt(c.getColumnIndex("Chapter"));
                v.verset = versetNumber;
                v.text = c.getString(c.getColumnIndex("TXT"));
                // For the Greek column, when the text holds no "|", the Strong codes are wrapped
                // like the other forms. The pattern takes one or more g/G, any one character, and
                // then digits, so "G2316" becomes "|G2316¦".
                if (greek && !v.text.contains("|")) {
                    v.text = v.text.replaceAll("[gG]+.\\d+", "|$0¦");
                }
                versets.add(v);
                c.moveToNext();
            }
        }
        // Also reached when the first step found nothing, in which case the returned list is
        // empty.
        c.close();
        db.close();
        return versets;
    }

    /**
     * Reads the same book and chapter from each listed edition. It opens each edition's database
     * with a new helper and the fixed key string, and closes it before moving to the next. The
     * outer list follows the order of bibleVersions. An exception stops the loop and is logged,
     * and the lists read so far are returned.
     */
    public synchronized ArrayList<ArrayList<Verset>> getVersetsForParallelDisplay(Context ctx,
                                                                                  Book book,
                                                                                  int chapter,
                                                                                  List<ContentEntity> bibleVersions) {
        ArrayList<ArrayList<Verset>> result = new ArrayList<ArrayList<Verset>>();
        Object dbLock = new Object();
        synchronized (dbLock) {
            SQLiteDatabase db = null;
            try {
                for (int i = 0; i < bibleVersions.size(); i++) {
                    ContentEntity bibleVersion = bibleVersions.get(i);
                    MyCipherDbOpenHelper dbOpenHelper = new MyCipherDbOpenHelper(ctx, bibleVersion.path);
                    db = dbOpenHelper.getReadableDatabase("YOUR_DATABASE_KEY");
                    result.add(getVersetsForParallel(db, bibleVersion.name, book, chapter));
                    if (db != null) {
                        db.close();
                        // Setting db to null keeps the finally block from closing a connection
                        // that was already closed.
                        db = null;
                    }
                }
            } catch (Exception e) {
                LogService.err("TAG", e.getMessage(), e);
            } finally {
                if (db != null) {
                    db.close();
                }
                SQLiteDatabase.releaseMemory();
                System.gc();
            }
        }
        return result;
    }

    /**
     * Reads "Book Short Title" for bookId from this DAO's own Books table. It returns an empty
     * string when no connection is opened or no row matches. Exceptions propagate after the cursor
     * and connection are closed.
     */
    public String getBookName(String bibleName, int bookId) throws Exception {
        String bookName = "";
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = openDatabase(false);
            if (db != null) {
                String q = "SELECT \"Book Short Title\" FROM Books WHERE \"Book number\"=" + bookId;
                c = db.rawQuery(q, null);
                c.moveToFirst();
                if (c.getCount() > 0) {
                    bookName = c.getString(0);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return bookName;
    }

}
