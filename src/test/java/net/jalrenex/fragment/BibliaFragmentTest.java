/*
 * Drives the Bible reader screen from the home menu and inspects the HTML it loads into the
 * currentview WebView. open picks a translation from the menu dialog by name prefix, then a book,
 * chapter and verse in the chooser. newPage remembers the last loaded page and waits until a
 * different load arrives. A tap on a link is simulated by handing its URL to the WebViewClient's
 * shouldOverrideUrlLoading, and popUp waits for the alert the link opens. All waiting advances the
 * main looper's clock in 600 ms steps, so delayed callbacks run while background queries finish.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalrenex.AppTestBase;
import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.db.ContentDao;
import net.jalrenex.db.entity.Bookmark;
import net.jalrenex.web.formater.DatabaseToHtmlHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** D1-D11: the Bible reader, driven from the home menu; the page's links go through its WebViewClient. */
public class BibliaFragmentTest extends AppTestBase {

    /** The app keeps these in statics, which outlive a test; each test starts as a fresh install. */
    @Before
    public void noDictionariesSeen() {
        Constants.DGR_DICTIONARY_EXISTS = Constants.DER_DICTIONARY_EXISTS = false;
        Constants.DGE_DICTIONARY_EXISTS = Constants.DEE_DICTIONARY_EXISTS = false;
    }

