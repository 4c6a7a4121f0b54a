/*
 * Checks the search screen, menu entry 2. A word or phrase search fills the result list, and a
 * tapped row shows its verse with the match highlighted. Load more extends a 20-row first page,
 * the Bible-part spinner and the from and to buttons limit the range, and the translation spinner
 * changes the searched Bible. openSearch installs the modules and opens the screen. search types
 * the text, presses the button, then runs later and compares rows() with the expected references
 * in order, because results arrive through delayed posts on the main looper.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalrenex.AppTestBase;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** E1-E4: the search screen from the home menu, on downloaded modules. */
public class SearchFragmentTest extends AppTestBase {

    /** Runs the looper, clock included, a while: layout, selections reported, delayed posts. */
    private static void later() {
        // Three 600 ms steps, 1.8 s of virtual time, also run posts that are delayed and would
        // stay queued after a plain idle.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    private void openSearch(String... modules) {
        startApp();
        install(modules);
        tapMenu(2);
        later();
        assertEquals(EBibliaHomeActivity.VIEW_SEARCH, shownView());
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.searchList);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list().getAdapter();
        // A null adapter gives an empty list, and null items are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null) {
                rows.add(adapter.getItem(i).toString());
            }
        }
        return rows;
    }

    /** Types the text, presses search and waits for these result rows. */
    private void search(String text, String... expected) {
        ((EditText) activity.findViewById(R.id.etext_search)).setText(text);
        activity.findViewById(R.id.imgBtn_search).performClick();
        List<String> rows = Arrays.asList(expected);
        waitFor(text + " found in " + rows, () -> {
            later();
            // List equality also checks order, so the expected rows must follow the order on
            // screen.
            return rows.equals(rows());
        });
    }

    @Test
    public void wordAndPhraseAreFoundAndATapShowsTheVerseHighlighted() {
        openSearch("VDC");
        search("lumină", "Gen 1.3", "Gen 1.4", "Gen 1.5", "Ioan 1.4", "Ioan 1.5");
        // Row 0 is Gen 1.3, and its page wraps the matched word in the highlight span.
        list().performItemClick(list().getChildAt(0), 0, 0);
        later();
        String verse = shadowOf((WebView) activity.findViewById(R.id.searchWebview)).getLastLoadDataWithBaseURL().data;
        assertTrue(verse.contains("Gen 1.3"));
        assertTrue(verse.contains("background-color:#77A827;display:inline;\">lumină</span>"));
        // the phrase first, then the other verses holding all its words of two letters or more
        search("ziua a", "Gen 2.1", "Gen 2.2", "Gen 2.3", "Gen 1.5");
    }

    @Test
    public void loadMoreDoublesTheList() {
        openSearch("VDC");
        View more = activity.findViewById(R.id.loadMore);
        View footer = (View) more.getParent();
        ((EditText) activity.findViewById(R.id.etext_search)).setText("a");
        activity.findViewById(R.id.imgBtn_search).performClick();
        // The single letter a matches more than 20 verses, so the first page holds 20 rows and the
        // footer holding loadMore is visible. One click brings all 28, and the footer is hidden.
        waitFor("first 20", () -> {
            later();
            return rows().size() == 20;
        });
        assertEquals(View.VISIBLE, footer.getVisibility());
        more.performClick();
        waitFor("all 28", () -> {
            later();
            return rows().size() == 28;
        });
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void biblePartOrFromToRangeRestrictsTheSearch() {
        openSearch("VDC");
        ((Spinner) activity.findViewById(R.id.spinner_the_hole_bible)).setSelection(2);
        later();
        search("lumină", "Ioan 1.4", "Ioan 1.5");
        activity.findViewById(R.id.btn_from).performClick();
        // choose takes book, chapter and verse positions, so the range runs from Gen 1.4 to Ioan
        // 2.2, which leaves out Gen 1.3.
        choose(0, 0, 3);
        activity.findViewById(R.id.btn_to).performClick();
        choose(1, 1, 1);
        later();
        assertEquals("Gen 1.4", ((TextView) activity.findViewById(R.id.btn_from)).getText().toString());
        assertEquals("Ioan 2.2", ((TextView) activity.findViewById(R.id.btn_to)).getText().toString());
        search("lumină", "Gen 1.4", "Gen 1.5", "Ioan 1.4", "Ioan 1.5");
        // the Pentateuch, whose last book this Bible lacks
        ((Spinner) activity.findViewById(R.id.spinner_the_hole_bible)).setSelection(3);
        later();
        // Choosing a part resets both range buttons to their plain labels, and all Genesis verses
        // match again.
        assertEquals("De la|Până la", ((TextView) activity.findViewById(R.id.btn_from)).getText() + "|"
                + ((TextView) activity.findViewById(R.id.btn_to)).getText());
        search("lumină", "Gen 1.3", "Gen 1.4", "Gen 1.5");
    }

    @Test
    public void translationSpinnerSwitchesTheSearchedBible() {
        openSearch("VDC", "KJV");
        Spinner translations = (Spinner) activity.findViewById(R.id.spinner_translation);
        assertEquals("VDC", translations.getSelectedItem().toString());
        translations.setSelection(1);
        later();
        // Switching translation shows a toast with the new translation's name, and the results
        // then use the English book names.
        assertEquals("KJV", ShadowToast.getTextOfLatestToast());
        search("light", "Gen 1.3", "Gen 1.4", "Gen 1.5", "John 1.4", "John 1.5");
    }

    @Test
    public void aWordThatTheVerseMarkupAlsoHoldsIsHighlightedInTheTextOnly() {
        openSearch("VDC");
        ((EditText) activity.findViewById(R.id.etext_search)).setText("a");
        activity.findViewById(R.id.imgBtn_search).performClick();
        waitFor("first 20", () -> {
            later();
            return rows().size() == 20;
        });
        list().performItemClick(list().getChildAt(0), 0, 0);
        later();
        String verse = shadowOf((WebView) activity.findViewById(R.id.searchWebview)).getLastLoadDataWithBaseURL().data;
        // The one-letter word a also occurs inside the markup's class names. The verse and
        // verseText spans must stay intact while the text's a is highlighted.
        assertTrue(verse, verse.contains("<span class='verse'><b>") && verse.contains("<span class='verseText'>"));
        assertTrue(verse, verse.contains("background-color:#77A827;display:inline;\">a</span>"));
    }
}
