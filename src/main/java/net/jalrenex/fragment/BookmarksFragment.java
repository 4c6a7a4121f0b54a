/*
 * Shows the user's saved verse bookmarks as a list and lets them open, share, delete, filter and
 * add them. onResume calls reloadBookmarks, which pulls the bookmarks from BibleService, turns
 * each one into a string map row in items, and puts a new SimpleAdapter on the ListView. A tap
 * opens a chain of option dialogs whose choices lead to viewBookmark, the share helpers, or the
 * delete path. addBookmark runs from outside the fragment: it loads the chapter, builds the verse
 * text, then saves locally and pushes the bookmark to the remote store through ApiSyncHelper. The
 * bookmarksFiltered flag is shared state that tells the click handler whether list positions still
 * line up with bookmarksList.
 */
package net.jalrenex.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.books.Book;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BibleServiceListener;
import net.jalrenex.db.ContentDao;
import net.jalrenex.db.entity.Bookmark;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.NoteEntity;
import net.jalrenex.db.entity.Verset;
import net.jalrenex.facebook.FacebookHelper;
import net.jalrenex.twitter.TwitterOAuthActivity;
import net.jalrenex.twitter.TwitterUtils;
import net.jalrenex.ui.BigToast;
import net.jalrenex.ui.BookmarkColorFilterOptionsDialog;
import net.jalrenex.ui.BookmarkOptionsDialog;
import net.jalrenex.ui.BookmarkShareOptionsDialog;
import net.jalrenex.ui.FacebookTwitterShareOptionsDialog;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.FontUtil;
import net.jalrenex.util.LogService;
import net.jalrenex.util.NameMapping;
import net.jalrenex.util.PersistentUtil;
import net.jalrenex.util.StringUtil;
import net.jalrenex.webservice.ApiSyncHelper;

import twitter4j.auth.AccessToken;

/**
 * Fragment that owns the bookmark list screen; its row maps and bookmarksList are rebuilt together
 * so that an unfiltered row position is also an index into bookmarksList.
 */
public class BookmarksFragment extends Fragment {

    /**
     * Log tag passed to LogService.
     */
    private static final String TAG = BookmarksFragment.class.getSimpleName();

    /**
     * Keys of each row map; the first four and FIELD_TEXT also feed the adapter's from array,
     * while id and color are kept only for lookups and filtering.
     */
    private static final String FIELD_TRANSLATION = "translation";
    private static final String FIELD_BOOK = "book";
    private static final String FIELD_CHAPTER = "chapter";
    private static final String FIELD_VERSE = "verse";
    private static final String FIELD_BOOKMARK_ID = "id";
    private static final String FIELD_COLOR = "color";
    /**
     * HashMap accepts a null key, so each row stores and reads its verse text under null, and the
     * from array maps that same null key to the text view.
     */
    private static final String FIELD_TEXT = null;

    private ListView bookmarks;
    private Button colorFilterBtn;
    /**
     * Bookmarks as last loaded from BibleService, in the same order as items; used to resolve a
     * tapped row back to a Bookmark.
     */
    private ArrayList<Bookmark> bookmarksList;
    /**
     * Row maps for the full list; replaced with a new LinkedList on each reload and also searched
     * by addBookmark for duplicates.
     */
    private List<Map<String, ?>> items;
    /**
     * Rows kept by the last color filter, backing the adapter that filterByColor installs.
     */
    private List<Map<String, ?>> filteredItems;
    private EditText filterText;
    private BookmarkListener bookmarkListener;
    private SimpleAdapter adapter;
    private FacebookHelper facebookHelper;
    /**
     * Last bookmark added or updated by addBookmark, reopened by onCustomBackPressed.
     */
    private Bookmark updateableBookmark;
    protected String[] _translation_options;
    protected String[] _translation_full_name_options;
    /**
     * True while the adapter shows a text-filtered or color-filtered subset; reloadBookmarks sets
     * it back to false.
     */
    private boolean bookmarksFiltered;
    private String bookmarkedTranslation;
    /**
     * Selected filter color: 0 to 7 as set by the color dialog, -1 for no filter.
     */
    private int color;

