/*
 * Gives the app one shared service over its installed content databases: a Bible translation,
 * reading plans, meditations, commentaries, outlines, studies and a dictionary, each reached
 * through its own DAO, plus a ContentDao that records which installed entry of each kind is the
 * default. The constructor picks each default, falling back to the first listed entry and saving
 * it as default, then opens that entry's DAO from its path and name. The getters throw
 * NoContentException when a kind has no DAO or metadata. Most loaders wrap one DAO call in a
 * LoaderAsyncTask: the work runs in doInBackground and onPostExecute hands the result to a
 * BibleServiceListener, with an empty message when the result is non-null and a fixed non-empty
 * message when it is null. The recreateInstance methods switch a default and reopen its DAO. Bible
 * book lists are cached in Books.installed() and filled from the Bible DAO on first use.
 */
package net.jalrenex.content;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.jalrenex.EbibliaApplication;
import net.jalrenex.R;
import net.jalrenex.books.Book;
import net.jalrenex.books.Books;
import net.jalrenex.db.BibleDao;
import net.jalrenex.db.CommentDao;
import net.jalrenex.db.ContentDao;
import net.jalrenex.db.DicDao;
import net.jalrenex.db.MedDao;
import net.jalrenex.db.ReadDao;
import net.jalrenex.db.SchDao;
import net.jalrenex.db.StdDao;
import net.jalrenex.db.entity.Bookmark;
import net.jalrenex.db.entity.Comment;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.DevotionalMed;
import net.jalrenex.db.entity.DevotionalRead;
import net.jalrenex.db.entity.Dic;
import net.jalrenex.db.entity.NoteEntity;
import net.jalrenex.db.entity.Sch;
import net.jalrenex.db.entity.Std;
import net.jalrenex.db.entity.Verset;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.progress.LoaderAsyncTask;
import net.jalrenex.search.SearchCriteria;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.FileUtil;
import net.jalrenex.util.LogService;
import net.sqlcipher.database.SQLiteDatabase;

public class BibleService {
    
    private static final String TAG = BibleService.class.getSimpleName();
    /**
     * Each of the seven content DAOs stays null when its kind has no installed entry or the
     * storage check failed. The matching getter turns that null into NoContentException, while
     * loadAsyncVersetForRead and loadAsyncMed read readDao and medDao directly and test for null
     * themselves.
     */
    private BibleDao bibleDao;
    private ReadDao readDao;
    private MedDao medDao;
    private CommentDao commentDao;
    private DicDao dicDao;
    private StdDao stdDao;
    private SchDao schDao;
    private ContentDao contentDao;
    /**
     * This field is public and mutable. getInstance() returns it as it is, so it is null before
     * create or getInstance(ctx) runs and again after destroy(); the private constructor also
     * assigns it when the storage check passes.
     */
    public static BibleService instance;
    /**
     * Holds the entry currently flagged as default for each kind, as read back from ContentDao.
     * The recreateInstance methods replace it and reopen the matching DAO from the new entry's
     * path and name.
     */
    private ContentEntity bibleMetaData;
    private ContentEntity readMetaData;
    private ContentEntity medMetaData;
    private ContentEntity comMetaData;
    private ContentEntity dicMetaData;
    private ContentEntity stdMetaData;
    private ContentEntity schMetaData;
    
    /**
     * Cache filled by the first loadAsyncMedBooks run that gets a non-null list, then reused by
     * every later run. The locals with the same name in the constructor and recreateInstanceMed do
     * not touch it.
     */
    private ContentEntity[] medBooks;
    
    /**
     * Chooses how loadBibleBooks builds its list. DEFAULT, BIBLIA, SEARCH and NOTES all return the
     * shared installed-book cache. COMMENTS and OUTLINES return only those Bible books that the
     * chosen commentary or outline also lists.
     */
    public enum BOOKS_FILTER{
    	DEFAULT,
    	BIBLIA,
    	SEARCH,
    	COMMENTS,
    	NOTES,
    	OUTLINES,
    }
    
    /**
     * Plain read of the singleton that never creates it, meant for code that runs after create; it
     * may return null.
     */
    public static BibleService getInstance() {
        return instance;
    }
    
    /**
     * Builds the service on the first call with the given context and returns the same object on
     * later calls. The context is only used during construction and is not kept in a field of this
     * class.
     */
    public static BibleService getInstance(Context ctx) {
        if (instance == null) {
            instance = new BibleService(ctx);
        }
        return instance;
    }
    
    /**
     * Drops the DAO references and then the singleton, so the next getInstance(ctx) builds a new
     * service that reads every default from ContentDao again. It dereferences instance, so a prior
     * create is a precondition; System.gc() is only a request to the runtime.
     */
    public static void destroy() {
        instance.bibleDao = null;
        instance.readDao = null;
        instance.medDao = null;
        instance.dicDao = null;
        instance.stdDao = null;
        instance.schDao = null;
        instance.commentDao = null;
        instance.contentDao = null;
        instance = null;
        System.gc();
    }
    
    /**
     * Eager form of getInstance(ctx), for callers that only need the service built and its DAOs
     * opened.
     */
    public static void create(Context ctx) {
        getInstance(ctx);
    }
    
    /**
     * Turns a missing Bible DAO into a checked NoContentException. The other DAO getters below
     * follow the same pattern, each with its own label, and the async loaders catch the exception
     * and report a null result.
     */
    public BibleDao getBibleDao() throws NoContentException {
        if(bibleDao == null ){
            throw new NoContentException( "BIBLIA" );
        }
        return bibleDao;
    }
    
    public ReadDao getReadDao() throws NoContentException {
        if( readDao == null ){
            throw new NoContentException( "CITIRE" );
        }
        return readDao;
    }
    
    public MedDao getMedDao() throws NoContentException {
        if( medDao == null ){
            throw new NoContentException( "MEDITATII" );
        }
        return medDao;
    }
    
    public CommentDao getCommentDao() throws NoContentException {
        if( commentDao == null ){
            throw new NoContentException( "COMENTARII" );
        }
        return commentDao;
    }
    
    public DicDao getDicDao() throws NoContentException{
        if( dicDao == null ){
            throw new NoContentException( "DICTIONAR" );
        }
        return dicDao;
    }
    
