/*
 * Keeps a local SQLite store for an Android app through SQLiteDatabase: Content rows grouped by an
 * integer TYPE, Note rows keyed by a "book_chapter_verse" string ID, Bookmark rows, an ApiCommand
 * table holding read and store flags, and a SyncTimestamp table holding a timestamp and a session
 * id. Writes run inside a transaction whose success mark is set only after the statement returns,
 * so an exception rolls the change back before the connection closes. Note and bookmark rows carry
 * a MODIFIED flag that the modified-row readers select and the flag-reset methods clear, and a
 * bookmark whose TEXT is empty counts as removed rather than deleted. SELECT * reads take values
 * by fixed column positions held in the nested table classes, so those positions must follow the
 * table layout.
 */
package net.jalrenex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalrenex.EbibliaApplication;
import net.jalrenex.db.entity.ApiCommand;
import net.jalrenex.db.entity.Bookmark;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.NoteEntity;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.LogService;

/**
 * Data access for the content database: installed content, notes, bookmarks and sync state.<br>
 * Every operation opens the database and closes it again when it is done.
 */
public class ContentDao {

    /**
     * Helper for the database named "ebiblia_CNT" at schema version DATABASE_VERSION, built once
     * in the constructor; every data method gets a fresh connection from it through
     * openContentDatabase.
     */
    private final MyDbOpenHelper dbHelperContent;
    private Context context;

    /**
     * Passed to the helper as the schema version of the content database.
     */
    public static final int DATABASE_VERSION = 1;

    private static final String TAG = ContentDao.class.getSimpleName();

    public ContentDao(Context context) {

        dbHelperContent = new MyDbOpenHelper(context, "ebiblia_CNT", null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Opens the database, retrying once after closing the helper; returns null if it cannot be opened.
     */
    public SQLiteDatabase openContentDatabase(boolean isWritable)
            throws SQLiteException {
        // Stays null when both open attempts fail; that null is what the read methods test before
        // querying.
        SQLiteDatabase db = null;

        try {
            try {
                // First attempt: a writable or a read-only connection, as the caller asks.
                if (isWritable)
                    db = dbHelperContent.getWritableDatabase();
                else
                    db = dbHelperContent.getReadableDatabase();
            } catch (Exception e) {
                // After a failed open, the helper is closed before the single retry so the second
                // attempt does not reuse whatever state the first one left behind.
                if (dbHelperContent != null)
                    dbHelperContent.close();
                // Second and last attempt; if it throws as well, the outer catch takes over.
                if (isWritable)
                    db = dbHelperContent.getWritableDatabase();
                else
                    db = dbHelperContent.getReadableDatabase();

            }
        } catch (Exception e) {
            // Both catch blocks take any Exception, so nothing, including the declared
            // SQLiteException, leaves this method; a failure shows up only as a logged error and a
            // null return.
            LogService.err(getClass().getName(), "ERROR", e);
        }

        // The caller owns the returned connection and closes it when done.
        return db;
    }


    /**
     * Inserts one Content row from the entity; the entity's id is not written, so the row's ID
     * comes from the table definition. The method is synchronized on the DAO instance, so two
     * threads sharing one DAO run their inserts one after the other.
     */
    public synchronized void addTypeContent(Context context, ContentEntity content) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;

            try {

                sqLiteDatabase = openContentDatabase(true);
                // The transaction wraps the insert so the write is committed only once
                // setTransactionSuccessful has been reached.
                sqLiteDatabase.beginTransaction();

                ContentValues cv = new ContentValues();
                cv.put("TYPE", content.type);
                cv.put("NAME", content.name);
                cv.put("FULLNAME", content.fullName);
                cv.put("PATH", content.path);
                // Stored as false whatever the entity holds; updateTypeContent writes false as
                // well, so no method here puts true into this column.
                cv.put("PATH_IS_DIR", false);
                cv.put("DOWNLOADED", content.downloaded);
                cv.put("ISDEFAULT", content.isDefault);
                // The entity's version field is kept in the URL column; updateTypeContent writes
                // it there too.
                cv.put("URL", content.version);

                sqLiteDatabase.insert("Content", null, cv);
                // Marks the transaction for commit; without this call endTransaction in the
                // finally block would roll the insert back.
                sqLiteDatabase.setTransactionSuccessful();

            } finally {
                // Runs whether or not the insert threw: endTransaction commits when the success
                // mark is set and rolls back otherwise, and then the connection is closed.
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }
        }
    }