    private static void later() {
        // Advances the main looper clock by 600 ms, running posted messages and any delayed ones
        // that fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Runs the looper, clock included, while background work goes on, until the condition holds. */
    private static void await(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // The clock advances before every check, so delayed callbacks get the chance to make
            // the condition true.
            later();
            return condition.getAsBoolean();
        });
    }

    private static void pick(AlertDialog dialog, String name) {
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Dialog items read as a name, " - ", then a description. Matching on the name plus
            // the separator keeps "VDC" from also matching a longer name such as "VDC2".
            if (items.getItem(i).toString().startsWith(name + " - ")) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /** Bible from the home menu: the translation from the dialog, then the passage in the chooser. */
    private void open(String translation, int book, int chapter, int verse) {
        newPage(() -> {
            tapMenu(1);
            pick(ShadowAlertDialog.getLatestAlertDialog(), translation);
            choose(book, chapter, verse);
        });
    }

    /** Does the action, then waits for the page it loads. */
    private void newPage(Runnable action) {
        // The last load is compared by reference rather than by content, so the wait ends on any
        // newly recorded load. before is null when the reader view does not exist yet.
        Object before = webView() == null ? null : shadowOf(webView()).getLastLoadDataWithBaseURL();
        action.run();
        await("page", () -> webView() != null && shadowOf(webView()).getLastLoadDataWithBaseURL() != before);
    }

    private WebView webView() {
        return (WebView) activity.findViewById(R.id.currentview);
    }

    private String page() {
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first link of the page to the route, as the page holds it. */
    private String link(String route) {
        // The match runs from the base URL and route up to the first quote, which ends the href
        // attribute.
        Matcher m = Pattern.compile(DatabaseToHtmlHandler.BASE_URL + route + "/[^'\"]*").matcher(page());
        assertTrue(route + " link on the page", m.find());
        return m.group();
    }

    /** A link the user taps: the page hands it to its WebViewClient, which must take it. */
    private void tap(String url) {
        // A true return means the client handled the URL itself rather than letting the WebView
        // navigate.
        assertTrue(url, shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url));
        later();
    }

    /** Taps the link and waits for the pop-up it opens; gives the pop-up's text. */
    private String popUp(String url) {
        Dialog before = ShadowDialog.getLatestDialog();
        tap(url);
        // the loader's progress dialog may show first
        await("pop-up of " + url, () -> ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        // The pop-up is read as an AlertDialog, and its message is trimmed before callers compare
        // it.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().trim();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        later();
    }

    @Test
    public void chapterIsOnePageWithTitlesNumbersNotesAndReferences() {
        startApp();
        install("VDC");
        // Chooser positions are zero-based, so (0, 0, 2) opens the first book and chapter at verse
        // 3, as the Gen 1.3 label confirms.
        open("VDC", 0, 0, 2);
        assertEquals(EBibliaHomeActivity.VIEW_BIBLIA, shownView());
        assertEquals("Gen 1.3", text(R.id.btn_chapter));
        String page = page();
        assertTrue(page.contains("<div class='title'>Facerea lumii</div>"));
        assertTrue(page.contains("verset/1_Gen_1_3"));
        assertTrue(page.contains("<sup>a</sup></font> Sau: fără formă și fără viață."));
        assertTrue(page.contains("refference/43_Ioan_1_4'>Ioan 1:4-5</a>"));
    }

    @Test
    public void anotherTranslationShowsStrongLinksOrGreekWords() {
        startApp();
        install("VDC", "KJV", "NTBIO");
        open("VDC", 1, 0, 0);
        // Audio is offered for VDC; after switching to KJV the button must be hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio).getVisibility());
        click(R.id.btn_spinner_btranslation);
        newPage(() -> pick(ShadowAlertDialog.getLatestAlertDialog(), "KJV"));
        // Switching translations announces the new one in a toast.
        assertEquals("KJV", ShadowToast.getTextOfLatestToast());
        assertTrue(page().contains(">KJV </font>"));
        assertTrue(page().contains("strong/G3056"));
        assertEquals(View.GONE, activity.findViewById(R.id.audio).getVisibility());
        click(R.id.btn_spinner_btranslation);
        newPage(() -> pick(ShadowAlertDialog.getLatestAlertDialog(), "NTBIO"));
        assertTrue(page().contains("λόγος"));
        assertTrue(page().contains("morphology/substantiv nominativ singular masculin' class='morphologynew'"));
        assertTrue(page().contains("strong/G3056' class='morphology' name='strong' >G3056"));
    }

    @Test
    public void fourTranslationsInParallelAtMostThenBackToOne() {
        startApp();
        install("VDC", "KJV", "NTBIO", "ASV", "VUL");
        open("VDC", 0, 0, 0);
        click(R.id.btn_multiple_spinner_tr);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Five items are ticked, but the fifth exceeds the limit of four, raises the limit toast
        // and is not kept.
        for (int i = 0; i < 5; i++) {
            shadowOf(dialog).clickOnItem(i);
        }
        assertEquals("Numai patru versiuni pot fi selectate.", ShadowToast.getTextOfLatestToast());
        newPage(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // Four translation names joined by slashes give three separators, so split length minus
        // one is 3.
        assertEquals(3, text(R.id.btn_spinner_btranslation).split("/").length - 1);
        assertEquals(activity.getString(R.string.independent), text(R.id.btn_multiple_spinner_tr));
        // Takes the first table row, with DOTALL so it can span lines, and counts its cells: one
        // <td> per parallel translation.
        String firstRow = page().replaceAll("(?s).*?<tr>(.*?)</tr>.*", "$1");
        assertEquals(4, firstRow.split("<td>").length - 1);
        click(R.id.btn_multiple_spinner_tr);
        // Picking a single translation from the same button returns to the one-column page, with
        // no table.
        newPage(() -> pick(ShadowAlertDialog.getLatestAlertDialog(), "KJV"));
        assertEquals(activity.getString(R.string.text_parallel), text(R.id.btn_multiple_spinner_tr));
        assertFalse(page().contains("<table"));
        assertTrue(page().contains(">KJV </font>"));
    }

    @Test
    public void togglesCallTheirPageFunctionsAndZoomChangesTextSize() {
        startApp();
        install("VDC");
        open("VDC", 0, 0, 0);
        int[] toggles = { R.id.toggle_bbtnbar_refernces, R.id.btn_bbtnbar_analyze, R.id.btn_bbtnbar_explicatii,
                R.id.btn_bbtnbar_note, R.id.btn_bbtnbar_strong };
        String[] functions = { "showReferences", "showMorpho", "showExplicatii", "showNotes", "showStrong" };
        for (int i = 0; i < toggles.length; i++) {
            click(toggles[i]);
            // Each toggle loads a javascript: URL calling its page function with false, and the
            // page must define that function.
            assertEquals("javascript:" + functions[i] + "(false)", shadowOf(webView()).getLastLoadedUrl());
            assertTrue(functions[i], page().contains("function " + functions[i] + "("));
        }
        int size = webView().getSettings().getTextZoom();
        // One zoom-in step raises textZoom, and two zoom-out steps after it must end below the
        // starting size.
        click(R.id.btn_bbtnbar_inc_font);
        assertTrue(webView().getSettings().getTextZoom() > size);
        click(R.id.btn_bbtnbar_dec_font);
        click(R.id.btn_bbtnbar_dec_font);
        assertTrue(webView().getSettings().getTextZoom() < size);
    }

    @Test
    public void audioStreamsTheChapterStopsOnSecondTapAndNeedsNetwork() {
        startApp();
        install("VDC");
        open("VDC", 0, 0, 0);
        String base = "http://www.scripture-reader.example/download/vdc_audio/1/0100";
        // Chapter 1's file gets 60 s of media so it can reach STARTED; chapter 2's file is set to
        // throw IOException, so no playback can start for it.
        DataSource chapter1 = DataSource.toDataSource(activity, Uri.parse(base + "1.mp3"));
        ShadowMediaPlayer.addMediaInfo(chapter1, new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(base + "2.mp3")), new IOException());
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every MediaPlayer the app creates is collected, so the first one's state can be
        // followed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        click(R.id.audio);
        assertEquals("Starting audio streaming...", ShadowToast.getTextOfLatestToast());
        await("stream", () -> !players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(chapter1, shadowOf(players.get(0)).getDataSource());
        click(R.id.audio);
        // A second tap must release the player, which the shadow reports as END.
        await("stop", () -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
        newPage(() -> click(R.id.btn_next));
        // Without an active network, the next tap must show a custom toast asking for internet
        // instead of streaming; its text sits in the toast view's R.id.text.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.audio);
        await("offline message", () -> {
            View toast = ShadowToast.getLatestToast().getView();
            return toast != null && activity.getString(R.string.needInternetAudio)
                    .equals(((TextView) toast.findViewById(R.id.text)).getText().toString());
        });
    }

    @Test
    public void versePopUpReachesCommentaryOutlineNoteAndBookmark() {
        startApp();
        install("VDC", "COM1", "SCH1");
        open("VDC", 0, 0, 0);
        String verse = DatabaseToHtmlHandler.BASE_URL + "verset/1_Gen_1_3";
        assertTrue(page().contains(verse));
        int[] buttons = { R.id.btn_bDialog_comments, R.id.btn_bDialog_outlines, R.id.btn_bDialog_note };
        int[] screens = { R.id.fragment_comments, R.id.fragment_outlines, R.id.fragment_notes };
        // A 0 marks the notes screen, which has no web view to check, so only its label is
        // compared there.
        int[] pages = { R.id.comment_view, R.id.outlinesWebview, 0 };
        // The outlines screen is labelled with the book alone; the other two use book, chapter and
        // verse.
        String[] labels = { "Gen 1.3", "Gen", "Gen 1.3" };
        String[] texts = { "Dumnezeu creează prin cuvânt", "Geneza: începuturile", null };
        for (int i = 0; i < buttons.length; i++) {
            tap(verse);
            // Each button of the verse pop-up must bring its screen into view with the verse label
            // and, where it has one, a page holding the expected text.
            ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
            int at = i;
            await(labels[i], () -> {
                View screen = activity.findViewById(screens[at]);
                WebView content = pages[at] == 0 ? null : (WebView) activity.findViewById(pages[at]);
                return visible(screen) && labels[at].equals(((TextView) screen.findViewById(R.id.btn_verse)).getText().toString())
                        && (content == null || shadowOf(content).getLastLoadDataWithBaseURL() != null
                        && shadowOf(content).getLastLoadDataWithBaseURL().data.contains(texts[at]));
            });
            // Back from each screen must return to the reader before the next button is tried.
            activity.onBackPressed();
            later();
            assertEquals(EBibliaHomeActivity.VIEW_BIBLIA, shownView());
        }
        tap(verse);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bDialog_bookmark).performClick();
        // Choosing a colour in the bookmark dialog saves the verse and switches to the bookmarks
        // view; the saved record reads colour 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bDialog_verde).performClick();
        await("bookmark", () -> !new ContentDao(activity).getBookmarks().isEmpty());
        assertEquals(EBibliaHomeActivity.VIEW_BOOKMARK, shownView());
        Bookmark saved = new ContentDao(activity).getBookmarks().get(0);
        assertEquals("VDC 1:1:3 colour 2", saved.translation + " " + saved.bookId + ":" + saved.chapter + ":"
                + saved.verse + " colour " + saved.color);
    }

    @Test
    public void tappedWordIsSearchedInTheBibleAndInTheDictionary() {
        startApp();
        install("VDC", "DBIB");
        open("VDC", 0, 0, 0);
        // from here a query may take longer than the screen's first frames, as on a device
        ArrayDeque<Runnable> background = new ArrayDeque<Runnable>();
        // Queued AsyncTask work is held here instead of run, so settle can let the screen lay out
        // first and then release it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        String word = DatabaseToHtmlHandler.BASE_URL + "searchword/Dumnezeu";
        assertTrue(page().contains(word));
        tap(word);
        // A tapped word opens a dialog titled with the word: item 0 searches the Bible and item 1
        // opens the dictionary.
        assertEquals("Dumnezeu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle(background);
        assertEquals(EBibliaHomeActivity.VIEW_SEARCH, shownView());
        ListView results = (ListView) activity.findViewById(R.id.searchList);
        assertEquals("Gen 1.1", results.getAdapter().getItem(0));
        // The list holds one row more than the ten hits, so count minus one is 10, and row 0 is
        // the first hit.
        assertEquals(10, results.getAdapter().getCount() - 1);
        activity.onBackPressed();
        settle(background);
        tap(word);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle(background);
        assertEquals(EBibliaHomeActivity.VIEW_DICTIONAR, shownView());
        ListView words = (ListView) activity.findViewById(R.id.wordsList);
        assertEquals("Dumnezeu", words.getAdapter().getItem(0).toString());
    }

    /** Lets the screen lay out and report its selections, then runs the held background work, until none is left. */
    private static void settle(ArrayDeque<Runnable> background) {
        do {
            later();
            // Running a task may queue more, so the loop repeats until a full pass ends with the
            // queue empty.
            while (!background.isEmpty()) {
                background.poll().run();
            }
            later();
        } while (!background.isEmpty());
    }

    @Test
    public void strongLinkShowsDefinitionFromTheRightDictionaryOrSaysItIsMissing() {
        startApp();
        install("KJV", "NTBIO", "DGR");
        open("KJV", 0, 0, 0);
        // With only DGR installed, KJV's first Strong link finds no dictionary, and the pop-up
        // begins with the missing-dictionary text.
        String missing = popUp(link("strong"));
        assertTrue(missing, missing.startsWith(activity.getString(R.string.inexistent_dictionary_part1)));
        open("NTBIO", 0, 0, 0);
        // DGR is the only dictionary installed, so NTBIO's G746 definition must come from it.
        assertEquals("început, origine; și: stăpânire, autoritate.", popUp(DatabaseToHtmlHandler.BASE_URL + "strong/G746"));
        // Once DEE and DGE are installed, KJV's H7225 link resolves, and G746 in KJV then gives a
        // different text from the one NTBIO showed.
        install("DEE", "DGE");
        open("KJV", 0, 0, 0);
        assertEquals("the first, beginning.", popUp(DatabaseToHtmlHandler.BASE_URL + "strong/H7225"));
        // Two next-chapter steps from the opening passage must land on John 1 in this module, as
        // the label check confirms.
        newPage(() -> click(R.id.btn_next));
        newPage(() -> click(R.id.btn_next));
        assertEquals("John 1.1", text(R.id.btn_chapter));
        assertEquals("a beginning, origin; also rule, authority.", popUp(DatabaseToHtmlHandler.BASE_URL + "strong/G746"));
    }

    @Test
    public void morphologyLinkShowsItsText() {
        startApp();
        install("NTBIO");
        open("NTBIO", 0, 0, 0);
        assertEquals("substantiv dativ singular feminin",
                popUp(DatabaseToHtmlHandler.BASE_URL + "morphology/substantiv%20dativ%20singular%20feminin"));
    }

    @Test
    public void crossReferenceJumpsAndBackReturns() {
        startApp();
        install("VDC");
        open("VDC", 0, 0, 2);
        String reference = DatabaseToHtmlHandler.BASE_URL + "refference/43_Ioan_1_4";
        assertTrue(page().contains(reference));
        // Following a reference records the current place, so the back button appears. Pressing it
        // returns to Gen 1.3 and hides the button again.
        newPage(() -> tap(reference));
        assertEquals("Ioan 1.4", text(R.id.btn_chapter));
        assertTrue(page().contains("verset/43_Ioan_1_4"));
        Button back = (Button) activity.findViewById(R.id.back);
        assertEquals(View.VISIBLE, back.getVisibility());
        newPage(() -> click(R.id.back));
        assertEquals("Gen 1.3", text(R.id.btn_chapter));
        assertEquals(View.GONE, back.getVisibility());
    }

    @Test
    public void chapterOnlyCrossReferenceOpensTheChapterAtVerseOne() {
        startApp();
        install("VDC");
        open("VDC", 1, 0, 2);
        String reference = DatabaseToHtmlHandler.BASE_URL + "refference/1_Gen_2_1";
        // A reference whose text names only a chapter still links to verse 1 and opens the chapter
        // there.
        assertTrue(page().contains(reference + "'>Gen 2</a>"));
        newPage(() -> tap(reference));
        assertEquals("Gen 2.1", text(R.id.btn_chapter));
    }

    @Test
    public void aVerseAnchorLinkOfThePageIsLeftToTheWebView() {
        startApp();
        install("VDC");
        open("VDC", 0, 0, 2);
        assertTrue(page().contains("<a href=\"#3\""));
        // In-page anchor links are not taken by the client, so the WebView handles them itself.
        assertFalse(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(),
                DatabaseToHtmlHandler.BASE_URL + "#3"));
    }

    @Test
    public void greekWordsAndRedLetterSpansGiveClosedTagsAndLinks() {
        startApp();
        install("KJV", "NTBIO");
        open("NTBIO", 0, 0, 0);
        // With -1 keeping trailing empty parts, equal split counts mean every opening span has a
        // closing one in the Greek word markup.
        assertEquals(page().split("<span", -1).length, page().split("</span>", -1).length);
        // Revelation 1:8: two spans of the Lord's words around "saith the Lord"
        open("KJV", 2, 0, 0);
        // No U+00A6 character may be left in the page text.
        assertFalse(page(), page().contains("\u00A6"));
        assertTrue(page().contains("strong/G5598"));
        assertTrue(page().contains("searchword/Almighty"));
        // Split with -1 gives one more part than there are matches, so 3 means exactly two Isus
        // spans.
        assertEquals(3, page().split("<span class=\"Isus\">", -1).length);
    }
}