    public SchDao getSchDao() throws NoContentException{
        if( schDao == null ){
            throw new NoContentException( "SCHITA CARTII" );
        }
        return schDao;
    }
    
    public StdDao getStdDao() throws NoContentException{
        if( stdDao == null ){
            throw new NoContentException( "STUDII" );
        }
        return stdDao;
    }
    
    /**
     * Builds contentDao first because every default lookup goes through it. When there is too
     * little free space under getFilesDir(), it only shows a warning and opens no content DAO, so
     * every getter will throw NoContentException.
     */
    private BibleService(Context ctx) {
        contentDao = new ContentDao(ctx);
        /* FIND DEFAULT VERSION */
        if( !FileUtil.checkStorage(ctx.getFilesDir()) ){
            DialogFactory.getInstance().displayWarning(ctx, ctx.getResources().getString(R.string.lowDiskSpace));
        }else{
            // The content DAOs are opened only when checkInstalledContent(0) is true; otherwise
            // every metadata field and content DAO stays null. Each of the seven blocks below
            // follows one pattern: load the flagged default, fall back to the first listed entry,
            // then open the DAO from that entry's path and name.
            if(contentDao.checkInstalledContent(0)){
                bibleMetaData = contentDao.loadDefaultBible();
                // Worked case: no translation is flagged as default and the list holds two
                // entries. The first entry is flagged isDefault, saved through updateTypeContent
                // so the next start finds it as the default, and becomes bibleMetaData. A null or
                // empty list leaves both the metadata and the DAO null.
                if(bibleMetaData == null){
                    //use first from download list and set default isDefault=1
                    ContentEntity[] bibleBooks = contentDao.loadBibleTranslationList();
                    if(bibleBooks != null && bibleBooks.length >0){
                        bibleBooks[0].isDefault = true;
                        bibleMetaData = bibleBooks[0];
                        contentDao.updateTypeContent( ctx, bibleMetaData);
                    }
                }
                // The translation is opened through BibleDao.recreateInstance, the same call
                // recreateInstanceBible uses, so startup and a later switch open a translation the
                // same way.
                if(bibleMetaData != null){
                    bibleDao = BibleDao.recreateInstance(ctx, bibleMetaData.path, bibleMetaData.name);
                }
                
                // Reading-plan content. Without it readDao stays null, which
                // loadAsyncVersetForRead turns into a null result.
                readMetaData = contentDao.loadDefaultCit();
                if(readMetaData == null){
                    ContentEntity[] readBooks = contentDao.loadCitList();
                    if(readBooks != null && readBooks.length >0){
                        readBooks[0].isDefault = true;
                        readMetaData = readBooks[0];
                        contentDao.updateTypeContent( ctx, readMetaData);
                    }
                }
                if(readMetaData != null){
                    readDao = ReadDao.recreateInstance(ctx, readMetaData.path, readMetaData.name);
                }
                
                // Meditation content. The local medBooks array here shadows the cache field of the
                // same name and leaves that field unset.
                medMetaData = contentDao.loadDefaultMed();
                if(medMetaData == null){
                    ContentEntity[] medBooks = contentDao.loadMedList();
                    if(medBooks != null && medBooks.length >0){
                        medBooks[0].isDefault = true;
                        medMetaData = medBooks[0];
                        contentDao.updateTypeContent( ctx, medMetaData);
                    }
                }
                if(medMetaData != null){
                    medDao = MedDao.recreateInstance(ctx, medMetaData.path, medMetaData.name);
                }
                
                // Commentary content, used by getAsyncComment and by the COMMENTS filter of
                // loadBibleBooks.
                comMetaData = contentDao.loadDefaultCom();
                if(comMetaData == null){
                    ContentEntity[] comBooks = contentDao.loadComList();
                    if(comBooks != null && comBooks.length >0){
                        comBooks[0].isDefault = true;
                        comMetaData = comBooks[0];
                        contentDao.updateTypeContent( ctx, comMetaData);
                    }
                }
                if(comMetaData != null){
                    commentDao = CommentDao.recreateInstance(ctx, comMetaData.path, comMetaData.name);
                }
                
                // Outline content, used by getAsyncSch, getSch and the OUTLINES filter of
                // loadBibleBooks.
                schMetaData = contentDao.loadDefaultSch();
                if(schMetaData == null){
                    ContentEntity[] schBooks = contentDao.loadSchList();
                    if(schBooks != null && schBooks.length >0){
                        schBooks[0].isDefault = true;
                        schMetaData = schBooks[0];
                        contentDao.updateTypeContent( ctx, schMetaData);
                    }
                }
                if(schMetaData != null){
                    schDao = SchDao.recreateInstance(ctx, schMetaData.path, schMetaData.name);
                }
                
                // Study content, used by the lesson list and the single-lesson loader.
                stdMetaData = contentDao.loadDefaultStd();
                if(stdMetaData == null){
                    ContentEntity[] sctdBooks = contentDao.loadStdList();
                    if(sctdBooks != null && sctdBooks.length >0){
                        sctdBooks[0].isDefault = true;
                        stdMetaData = sctdBooks[0];
                        contentDao.updateTypeContent( ctx, stdMetaData);
                    }
                }
                if(stdMetaData != null){
                    stdDao = StdDao.recreateInstance(ctx, stdMetaData.path, stdMetaData.name);
                }
                
                // Dictionary content, used by the word search, the definition lookup and the
                // strong pop-up lookup.
                dicMetaData = contentDao.loadDefaultDic();
                if(dicMetaData == null){
                    ContentEntity[] dicBooks = contentDao.loadDicList();
                    if(dicBooks != null && dicBooks.length >0){
                        dicBooks[0].isDefault = true;
                        dicMetaData = dicBooks[0];
                        contentDao.updateTypeContent( ctx, dicMetaData);
                    }
                }
                if(dicMetaData != null){
                    dicDao = DicDao.recreateInstance(ctx, dicMetaData.path, dicMetaData.name);
                }
            }
            // Assigned only when the storage check passes. getInstance(ctx) stores the new object
            // in instance anyway, so after a failed check the service exists with contentDao
            // alone.
            instance = this;
        }
    }
    
    /**
     * Exposes the shared ContentDao that the list, note and bookmark methods use.
     */
    public ContentDao getContentDao(){
        return contentDao;
    }
    