    /**
     * Deletes the Content row whose ID equals the entity's id, which is appended into the WHERE
     * text; an id matching no row deletes nothing and the empty change still commits.
     */
    public synchronized void deleteTypeContent(Context context, ContentEntity content) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();
                sqLiteDatabase.delete("Content",
                        "ID=" + content.id, null);
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                }
            }
        }
    }


    /**
     * Updates the Content row whose ID matches the entity's id, rewriting only PATH, PATH_IS_DIR,
     * DOWNLOADED, ISDEFAULT and URL; TYPE, NAME and FULLNAME keep the values written by
     * addTypeContent.
     */
    public void updateTypeContent(Context context, ContentEntity content) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();

                ContentValues cv = new ContentValues();
                cv.put("PATH", content.path);
                cv.put("PATH_IS_DIR", false);
                cv.put("DOWNLOADED", content.downloaded);
                // ISDEFAULT is set on this row only; other rows of the same TYPE keep their own
                // value.
                cv.put("ISDEFAULT", content.isDefault);
                cv.put("URL", content.version);

                sqLiteDatabase.update("Content",
                        cv, "ID=" + content.id, null);
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                }
            }
        }
    }

    /**
     * Each list wrapper passes a fixed TYPE code to loadContentList: 0 here, then 1, 2, 6, 3, 4
     * and 5 for the wrappers below, so the order of the methods does not follow the order of the
     * codes.
     */
    public ContentEntity[] loadBibleTranslationList() {
        return loadContentList(0);
    }

    public ContentEntity[] loadMedList() {
        return loadContentList(1);
    }

    public ContentEntity[] loadCitList() {
        return loadContentList(2);
    }

    public ContentEntity[] loadComList() {
        return loadContentList(6);
    }

    public ContentEntity[] loadDicList() {
        return loadContentList(3);
    }

    public ContentEntity[] loadSchList() {
        return loadContentList(4);
    }

    public ContentEntity[] loadStdList() {
        return loadContentList(5);
    }


    /**
     * The default wrappers use the same TYPE codes as the list wrappers above, e.g. 6 for both
     * loadComList and loadDefaultCom, so a list and its default refer to the same group of rows.
     */
    public ContentEntity loadDefaultBible() {
        return loadDefaultContent(0);
    }

    public ContentEntity loadDefaultMed() {
        return loadDefaultContent(1);
    }

    public ContentEntity loadDefaultCit() {
        return loadDefaultContent(2);
    }

    public ContentEntity loadDefaultCom() {
        return loadDefaultContent(6);
    }

    public ContentEntity loadDefaultDic() {
        return loadDefaultContent(3);
    }

    public ContentEntity loadDefaultSch() {
        return loadDefaultContent(4);
    }

    public ContentEntity loadDefaultStd() {
        return loadDefaultContent(5);
    }


    /**
     * Returns every Content row of one TYPE in ascending ID order, as an array sized to the row
     * count: null if the database cannot be opened, an empty array if no row has that type.
     * Example: rows with IDs 4, 9 and 2 of type 3 come back as a three-element array in the order
     * 2, 4, 9.
     */
    private synchronized ContentEntity[] loadContentList(int type) {

        ContentEntity list[] = null;

        synchronized (new Object()) {

            // Read-only connection; when it is null the method skips the query and returns the
            // initial null.
            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
            if (sqLiteDatabase != null) {
                // The type code is an int joined into the SQL text; ORDER BY ID fixes the output
                // order.
                Cursor c = sqLiteDatabase.rawQuery(
                        "SELECT * FROM " + "Content" + " " +
                                " where " + "TYPE" + "=" + type + " " +
                                "ORDER BY " + "ID",
                        null);

                // The array length comes from the cursor count before any row is read; for zero
                // rows the loop body never runs, so moveToFirst on an empty cursor does no harm.
                int count = c.getCount();
                list = new ContentEntity[count];
                c.moveToFirst();

                for (int i = 0; i < count; i++) {

                    // Columns are taken by position 0, 1, 2, 8, 6, 3, then 5 and 7 as flags; a
                    // flag reads true only for exactly 1, so 0 or 2 give false.
                    list[i] = new ContentEntity(c.getInt(0), c.getInt(1), c.getString(2), c.getString(8),
                            c.getString(6), c.getString(3), (c.getInt(5) == 1), (c.getInt(7) == 1)
                    );
                    // One step per loop turn; the count bound keeps the loop from reading past the
                    // last row.
                    c.moveToNext();
                }

                c.close();
                sqLiteDatabase.close();
                sqLiteDatabase = null;

            }
        }

        return list;
    }

    /**
     * Returns the first row of the given TYPE whose ISDEFAULT is 1, or null when no such row
     * exists or the database cannot be opened. With no ORDER BY, if two rows of the type are
     * marked default, the one returned is whichever SQLite yields first.
     */
    private ContentEntity loadDefaultContent(int type) {

        ContentEntity content = null;

        SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
        if (sqLiteDatabase != null) {

            Cursor c = sqLiteDatabase.rawQuery(
                    "SELECT * FROM " + "Content" +
                            " where " + "TYPE" + "=" + type
                            + " and " + "ISDEFAULT" + "=1", null);
            // An entity is built only when the query found a row; the column mapping matches
            // loadContentList.
            if (c.getCount() > 0) {
                c.moveToFirst();
                content = new ContentEntity(c.getInt(0), c.getInt(1), c.getString(2), c.getString(8),
                        c.getString(6), c.getString(3), (c.getInt(5) == 1), (c.getInt(7) == 1));
            }
            c.close();
            sqLiteDatabase.close();
            sqLiteDatabase = null;
        }
        return content;
    }

    /**
     * Reads every Content row, of all types, into a local array using the same column mapping as
     * loadContentList; the method returns nothing and keeps nothing from the read.
     */
    public void displayContent() {

        SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
        if (sqLiteDatabase != null) {
            Cursor c = sqLiteDatabase.rawQuery(
                    "SELECT * FROM " + "Content", null);

            ContentEntity[] list = new ContentEntity[c.getCount()];
            if (c.getCount() > 0) {
                c.moveToFirst();
                // Loops over the count reported by the cursor, moving one row forward per pass.
                for (int i = 0; i < c.getCount(); i++) {

                    list[i] = new ContentEntity(c.getInt(0), c.getInt(1), c.getString(2), c.getString(8),
                            c.getString(6), c.getString(3), (c.getInt(5) == 1), (c.getInt(7) == 1));

                    c.moveToNext();
                }
            }

            c.close();
            sqLiteDatabase.close();
            sqLiteDatabase = null;
        }
    }


    /**
     * Counts Content rows of one TYPE with COUNT(ID) and logs the result. Returns -1 when the app
     * reports its first start, when the database cannot be opened, or when the cursor holds no
     * row; otherwise the count, e.g. two rows of type 3 give 2 and none give 0. COUNT(ID) skips
     * rows whose ID is NULL.
     */
    public synchronized int getNumberOfContent(int type) {

        int nrOfContent = -1;
        // On first application start the database is not queried at all and -1 is kept.
        if (!(EbibliaApplication.isFirstApplicationStart())) {

            synchronized (new Object()) {

                SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
                if (sqLiteDatabase != null) {
                    Cursor c = sqLiteDatabase.rawQuery(
                            "SELECT count(" + "ID" + ") FROM " + "Content"
                                    + " where " + "TYPE" + "=" + type, null);

                    // COUNT yields a single result row, so this branch is where the real number is
                    // read.
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        nrOfContent = c.getInt(0);
                    }
                    c.close();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }
        }

        LogService.log(TAG, "nrOfContent : " + nrOfContent);
        return nrOfContent;
    }


    /**
     * Answers whether any Content row of the given TYPE exists, with the same COUNT query as
     * getNumberOfContent. False on first start, when the database cannot be opened, or when the
     * count is 0; true for any count of 1 or more.
     */
    public synchronized boolean checkInstalledContent(int type) {

        boolean exist = false;
        if (!(EbibliaApplication.isFirstApplicationStart())) {

            synchronized (new Object()) {

                SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
                if (sqLiteDatabase != null) {
                    Cursor c = sqLiteDatabase.rawQuery(
                            "SELECT count(" + "ID" + ") FROM " + "Content"
                                    + " where " + "TYPE" + "=" + type, null);

                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        // Any positive count, such as 1 or 7, sets exist to true.
                        if (c.getInt(0) > 0)
                            exist = true;
                        else
                            exist = false;
                    }
                    c.close();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }
        }
        return exist;
    }

    /**
     * Inserts a Note row and stamps the passed entity with the current time in seconds before
     * writing it. A null entity id means a new note: the row ID is composed from the book, chapter
     * and verse parameters, while BOOK and CHAPTER come from the entity's getters. A non-null id
     * is stored as it is, and BOOK and CHAPTER are taken from its first two parts.
     */
    public synchronized void addNote(NoteEntity ne, Integer book, Integer chapter, Integer verse) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;

            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();

                Date ts = new Date();
                // Milliseconds divided by 1000 with integer division, then turned into a string:
                // 12345 ms gives "12". The entity keeps this value, so the caller sees the same TS
                // that was written.
                ne.setTs(ts.getTime() / 1000 + "");

                ContentValues cv = new ContentValues();
                cv.put(NOTE_TABLE.FIELD_NOTE, ne.getNoteValue());
                cv.put(NOTE_TABLE.FIELD_TS, ne.getTs());
                cv.put(NOTE_TABLE.FIELD_MODIFIED, ne.getModified());
                // Branch on whether the entity already carries an ID.
                if (ne.getId() == null) {
                    cv.put(NOTE_TABLE.FIELD_BOOK, ne.getBook());
                    cv.put(NOTE_TABLE.FIELD_CHAPTER, ne.getChapter());
                    // Example: book 1, chapter 3, verse 16 give the ID "1_3_16". A null parameter
                    // appears as "null" in its place, since string concatenation turns null into
                    // that text.
                    cv.put(NOTE_TABLE.FIELD_ID, book + "_" + chapter + "_" + verse);
                } else {
                    // With an ID such as "1_3_16", the GET_BOOK and GET_CHAPTER selectors (0 and
                    // 1) pick the parts that go into BOOK and CHAPTER, as laid out in NOTE_TABLE.
                    cv.put(NOTE_TABLE.FIELD_BOOK, CommonUtils.getParamFromObjectId(ne.getId(), NOTE_TABLE.GET_BOOK));
                    cv.put(NOTE_TABLE.FIELD_CHAPTER, CommonUtils.getParamFromObjectId(ne.getId(), NOTE_TABLE.GET_CHAPTER));
                    cv.put(NOTE_TABLE.FIELD_ID, ne.getId());
                }

                sqLiteDatabase.insert(NOTE_TABLE.TABLE_NAME, null, cv);
                sqLiteDatabase.setTransactionSuccessful();

            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }
        }
    }

    /**
     * Collects every Note row whose MODIFIED is above 0 as NoteEntity(id, note text, ts, "-1").
     * The list is empty, never null, when no row is flagged or the database cannot be opened; in
     * the second case a log line is written.
     */
    public synchronized List<NoteEntity> getAllModifiedNotes() {

        final List<NoteEntity> list = new ArrayList<NoteEntity>();
        SQLiteDatabase sqLiteDatabase = null;
        Cursor c = null;
        synchronized (new Object()) {

            try {
                sqLiteDatabase = openContentDatabase(false);
                if (sqLiteDatabase != null) {

                    c = sqLiteDatabase.rawQuery(
                            "SELECT * FROM " + NOTE_TABLE.TABLE_NAME + " " +
                                    "WHERE " + NOTE_TABLE.FIELD_MODIFIED + " > 0", null);

                    // moveToNext on a fresh cursor steps from before the first row onto it, so
                    // this loop visits each row once, starting with the first.
                    while (c.moveToNext()) {

                        NoteEntity ne = new NoteEntity(
                                c.getString(NOTE_TABLE.FIELD_ID_C_IDX),
                                c.getString(NOTE_TABLE.FIELD_NOTE_C_IDX),
                                c.getString(NOTE_TABLE.FIELD_TS_C_IDX),
                                "-1");
                        list.add(ne);
                    }
                } else
                    LogService.log(TAG, "check if note is in the local db! db is null!");
            } finally {
                // The finally block closes the cursor and the connection even if reading a row
                // throws; both are null-checked because either may not have been created.
                if (c != null)
                    c.close();
                if (sqLiteDatabase != null)
                    sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
        }
        return list;
    }

    /**
     * Clears the MODIFIED flag on the Note rows whose ID is not empty, which takes them out of
     * getAllModifiedNotes results. Rows whose ID is empty, or NULL (a NULL compared with <>
     * matches nothing), keep their flag.
     */
    public synchronized void setModifiedNotesFlagToZero() {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;

            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();

                ContentValues cv = new ContentValues();

                cv.put(NOTE_TABLE.FIELD_MODIFIED, 0);

                // The WHERE text compares ID with a double-quoted empty value; r receives the
                // number of rows the update changed and is only logged.
                int r = sqLiteDatabase.update(
                        NOTE_TABLE.TABLE_NAME,
                        cv,
                        NOTE_TABLE.FIELD_ID + " <>\"" + "\"",
                        null);

                LogService.log(TAG, "affected rows after modifying notes flag : " + r);
                sqLiteDatabase.setTransactionSuccessful();

            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }
        }
    }

    /**
     * Same as setModifiedNotesFlagToZero for the Bookmark table: MODIFIED becomes 0 on each row
     * whose ID is not empty, so getAllModifiedBookmarks then finds none of those rows.
     */
    public synchronized void setModifiedBookmarkFlagToZero() {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;

            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();

                ContentValues cv = new ContentValues();

                cv.put(BOOKMARK_TABLE.FIELD_MODIFIED_BOOKMARK, 0);

                int r = sqLiteDatabase.update(
                        BOOKMARK_TABLE.TABLE_NAME,
                        cv,
                        BOOKMARK_TABLE.FIELD_ID + " <>\"" + "\"",
                        null);

                LogService.log(TAG, "affected rows after modifying bookmarks flag : " + r);
                sqLiteDatabase.setTransactionSuccessful();

            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }
        }
    }

    /**
     * Writes the entity's text, a fresh TS, its MODIFIED value and the BOOK and CHAPTER parts of
     * its ID into the Note row with that ID; no row is inserted, so an ID without a row changes
     * nothing. Both branches below write the same five columns, so blank and non-blank text take
     * the same path into the row.
     */
    public synchronized void updateNote(NoteEntity ne) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();

                // True for text with at least one non-whitespace character; null, "" and "   " go
                // to the else branch.
                if (ne.getNoteValue() != null && ne.getNoteValue().trim().length() >= 1) {

                    Date ts = new Date();
                    // Current time in whole seconds, kept on the entity as well as written to the
                    // row.
                    ne.setTs(ts.getTime() / 1000 + "");

                    ContentValues cv = new ContentValues();
                    cv.put(NOTE_TABLE.FIELD_NOTE, ne.getNoteValue());
                    cv.put(NOTE_TABLE.FIELD_TS, ne.getTs());
                    cv.put(NOTE_TABLE.FIELD_MODIFIED, ne.getModified());
                    cv.put(NOTE_TABLE.FIELD_BOOK, CommonUtils.getParamFromObjectId(ne.getId(), NOTE_TABLE.GET_BOOK));
                    cv.put(NOTE_TABLE.FIELD_CHAPTER, CommonUtils.getParamFromObjectId(ne.getId(), NOTE_TABLE.GET_CHAPTER));

                    // The ID is bound as an argument; String.valueOf turns a null ID into the text
                    // "null".
                    sqLiteDatabase.update(
                            NOTE_TABLE.TABLE_NAME,
                            cv,
                            NOTE_TABLE.FIELD_ID + "=?",
                            new String[]{String.valueOf(ne.getId())});
                } else {
                    Date ts = new Date();
                    ne.setTs(ts.getTime() / 1000 + "");

                    ContentValues cv = new ContentValues();
                    cv.put(NOTE_TABLE.FIELD_NOTE, ne.getNoteValue());
                    cv.put(NOTE_TABLE.FIELD_TS, ne.getTs());
                    cv.put(NOTE_TABLE.FIELD_MODIFIED, ne.getModified());
                    cv.put(NOTE_TABLE.FIELD_BOOK, CommonUtils.getParamFromObjectId(ne.getId(), NOTE_TABLE.GET_BOOK));
                    cv.put(NOTE_TABLE.FIELD_CHAPTER, CommonUtils.getParamFromObjectId(ne.getId(), NOTE_TABLE.GET_CHAPTER));

                    sqLiteDatabase.update(
                            NOTE_TABLE.TABLE_NAME,
                            cv,
                            NOTE_TABLE.FIELD_ID + "=?",
                            new String[]{String.valueOf(ne.getId())});
                }
                sqLiteDatabase.setTransactionSuccessful();

            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }
        }
    }

    /**
     * Applies a note received from the API onto the local Note row with the same ID: its text, a
     * fresh TS, MODIFIED set to 1, and BOOK and CHAPTER taken from the ID. Only an update is
     * issued, so a note with no local row is not added. The returned list holds one NoteEntity(id,
     * text, ts, "-1") built from the updated entity.
     */
    public synchronized List<NoteEntity> mergeNoteFromApi(NoteEntity apiNote) {

        final List<NoteEntity> list = new ArrayList<NoteEntity>();

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();

                Date ts = new Date();
                apiNote.setTs(ts.getTime() / 1000 + "");
                // Setting 1 makes the row show up in getAllModifiedNotes until a flag reset clears
                // it.
                apiNote.setModified(1);

                ContentValues cv = new ContentValues();
                cv.put(NOTE_TABLE.FIELD_NOTE, apiNote.getNoteValue());
                cv.put(NOTE_TABLE.FIELD_TS, apiNote.getTs());
                cv.put(NOTE_TABLE.FIELD_MODIFIED, apiNote.getModified());
                cv.put(NOTE_TABLE.FIELD_BOOK, CommonUtils.getParamFromObjectId(apiNote.getId(), NOTE_TABLE.GET_BOOK));
                cv.put(NOTE_TABLE.FIELD_CHAPTER, CommonUtils.getParamFromObjectId(apiNote.getId(), NOTE_TABLE.GET_CHAPTER));

                sqLiteDatabase.update(
                        NOTE_TABLE.TABLE_NAME,
                        cv, NOTE_TABLE.FIELD_ID + "=?", new String[]{String.valueOf(apiNote.getId())});

                sqLiteDatabase.setTransactionSuccessful();

                // Added only after the update and the success mark; an exception earlier leaves
                // the method before the list is filled or returned.
                list.add(new NoteEntity(apiNote.getId(), apiNote.getNoteValue(), apiNote.getTs(), "-1"));

            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }
        }

        return list;
    }

    /**
     * Removes the Note row whose ID equals the argument; a null argument is bound as the text
     * "null" through String.valueOf.
     */
    public synchronized void deleteNote(String id) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;

            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();
                sqLiteDatabase.delete(NOTE_TABLE.TABLE_NAME,
                        NOTE_TABLE.FIELD_ID + "=?", new String[]{String.valueOf(id)});
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }
        }
    }


    /**
     * Returns null when the database cannot be opened, an empty list when no Note row has the ID,
     * and otherwise one entity per matching row. The entities are built from note text, TS, BOOK,
     * CHAPTER and MODIFIED without their ID, so a caller that needs it has it only from the
     * argument it passed.
     */
    public synchronized List<NoteEntity> noteIsInTheLocalDB(String noteId) {

        final List<NoteEntity> list = new ArrayList<NoteEntity>();

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);

            if (sqLiteDatabase != null) {

                LogService.log(TAG, "noteId : " + noteId);
                Cursor c = sqLiteDatabase.rawQuery(
                        "SELECT * FROM " + NOTE_TABLE.TABLE_NAME +
                                " WHERE " + NOTE_TABLE.FIELD_ID + "=?",
                        new String[]{noteId});

                // Both branches close the cursor and the connection; they differ only in whether
                // the list was filled.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        NoteEntity ne = new NoteEntity(
                                c.getString(NOTE_TABLE.FIELD_NOTE_C_IDX),
                                c.getString(NOTE_TABLE.FIELD_TS_C_IDX),
                                c.getInt(NOTE_TABLE.FIELD_BOOK_C_IDX),
                                c.getInt(NOTE_TABLE.FIELD_CHAPTER_C_IDX),
                                c.getInt(NOTE_TABLE.FIELD_MODIFIED_C_IDX));
                        list.add(ne);
                        c.moveToNext();
                    }
                    c.close();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                } else {
                    c.close();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            } else {
                // Null here differs from the empty list above: it means the lookup could not run,
                // not that the note is absent.
                return null;
            }
            return list;
        }
    }


    /**
     * Bookmark counterpart of noteIsInTheLocalDB, with the same null versus empty-list results.
     * Each match is packed into a NoteEntity from the bookmark's TEXT, TS, BOOK, CHAPTER and
     * MODIFIED columns, taken by their Bookmark positions 5, 9, 2, 3 and 7.
     */
    public synchronized List<NoteEntity> bookmarkIsInTheLocalDB(String bookmarkId) {

        final List<NoteEntity> list = new ArrayList<NoteEntity>();

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);

            if (sqLiteDatabase != null) {

                Cursor c = sqLiteDatabase.rawQuery(
                        "SELECT * FROM " + BOOKMARK_TABLE.TABLE_NAME +
                                " WHERE " + BOOKMARK_TABLE.FIELD_ID + "=?",
                        new String[]{bookmarkId});

                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        NoteEntity ne = new NoteEntity(
                                c.getString(BOOKMARK_TABLE.FIELD_TEXT_C_IDX),
                                c.getString(BOOKMARK_TABLE.FIELD_TS_C_IDX),
                                c.getInt(BOOKMARK_TABLE.FIELD_BOOK_C_IDX),
                                c.getInt(BOOKMARK_TABLE.FIELD_CHAPTER_C_IDX),
                                c.getInt(BOOKMARK_TABLE.FIELD_MODIFIED_BOOKMARK_C_IDX));
                        list.add(ne);
                        c.moveToNext();
                    }
                    c.close();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                } else {
                    c.close();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            } else {
                // Null signals that the database could not be opened.
                return null;
            }
            return list;
        }
    }


    /**
     * Returns the VERSET values of Bookmark rows in the given book and chapter whose TEXT is not
     * empty; bVerse is not used in the query. Null when the database cannot be opened. Example:
     * bookmarks on verses 16 and 17 of book 43 chapter 3, plus one with emptied TEXT on verse 18,
     * give [16, 17] in the order SQLite returns them.
     */
    public List<Integer> checkVerseIsBookmarked(Integer bBook, Integer bChapter, Integer bVerse) {

        List<Integer> list = null;
        SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
        if (sqLiteDatabase != null) {
            list = new ArrayList<Integer>();
            // Book and chapter are bound as strings built by concatenation, e.g. 43 becomes "43";
            // the TEXT test leaves out bookmarks marked removed.
            Cursor c = sqLiteDatabase.rawQuery(
                    "SELECT * FROM " + BOOKMARK_TABLE.TABLE_NAME
                            + " WHERE " + BOOKMARK_TABLE.FIELD_BOOK + "=?"
                            + " AND " + BOOKMARK_TABLE.FIELD_CHAPTER + "=?"
                            + " AND " + BOOKMARK_TABLE.FIELD_TEXT + "<>\"\"",
                    new String[]{bBook + "", bChapter + ""}
            );
            LogService.log(TAG, "c.getCount()" + c.getCount());
            if (c.getCount() > 0) {
                c.moveToFirst();

                int verse = -1;
                // One verse per row, read from column 4; the count bound stops the loop after the
                // last row.
                for (int i = 0; i < c.getCount(); i++) {

                    verse = c.getInt(BOOKMARK_TABLE.FIELD_VERSE_C_IDX);
                    list.add(verse);
                    c.moveToNext();
                }
            }
            c.close();
            sqLiteDatabase.close();
            sqLiteDatabase = null;
        }
        return list;
    }


    /**
     * Returns verse numbers of notes in the given book and chapter that hold text, parsing the
     * verse from the third part of each note's ID; bVerse is not used. Null when the database
     * cannot be opened. Example: ID "43_3_16" with text "x" adds 16.
     */
    public List<Integer> checkVersesHasNote(Integer bBook, Integer bChapter, Integer bVerse) {

        List<Integer> list = null;
        SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
        if (sqLiteDatabase != null) {
            list = new ArrayList<Integer>();
            Cursor c = sqLiteDatabase.rawQuery(
                    "SELECT * FROM " + NOTE_TABLE.TABLE_NAME
                            + " WHERE " + NOTE_TABLE.FIELD_BOOK + "=?"
                            + " AND " + NOTE_TABLE.FIELD_CHAPTER + "=?"
                            + " AND " + NOTE_TABLE.FIELD_NOTE + "<>\"\"",
                    new String[]{bBook + "", bChapter + ""}
            );
            LogService.log(TAG, "c.getCount()" + c.getCount());
            if (c.getCount() > 0) {
                c.moveToFirst();

                String verse = "-1";
                for (int i = 0; i < c.getCount(); i++) {

                    verse = CommonUtils.getParamFromObjectId(c.getString(NOTE_TABLE.FIELD_ID_C_IDX), NOTE_TABLE.GET_VERSE);

                    // The SQL already drops empty text, but text made only of spaces passes it;
                    // trimming here drops such a note, so "  " adds nothing. A NULL NOTE never
                    // reaches this line, because NULL <> "" matches no row.
                    if (c.getString(NOTE_TABLE.FIELD_NOTE_C_IDX).trim().length() > 0) {
                        // parseInt needs the third ID part to be a decimal number; anything else,
                        // such as "x", throws NumberFormatException out of the method.
                        list.add(Integer.parseInt(verse));
                    }
                    c.moveToNext();
                }
            }
            c.close();
            sqLiteDatabase.close();
            sqLiteDatabase = null;
        }
        return list;
    }


    /**
     * Looks up the note whose ID is composed as book_chapter_verse, e.g. 1, 3 and 16 give
     * "1_3_16", and returns it with that ID set, or null when there is no such row or the database
     * cannot be opened.
     */
    public synchronized NoteEntity getNote(Integer bBook, Integer bChapter, Integer bVerse) {

        NoteEntity ne = null;

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
            if (sqLiteDatabase != null) {
                Cursor c = sqLiteDatabase.rawQuery(
                        "SELECT * FROM " + NOTE_TABLE.TABLE_NAME
                                + " WHERE " + NOTE_TABLE.FIELD_ID + "=?",
                        new String[]{
                                bBook + "_"
                                        + bChapter + "_"
                                        + bVerse});
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    ne = new NoteEntity(
                            c.getString(NOTE_TABLE.FIELD_NOTE_C_IDX),
                            c.getString(NOTE_TABLE.FIELD_TS_C_IDX),
                            c.getInt(NOTE_TABLE.FIELD_BOOK_C_IDX),
                            c.getInt(NOTE_TABLE.FIELD_CHAPTER_C_IDX),
                            c.getInt(NOTE_TABLE.FIELD_MODIFIED_C_IDX));
                    // The entity is built without an ID, so it is set here from the same composed
                    // key the query used.
                    ne.setId(bBook + "_" + bChapter + "_" + bVerse);
                }
                c.close();
                sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
        }
        return ne;
    }


    /**
     * Same lookup as the overload above, but with a ready-made ID string, which is also copied
     * onto the returned entity.
     */
    public synchronized NoteEntity getNote(String noteId) {

        NoteEntity ne = null;

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
            if (sqLiteDatabase != null) {
                Cursor c = sqLiteDatabase.rawQuery(
                        "SELECT * FROM " + NOTE_TABLE.TABLE_NAME
                                + " WHERE " + NOTE_TABLE.FIELD_ID + "=?",
                        new String[]{noteId});
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    ne = new NoteEntity(
                            c.getString(NOTE_TABLE.FIELD_NOTE_C_IDX),
                            c.getString(NOTE_TABLE.FIELD_TS_C_IDX),
                            c.getInt(NOTE_TABLE.FIELD_BOOK_C_IDX),
                            c.getInt(NOTE_TABLE.FIELD_CHAPTER_C_IDX),
                            c.getInt(NOTE_TABLE.FIELD_MODIFIED_C_IDX));
                    ne.setId(noteId);
                }
                c.close();
                sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
        }
        return ne;
    }

    /**
     * Returns every Note row, including those with empty text, as NoteEntity(id, text, ts, "-1");
     * the list is empty when the table is empty or the database cannot be opened.
     */
    public synchronized List<NoteEntity> getNotes() {

        final List<NoteEntity> list = new ArrayList<NoteEntity>();

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
            if (sqLiteDatabase != null) {

                String query = "SELECT * FROM " + NOTE_TABLE.TABLE_NAME;
                Cursor c = sqLiteDatabase.rawQuery(query, null);

                if (c.getCount() > 0) {
                    c.moveToFirst();

                    while (!c.isAfterLast()) {
                        NoteEntity ne = new NoteEntity(
                                c.getString(NOTE_TABLE.FIELD_ID_C_IDX),
                                c.getString(NOTE_TABLE.FIELD_NOTE_C_IDX),
                                c.getString(NOTE_TABLE.FIELD_TS_C_IDX),
                                "-1");
                        list.add(ne);
                        c.moveToNext();
                    }
                }
                c.close();
                sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
        }
        return list;
    }


    /**
     * Deletes all notes.
     *
     * @return the number of deleted rows, or -1 on error
     */
    public synchronized int deleteAllNotes() {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            // Starts at -1 and is overwritten by the delete count before the normal return.
            int r = -1;
            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();

                ContentValues cv = new ContentValues();
                cv.put(NOTE_TABLE.FIELD_NOTE, "");
                // A null WHERE clause removes all rows, and delete returns how many went, e.g. 5
                // for five notes.
                r = sqLiteDatabase.delete(NOTE_TABLE.TABLE_NAME, null, null);
                LogService.log(TAG, "Affected notes rows after delete : " + r);
                sqLiteDatabase.setTransactionSuccessful();
                // The value is fixed here, but the finally block still runs endTransaction, which
                // commits, and closes the connection before the caller receives it.
                return r;
            } catch (SQLiteException s) {
                // Only SQLiteException is caught; the success mark was not set, so endTransaction
                // in the finally block rolls the delete back and -1 goes to the caller.
                LogService.err(TAG, s.getMessage(), s);
                return -1;
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }
        }
    }

    /**
     * Deletes all bookmarks.
     *
     * @return the number of deleted rows, or -1 on error
     */
    public synchronized int deleteAllBookmarks() {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;

            int r = -1;
            try {
                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();

                ContentValues cv = new ContentValues();
                cv.put(BOOKMARK_TABLE.FIELD_TEXT, "");

                // Removes all Bookmark rows, including those whose TEXT was emptied to mark them
                // removed.
                r = sqLiteDatabase.delete(BOOKMARK_TABLE.TABLE_NAME,
                        null, null);

                LogService.log(TAG, "Affected bookmark rows after delete : " + r);
                sqLiteDatabase.setTransactionSuccessful();

                // Returned after the success mark, so the commit in the finally block happens
                // before the count reaches the caller.
                return r;

            } catch (SQLiteException s) {
                LogService.err(TAG, s.getMessage(), s);
                return -1;
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }

        }
    }


    /**
     * Inserts a Bookmark row with all ten columns, the ID taken from the bookmark itself; the
     * bookmark first gets the current time in seconds as its TS, so object and row agree.
     */
    public synchronized void addBookmark(Bookmark bookmark) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;

            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();

                Date ts = new Date();
                // The object is changed before the insert runs, so it keeps the new TS even if the
                // insert later throws.
                bookmark.setTsBookmark(ts.getTime() / 1000 + "");

                ContentValues cv = new ContentValues();
                cv.put(BOOKMARK_TABLE.FIELD_TRANSLATION, bookmark.getTranslationBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_BOOK, bookmark.getBookIdBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_CHAPTER, bookmark.getChapterBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_VERSET, bookmark.getVerseBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_TEXT, bookmark.getTextBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_BOOK_NAME, bookmark.getBookNameBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_ID, bookmark.getIdBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_MODIFIED_BOOKMARK, bookmark.getModifiedBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_COLOR, bookmark.getColorBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_TS, bookmark.getTsBookmark());

                sqLiteDatabase.insert(BOOKMARK_TABLE.TABLE_NAME, null, cv);
                sqLiteDatabase.setTransactionSuccessful();

            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                }
            }

        }
    }

    /**
     * Rewrites all ten columns of the Bookmark row whose ID matches the bookmark's, including ID
     * with its own value and a fresh TS; with no matching row nothing is written and nothing is
     * inserted.
     */
    public synchronized void updateBookmark(Bookmark bookmark) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();

                Date ts = new Date();
                bookmark.setTsBookmark(ts.getTime() / 1000 + "");

                ContentValues cv = new ContentValues();
                cv.put(BOOKMARK_TABLE.FIELD_TRANSLATION, bookmark.getTranslationBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_BOOK, bookmark.getBookIdBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_CHAPTER, bookmark.getChapterBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_VERSET, bookmark.getVerseBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_TEXT, bookmark.getTextBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_BOOK_NAME, bookmark.getBookNameBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_MODIFIED_BOOKMARK, bookmark.getModifiedBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_ID, bookmark.getIdBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_COLOR, bookmark.getColorBookmark());
                cv.put(BOOKMARK_TABLE.FIELD_TS, bookmark.getTsBookmark());

                sqLiteDatabase.update(
                        BOOKMARK_TABLE.TABLE_NAME,
                        cv,
                        BOOKMARK_TABLE.FIELD_ID + "=?",
                        new String[]{String.valueOf(bookmark.getIdBookmark())});

                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                }
            }
        }
    }

    /**
     * Writes the bookmark's text into the TEXT column of the row with its ID and nothing else.
     * Passing a bookmark with empty text marks the row as removed for checkIfBookmarkIsRemoved and
     * getAllEmptyValuedBookmarks while keeping its other columns. The fresh TS is stored on the
     * object only.
     */
    public synchronized void removeUpdateBookmark(Bookmark bookmark) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;

            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();

                Date ts = new Date();
                bookmark.setTsBookmark(ts.getTime() / 1000 + "");

                String removeQuery = "UPDATE " +
                        BOOKMARK_TABLE.TABLE_NAME +
                        " SET " + BOOKMARK_TABLE.FIELD_TEXT +
                        "=?" +
                        " WHERE " + BOOKMARK_TABLE.FIELD_ID +
                        "=?";

                LogService.log(TAG, "removeQuery : " + removeQuery);
                // execSQL binds both values as strings; String.valueOf turns a null text into the
                // text "null", which then counts as not removed.
                sqLiteDatabase.execSQL(removeQuery, new String[]{
                        String.valueOf(bookmark.getTextBookmark()),
                        String.valueOf(bookmark.getIdBookmark())});
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                }
            }
        }
    }

    /**
     * Answers whether the bookmark with this ID has been emptied: true only when the row exists
     * and its TEXT has length 0. A missing row and an unopenable database both give false, so
     * false does not prove the bookmark exists.
     */
    public synchronized boolean checkIfBookmarkIsRemoved(String bookmarkId) {

        // The initial true is replaced on every path that completes normally.
        boolean remove = true;

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            Cursor c = null;

            try {
                sqLiteDatabase = openContentDatabase(false);
                if (sqLiteDatabase != null) {
                    c = sqLiteDatabase.rawQuery(
                            "SELECT " + BOOKMARK_TABLE.FIELD_TEXT +
                                    " FROM " + BOOKMARK_TABLE.TABLE_NAME +
                                    " WHERE " + BOOKMARK_TABLE.FIELD_ID + "=?",
                            new String[]{bookmarkId});

                    if (c.getCount() > 0) {

                        // the query selects only the TEXT column
                        c.moveToFirst();
                        // Length 0 means removed; any text, even a single space, means the
                        // bookmark is still in use.
                        if (c.getString(0).length() < 1)
                            remove = true;
                        else
                            remove = false;
                    } else {
                        remove = false;
                    }
                } else {
                    remove = false;
                }
            } finally {
                if (c != null)
                    c.close();
                if (sqLiteDatabase != null)
                    sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
        }

        return remove;
    }

    /**
     * Deletes the Bookmark row outright, unlike removeUpdateBookmark, which only empties its TEXT.
     */
    public synchronized void deleteBookmark(String bookmarkId) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;

            try {

                sqLiteDatabase = openContentDatabase(true);
                sqLiteDatabase.beginTransaction();
                sqLiteDatabase.delete(BOOKMARK_TABLE.TABLE_NAME,
                        BOOKMARK_TABLE.FIELD_ID + "=?", new String[]{String.valueOf(bookmarkId)});
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                }
            }
        }
    }

    /**
     * Returns every Bookmark row whose TEXT is not empty as a Bookmark built from all ten columns;
     * the result is never null and is empty when nothing matches or the database cannot be opened.
     * Rows with NULL TEXT are left out, since NULL <> "" matches nothing.
     */
    public ArrayList<Bookmark> getBookmarks() {

        ArrayList<Bookmark> list = new ArrayList<Bookmark>();

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
            if (sqLiteDatabase != null) {
                Cursor c = sqLiteDatabase.rawQuery(
                        "SELECT * FROM " + BOOKMARK_TABLE.TABLE_NAME +
                                " WHERE " + BOOKMARK_TABLE.FIELD_TEXT + " <>" + " \"\"", null);

                if (c.getCount() > 0) {


                    // Replaces the empty list with one sized to the row count, so adding rows does
                    // not regrow it.
                    list = new ArrayList<Bookmark>(c.getCount());
                    c.moveToFirst();

                    for (int i = 0; i < c.getCount(); i++) {

                        list.add(
                                new Bookmark(
                                        c.getString(BOOKMARK_TABLE.FIELD_ID_C_IDX),
                                        c.getString(BOOKMARK_TABLE.FIELD_TRANSLATION_C_IDX),
                                        c.getInt(BOOKMARK_TABLE.FIELD_BOOK_C_IDX),
                                        c.getInt(BOOKMARK_TABLE.FIELD_CHAPTER_C_IDX),
                                        c.getInt(BOOKMARK_TABLE.FIELD_VERSE_C_IDX),
                                        c.getString(BOOKMARK_TABLE.FIELD_TEXT_C_IDX),
                                        c.getString(BOOKMARK_TABLE.FIELD_BOOK_NAME_C_IDX),
                                        c.getInt(BOOKMARK_TABLE.FIELD_MODIFIED_BOOKMARK_C_IDX),
                                        c.getInt(BOOKMARK_TABLE.FIELD_COLOR_C_IDX),
                                        c.getString(BOOKMARK_TABLE.FIELD_TS_C_IDX)));
                        c.moveToNext();
                    }
                }
                c.close();
                sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
        }
        return list;
    }


    /**
     * Returns the Bookmark rows whose TEXT is exactly empty, the ones marked removed through
     * removeUpdateBookmark, built the same way as in getBookmarks. Rows with NULL TEXT fall into
     * neither this list nor getBookmarks, because both comparisons with NULL fail.
     */
    public ArrayList<Bookmark> getAllEmptyValuedBookmarks() {

        ArrayList<Bookmark> list = new ArrayList<Bookmark>();

        synchronized (new Object()) {
            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
            if (sqLiteDatabase != null) {
                Cursor c = sqLiteDatabase.rawQuery(
                        "SELECT * FROM " + BOOKMARK_TABLE.TABLE_NAME +
                                " WHERE " + BOOKMARK_TABLE.FIELD_TEXT + " = \"\"", null);
                if (c.getCount() > 0) {

                    list = new ArrayList<Bookmark>(c.getCount());
                    c.moveToFirst();

                    for (int i = 0; i < c.getCount(); i++) {

                        list.add(new Bookmark(c.getString(BOOKMARK_TABLE.FIELD_ID_C_IDX),
                                c.getString(BOOKMARK_TABLE.FIELD_TRANSLATION_C_IDX),
                                c.getInt(BOOKMARK_TABLE.FIELD_BOOK_C_IDX),
                                c.getInt(BOOKMARK_TABLE.FIELD_CHAPTER_C_IDX),
                                c.getInt(BOOKMARK_TABLE.FIELD_VERSE_C_IDX),
                                c.getString(BOOKMARK_TABLE.FIELD_TEXT_C_IDX),
                                c.getString(BOOKMARK_TABLE.FIELD_BOOK_NAME_C_IDX),
                                c.getInt(BOOKMARK_TABLE.FIELD_MODIFIED_BOOKMARK_C_IDX),
                                c.getInt(BOOKMARK_TABLE.FIELD_COLOR_C_IDX),
                                c.getString(BOOKMARK_TABLE.FIELD_TS_C_IDX)));
                        c.moveToNext();
                    }
                }
                c.close();
                sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
        }
        return list;
    }


    /**
     * Looks up one bookmark by ID; null when no row matches or the database cannot be opened. The
     * ID read from the row is then overwritten with the argument, which is the same value that
     * matched.
     */
    public synchronized Bookmark getBookmark(String bookmarkId) {

        Bookmark b = null;

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
            if (sqLiteDatabase != null) {
                Cursor c = sqLiteDatabase.rawQuery(
                        "SELECT * FROM " + BOOKMARK_TABLE.TABLE_NAME
                                + " WHERE " + BOOKMARK_TABLE.FIELD_ID + "=?",
                        new String[]{bookmarkId});
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    b = new Bookmark(
                            c.getString(BOOKMARK_TABLE.FIELD_ID_C_IDX),
                            c.getString(BOOKMARK_TABLE.FIELD_TRANSLATION_C_IDX),
                            c.getInt(BOOKMARK_TABLE.FIELD_BOOK_C_IDX),
                            c.getInt(BOOKMARK_TABLE.FIELD_CHAPTER_C_IDX),
                            c.getInt(BOOKMARK_TABLE.FIELD_VERSE_C_IDX),
                            c.getString(BOOKMARK_TABLE.FIELD_TEXT_C_IDX),
                            c.getString(BOOKMARK_TABLE.FIELD_BOOK_NAME_C_IDX),
                            c.getInt(BOOKMARK_TABLE.FIELD_MODIFIED_BOOKMARK_C_IDX),
                            c.getInt(BOOKMARK_TABLE.FIELD_COLOR_C_IDX),
                            c.getString(BOOKMARK_TABLE.FIELD_TS_C_IDX));
                    b.setIdBookmark(bookmarkId);
                }
                c.close();
                sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
        }
        return b;
    }


    /**
     * Returns the stored color of one bookmark, or -1 when there is no such row or the database
     * cannot be opened. SQLite column names ignore case, so "Color" selects the COLOR column, and
     * it sits at index 0 because the query selects that column alone.
     */
    public Integer getBookmarkColor(String id) {

        Cursor c = null;
        Integer color = -1;

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            try {
                sqLiteDatabase = openContentDatabase(false);
                // A failed open returns -1 at once; the finally block then finds nothing to close.
                if (sqLiteDatabase == null)
                    return color;
                String colorQuery =
                        "SELECT " + "Color" + " FROM " + BOOKMARK_TABLE.TABLE_NAME
                                + " WHERE " + BOOKMARK_TABLE.FIELD_ID + "=?";
                c = sqLiteDatabase.rawQuery(colorQuery, new String[]{String.valueOf(id)});
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    color = c.getInt(0);
                    // The finally block still closes the cursor and the connection after either
                    // return.
                    return color;
                } else
                    return color;
            } finally {
                if (c != null)
                    c.close();
                if (sqLiteDatabase != null)
                    sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
        }
    }


    /**
     * Writes the bookmark's translation, book, chapter, verse, text, book name, ID and color, read
     * straight from its fields, into the row whose ID matches getIdBookmark(); TS and MODIFIED
     * keep their stored values.
     */
    public void setBookmarkColor(Bookmark bookmark) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;

            try {

                sqLiteDatabase = openContentDatabase(true);

                sqLiteDatabase.beginTransaction();

                ContentValues cv = new ContentValues();
                cv.put(BOOKMARK_TABLE.FIELD_TRANSLATION, bookmark.translation);
                cv.put(BOOKMARK_TABLE.FIELD_BOOK, bookmark.bookId);
                cv.put(BOOKMARK_TABLE.FIELD_CHAPTER, bookmark.chapter);
                cv.put(BOOKMARK_TABLE.FIELD_VERSET, bookmark.verse);
                cv.put(BOOKMARK_TABLE.FIELD_TEXT, bookmark.text);
                cv.put(BOOKMARK_TABLE.FIELD_BOOK_NAME, bookmark.bookName);
                cv.put(BOOKMARK_TABLE.FIELD_ID, bookmark.id);
                cv.put(BOOKMARK_TABLE.FIELD_COLOR, bookmark.color);
                LogService.log(TAG, " color : " + bookmark.getColorBookmark());

                // The WHERE argument comes from getIdBookmark(), while the ID written into the row
                // comes from the id field.
                LogService.log(TAG, "where : " + bookmark.getIdBookmark());
                sqLiteDatabase.update(
                        BOOKMARK_TABLE.TABLE_NAME,
                        cv,
                        BOOKMARK_TABLE.FIELD_ID + "=?",
                        new String[]{String.valueOf(bookmark.getIdBookmark())});
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;
                }
            }
        }
    }


    /**
     * Collects Bookmark rows with MODIFIED above 0, each packed into a NoteEntity of ID, TEXT, an
     * empty TS and the color read as a string, e.g. a stored 3 becomes "3". The list is empty,
     * never null, when none are flagged or the database cannot be opened.
     */
    public synchronized List<NoteEntity> getAllModifiedBookmarks() {

        Cursor c = null;
        SQLiteDatabase sqLiteDatabase = null;
        final List<NoteEntity> list = new ArrayList<NoteEntity>();
        synchronized (new Object()) {
            try {
                sqLiteDatabase = openContentDatabase(false);
                if (sqLiteDatabase != null) {

                    c = sqLiteDatabase.rawQuery(
                            "SELECT * FROM " + BOOKMARK_TABLE.TABLE_NAME + " " +
                                    "WHERE " + BOOKMARK_TABLE.FIELD_MODIFIED_BOOKMARK + " > 0", null);
                    // Logs the number of flagged rows and the number of columns, the latter
                    // showing whether the ten positions used below are present.
                    LogService.log(TAG, "cursor if modifiedBookmarks count : " + c.getCount());
                    LogService.log(TAG, "cursor if modifiedBookmarks columnCount : " + c.getColumnCount());
                    // moveToNext from before the first row visits each row once.
                    while (c.moveToNext()) {

                        NoteEntity ne = new NoteEntity(
                                c.getString(BOOKMARK_TABLE.FIELD_ID_C_IDX),
                                c.getString(BOOKMARK_TABLE.FIELD_TEXT_C_IDX),
                                "",
                                c.getString(BOOKMARK_TABLE.FIELD_COLOR_C_IDX));
                        list.add(ne);
                    }
                } else
                    LogService.log(TAG, "check if note is in the local db! db is null!");
            } finally {
                if (c != null)
                    c.close();
                if (sqLiteDatabase != null)
                    sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
        }
        return list;
    }


    /**
     * Reads the read and store flags from the first ApiCommand row into an ApiCommand; null when
     * the table is empty or the database cannot be opened. Any further rows are ignored.
     */
    public synchronized ApiCommand getLastCalledMethod() {

        ApiCommand apiCommand = null;

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
            if (sqLiteDatabase != null) {

                final String query = "SELECT * FROM " + APICOMMAND_TABLE.TABLE_NAME;
                Cursor c = sqLiteDatabase.rawQuery(query, null);
                if (c.getCount() > 0) {

                    c.moveToFirst();

                    apiCommand = new ApiCommand(
                            c.getInt(APICOMMAND_TABLE.FIELD_READ_C_IDX),
                            c.getInt(APICOMMAND_TABLE.FIELD_STORE_C_IDX)
                    );

                    c.moveToNext();
                }
                c.close();
                sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
        }

        return apiCommand;
    }


    /**
     * Sets read to 1 and store to 0 on every ApiCommand row, since the update has no WHERE clause;
     * with an empty table nothing changes and no row is added. The three setters here write the
     * pairs (1,0), (0,1) and (0,0); none of them writes (1,1).
     */
    public synchronized void setLastCalledMethodToRead() {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            try {

                sqLiteDatabase = openContentDatabase(true);
                final int read = 1;
                final int store = 0;
                sqLiteDatabase.beginTransaction();

                ContentValues cv = new ContentValues();
                cv.put(APICOMMAND_TABLE.FIELD_READ, read);
                cv.put(APICOMMAND_TABLE.FIELD_STORE, store);
                sqLiteDatabase.update(APICOMMAND_TABLE.TABLE_NAME,
                        cv, null, null);
                sqLiteDatabase.setTransactionSuccessful();

            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                }
            }
        }
    }


    /**
     * Mirror of setLastCalledMethodToRead with read 0 and store 1, so a later getLastCalledMethod
     * reports store.
     */
    public synchronized void setLastCalledMethodToStore() {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            try {

                sqLiteDatabase = openContentDatabase(true);
                final int read = 0;
                final int store = 1;
                sqLiteDatabase.beginTransaction();

                ContentValues cv = new ContentValues();
                cv.put(APICOMMAND_TABLE.FIELD_READ, read);
                cv.put(APICOMMAND_TABLE.FIELD_STORE, store);
                sqLiteDatabase.update(APICOMMAND_TABLE.TABLE_NAME,
                        cv, null, null);
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                }
            }
        }
    }


    /**
     * Clears both flags on every ApiCommand row, so getLastCalledMethod then returns an ApiCommand
     * with read and store both 0.
     */
    public synchronized void setLastCalledMethodToNothing() {

        synchronized (new Object()) {
            SQLiteDatabase sqLiteDatabase = null;
            try {


                sqLiteDatabase = openContentDatabase(true);
                final int read = 0;
                final int store = 0;

                // With a null connection no transaction is begun, the finally block finds nothing
                // to end, and the call returns without error.
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.beginTransaction();
                    ContentValues cv = new ContentValues();
                    cv.put(APICOMMAND_TABLE.FIELD_READ, read);
                    cv.put(APICOMMAND_TABLE.FIELD_STORE, store);
                    sqLiteDatabase.update(APICOMMAND_TABLE.TABLE_NAME,
                            cv, null, null);
                    sqLiteDatabase.setTransactionSuccessful();
                }
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                }
            }
        }
    }


    /**
     * Stores ts as text on every SyncTimestamp row, e.g. 42 becomes "42"; the table is only
     * updated, so the value is kept only if a row already exists.
     */
    public synchronized void setTimestamp(long ts) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            try {


                sqLiteDatabase = openContentDatabase(true);

                sqLiteDatabase.beginTransaction();
                ContentValues cv = new ContentValues();
                cv.put(SYNC_TIMESTAMP_TABLE.FIELD_TS, ts + "");
                sqLiteDatabase.update(SYNC_TIMESTAMP_TABLE.TABLE_NAME,
                        cv, null, null);
                sqLiteDatabase.setTransactionSuccessful();

            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                }
            }
        }
    }


    /**
     * Returns the ts column of the first SyncTimestamp row as text, or "" when the table is empty
     * or the database cannot be opened; callers cannot tell those two cases apart by the value.
     */
    public synchronized String getTimestamp() {

        synchronized (new Object()) {

            String ts = "";

            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
            if (sqLiteDatabase != null) {
                final String query = "SELECT * FROM " + SYNC_TIMESTAMP_TABLE.TABLE_NAME;
                Cursor c = sqLiteDatabase.rawQuery(query, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    ts = c.getString(SYNC_TIMESTAMP_TABLE.FIELD_TS_C_IDX);
                }
                c.close();
                sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
            return ts;
        }
    }


    /**
     * Writes the session id into every SyncTimestamp row; the + "" turns a null argument into the
     * text "null" rather than a SQL NULL.
     */
    public synchronized void setSessionId(String sessionId) {

        synchronized (new Object()) {

            SQLiteDatabase sqLiteDatabase = null;
            try {

                sqLiteDatabase = openContentDatabase(true);

                sqLiteDatabase.beginTransaction();
                ContentValues cv = new ContentValues();
                cv.put(SYNC_TIMESTAMP_TABLE.FIELD_SESSION_ID, sessionId + "");
                sqLiteDatabase.update(SYNC_TIMESTAMP_TABLE.TABLE_NAME,
                        cv, null, null);
                sqLiteDatabase.setTransactionSuccessful();

            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                    sqLiteDatabase.close();
                    sqLiteDatabase = null;

                }
            }
        }

    }

    /**
     * Returns the sessionId column of the first SyncTimestamp row, or "" when there is no row or
     * the database cannot be opened.
     */
    public synchronized String getSessionId() {

        synchronized (new Object()) {

            String sessionId = "";

            SQLiteDatabase sqLiteDatabase = openContentDatabase(false);
            if (sqLiteDatabase != null) {
                final String query = "SELECT * FROM " + SYNC_TIMESTAMP_TABLE.TABLE_NAME;
                Cursor c = sqLiteDatabase.rawQuery(query, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    sessionId = c.getString(SYNC_TIMESTAMP_TABLE.FIELD_SESSION_ID_C_IDX);
                }
                c.close();
                sqLiteDatabase.close();
                sqLiteDatabase = null;
            }
            return sessionId;
        }
    }

    /**
     * Column names and SELECT * positions of the ApiCommand table: read at 0, store at 1.
     */
    static final class APICOMMAND_TABLE {
        public static final String FIELD_READ = "read";
        public static final int FIELD_READ_C_IDX = 0;
        public static final String FIELD_STORE = "store";
        public static final int FIELD_STORE_C_IDX = 1;
        public static final String TABLE_NAME = "ApiCommand";
    }

    /**
     * Column names and SELECT * positions of the Bookmark table, ten columns from ID at 0 to TS at
     * 9; the verse column is written through FIELD_VERSET and read through FIELD_VERSE_C_IDX. A
     * change to the table's column order must be matched here.
     */
    static final class BOOKMARK_TABLE {
        public static final String FIELD_BOOK = "BOOK";
        public static final int FIELD_BOOK_C_IDX = 2;
        public static final String FIELD_BOOK_NAME = "BOOK_NAME";
        public static final int FIELD_BOOK_NAME_C_IDX = 6;
        public static final String FIELD_CHAPTER = "CHAPTER";
        public static final int FIELD_CHAPTER_C_IDX = 3;
        public static final String FIELD_COLOR = "COLOR";
        public static final int FIELD_COLOR_C_IDX = 8;
        public static final String FIELD_ID = "ID";
        public static final int FIELD_ID_C_IDX = 0;
        public static final String FIELD_MODIFIED_BOOKMARK = "MODIFIED";
        public static final int FIELD_MODIFIED_BOOKMARK_C_IDX = 7;
        public static final String FIELD_TEXT = "TEXT";
        public static final int FIELD_TEXT_C_IDX = 5;
        public static final String FIELD_TRANSLATION = "BIBLE_VER";
        public static final int FIELD_TRANSLATION_C_IDX = 1;
        public static final String FIELD_TS = "TS";
        public static final int FIELD_TS_C_IDX = 9;
        public static final String FIELD_VERSET = "VERSET";
        public static final int FIELD_VERSE_C_IDX = 4;
        public static final String TABLE_NAME = "Bookmark";
    }

    /**
     * Column positions for SELECT * reads on the Note table: ID 0, NOTE 1, TS 2, MODIFIED 3, BOOK
     * 4, CHAPTER 5.
     */
    static final class NOTE_TABLE {
        public static final String FIELD_BOOK = "BOOK";
        public static final int FIELD_BOOK_C_IDX = 4;
        public static final String FIELD_CHAPTER = "CHAPTER";
        public static final int FIELD_CHAPTER_C_IDX = 5;
        public static final String FIELD_ID = "ID";
        public static final int FIELD_ID_C_IDX = 0;
        public static final String FIELD_MODIFIED = "MODIFIED";
        public static final int FIELD_MODIFIED_C_IDX = 3;
        public static final String FIELD_NOTE = "NOTE";
        public static final int FIELD_NOTE_C_IDX = 1;
        public static final String FIELD_TS = "TS";
        public static final int FIELD_TS_C_IDX = 2;
        // positions of the parts in a "book_chapter_verse" note id
        public static final int GET_BOOK = 0;
        public static final int GET_CHAPTER = 1;
        /**
         * Picks the verse part of a note ID, which checkVersesHasNote parses into an int.
         */
        public static final int GET_VERSE = 2;
        public static final String TABLE_NAME = "Note";
    }

    /**
     * Column names and SELECT * positions of the SyncTimestamp table, ts at 0 and sessionId at 1;
     * its setters update every row without a WHERE clause.
     */
    static final class SYNC_TIMESTAMP_TABLE {
        public static final String FIELD_SESSION_ID = "sessionId";
        public static final int FIELD_SESSION_ID_C_IDX = 1;
        public static final String FIELD_TS = "ts";
        public static final int FIELD_TS_C_IDX = 0;
        public static final String TABLE_NAME = "SyncTimestamp";
    }
}