    /**
     * Paired by index with the to array: translation, book, chapter, verse and text go to the five
     * text views of a bookmarks_item row.
     */
    String from[] = { FIELD_TRANSLATION, FIELD_BOOK, FIELD_CHAPTER, FIELD_VERSE, FIELD_TEXT };
    int to[] = { R.id.textView_bookmark_item_trans,
            R.id.textView_bookmark_item_book,
            R.id.textView_bookmark_item_chapter,
            R.id.textView_bookmark_item_verse,
            R.id.textView_bookmark_item_text };

    /**
     * Set by viewBookmark's search and set back to false after a successful jump, so each call
     * starts from false.
     */
    private boolean translationExists = false;
    private int translationIndex;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A freshly created view starts with the full, unfiltered list.
        bookmarksFiltered = false;

        // PersistentUtil is pointed at the Facebook/Twitter settings file here, before the Twitter
        // flags are read in onResume or in the tweet and logout actions.
        PersistentUtil.init(getActivity().getSharedPreferences("FACEBOOK_TWITTER_SETTINGS_TAG", Context.MODE_PRIVATE));

        View view = inflater.inflate(R.layout.bookmarks_screen, null);

        view.findViewById(R.id.btn_bookmark).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the keyboard that the search field may have opened before switching to the
                // menu view.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                ((EBibliaHomeActivity) getActivity()).switchToView(EBibliaHomeActivity.VIEW_MENU, false, false, null, false);
            }
        });

        colorFilterBtn = (Button) view.findViewById(R.id.btn_bookmark_color_filter);
        colorFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The color dialog reports one Action; each color maps to a fixed index that is
                // compared with the color string stored in every row.
                new BookmarkColorFilterOptionsDialog(getActivity(), new BookmarkColorFilterOptionsDialog.ActionListener() {
                    @Override
                    public void onAtion(BookmarkColorFilterOptionsDialog.Action action) {
                        // The full list is rebuilt first, so filterByColor below always filters
                        // all bookmarks rather than an earlier filtered subset.
                        reloadBookmarks();
                        switch (action) {
                            case ROSU:
                                // Example: picking GALBEN sets color to 1, and filterByColor then
                                // keeps only rows whose color field is the string "1".
                                color = 0;
                                colorFilterBtn.setText(R.string.rosu);
                                break;
                            case GALBEN:
                                color = 1;
                                colorFilterBtn.setText(R.string.galben);
                                break;
                            case VERDE:
                                color = 2;
                                colorFilterBtn.setText(R.string.verde);
                                break;
                            case MARO:
                                color = 3;
                                colorFilterBtn.setText(R.string.maro);
                                break;
                            case CARAMIZIU:
                                color = 4;
                                colorFilterBtn.setText(R.string.caramiziu);
                                break;
                            case PORTOCALIU:
                                color = 5;
                                colorFilterBtn.setText(R.string.portocaliu);
                                break;
                            case GRI:
                                color = 6;
                                colorFilterBtn.setText(R.string.gri);
                                break;
                            case ALBASTRU:
                                color = 7;
                                colorFilterBtn.setText(R.string.albastru);
                                break;
                            case ELIMINATE:
                                // -1 makes filterByColor do nothing, so the full list loaded by
                                // reloadBookmarks stays on screen.
                                color = -1;
                                colorFilterBtn.setText(R.string.bookmark_color_filter_dialog_elimina_filtru);
                                reloadBookmarks();
                                break;
                        }
                        // Runs after every choice, using the items just rebuilt by
                        // reloadBookmarks.
                        filterByColor(items, color);
                    }
                }).show();
            }
        });

        bookmarks = (ListView) view.findViewById(R.id.listView_bookmarks);
        // A tap resolves the row to a Bookmark and opens the options dialog for it; every later
        // action in the nested dialogs works on that one bookmark.
        bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, final int pos, long id) {
                Bookmark tempBookmark = null;
                // A filtered list's positions index the adapter's shown rows, not bookmarksList, so
                // the bookmark is found by its id, ignoring case. Unfiltered, items was built in the
                // same order as bookmarksList, so the position maps directly.
                if (bookmarksFiltered) {
                    String bookmarId = (String) ((Map<String, ?>) parentView.getItemAtPosition(pos)).get("id");
                    for (Bookmark bookmar : bookmarksList) {
                        if (bookmar.id.equalsIgnoreCase(bookmarId)) {
                            tempBookmark = bookmar;
                        }
                    }
                } else {
                    tempBookmark = bookmarksList.get(pos);
                }
                final Bookmark bookmark = tempBookmark;
                // Records the tapped bookmark's translation in a field.
                bookmarkedTranslation = bookmark.translation;
                new BookmarkOptionsDialog(getActivity(), new BookmarkOptionsDialog.ActionListener() {

                    @Override
                    public void onAtion(BookmarkOptionsDialog.Action action) {
                        switch (action) {
                            case VIEW:
                                LogService.log(TAG, "bookmark : " + bookmark);
                                // Jumps to the verse in the Bible view, or shows a notice if the
                                // translation is no longer offered.
                                viewBookmark(bookmark);
                                break;
                            case SHARE:
                                // All share routes need the network; without it only a toast is
                                // shown and no share dialog opens.
                                if (!CommonUtils.hasNetworkConnection(getActivity()))  {
                                    LogService.toast(getActivity(), getString(R.string.no_internet_connection));
                                } else {
                                    // Second dialog picks the share route: Facebook, Twitter, or
                                    // the system share sheet through share(bookmark).
                                    new BookmarkShareOptionsDialog(getActivity(), new BookmarkShareOptionsDialog.ActionListener() {
                                        @Override
                                        public void onAtion(BookmarkShareOptionsDialog.Action action) {
                                            switch (action) {
                                                case FACEBOOK:
                                                    new FacebookTwitterShareOptionsDialog(getActivity(), new FacebookTwitterShareOptionsDialog.FacebookActionListener() {

                                                        @Override
                                                        public void onFacebookAction(FacebookTwitterShareOptionsDialog.FacebookAction facebookAction) {
                                                            switch (facebookAction) {
                                                                case POST:
                                                                    // The Facebook post is the subject string, the
                                                                    // reference and the cleaned verse text, one per
                                                                    // line.
                                                                    facebookHelper.share(customizeShareableText(bookmark));
                                                                    break;
                                                                case LOGOUT:
                                                                    facebookHelper.logout();
                                                                    break;
                                                            }

                                                        }
                                                    }, null).show();
                                                    break;
                                                case TWITTER:
                                                    new FacebookTwitterShareOptionsDialog(getActivity(), null, new FacebookTwitterShareOptionsDialog.TwitterActionListener() {

                                                        @Override
                                                        public void onTwitterAction(FacebookTwitterShareOptionsDialog.TwitterAction twitterAction) {
                                                            switch (twitterAction) {
                                                                case TWEET:
                                                                    // A stored TWITTER_AUTHENTICATED flag means the
                                                                    // saved access token and secret are reused to tweet
                                                                    // straight away.
                                                                    if (PersistentUtil.getBoolean("TWITTER_AUTHENTICATED", false)) {
                                                                        String token = PersistentUtil.getString("accessToken", null);
                                                                        String tokenSecret = PersistentUtil.getString("accessTokenSecret", null);
                                                                        AccessToken accessToken = new AccessToken(token, tokenSecret);
                                                                        TwitterUtils.sendTweet(getActivity(), accessToken, TwitterUtils.customizeBookmarkText(bookmark));

                                                                    } else {
                                                                        // Without that flag the bookmark travels to
                                                                        // TwitterOAuthActivity as a serialized extra under
                                                                        // "BOOKMARK"; onResume later shows the outcome.
                                                                        Intent intent = new Intent(getActivity(), TwitterOAuthActivity.class);
                                                                        Bundle b = new Bundle();
                                                                        b.putSerializable("BOOKMARK", bookmark);
                                                                        intent.putExtras(b);
                                                                        startActivity(intent);
                                                                    }
                                                                    break;
                                                                case LOGOUT:
                                                                    // The Handler is created on this dialog callback's
                                                                    // thread, and its delayed task runs back on that
                                                                    // thread's looper.
                                                                    final Handler handler = new Handler();
                                                                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                                                                    dialog.setMessage(getString(R.string.logging_out));
                                                                    dialog.show();

                                                                    handler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Only the TWITTER_AUTHENTICATED flag is cleared;
                                                                            // the stored token strings stay, but TWEET checks
                                                                            // the flag first and so goes back through sign-in.
                                                                            PersistentUtil.putBoolean("TWITTER_AUTHENTICATED", false);
                                                                            dialog.dismiss();
                                                                            LogService.toast(getActivity(), getString(R.string.logged_out_successfully));
                                                                        }
                                                                    }, 1000);
                                                                    break;
                                                            }
                                                        }
                                                    }).show();
                                                    break;
                                                case SHARE:
                                                    share(bookmark);
                                                    break;
                                            }
                                        }
                                    }).show();
                                }
                                break;
                            case DELETE:
                                // The bookmark is cleared and marked through removeUpdateBookmark
                                // and the list reloads, whether or not the device is online.
                                removeBookmark(bookmark);
                                // Online, the remote copy is deleted too, and the local row is
                                // deleted through BibleService five seconds later; offline, only
                                // the marking above happens.
                                if (CommonUtils.hasNetworkConnection(getActivity())){
                                    ApiSyncHelper helper= new ApiSyncHelper(getActivity());
                                    helper.deleteLocalObjectFromRemoteDatabase(bookmark);
                                    Handler h = new Handler();
                                    h.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BibleService.getInstance(getActivity()).deleteBookmark(bookmark.getIdBookmark());
                                        }
                                    }, 5000);

                                }
                                break;
                        }
                    }
                }).show();
            }
        });

        // Each keystroke in the search box filters the current adapter through filterTextWatcher.
        filterText = (EditText) view.findViewById(R.id.etext_dtexttosearch);
        filterText.addTextChangedListener(filterTextWatcher);
        facebookHelper = new FacebookHelper(getActivity());
        // The listener, if one was attached before the view was built, is told once per view
        // creation.
        if (bookmarkListener != null) {
            bookmarkListener.onBookmarkUpdated();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the toast is scheduled, so returning to this screen again
        // does not repeat the message.
        if (PersistentUtil.getBoolean("BACK_FROM_TWITTER_ACTIVITY", false)) {
            PersistentUtil.putBoolean("BACK_FROM_TWITTER_ACTIVITY", false);
            Handler handler = new Handler();
            // The result toast appears 1000 ms after resuming, once the tweet sent on sign-in has
            // been answered and TwitterUtils has set the flags.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Length-exceeded wins over duplicate; only the length flag is cleared here,
                    // and the duplicate flag is left as it is.
                    if (PersistentUtil.getBoolean("TWITTER_LENGTH_EXCEED", false)) {
                        PersistentUtil.putBoolean("TWITTER_LENGTH_EXCEED", false);
                        LogService.toast(getActivity(), getString(R.string.length_exceed_notification));
                    } else if (PersistentUtil.getBoolean("TWITTER_DUPLICATE_POST", false)) {
                        LogService.toast(getActivity(), getString(R.string.duplicate_tweet));
                    } else {
                        LogService.toast(getActivity(), getString(R.string.tweeted_successfully));
                    }
                }
            }, 1000);
        }
        // Reloads on every resume so bookmarks added or removed elsewhere appear.
        reloadBookmarks();
    }

    /**
     * Rebuilds items from BibleService and installs a new adapter over them; any text or color
     * filter is dropped because the new adapter shows every row.
     */
    public void reloadBookmarks() {
        items = new LinkedList<>();
        loadBookmarks();

        // The getView override picks the font of the verse text by translation code for each row.
        adapter = new SimpleAdapter(getActivity(), items, R.layout.bookmarks_item, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                Map<String, ?> item = (Map<String, ?>) getItem(position);

                TextView bookmarkText = (TextView) v.findViewById(R.id.textView_bookmark_item_text);

                // Greek font for NTBIO and Hebrew font for VTBIO; every other row resets to the
                // default, because ListView reuses row views and a reused view would otherwise
                // keep the last special font.
                if (item.get(FIELD_TRANSLATION).equals("NTBIO")) {
                    FontUtil.setLayoutFont(FontUtil.getGreekFont(getActivity()), bookmarkText);
                } else if (item.get(FIELD_TRANSLATION).equals("VTBIO")) {
                    FontUtil.setLayoutFont(FontUtil.getHebrewFont(getActivity()), bookmarkText);
                } else {
                    FontUtil.setDefaultLayoutFont(bookmarkText);
                }
                return v;
            }
        };

        adapter.notifyDataSetChanged();
        bookmarks.setAdapter(adapter);
        bookmarks.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // With the full list shown, list positions match bookmarksList indexes again.
        bookmarksFiltered = false;
    }

    /**
     * Fills items from the service's bookmark list in the same order, so position i in the list is
     * bookmarksList.get(i).
     */
    private void loadBookmarks() {
        bookmarksList = BibleService.getInstance(getActivity().getApplicationContext()).getBookmarks();
        // A null result from the service becomes an empty list, giving an empty screen instead of
        // a failure in the loop.
        if (bookmarksList==null){
            bookmarksList = new ArrayList<Bookmark>();
        }
        for (int i = 0; i < bookmarksList.size(); i++) {
            Bookmark bm = bookmarksList.get(i);
            // Each value goes through string concatenation, so a null field shows as the text
            // "null"; chapter 3 and verse 16 become "3:" and "16 - ", the same forms addBookmark
            // compares against.
            items.add(createItem("" + bm.translation, "" + bm.bookName, bm.chapter + ":", bm.verse + " - ", "" + bm.id, "" + bm.text, "" + bm.color));
        }
    }

    /**
     * Builds one row map with only string values; the color is the bookmark's color index as a
     * string, which filterByColor matches against.
     */
    private Map<String, ?> createItem(String trans, String bookName, String chapter, String verse, String id, String text, String color) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(FIELD_TRANSLATION, trans);
        item.put(FIELD_BOOK, bookName);
        item.put(FIELD_CHAPTER, chapter);
        item.put(FIELD_VERSE, verse);
        item.put(FIELD_BOOKMARK_ID, id);
        item.put(FIELD_TEXT, text);
        item.put(FIELD_COLOR, color);
        return item;
    }

    /**
     * Created when the fragment object is built, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    Handler mHandler = new Handler();

    /**
     * Adds a bookmark for one verse or, for a verse already in the list, records the new color;
     * runs 200 ms later on mHandler and finishes in the callback of an asynchronous chapter load.
     */
    public void addBookmark(final ContentEntity selectedTranslation, final Book book, final int chapter, final int verse, final int color) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Starts with only translation, book, chapter and verse; the callback fills in
                    // id, text and book name once the verse is found.
                    final Bookmark bookmark = new Bookmark(selectedTranslation.name, book, chapter, verse);
                    // Loads the whole chapter and looks for the verse number in the returned list.
                    BibleService.instance.loadAsyncVerset(getActivity(), book, chapter, new BibleServiceListener<ArrayList<Verset>>() {

                        @Override
                        public void done(ArrayList<Verset> t, String error) {
                            // One ContentDao per callback, used to update an existing bookmark or
                            // to check whether this one was removed before.
                            ContentDao contentDao=new ContentDao(getActivity());
                            if (t != null && t.size() > 0) {
                                for (Verset v : t) {
                                    if (v.verset == verse) {
                                        // Verses of type "Strong" carry their text as words, not
                                        // as a single text field.
                                        if(v.type.equalsIgnoreCase("Strong")) {
                                            String s="";
                                            String text="";
                                            // Each word adds a leading space and its Greek form
                                            // (type 1), Hebrew form (type 2) or raw greek field
                                            // (any other type), so the built text always starts
                                            // with a space.
                                            for(Verset.Word w:v.words){
                                                if(w.type==1){
                                                    s=w.getGreek();
                                                    text+=(" " + s);
                                                } else if(w.type==2){
                                                    s=w.getHebrew();
                                                    text+=(" " + s);
                                                } else {
                                                    s=w.greek;
                                                    text+=(" " + s);
                                                }
                                            }
                                            if(text.length()>0){
                                                bookmark.book = book;
                                                // The id joins translation name, book id, chapter
                                                // and verse with underscores, for example
                                                // translation, book 43, chapter 3 and verse 16 give
                                                // name_43_3_16.
                                                bookmark.id = "" + selectedTranslation.name + "_" + book.getId() + "_" + chapter + "_" + verse;
                                                bookmark.text = text;
                                                bookmark.bookName = book.getShortTitle();
                                                // A row with the same translation, chapter, verse
                                                // and id (which holds the book) counts as already
                                                // present. For Strong verses nothing more happens.
                                                for (int i = 0; i < items.size(); i++) {
                                                    Map<String, ?> item = items.get(i);
                                                    if (item.get(FIELD_TRANSLATION).equals(bookmark.translation)
                                                            && item.get(FIELD_CHAPTER).equals(bookmark.chapter + ":")
                                                            && item.get(FIELD_VERSE).equals(bookmark.verse + " - ")
                                                            && item.get(FIELD_BOOKMARK_ID).equals(bookmark.id)) {
                                                        return;
                                                    }
                                                }
                                            }
                                        } else {
                                            // Plain verses use their text field with HTML tags
                                            // stripped.
                                            if (v.text.length() > 0) {
                                                bookmark.book = book;
                                                bookmark.id = "" + selectedTranslation.name + "_" + book.getId() + "_" + chapter + "_" + verse;
                                                bookmark.text = StringUtil.trimHtmlTags(v.text);
                                                bookmark.bookName = book.getShortTitle();

                                                for (int i = 0; i < items.size(); i++) {
                                                    Map<String, ?> item = items.get(i);
                                                    // The same four-field match as in the Strong branch
                                                    // decides whether the verse is already bookmarked.
                                                    if (item.get(FIELD_TRANSLATION).equals(bookmark.translation)
                                                            && item.get(FIELD_CHAPTER).equals(bookmark.chapter + ":")
                                                            && item.get(FIELD_VERSE).equals(bookmark.verse + " - ")
                                                            && item.get(FIELD_BOOKMARK_ID).equals(bookmark.id)) {
                                                        // For a bookmark already present, only the color
                                                        // changes: it is marked modified, written through
                                                        // ContentDao and pushed to the remote store, and the
                                                        // method ends without adding a row.
                                                        bookmark.setColorBookmark(color);
                                                        bookmark.setModifiedBookmark(1);
                                                        contentDao.updateBookmark(bookmark);
                                                        updateableBookmark = bookmark;
                                                        ApiSyncHelper helper= new ApiSyncHelper(getActivity());
                                                        List<NoteEntity> storeableBookmarkList = new ArrayList<NoteEntity>();
                                                        // The remote sync takes NoteEntity objects, so the
                                                        // bookmark goes as its id, its text, the constant
                                                        // "1" and its color as a string.
                                                        NoteEntity convertedBookmark = new NoteEntity(bookmark.getIdBookmark(),bookmark.getTextBookmark(), "1", bookmark.getColorBookmark() + "");
                                                        storeableBookmarkList.add(convertedBookmark);
                                                        helper.saveLocalNotesIntoRemoteDatabase(storeableBookmarkList);
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Reached for every case that did not return above: the bookmark
                                // gets its color and modified mark, then is either updated or
                                // added.
                                bookmark.setColorBookmark(color);
                                bookmark.setModifiedBookmark(1);
                                LogService.log(TAG, "bookmark Modified : " + bookmark.getModifiedBookmark());
                                // A bookmark that was removed before still has a stored record, so
                                // it is updated instead of inserted again.
                                if (contentDao.checkIfBookmarkIsRemoved(bookmark.getIdBookmark())) {
                                    BibleService.getInstance(getActivity().getApplicationContext()).updateBookmark(bookmark);
                                } else {
                                    BibleService.getInstance(getActivity().getApplicationContext()).addBookmark(bookmark);
                                }
                                updateableBookmark = bookmark;
                                // The row and list entries are appended, though reloadBookmarks
                                // right after rebuilds both from BibleService.
                                items.add(createItem("" + selectedTranslation.name, "" + bookmark.bookName, chapter + ":", verse + " - ", "" + bookmark.id, "" + bookmark.text, bookmark.color +""));
                                bookmarksList.add(bookmark);
                                reloadBookmarks();
                                // Each newly saved bookmark is pushed as a single NoteEntity, in
                                // the same form used for the color update.
                                ApiSyncHelper helper= new ApiSyncHelper(getActivity());
                                List<NoteEntity> storeableBookmarkList = new ArrayList<NoteEntity>();
                                NoteEntity convertedBookmark = new NoteEntity(bookmark.getIdBookmark(),bookmark.getTextBookmark(), "1", bookmark.getColorBookmark() + "");
                                storeableBookmarkList.add(convertedBookmark);
                                helper.saveLocalNotesIntoRemoteDatabase(storeableBookmarkList);
                            }
                        }
                    });
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        };

        // The 200 ms delay means the add runs after the caller returns.
        mHandler.postDelayed(task, 200);
    }

    private boolean removeBookmark(Bookmark bookmark) {
        // Clearing the text is part of the removal that removeUpdateBookmark records.
        bookmark.setTextBookmark("");
        BibleService.getInstance(getActivity().getApplicationContext()).removeUpdateBookmark(bookmark);
        reloadBookmarks();
        return false;
    }

    /**
     * Only onTextChanged does work; the other two callbacks are required by TextWatcher and are
     * empty.
     */
    private final TextWatcher filterTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Filters the adapter in place. Exceptions from the filter are swallowed.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Marked filtered before filtering, so taps are resolved by id even while the
                // filter result is still pending or the text has been cleared.
                bookmarksFiltered = true;
                adapter.getFilter().filter(s);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Sends the bookmark as plain text through the system share sheet with the fixed subject and
     * the reference, verse and footer as the body.
     */
    private void share(Bookmark bookmark) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bookmarkMailSubject));
        // Body built in two steps: reference and cleaned verse, then the footer on its own line.
        String textWithHeader = addHeaderToBookmarkText(bookmark);
        String textWithHeaderAndFooter = addFooterToBookmarkText(textWithHeader);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textWithHeaderAndFooter);
        startActivity(Intent.createChooser(shareIntent, "Share with"));
    }

    /**
     * Shares straight to one app whose package or activity name contains type; the names are
     * lowercased first, so only a lowercase type can match.
     */
    private void share(Bookmark bookmark, String type) {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        final PackageManager pm = getActivity().getPackageManager();
        // Lists every activity that accepts a plain-text ACTION_SEND; if there are none, the
        // method does nothing.
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);

        boolean found=false;
        if (!resInfo.isEmpty()) {
            for (final ResolveInfo info : resInfo) {
                // The first matching activity gets the subject and body, and setPackage limits the
                // chooser to that app's package.
                if (info.activityInfo.packageName.toLowerCase().contains(type) ||
                        info.activityInfo.name.toLowerCase().contains(type) ) {

                    share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.bookmarkMailSubject));
                    String textWithHeader = addHeaderToBookmarkText(bookmark);
                    String textWithHeaderAndFooter = addFooterToBookmarkText(textWithHeader);
                    share.putExtra(Intent.EXTRA_TEXT, textWithHeaderAndFooter);
                    share.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            // No matching app shows a dialog naming the missing type, and no share starts.
            if (!found) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.app_missing) + " " + type);

                builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }

            // Reached only when a match was found, so the chooser lists just the chosen package.
            startActivity(Intent.createChooser(share, "Select"));
        }
    }

    /**
     * Post text for Facebook: subject line, reference, then the verse with
     * CommonUtils.verseCleanup applied.
     */
    private String customizeShareableText(Bookmark bookmark) {
        StringBuilder shareableText = new StringBuilder();
        shareableText.append(getString(R.string.bookmarkMailSubject)).append("\n").append(bookmark.toReferenceString()).append("\n").append(CommonUtils.verseCleanup(bookmark.text));
        return shareableText.toString();
    }

    /**
     * Reference line and cleaned verse text, joined by a newline; the footer is added separately
     * by addFooterToBookmarkText.
     */
    private String addHeaderToBookmarkText(Bookmark bookmark) {
        StringBuilder text = new StringBuilder();
        StringBuilder header = new StringBuilder();
        header.append(bookmark.toReferenceString());
        text.append(header).append("\n").append(CommonUtils.verseCleanup(bookmark.text));
        return text.toString();
    }

    /**
     * Appends the footer string on a new line after the given text.
     */
    private String addFooterToBookmarkText(String text) {
        StringBuilder textWithFooter = new StringBuilder();
        textWithFooter.append(text).append("\n").append(getString(R.string.bookmarkMailSubjectFooter));
        return textWithFooter.toString();
    }

    /**
     * Keeps one listener; a later call replaces the earlier one.
     */
    public void addBookmarkListener(BookmarkListener bookmarkListener) {
        this.bookmarkListener = bookmarkListener;
    }

    /**
     * Reopens the last added or updated bookmark only when the previous view is the Bible view, the
     * same value passed to goToView in viewBookmark. A null bookmark is ignored by viewBookmark.
     */
    public void onCustomBackPressed(int activeViewBeforeSelection) {
        if (activeViewBeforeSelection == EBibliaHomeActivity.VIEW_BIBLIA) {
            viewBookmark(updateableBookmark);
        }
    }

    /**
     * Callback fired from onCreateView when the bookmark screen's view is built.
     */
    public interface BookmarkListener {
        void onBookmarkUpdated();
    }

    /**
     * Shows only rows whose stored color string equals the given index; -1 changes nothing,
     * leaving the adapter as it is.
     */
    private void filterByColor(List<Map<String, ?>> items, final int color) {
        if (color != -1) {
            // The filtered adapter's positions no longer match bookmarksList, so taps must be
            // resolved by id.
            bookmarksFiltered = true;
            filteredItems = new LinkedList<>();
            for (int i = 0; i < items.size(); i++) {
                // Compares as strings, for example color 5 matches rows whose color field is "5".
                if (items.get(i).get(FIELD_COLOR).equals(color + "")) {
                    filteredItems.add(items.get(i));
                }
            }

            // Same per-row font choice as in reloadBookmarks, over the filtered rows.
            adapter = new SimpleAdapter(getActivity(), filteredItems, R.layout.bookmarks_item, from, to) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    Map<String, ?> item = (Map<String, ?>) getItem(position);

                    TextView bookmarkText = (TextView) v.findViewById(R.id.textView_bookmark_item_text);

                    if (item.get(FIELD_TRANSLATION).equals("NTBIO")) {
                        FontUtil.setLayoutFont(FontUtil.getGreekFont(getActivity()), bookmarkText);
                    } else if (item.get(FIELD_TRANSLATION).equals("VTBIO")) {
                        FontUtil.setLayoutFont(FontUtil.getHebrewFont(getActivity()), bookmarkText);
                    } else {
                        FontUtil.setDefaultLayoutFont(bookmarkText);
                    }
                    return v;
                }
            };

            adapter.notifyDataSetChanged();
            bookmarks.setAdapter(adapter);
        }
    }

    public void viewBookmark(Bookmark bookmark) {
        // A null bookmark does nothing, which covers onCustomBackPressed before anything has been
        // added.
        if(bookmark != null) {
            // Gets the names of the translations that are currently offered.
            _translation_options = ((EBibliaHomeActivity) getActivity()).getNameMapping().getItems(NameMapping.LIST.BIBLE_TRANS);

            // Case-insensitive search for the bookmark's translation; the first match stops the
            // search.
            for (int i = 0; i < _translation_options.length; i++) {
                if (_translation_options[i].equalsIgnoreCase(bookmark.translation)) {
                    translationExists = true;
                    translationIndex = i;
                    break;
                }
            }
            // Only a translation still in the list is opened, at the bookmark's book, chapter and
            // verse, with -1 as the last argument of goToView.
            if (translationExists) {
                ((EBibliaHomeActivity)getActivity()).goToView(EBibliaHomeActivity.VIEW_BIBLIA, bookmark.book, bookmark.chapter, bookmark.verse, bookmark.translation, bookmark.bookId, -1);
                // Reset so a later bookmark with a missing translation is not treated as found.
                translationExists =false;
            } else {
                // A translation that is no longer offered gets a large toast instead of the jump.
                BigToast.show(getActivity(), getString(R.string.deletedTranslation));
            }
        }
    }

    /**
     * Sets the filter button back to its remove-filter label, without touching the list itself.
     */
    public void setBookmarkFilterButtonText() {
        // The button exists only after onCreateView, so a call before that does nothing.
        if (colorFilterBtn != null) {
            colorFilterBtn.setText(R.string.bookmark_color_filter_dialog_elimina_filtru);
        }
    }
}