    /**
     * Replaces the ContentDao used by every later default lookup and by the list, note and
     * bookmark calls. DAOs already opened stay as they are, and deleteNotesAsync builds its own
     * ContentDao instead of using this one.
     */
    public void setContentDao(ContentDao cd){
        contentDao = cd;
    }
    /**
     * Return true if loading correctly data base file from content entity.
     * @param ctx is context
     * @param selectedItem is ContentEntity
     * @return boolean
     */
    public boolean checkDefaultBible(Context ctx, ContentEntity selectedItem ){
        // Delegates to recreateInstanceBible with the entity's path and name. An exception that
        // reaches this catch is logged and turns the result to false.
        boolean success = true;
        try{
            recreateInstanceBible(ctx, selectedItem.path, selectedItem.name);
        } catch(Exception e){
            LogService.err(TAG, e.getMessage(), e);
            success = false;
        }
        return success;
    }
    
    /**
     * Applies the same null-to-exception rule as the DAO getters, here to the metadata of each
     * default entry.
     */
    public ContentEntity getBibleMetaData() throws NoContentException{
        if(bibleMetaData == null){
            throw new NoContentException("BIBLIA");
        }
        return bibleMetaData;
    }
    
    public ContentEntity getReadMetaData() throws NoContentException{
        if(readMetaData == null){
            throw new NoContentException("CITIRE");
        }
        return readMetaData;
    }
    
    public ContentEntity getSchMetaData() throws NoContentException{
        if(schMetaData == null){
            throw new NoContentException("SCHITA CARTII");
        }
        return schMetaData;
    }
    
    public ContentEntity getStdMetaData() throws NoContentException{
        if(stdMetaData == null){
            throw new NoContentException("STUDII");
        }
        return stdMetaData;
    }
    
    public ContentEntity getComMetaData() throws NoContentException{
        if(comMetaData == null){
            throw new NoContentException("COMENTARII");
        }
        return comMetaData;
    }
    
    public ContentEntity getDicMetaData() throws NoContentException{
        if(dicMetaData == null){
            throw new NoContentException("DICTIONAR");
        }
        return dicMetaData;
    }
    
    public ContentEntity getMedMetaData() throws NoContentException{
        if(medMetaData == null){
            throw new NoContentException("MEDITATII");
        }
        return medMetaData;
    }
    
