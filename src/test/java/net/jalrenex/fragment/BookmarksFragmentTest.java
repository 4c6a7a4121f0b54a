/*
 * Drives the bookmarks screen end to end through the real home activity. Each test installs
 * translations, opens a Bible passage and bookmarks verses through the verse pop-up. It then
 * checks the bookmarks list, its colour and text filters, and the row dialog's view, delete and
 * share actions. Facebook and Twitter sharing go over HTTP to StandInServer, whose recorded posts
 * and tweets are compared, and Twitter sign-in is played through TwitterOAuthActivity. The helpers
 * need a set order: readBible before mark or bookmark, and a listed bookmark before tapRow or
 * shareVia, because each reads the latest dialog or the page just loaded.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalrenex.AppTestBase;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.content.BibleService;
import net.jalrenex.db.ContentDao;
import net.jalrenex.db.entity.Bookmark;
import net.jalrenex.twitter.TwitterOAuthActivity;
import net.jalrenex.twitter.TwitterOAuthView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

public class BookmarksFragmentTest extends AppTestBase {

    /** The colour buttons of the bookmark pop-up and of the colour filter, in colour-code order 0-7. */
    private static final int[] COLOURS = { R.id.btn_bDialog_rosu, R.id.btn_bDialog_galben, R.id.btn_bDialog_verde,
            R.id.btn_bDialog_maro, R.id.btn_bDialog_caramiziu, R.id.btn_bDialog_portocaliu, R.id.btn_bDialog_gri,
            R.id.btn_bDialog_albastru };
    /**
     * Labels shown on the colour filter button, indexed like COLOURS, so COLOUR_NAMES[c] is the
     * text expected after filtering by COLOURS[c].
     */
    private static final int[] COLOUR_NAMES = { R.string.rosu, R.string.galben, R.string.verde, R.string.maro,
            R.string.caramiziu, R.string.portocaliu, R.string.gri, R.string.albastru };

    @Test
    public void bookmarksOfEachColourAreListedAndFilteredByTextAndColour() {
        startApp();
        install("KJV");
        // Genesis 1:1-5 and 2:1-3, one colour each
        for (int i = 0; i < 8; i++) {
            // Positions 0-4 map to chapter 1 and 5-7 to chapter 2; for example i = 6 gives chapter
            // 2 and verse 6 - 4 = 2.
            int chapter = i < 5 ? 1 : 2;
            int verse = i < 5 ? i + 1 : i - 4;
            // A new chapter needs the chooser, whose chapter position is chapter - 1. Otherwise
            // bookmark() has left the bookmarks list showing, and Back returns to the same Bible
            // page.
            if (i == 0 || i == 5) {
                readBible("KJV", 0, chapter - 1, 0);
            } else {
                activity.onBackPressed();
                afterLoading();
                assertEquals(EBibliaHomeActivity.VIEW_BIBLIA, shownView());
            }
            bookmark(verse, COLOURS[i]);
        }
        tapMenu(7);
        afterLoading();
        assertEquals(8, list().getCount());
        // Rows come in verse order, not in marking order, so row 6 is Gen 2:2. The chapter and
        // verse cells carry their own ':' and ' - ' suffixes.
        assertTrue(row(6), row(6).startsWith("[KJV, Gen, 2:, 2 - , And on the seventh"));
        assertTrue(row(0), row(0).startsWith("[KJV, Gen, 1:, 1 - , In the beginning"));

        // Each colour filter leaves only the one bookmark of that colour, and the filter button
        // takes that colour's name.
        for (int c = 0; c < 8; c++) {
            filterColour(COLOURS[c]);
            assertEquals(1, list().getCount());
            assertTrue(row(0), row(0).startsWith(c < 5 ? "[KJV, Gen, 1:, " + (c + 1) + " - " : "[KJV, Gen, 2:, " + (c - 4) + " - "));
            assertEquals(activity.getString(COLOUR_NAMES[c]), colourButton().getText().toString());
        }
        // Removing the filter restores all eight rows and the button's default label.
        filterColour(R.id.btn_bDialog_elimina_filtru);
        assertEquals(8, list().getCount());
        assertEquals(activity.getString(R.string.bookmark_color_filter_dialog_elimina_filtru), colourButton().getText().toString());

        ((EditText) activity.findViewById(R.id.etext_dtexttosearch)).setText("seventh");
        // The text filter is applied asynchronously, hence the wait; "seventh" matches two of the
        // eight verses.
        waitFor("text filter", () -> list().getCount() == 2);
        assertTrue(row(0), row(0).startsWith("[KJV, Gen, 2:, 2 - "));
        tapRow(0);
        // View on a filtered row must open the Bible at that bookmark's verse, shown on the
        // chapter button as "Gen 2.2".
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bDialog_view).performClick();
        afterLoading();
        assertEquals(EBibliaHomeActivity.VIEW_BIBLIA, shownView());
        assertEquals("Gen 2.2", ((Button) activity.findViewById(R.id.btn_chapter)).getText().toString());
    }

    @Test
    public void theSameVerseInAnotherBookIsASecondBookmarkAndMarkingItAgainRecolours() {
        startApp();
        install("KJV");
        readBible("KJV", 0, 0, 0);
        bookmark(1, COLOURS[0]);
        // Book position 1 is John (book id 43), so this is John 1:1, keyed KJV_43_1_1, next to Gen
        // 1:1 keyed KJV_1_1_1.
        readBible("KJV", 1, 0, 0);
        bookmark(1, COLOURS[1]);
        activity.onBackPressed();
        afterLoading();
        // Calls mark() rather than bookmark() because the row count stays at 2, so bookmark()'s
        // wait for one more row would never end.
        mark(1, COLOURS[2]);
        ContentDao dao = BibleService.getInstance(activity).getContentDao();
        // The colour change reaches the database asynchronously. Only John 1:1 changes; Gen 1:1
        // keeps colour 0.
        waitFor("recoloured", () -> Integer.valueOf(2).equals(dao.getBookmark("KJV_43_1_1").color));
        assertEquals(Integer.valueOf(0), dao.getBookmark("KJV_1_1_1").color);
        assertEquals(2, list().getCount());
    }

    @Test
    public void viewOpensTheBibleAtTheVerseInTheBookmarksTranslationUnlessItWasDeleted() {
        startApp();
        install("KJV", "VDC");
        // Bookmarks Gen 1:3 in VDC, then moves the Bible to KJV John 3:1, so View has to change
        // both the translation and the passage.
        readBible("VDC", 0, 0, 0);
        bookmark(3, COLOURS[0]);
        readBible("KJV", 1, 2, 0);
        tapMenu(7);
        afterLoading();
        tapRow(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bDialog_view).performClick();
        afterLoading();
        assertEquals(EBibliaHomeActivity.VIEW_BIBLIA, shownView());
        assertEquals("Gen 1.3", ((Button) activity.findViewById(R.id.btn_chapter)).getText().toString());
        assertEquals("VDC", ((Button) activity.findViewById(R.id.btn_spinner_btranslation)).getText().toString());
        // A second wait lets the page reload after the translation switch before its HTML is read.
        // The colour-0 bookmark appears as the backgrBookmark0 class.
        afterLoading();
        String html = shadowOf(page()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Facerea lumii") && html.contains("'backgrBookmark0'"));

        // the Bible's translation is the default module, which Settings does not delete
        readBible("KJV", 0, 0, 0);
        // The adapter is captured before Settings opens; a different adapter instance signals that
        // the module list has been rebuilt.
        ExpandableListView modules = (ExpandableListView) activity.findViewById(R.id.expList_available_items);
        ExpandableListAdapter installed = modules.getExpandableListAdapter();
        tapMenu(9);
        waitFor("module list reloaded", () -> modules.getExpandableListAdapter() != installed);
        settingsRow("VDC", false).findViewById(R.id.delete_item_btn).performClick();
        assertEquals("Content deleted.", ShadowToast.getTextOfLatestToast());
        afterLoading();
        tapMenu(7);
        afterLoading();
        tapRow(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bDialog_view).performClick();
        afterLoading();
        // This message uses a custom toast view, so its text is read from R.id.text rather than
        // through getTextOfLatestToast. The app also stays on the bookmarks list.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(activity.getString(R.string.deletedTranslation), toast.getText().toString());
        assertEquals(EBibliaHomeActivity.VIEW_BOOKMARK, shownView());
    }

    @Test
    public void deleteRemovesTheBookmarkFromTheListAndTheDatabase() {
        startApp();
        install("KJV");
        readBible("KJV", 0, 0, 0);
        // Gen 1:2 is marked in colour 1 and Gen 1:4 in colour 2, so row 0 below is Gen 1:2.
        bookmark(2, COLOURS[1]);
        activity.onBackPressed();
        afterLoading();
        bookmark(4, COLOURS[2]);
        tapRow(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bDialog_delete).performClick();
        idle();
        // The list drops the row at once, before the database record goes.
        assertEquals(1, list().getCount());
        assertTrue(row(0), row(0).startsWith("[KJV, Gen, 1:, 4 - "));
        // the row itself goes 5 s later (after the remote delete, which needs a notes account)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ContentDao dao = BibleService.getInstance(activity).getContentDao();
        // After the delay the deleted key is gone, and the other bookmark keeps its colour, book
        // name and verse text.
        assertEquals(null, dao.getBookmark("KJV_1_1_2"));
        Bookmark kept = dao.getBookmark("KJV_1_1_4");
        assertEquals(Integer.valueOf(2), kept.color);
        assertEquals("Gen", kept.bookName);
        assertTrue(kept.text, kept.text.startsWith("And God"));
    }

    @Test
    public void shareSendsTheVerseWithHeaderAndFooterAndNeedsTheNetwork() {
        startApp();
        install("KJV");
        readBible("KJV", 1, 2, 0);
        bookmark(3, COLOURS[3]);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, Share only shows the no-connection toast. The original
        // NetworkInfo is kept so it can be restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapRow(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bDialog_share).performClick();
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        tapRow(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bDialog_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bShareDialog_share).performClick();
        // The share dialog's button starts a chooser wrapping an ACTION_SEND. Its text is the
        // translation, book and chapter:verse on the first line, then the verse, then the footer
        // string.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.bookmarkMailSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("KJV John 3:3\nJesus answered and said unto him, Verily, verily, I say unto thee, Except a man"
                + " be born again, he cannot see the kingdom of God.\n" + activity.getString(R.string.bookmarkMailSubjectFooter),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookPostSignsInAsTheStandInUserAndReachesTheServerThenLogoutEndsTheSession() {
        startApp();
        install("KJV");
        readBible("KJV", 1, 0, 0);
        bookmark(1, COLOURS[4]);
        // The server's list may already hold earlier posts, so the new post is looked up at index
        // posts.
        int posts = StandInServer.getFacebookPosts().size();
        Dialog options = shareVia(R.id.btn_bShareDialog_facebook);
        // Logout is disabled before any sign-in has happened.
        assertFalse(options.findViewById(R.id.facebook_share_dialog_btn_logout).isEnabled());
        options.findViewById(R.id.facebook_share_dialog_btn_post).performClick();
        // Posting signs in and sends asynchronously, so both the server record and the success
        // toast are awaited.
        waitFor("post", () -> StandInServer.getFacebookPosts().size() == posts + 1);
        waitFor("posted toast", () -> activity.getString(R.string.posted_successfully).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> post = StandInServer.getFacebookPosts().get(posts);
        // The message puts the mail subject before the verse header and text. The footer goes in
        // "name" and the app link in "link".
        assertEquals(activity.getString(R.string.bookmarkMailSubject) + "\nKJV John 1:1\nIn the beginning was the Word,"
                + " and the Word was with God, and the Word was God.", post.get("message"));
        assertEquals(activity.getString(R.string.facebookSubjectFooter), post.get("name"));
        assertEquals(activity.getString(R.string.ebiblia_ro), post.get("link"));
        assertEquals("stand-in-user-token", post.get("access_token"));

        options = shareVia(R.id.btn_bShareDialog_facebook);
        options.findViewById(R.id.facebook_share_dialog_btn_logout).performClick();
        waitFor("logged out", () -> activity.getString(R.string.logged_out_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // After logout, a freshly opened options dialog again has Logout disabled.
        assertFalse(shareVia(R.id.btn_bShareDialog_facebook).findViewById(R.id.facebook_share_dialog_btn_logout).isEnabled());
    }

    @Test
    public void tweetSignsInWithOAuthFirstThenGoesStraightOut() throws Exception {
        startApp();
        install("KJV");
        readBible("KJV", 1, 1, 0);
        bookmark(1, COLOURS[5]);
        int tweets = StandInServer.getTweets().size();
        Dialog options = shareVia(R.id.btn_bShareDialog_twitter);
        assertFalse(options.findViewById(R.id.facebook_share_dialog_btn_logout).isEnabled());
        // The first post has no Twitter session, so it starts TwitterOAuthActivity, which
        // signInToTwitter runs to completion.
        options.findViewById(R.id.facebook_share_dialog_btn_post).performClick();
        signInToTwitter();
        waitFor("tweet", () -> StandInServer.getTweets().size() == tweets + 1);
        assertEquals("KJV John 2:1\nAnd the third day there was a marriage in Cana of Galilee; and the mother of Jesus"
                + " was there:", StandInServer.getTweets().get(tweets));
        afterLoading();
        assertEquals(activity.getString(R.string.tweeted_successfully), ShadowToast.getTextOfLatestToast());
        // Sign-in stores the authenticated flag and an access token in these preferences.
        SharedPreferences prefs = activity.getSharedPreferences("FACEBOOK_TWITTER_SETTINGS_TAG", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("TWITTER_AUTHENTICATED", false));
        assertTrue(prefs.getString("accessToken", ""), prefs.getString("accessToken", "").startsWith("1-access-"));

        activity.onBackPressed();
        afterLoading();
        bookmark(2, COLOURS[6]);
        // Row 1 is John 2:2, listed after 2:1. With the stored token the tweet goes out directly,
        // and no activity is started.
        shareVia(R.id.btn_bShareDialog_twitter, 1).findViewById(R.id.facebook_share_dialog_btn_post).performClick();
        waitFor("second tweet", () -> StandInServer.getTweets().size() == tweets + 2);
        assertTrue(StandInServer.getTweets().get(tweets + 1).startsWith("KJV John 2:2\n"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void twitterLogoutSignsOutAndARepeatedTweetGetsTheDuplicateMessage() throws Exception {
        startApp();
        install("KJV");
        readBible("KJV", 1, 1, 0);
        bookmark(3, COLOURS[7]);
        // Resetting the toast record makes the count below start from this tweet.
        ShadowToast.reset();
        shareVia(R.id.btn_bShareDialog_twitter).findViewById(R.id.facebook_share_dialog_btn_post).performClick();
        signInToTwitter();
        afterLoading();
        // the tweet's own answer and the return's result toast, before logging out
        waitFor("both tweet toasts", () -> ShadowToast.shownToastCount() == 2);
        Dialog options = shareVia(R.id.btn_bShareDialog_twitter);
        options.findViewById(R.id.facebook_share_dialog_btn_logout).performClick();
        afterLoading();
        assertEquals(activity.getString(R.string.logged_out_successfully), ShadowToast.getTextOfLatestToast());

        // Tweets the same verse again after signing in anew. The server rejects it, and its raw
        // answer toast is followed by the app's duplicate_tweet message.
        shareVia(R.id.btn_bShareDialog_twitter).findViewById(R.id.facebook_share_dialog_btn_post).performClick();
        signInToTwitter();
        waitFor("Twitter's answer", () -> "Status is a duplicate.".equals(ShadowToast.getTextOfLatestToast()));
        afterLoading();
        assertEquals(activity.getString(R.string.duplicate_tweet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTweetOverTwitterLimitGetsTheTooLongMessage() throws Exception {
        // Copies the server's KJV data to a temporary directory with John 3:2 prefixed by the
        // sentence three times. This is enough to push the tweet over 280 characters.
        Path data = Files.createTempDirectory("standin-data");
        String kjv = new String(Files.readAllBytes(Paths.get("stubs/server/data/KJV.sql")), StandardCharsets.UTF_8);
        // John 3:2 after a long preface: a verse longer than a tweet
        Files.write(data.resolve("KJV.sql"), kjv.replace("(43, 3, 2, 'SCR', '", "(43, 3, 2, 'SCR', '"
                + "Rabbi, we know that thou art a teacher come from God. ".repeat(3)).getBytes(StandardCharsets.UTF_8));
        // The property is set only around startApp and install, and is cleared in finally even if
        // they throw, so the altered data goes no further than this setup.
        System.setProperty("standin.data", data.toString());
        try {
            startApp();
            install("KJV");
        } finally {
            System.clearProperty("standin.data");
        }
        readBible("KJV", 1, 2, 0);
        bookmark(2, COLOURS[0]);
        shareVia(R.id.btn_bShareDialog_twitter).findViewById(R.id.facebook_share_dialog_btn_post).performClick();
        signInToTwitter();
        waitFor("Twitter's answer", () -> "Status is over 280 characters.".equals(ShadowToast.getTextOfLatestToast()));
        afterLoading();
        assertEquals(activity.getString(R.string.length_exceed_notification), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers: the Bible, its verse pop-up and the bookmarks list, as a user drives them

    private WebView page() {
        return (WebView) activity.findViewById(R.id.currentview);
    }

    /** Bible [1]: the translation from the dialog, then book, chapter and verse (positions) from the chooser. */
    private void readBible(String translation, int book, int chapter, int verse) {
        // Menu item 1 opens the translation dialog. Every item whose label starts with the code
        // plus a space is clicked, so "KJV" never matches a longer code sharing its prefix.
        tapMenu(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView names = dialog.getListView();
        for (int i = 0; i < names.getCount(); i++) {
            if (names.getItemAtPosition(i).toString().startsWith(translation + " ")) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        afterLoading();
        // These are grid positions, not book ids: book 1 is John, whose id is 43.
        tapGrid(R.id.grid_books, book);
        tapGrid(R.id.grid_chapters, chapter);
        tapGrid(R.id.grid_verse, verse);
        // Done once the WebView has received HTML through loadDataWithBaseURL.
        waitFor("Bible page", () -> shadowOf(page()).getLastLoadDataWithBaseURL() != null);
    }

    /** Marks the verse (below), then waits for its new row in the bookmarks list. */
    private void bookmark(int verse, int colour) {
        // list() is null until the bookmarks view exists, and is counted then as 0 rows.
        int listed = list() == null ? 0 : list().getCount();
        mark(verse, colour);
        // The wait also needs the bookmarks view to be showing, which is where saving a bookmark
        // leaves the app.
        waitFor("bookmark listed", () -> shownView() == EBibliaHomeActivity.VIEW_BOOKMARK && list().getCount() == listed + 1);
    }

    /** Taps the verse number on the page, then "bookmark" and the colour. */
    private void mark(int verse, int colour) {
        // The lookahead requires a quote right after the verse number. So verse 1 matches a link
        // ending in _1, but not one ending in _11 or _12.
        Matcher link = Pattern.compile("http://scripture-reader.example/verset/[^'\"]*_" + verse + "(?=['\"])")
                .matcher(shadowOf(page()).getLastLoadDataWithBaseURL().data);
        assertTrue("verse link " + verse, link.find());
        // Handing the link to the page's WebViewClient does what tapping it in the WebView would,
        // and the verse pop-up opens.
        shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), link.group());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bDialog_bookmark).performClick();
        ShadowDialog.getLatestDialog().findViewById(colour).performClick();
        afterLoading();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.listView_bookmarks);
    }

    private Button colourButton() {
        return (Button) activity.findViewById(R.id.btn_bookmark_color_filter);
    }

    private void filterColour(int button) {
        colourButton().performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /** The five texts of a list row as drawn: translation, book, chapter, verse, text. */
    private String row(int position) {
        // A null convertView makes the adapter build a fresh row view.
        View v = list().getAdapter().getView(position, null, list());
        int[] ids = { R.id.textView_bookmark_item_trans, R.id.textView_bookmark_item_book,
                R.id.textView_bookmark_item_chapter, R.id.textView_bookmark_item_verse, R.id.textView_bookmark_item_text };
        StringBuilder s = new StringBuilder("[");
        for (int id : ids) {
            // The separator is added only after the first cell, giving for example "[KJV, Gen, 1:,
            // 1 - , In the beginning…]".
            s.append(s.length() > 1 ? ", " : "").append(((TextView) v.findViewById(id)).getText());
        }
        return s.append("]").toString();
    }

    /** The bookmark row's share options, then the Facebook or Twitter button: the post/logout dialog. */
    private Dialog shareVia(int button) {
        return shareVia(button, 0);
    }

    /**
     * row selects which bookmark is shared. The returned dialog is the post/logout dialog that the
     * button opens.
     */
    private Dialog shareVia(int button, int row) {
        tapRow(row);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bDialog_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the started TwitterOAuthActivity while the app is paused; the user's approval on the authorize page is
     * played by following its link to the callback URL, as the page's WebView would.
     */
    private void signInToTwitter() throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TwitterOAuthActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing the home activity mirrors it going to the background while the sign-in screen
        // runs.
        controller.pause();
        ActivityController<TwitterOAuthActivity> oauth = Robolectric.buildActivity(TwitterOAuthActivity.class, intent).setup();
        TwitterOAuthView view = (TwitterOAuthView) shadowOf(oauth.get()).getContentView();
        // The view loads the authorize page asynchronously. The test then fetches that page's HTML
        // itself over HTTP.
        waitFor("authorize page", () -> shadowOf(view).getLastLoadedUrl() != null);
        String html;
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href in the page is taken as the approval link. Its &amp; entities are
        // unescaped to give the URL a browser would follow.
        Matcher approve = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        assertTrue(html, approve.find());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, approve.group(1).replace("&amp;", "&"));
        // The activity finishes once the callback is handled. It is then torn down and the home
        // activity resumed, as on returning from it.
        waitFor("signed in", () -> oauth.get().isFinishing());
        oauth.pause().stop().destroy();
        controller.resume();
    }

    private void tapRow(int position) {
        // The row's view is built from the adapter, and its position serves as both position and
        // id. Idling lets the row dialog open.
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
        idle();
    }
}