    public void getAsyncSchMetaData(final Context ctx,
            final BibleServiceListener<ContentEntity> listener ) {

        // The task only reads the schMetaData field and makes no database call. A null field
        // reaches the listener as a null result with the non-empty message; a set field arrives
        // with an empty message.
        LoaderAsyncTask<ContentEntity> task = new LoaderAsyncTask<ContentEntity>(ctx, true) {

            @Override
            protected ContentEntity doInBackground(Void... params) {
                return schMetaData;
            }

            @Override
            protected void onPostExecute(ContentEntity result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    public Books loadBibleBooks(Context ctx, BOOKS_FILTER type, ContentEntity entity) throws NoContentException{
        Books books = null;
        // SQLiteDatabase.loadLibs loads SQLCipher's native libraries before any DAO query runs
        // here.
        SQLiteDatabase.loadLibs(ctx);
        switch (type) {
            case DEFAULT: 
                books = Books.installed();
                // An empty cache is the signal to read the book list from the Bible DAO and store
                // it in Books.installed() for later calls. getBibleDao throws NoContentException
                // when no translation is loaded, and that exception reaches the caller.
                if(books.getBooks().isEmpty()){
                    books = getBibleDao().getBooks();
                    Books.installed().addBooks(books);
                }
                break;
            case BIBLIA:
                books = Books.installed();
                if(books.getBooks().isEmpty()){
                    books = getBibleDao().getBooks();
                    Books.installed().addBooks(books);
                }
                break;
            case SEARCH:
                books = Books.installed();
                if(books.getBooks().isEmpty()){
                    books = getBibleDao().getBooks();
                    Books.installed().addBooks(books);
                }
                break;
            case COMMENTS:
                // With no entity given, the default commentary is used. getComMetaData throws
                // NoContentException when no commentary is loaded, so the call fails instead of
                // returning an empty list.
                if(entity == null){
                    
                    entity = getComMetaData();
                    LogService.log(TAG, " entity name : "+ entity.name);
                }
                Books combooks;
                // The result keeps Bible order and the Bible's Book objects: each installed book
                // is added once for every commentary book with the same id. For example, installed
                // ids 1 to 66 and a commentary listing ids 45 and 40 give a list holding 40 and
                // then 45.
                Books newBooks = new Books();
                if(entity != null){
                    combooks =  loadBooksForComment(ctx, entity);
                    books = Books.installed();
                    if(books.getBooks().isEmpty()){
                        books = getBibleDao().getBooks();
                        Books.installed().addBooks(books);
                    }
                    Book bk;
                    Book cbk;
                    for (int i =0; i<books.getBooks().size(); i++){
                        bk = books.getBooks().get(i);
                        for (int j=0; j<combooks.getBooks().size(); j++){
                            cbk = combooks.getBooks().get(j);
                            if(bk.getId().equals(cbk.getId())){
                                newBooks.addBook(bk);
                            }
                        }
                    }
                }
                // Returns here directly, skipping the shared return at the end; the list is empty
                // when no ids match.
                return newBooks;
            case NOTES:
                books = Books.installed();
                if(books.getBooks().isEmpty()){
                    books = getBibleDao().getBooks();
                    Books.installed().addBooks(books);
                }
                break;
            case OUTLINES:
                // Same intersection as COMMENTS, taken against the books listed by the outline
                // entity. getSchMetaData throws NoContentException when no outline is loaded.
                if(entity == null){
                    entity = getSchMetaData();
                }
                newBooks = new Books();
                if(entity != null){
                    combooks =  loadBooksForSchita(ctx, entity);
                    books = Books.installed();
                    if(books.getBooks().isEmpty()){
                        books = getBibleDao().getBooks();
                        Books.installed().addBooks(books);
                    }
                    Book bk;
                    Book cbk;
                    for (int i =0; i<books.getBooks().size(); i++){
                        bk = books.getBooks().get(i);
                        for (int j=0; j<combooks.getBooks().size(); j++){
                            cbk = combooks.getBooks().get(j);
                            if(bk.getId().equals(cbk.getId())){
                                newBooks.addBook(bk);
                            }
                        }
                    }
                }
                return newBooks;
            default:
                break;
        }
        return books;
    }
    
    /**
     * Runs loadBibleBooks inside the task. A NoContentException is logged and becomes a null
     * result, which the listener receives with the non-empty message.
     */
    public void loadAsyncBibleBooks(Context ctx, final BOOKS_FILTER type, final ContentEntity entity, final BibleServiceListener<Books> listener ) {

        LoaderAsyncTask<Books> task = new LoaderAsyncTask<Books>(ctx, true) {

            @Override
            protected Books doInBackground(Void... params) {
                Books books;
                try {
                    books = loadBibleBooks( ctx,type,entity );
                } catch( NoContentException e ) {
                    LogService.err("NO CONTENT", e.getMessage(), e);
                    books = null;
                }
                return books;
            }

            @Override
            protected void onPostExecute(Books result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    public Book getBook( int bookId ){
        Book result = null;
        try {
            Books books = Books.installed();
            List<Book> booksList = books.getBooks();
            // An empty cache is filled via the DEFAULT filter first, with the application context
            // for the library loader. The result is null when no book has this id or no Bible is
            // loaded.
            if( booksList.isEmpty() ){
                booksList = loadBibleBooks(EbibliaApplication.getContext(), BOOKS_FILTER.DEFAULT, null).getBooks();
            }
            
            Book book;
            for( int i=0; i < booksList.size(); i++ ){
                book = booksList.get(i);
                if( book.getId().equals(bookId) ){
                    result = book;
                    break;
                }
            }
        } catch( NoContentException e ) {
            LogService.err("NO CONTENT", e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * getBook returns null for an unknown id or when no Bible is loaded, and that null reaches the
     * listener with the non-empty message.
     */
    public void loadAsyncBook(Context ctx, final int bookId, final BibleServiceListener<Book> listener ) {

        LoaderAsyncTask<Book> task = new LoaderAsyncTask<Book>(ctx, true) {

            @Override
            protected Book doInBackground(Void... params) {

                return getBook( bookId );
            }

            @Override
            protected void onPostExecute(Book result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }

    /**
     * Like the other Bible loaders below, it reaches the DAO through getInstance on the
     * application context, which builds the service again if destroy() has run. A missing Bible
     * DAO is swallowed and yields null.
     */
    public void loadAsyncChapters(final Context ctx, final Book book,
            final BibleServiceListener<Integer[]> listener) {

        LoaderAsyncTask<Integer[]> task = new LoaderAsyncTask<Integer[]>(ctx,
                true) {

            @Override
            protected Integer[] doInBackground(Void... params) {
                Integer[] chapters = null;
                try {
                    chapters = BibleService.getInstance(ctx
                            .getApplicationContext()).getBibleDao()
                            .getChapters(book);
                } catch (NoContentException e) {
                }
                return chapters;
            }

            @Override
            protected void onPostExecute(Integer[] result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }

    /**
     * Gets the verse count of one chapter of the book from the current translation, or null when
     * no Bible is loaded.
     */
    public void loadAsyncNumberOfVersets(final Context ctx, final Book book,
            final int chapter, final BibleServiceListener<Integer> listener) {

        LoaderAsyncTask<Integer> task = new LoaderAsyncTask<Integer>(ctx, true) {

            @Override
            protected Integer doInBackground(Void... params) {
                Integer numberOfVersets = null;
                try {
                    numberOfVersets = BibleService.getInstance(
                            ctx.getApplicationContext()).getBibleDao()
                            .getNumberOfVersets(book, chapter);
                } catch (NoContentException e) {
                }
                return numberOfVersets;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }

    /**
     * Gets the verses of one chapter from the current translation; the list is null when no Bible
     * is loaded.
     */
    public void loadAsyncVerset(final Context ctx, final Book book,
            final int chapter, final BibleServiceListener<ArrayList<Verset>> listener) {

        LoaderAsyncTask<ArrayList<Verset>> task = new LoaderAsyncTask<ArrayList<Verset>>(
                ctx, true) {

            @Override
            protected ArrayList<Verset> doInBackground(Void... params) {
                ArrayList<Verset> list = null;
                try {
                    list = BibleService.getInstance(
                            ctx.getApplicationContext()).getBibleDao()
                            .getVersets(book, chapter);
                } catch (NoContentException e) {
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<Verset> result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    /** 
     * 
     * @param ctx
     * @param book
     * @param chapter
     * @param bibleVersions
     * @param listener
     *            it contains an arraylist of every translation (ArrayList<Verset>)
     */
    public static void loadAsyncVersetForParallelDisplay( final Context ctx, final Book book,
            final int chapter, final List<ContentEntity> bibleVersions, 
            final BibleServiceListener<ArrayList<ArrayList<Verset>>> listener ) {
        
        // Because this method is static, it reaches the Bible DAO only through the singleton. The
        // list of versions and the context are passed on to that DAO unchanged, and missing
        // content yields null.
        LoaderAsyncTask<ArrayList<ArrayList<Verset>>> task = new LoaderAsyncTask<ArrayList<ArrayList<Verset>>>(
                ctx, true) {
            
            @Override
            protected ArrayList<ArrayList<Verset>> doInBackground( Void... params ) {
                ArrayList<ArrayList<Verset>> list = null;
                try {
                    list = BibleService.getInstance( ctx.getApplicationContext() )
                            .getBibleDao().getVersetsForParallelDisplay( ctx,book, chapter, bibleVersions );
                } catch( NoContentException e ) {
                }
                return list;
            }
            
            @Override
            protected void onPostExecute( ArrayList<ArrayList<Verset>> result ) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }


    /**
     * The search runs on the current Bible DAO, receiving the context, the criteria and the
     * triggerSecondPartOfQuery flag unchanged. A missing Bible gives the listener a null list.
     */
    public void find(final Context ctx, final SearchCriteria searchCriteria, 
            final BibleServiceListener<ArrayList<Verset>> listener, final boolean triggerSecondPartOfQuery ) {

        LoaderAsyncTask<ArrayList<Verset>> task = new LoaderAsyncTask<ArrayList<Verset>>(
                ctx, true) {

            @Override
            protected ArrayList<Verset> doInBackground(Void... params) {
                ArrayList<Verset> list = null;
                try {
                    list = BibleService.getInstance(
                            ctx.getApplicationContext()).getBibleDao()
                            .find(ctx, searchCriteria, triggerSecondPartOfQuery );
                } catch (NoContentException e) {
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<Verset> result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    /**
     * 
     * @param ctx
     * @param date
     *            the day whose reading is loaded
     * @param type
     *            reading plan type: 1 by line, 2 Old and New Testament,
     *            3 from three places, 4 by week
     * @param listener
     */
    public void loadAsyncVersetForRead(final Context ctx, final Date date,
            final int type, 
            final BibleServiceListener<Pair<DevotionalRead, ArrayList<Verset>>> listener) {

        LoaderAsyncTask<Pair<DevotionalRead, ArrayList<Verset>>> task = new LoaderAsyncTask<Pair<DevotionalRead, ArrayList<Verset>>>(
                ctx,
                true) {
            @Override
            protected Pair<DevotionalRead, ArrayList<Verset>> doInBackground(Void... params) {
                Pair<DevotionalRead, ArrayList<Verset>> pair = null;
                // Calendar.MONTH is zero-based, so the plan types keyed by date add one. For
                // example, 5 March gives MONTH 2, which is sent as month 3 with day 5.
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Set before WEEK_OF_YEAR is read, so weeks are counted from Sunday. DAY_OF_WEEK
                // runs from 1 for Sunday to 7 for Saturday either way.
                cal.setFirstDayOfWeek(Calendar.SUNDAY);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                int week = cal.get(Calendar.WEEK_OF_YEAR);
                DevotionalRead dayReading = null;
                // No reading plan loaded: the result is null, as for a day without a reading.
                if (readDao == null) {
                    return null;
                }
                switch (type) {
                case 1:
                    dayReading = readDao.loadReadByLine(++month, day);
                    break;
                case 2:
                    dayReading = readDao.loadReadByVTandNT(++month, day);
                    break;
                case 3:
                    dayReading = readDao.loadReadFrom3Places(++month, day);
                    break;
                case 4:
                    // The weekly plan is keyed by week of year and day of week instead of month
                    // and day; a Monday, for example, passes 2 as dayOfWeek.
                    dayReading = readDao.loadReadByWeek(week, dayOfWeek);
                    break;
                // An unknown plan type leaves dayReading null, so the result is null.
                default:
                    break;
                }
                // The reading row is looked up first, and verses are fetched only when a row is
                // found. A missing Bible leaves the pair null.
                if (dayReading != null) {
                    try {
                        // The reader finds the books of the other places in the installed books.
                        loadBibleBooks(ctx, BOOKS_FILTER.DEFAULT, null);
                        pair = getBibleDao().getVersets(type, dayReading);
                    } catch (NoContentException e) {
                    }
                }
                return pair;
            }
            
            @Override
            protected void onPostExecute(Pair<DevotionalRead, ArrayList<Verset>> result) {
                super.onPostExecute(result);
                // The listener is called only with a non-null pair. With no plan, an unknown type,
                // no row for the day or no Bible, it is not called at all.
                if( result != null ){
                    listener.done(result, result == null ? "Resultat gol." : "");
                }
            }
        };
        task.execute();
    }

    /**
     * 
     * @param ctx
     * @param date
     *            the day whose meditation is loaded
     * @param listener
     *            receives the DevotionalMed of that day
     */
    public void loadAsyncMed(final Context ctx, final Date date, 
            final BibleServiceListener<DevotionalMed> listener ) {

        LoaderAsyncTask<DevotionalMed> task = new LoaderAsyncTask<DevotionalMed>(
                ctx, true) {
            @Override
            protected DevotionalMed doInBackground(Void... params) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Same zero-based month shift as the reading loader. For example, 31 December
                // gives MONTH 11, which becomes 12, and day 31.
                // No meditation loaded: a null result for the listener.
                return medDao == null ? null : medDao.loadMed(++month, day);
            }
            
            @Override
            protected void onPostExecute(DevotionalMed result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
      
    /**
     * Returns the names of the installed meditation entries in list order. These names are what
     * recreateInstanceMed matches against, ignoring case.
     */
    public void loadAsyncMedBooks(final Context ctx, final BibleServiceListener<String[]> listener ){
        LoaderAsyncTask<String[]> task = new LoaderAsyncTask<String[]>( ctx, true ) {
            @Override
            protected String[] doInBackground(Void... params) {
                if( medBooks == null ){
                    medBooks = contentDao.loadMedList(); 
                }
                // The list is null when the content database cannot be read: no names.
                if( medBooks == null ){
                    return new String[0];
                }
                // Holds one name per cached entry, at the same index as in medBooks.
                String[] result = new String[medBooks.length];
                for(int i = 0; i<medBooks.length; i++){
                    result[i] = medBooks[i].name;
                }
                return result;
            }
            @Override 
            protected void onPostExecute(String[] result) { 
                super.onPostExecute(result); 
                listener.done(result, result == null ? "Resultat gol." : "");
            } 
        }; 
        task.execute();
    }
    
    /**
     * Switches the default meditation only when path differs from the current entry's path,
     * ignoring case. The new entry is then found by name, ignoring case, and the first match wins.
     * With no current meditation the path check throws, the catch logs it and nothing changes.
     */
    public void recreateInstanceMed( Context ctx, String path, 
            String medBookName ){
        try {
            if( !medMetaData.path.equalsIgnoreCase(path) ){
                ContentEntity[] medBooks = contentDao.loadMedList();
                if( medBooks != null && medBooks.length > 0 ){
                    ContentEntity foundMedBook = null;
                    for(int i=0; i<medBooks.length; i++ ){
                        if( medBooks[i].name.equalsIgnoreCase(medBookName) ){
                            foundMedBook = medBooks[i];
                            break;
                        }
                    }
                    if( foundMedBook != null ){
                        // The old default is cleared and saved before the match is flagged and
                        // saved. The metadata is then read back from the store instead of being
                        // taken from foundMedBook, and the DAO opens from that path and name. A
                        // name with no match changes nothing.
                        medMetaData.isDefault = false;
                        contentDao.updateTypeContent( ctx, medMetaData );
                        foundMedBook.isDefault = true;
                        contentDao.updateTypeContent( ctx, foundMedBook );
                        medMetaData = contentDao.loadDefaultMed();
                        
                        medDao = MedDao.recreateInstance(ctx, medMetaData.path, medMetaData.name); 
                    }
                }
                
            }
        } catch (Exception e) {
            LogService.err(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Unlike the other switches, it has no path check and ignores the path argument. It always
     * looks the translation up by name and, when found, makes it the default and reopens the Bible
     * DAO.
     */
    public void recreateInstanceBible( Context ctx, String path, 
            String bibleBookName ){
        try {
            ContentEntity[] bibleBooks = contentDao.loadBibleTranslationList();
            if( bibleBooks != null && bibleBooks.length > 0 ){
                ContentEntity foundBibleBook = null;
                for(int i=0; i<bibleBooks.length; i++ ){
                    if( bibleBooks[i].name.equalsIgnoreCase(bibleBookName) ){
                        foundBibleBook = bibleBooks[i];
                        break;
                    }
                }
                if( foundBibleBook != null ){
                    bibleMetaData.isDefault = false;
                    contentDao.updateTypeContent( ctx, bibleMetaData );
                    foundBibleBook.isDefault = true;
                    contentDao.updateTypeContent( ctx, foundBibleBook );
                    bibleMetaData = contentDao.loadDefaultBible();
                    LogService.log( TAG, "bibleMetaData path : " + bibleMetaData.path);
                    LogService.log( TAG, "bibleMetaData name : " + bibleMetaData.name);
                    
                    bibleDao = BibleDao.recreateInstance(ctx, bibleMetaData.path, bibleMetaData.name); 
                }
                // Runs even when no name matched, adding the current Bible DAO's books to the
                // installed cache that loadBibleBooks and getBook read.
                if( bibleDao != null ){
                    Books.installed().addBooks( bibleDao.getBooks() );
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, including a null bibleMetaData at the first flag change;
            // the caller gets no result or exception.
            LogService.err(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Same switch as recreateInstanceMed, applied to outlines. It needs a path change, looks the
     * name up ignoring case, and opens the DAO from the metadata read back after both flags are
     * saved.
     */
    public void recreateInstanceSch( Context ctx, String path, 
            String schBookName ){
        try {
            if( !schMetaData.path.equalsIgnoreCase(path) ){
                ContentEntity[] schBooks = contentDao.loadSchList();
                if( schBooks != null && schBooks.length > 0 ){
                    ContentEntity foundSchBook = null;
                    for(int i=0; i<schBooks.length; i++ ){
                        if( schBooks[i].name.equalsIgnoreCase(schBookName) ){
                            foundSchBook = schBooks[i];
                            break;
                        }
                    }
                    if( foundSchBook != null ){
                        schMetaData.isDefault = false;
                        contentDao.updateTypeContent( ctx, schMetaData );
                        foundSchBook.isDefault = true;
                        contentDao.updateTypeContent( ctx, foundSchBook );
                        schMetaData = contentDao.loadDefaultSch();
                        
                        schDao = SchDao.recreateInstance(ctx, schMetaData.path, schMetaData.name); 
                    }
                }
                
            }
        } catch (Exception e) {
            LogService.err(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Same switch, applied to reading plans. The new readDao serves the next
     * loadAsyncVersetForRead call.
     */
    public void recreateInstanceRead( Context ctx, String path, 
            String readBookName ){
        try {
            if( !readMetaData.path.equalsIgnoreCase(path) ){
                ContentEntity[] readBooks = contentDao.loadCitList();
                if( readBooks != null && readBooks.length > 0 ){
                    ContentEntity foundReadBook = null;
                    for(int i=0; i<readBooks.length; i++ ){
                        if( readBooks[i].name.equalsIgnoreCase(readBookName) ){
                            foundReadBook = readBooks[i];
                            break;
                        }
                    }
                    if( foundReadBook != null ){
                        readMetaData.isDefault = false;
                        contentDao.updateTypeContent( ctx, readMetaData );
                        foundReadBook.isDefault = true;
                        contentDao.updateTypeContent( ctx, foundReadBook );
                        readMetaData = contentDao.loadDefaultCit();
                        
                        readDao = ReadDao.recreateInstance(ctx, readMetaData.path, readMetaData.name); 
                    }
                }
                
            }
        } catch (Exception e) {
            LogService.err(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Same switch, applied to studies. A null stdMetaData or a missing name leaves everything as
     * it was.
     */
    public void recreateInstanceStd( Context ctx, String path, 
            String stdBookName ){
        try {
            if( !stdMetaData.path.equalsIgnoreCase(path) ){
                ContentEntity[] stdBooks = contentDao.loadStdList();
                if( stdBooks != null && stdBooks.length > 0 ){
                    ContentEntity foundStdBook = null;
                    for(int i=0; i<stdBooks.length; i++ ){
                        if( stdBooks[i].name.equalsIgnoreCase(stdBookName) ){
                            foundStdBook = stdBooks[i];
                            break;
                        }
                    }
                    if( foundStdBook != null ){
                        stdMetaData.isDefault = false;
                        contentDao.updateTypeContent( ctx, stdMetaData );
                        foundStdBook.isDefault = true;
                        contentDao.updateTypeContent( ctx, foundStdBook );
                        stdMetaData = contentDao.loadDefaultStd();
                        
                        stdDao = StdDao.recreateInstance(ctx, stdMetaData.path, stdMetaData.name); 
                    }
                }
                
            }
        } catch (Exception e) {
            LogService.err(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Same switch, applied to commentaries. The new commentDao is used by later comment lookups
     * and by the COMMENTS filter.
     */
    public void recreateInstanceCom( Context ctx, String path, 
            String comBookName ){
        try {
            if( !comMetaData.path.equalsIgnoreCase(path) ){
                ContentEntity[] comBooks = contentDao.loadComList();
                if( comBooks != null && comBooks.length > 0 ){
                    ContentEntity foundComBook = null;
                    for(int i=0; i<comBooks.length; i++ ){
                        if( comBooks[i].name.equalsIgnoreCase(comBookName) ){
                            foundComBook = comBooks[i];
                            break;
                        }
                    }
                    if( foundComBook != null ){
                        comMetaData.isDefault = false;
                        contentDao.updateTypeContent( ctx, comMetaData );
                        foundComBook.isDefault = true;
                        contentDao.updateTypeContent( ctx, foundComBook );
                        comMetaData = contentDao.loadDefaultCom();
                        
                        commentDao = CommentDao.recreateInstance(ctx, comMetaData.path, comMetaData.name); 
                    }
                }
                
            }
        } catch (Exception e) {
            LogService.err(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Same switch, applied to dictionaries. Failures are logged and the previous dictionary stays
     * open.
     */
    public void recreateInstanceDic( Context ctx, String path, 
            String dicBookName ){
        try {
            if( !dicMetaData.path.equalsIgnoreCase(path) ){
                ContentEntity[] dicBooks = contentDao.loadDicList();
                if( dicBooks != null && dicBooks.length > 0 ){
                    ContentEntity foundDicBook = null;
                    for(int i=0; i<dicBooks.length; i++ ){
                        if( dicBooks[i].name.equalsIgnoreCase(dicBookName) ){
                            foundDicBook = dicBooks[i];
                            break;
                        }
                    }
                    if( foundDicBook != null ){
                        dicMetaData.isDefault = false;
                        contentDao.updateTypeContent( ctx, dicMetaData );
                        foundDicBook.isDefault = true;
                        contentDao.updateTypeContent( ctx, foundDicBook );
                        dicMetaData = contentDao.loadDefaultDic();
                        
                        dicDao = DicDao.recreateInstance(ctx, dicMetaData.path, dicMetaData.name); 
                    }
                }
                
            }
        } catch (Exception e) {
            LogService.err(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Looks up the comment for one verse in the current commentary; a missing commentary DAO
     * yields null.
     */
    public void getAsyncComment( Context ctx, final int bookId, 
            final int chapter, final int verset,
            final BibleServiceListener<Comment> listener ) {

        LoaderAsyncTask<Comment> task = new LoaderAsyncTask<Comment>(ctx, true) {

            @Override
            protected Comment doInBackground(Void... params) {
                Comment comment = null;
                try {
                    comment = getCommentDao().loadComment(bookId, chapter, verset);
                } catch (NoContentException e) {
                }
                return comment;
            }

            @Override
            protected void onPostExecute(Comment result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    /**
     * Async form of loadBooksForComment. The commentary DAO is read when the task runs, so the
     * task uses whichever commentary is current at that time.
     */
    public void loadAsyncBooksForComment( Context ctx, final ContentEntity comment, 
            final BibleServiceListener<Books> listener ) {

        LoaderAsyncTask<Books> task = new LoaderAsyncTask<Books>(ctx, true) {

            @Override
            protected Books doInBackground(Void... params) {
                Books books = null;
                try {
                    books = getCommentDao().loadBooksForComment(ctx,comment);
                } catch (NoContentException e) {
                }
                return books;
            }

            @Override
            protected void onPostExecute(Books result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    /**
     * Synchronous form used by the COMMENTS filter; NoContentException reaches the caller when no
     * commentary is loaded.
     */
    public Books loadBooksForComment( Context ctx, final ContentEntity comment )
            throws NoContentException {
        return getCommentDao().loadBooksForComment(ctx,comment);
    }
    
    /**
     * Async form of loadBooksForSchita; a missing outline DAO gives the listener a null list.
     */
    public void loadAsyncBooksForSchita( Context ctx, final ContentEntity schita, 
            final BibleServiceListener<Books> listener ) {

        LoaderAsyncTask<Books> task = new LoaderAsyncTask<Books>(ctx, true) {

            @Override
            protected Books doInBackground(Void... params) {
                Books books = null;
                try {
                    books = getSchDao().loadBooksForSchita(ctx,schita);
                } catch (NoContentException e) {
                }
                return books;
            }

            @Override
            protected void onPostExecute(Books result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    /**
     * Synchronous form used by the OUTLINES filter; NoContentException reaches the caller when no
     * outline is loaded.
     */
    public Books loadBooksForSchita( Context ctx, final ContentEntity schita )
            throws NoContentException {
        return getSchDao().loadBooksForSchita(ctx,schita);
    }
    
    /**
     * Gets the outline of one book by id. The result is null when there is none or when no outline
     * content is loaded.
     */
    public void getAsyncSch( Context ctx, final int bookId, 
            final BibleServiceListener<Sch> listener ) {

        LoaderAsyncTask<Sch> task = new LoaderAsyncTask<Sch>(ctx, true) {

            @Override
            protected Sch doInBackground(Void... params) {
                Sch sch = null;
                try {
                    sch = getSchDao().loadSch(bookId);
                } catch (NoContentException e) {
                }
                return sch;
            }

            @Override
            protected void onPostExecute(Sch result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Rezultat gol." : "");
            }
        };
        task.execute();
    }
    
    /**
     * Synchronous outline lookup that lets NoContentException reach the caller.
     */
    public Sch getSch( final int bookId ) throws NoContentException {
        return getSchDao().loadSch(bookId);
    }
    
    /**
     * The map comes straight from the study DAO; it is null when no study content is loaded.
     */
    public void getAsyncStdLessons( Context ctx,
            final BibleServiceListener<HashMap<Integer,String>> listener ) {

        LoaderAsyncTask<HashMap<Integer,String>> task = new LoaderAsyncTask<HashMap<Integer,String>>(ctx, true) {

            @Override protected HashMap<Integer,String> doInBackground(Void... params) {
                HashMap<Integer,String> map = null;
                try {
                    map = getStdDao().getStdLessons();
                } catch (NoContentException e) {
                }
                return map;
            }

            @Override protected void onPostExecute(HashMap<Integer,String> result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    /**
     * The only loader here that passes the caller's showProgress flag as the second
     * LoaderAsyncTask argument instead of true.
     */
    public void getAsyncStd( Context ctx, final int id, boolean showProgress,
            final BibleServiceListener<Std> listener ) {

        LoaderAsyncTask<Std> task = new LoaderAsyncTask<Std>(ctx, showProgress) {

            @Override protected Std doInBackground(Void... params) {
                Std std = null;
                try {
                    std = getStdDao().getStd(id);
                } catch (NoContentException e) {
                }
                return std;
            }

            @Override protected void onPostExecute(Std result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    /**
     * The query string goes to the dictionary DAO unchanged; the list is null when no dictionary
     * is loaded.
     */
    public void getAsyncWordResults( Context ctx, final String queryString,
            final BibleServiceListener<ArrayList<Dic>> listener ) {

        LoaderAsyncTask<ArrayList<Dic>> task = new LoaderAsyncTask<ArrayList<Dic>>(ctx, true) {

            @Override protected ArrayList<Dic> doInBackground(Void... params) {
                ArrayList<Dic> list = null;
                try {
                    list = getDicDao().getWordResults( queryString );
                } catch (NoContentException e) {
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<Dic> result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    /**
     * Gets one dictionary entry by id, or null when no dictionary is loaded.
     */
    public void getAsyncWordDeffinition( Context ctx, final int id,
            final BibleServiceListener<Dic> listener ) {

        LoaderAsyncTask<Dic> task = new LoaderAsyncTask<Dic>(ctx, true) {

            @Override protected Dic doInBackground(Void... params) {
                Dic dic = null;
                try {
                    dic = getDicDao().getWordDeffinition( id );
                } catch (NoContentException e) {
                }
                return dic;
            }

            @Override protected void onPostExecute(Dic result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    /**
     * Passes the strong value and the selected translation to the dictionary DAO. The definition
     * arrives as a String, or as null when no dictionary is loaded.
     */
    public void getAsyncWordDeffinitionForStrongPopUp( Context ctx, 
            final ContentEntity selectedTranslation, final String strong,
            final BibleServiceListener<String> listener ) {

        LoaderAsyncTask<String> task = new LoaderAsyncTask<String>(ctx, true) {

            @Override protected String doInBackground(Void... params) {
                String definition = null;
                try {
                    definition = getDicDao().getWordDeffinitionForStrongPopUp(strong,selectedTranslation);
                } catch (NoContentException e) {
                }
                return definition;
            }

            @Override protected void onPostExecute(String result) {
                super.onPostExecute(result);
                listener.done(result, result == null ? "Resultat gol." : "");
            }
        };
        task.execute();
    }
    
    /**
     * Plain pass-throughs to ContentDao for the installed entries of each kind. Unlike the
     * constructor, they never pick or save a default.
     */
    public ContentEntity[] loadBibleTranslationList(){
        return contentDao.loadBibleTranslationList();
    }
    
    public ContentEntity[] loadDownloadedMedList(){
        return contentDao.loadMedList();
    }
   
    public ContentEntity[] loadDownloadedCitList(){
        return contentDao.loadCitList();
    }
    
    public ContentEntity[] loadDownloadedComList(){
        return contentDao.loadComList();
    }
    
    public ContentEntity[] loadDownloadedDicList(){
        return contentDao.loadDicList();
    }
    
    public ContentEntity[] loadDownloadedSchList(){
        return contentDao.loadSchList();
    }
    
    public ContentEntity[] loadDownloadedStdList(){
        return contentDao.loadStdList();
    }

	/**
	 * Passes the verse coordinates to ContentDao and returns its list unchanged.
	 */
	public List<Integer> checkVersesHasNote( 
	        Integer bBook, Integer bChapter,
            Integer bVerse) {
		return contentDao.checkVersesHasNote( bBook, bChapter, bVerse );
	}
	
	public List<Integer> checkVerseIsBookmarked( 
	        Integer bBook, Integer bChapter, 
	        Integer bVerse ) {
	    return contentDao.checkVerseIsBookmarked(bBook, bChapter, bVerse);
	}
	
	 /**
	  * Reads through the shared contentDao, so a setContentDao call changes where the note comes
	  * from. A null note gets the non-empty message.
	  */
	 public void getAsyncNote( Context ctx, final Integer bBook, final Integer bChapter, 
	            final Integer bVerse, final BibleServiceListener<NoteEntity> listener ) {

	        LoaderAsyncTask<NoteEntity> task = new LoaderAsyncTask<NoteEntity>(ctx, true) {

	            @Override protected NoteEntity doInBackground(Void... params) {

					return contentDao.getNote(bBook, bChapter, bVerse);
				}

	            @Override protected void onPostExecute(NoteEntity result) {
	                super.onPostExecute(result);
	                listener.done(result, result == null ? "Resultat gol." : "");
	            }
	        };
	        task.execute();
	    }

	public void deleteNotesAsync( Context ctx, 
	        final BibleServiceListener<Integer> listener ) {

	    LoaderAsyncTask<Integer> task = new LoaderAsyncTask<Integer>( ctx, true ) {
	        @Override
	        protected Integer doInBackground(Void... params) {
	            // Deletes through a new ContentDao built from the task's context instead of the
	            // shared one.
	            ContentDao contentDao = new ContentDao(ctx);
	            int affectedRows = -1;
	            if( contentDao != null ){
	               affectedRows = contentDao.deleteAllNotes();
	            }
	            return affectedRows;
	        }
	        @Override
	        protected void onPostExecute(Integer result) {
	            super.onPostExecute(result);
	            // The result starts at -1 and only a -1 result gets the non-empty message, so 0
	            // deleted rows still reports an empty message.
	            listener.done(result, result == -1 ? "Resultat gol." : "");
	        }
	    };
	    task.execute();
	}
	
	public void saveNote( NoteEntity noteEntity, Integer bBook, Integer bChapter,
            Integer bVerse ){
        // A note with an id is updated in place. A note without one is added together with the
        // verse coordinates, which the update call does not take.
        if (noteEntity.getId() != null) {
            contentDao.updateNote(noteEntity);
        } else {
            contentDao.addNote(noteEntity, bBook, bChapter, bVerse);
        }
	}
	
	/**
	 * Each bookmark call passes straight to the shared contentDao; nothing is cached in this
	 * class.
	 */
	public void addBookmark(Bookmark bookmark){
		contentDao.addBookmark(bookmark);
	}
	
	public void updateBookmark(Bookmark bookmark){
		contentDao.updateBookmark(bookmark);
	}
	
	public void removeUpdateBookmark(Bookmark bookmark){
		contentDao.removeUpdateBookmark(bookmark);
	}
	
	public void deleteBookmark( String bookmarkId ){
		contentDao.deleteBookmark(bookmarkId);
	}
	
	/**
	 * Returns ContentDao's list as it is.
	 */
	public ArrayList<Bookmark> getBookmarks(  ) {
		return contentDao.getBookmarks();
	}
}
