/*
 * Checks the dictionary screen, menu entry 3. It shows a chooser dialog when two dictionaries are
 * installed and opens directly when only one is. Words are looked up with the search button or the
 * keyboard's Done key, and tapping a result row shows its definition. search, row, tapRow and html
 * all read the same word list and definition WebView. search compares the WebView HTML with what
 * it held before, so a search that only changes the page also counts as finished.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.jalrenex.AppTestBase;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.util.FontUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DictionarFragmentTest extends AppTestBase {

    @Before
    public void freshProcess() throws Exception {
        // dicBook and CLIPTEXT are static and so survive from one test to the next. Clearing them
        // through reflection makes every test start with no dictionary remembered.
        Field dicBook = DictionarFragment.class.getDeclaredField("dicBook");
        dicBook.setAccessible(true);
        dicBook.set(null, null);
        DictionarFragment.CLIPTEXT = null;
    }

    @Test
    public void chooseDictionaryLookUpWordReadDefinitionAndSwitch() {
        startApp();
        install("KJV", "DBIB", "DGR");
        tapMenu(3);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.select_dictionary), chooser.getTitle().toString());
        // With two dictionaries installed, the dialog offers exactly both.
        assertEquals(2, chooser.getItems().length);
        chooser.clickOnItem(0);
        idle();

        search("lumina", false);
        assertEquals("Lumină", row(0).getText().toString());
        tapRow(0, "Prima lucrare");

        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_dictionaries);
        spinner.setSelection(1);
        idle();
        search("G3056", false);
        TextView row = row(0);
        assertEquals("G3056 λόγος", row.getText().toString());
        // The first five characters, the code G3056, carry a red span, and the row is drawn in the
        // Greek font returned by FontUtil.
        ForegroundColorSpan[] red = ((Spanned) row.getText()).getSpans(0, 5, ForegroundColorSpan.class);
        assertEquals(Color.RED, red[0].getForegroundColor());
        assertSame(FontUtil.getGreekFont(activity), row.getTypeface());
        String definition = tapRow(0, "Cuvântul veșnic");
        // The Greek definition page refers to the MyFontGreek font and holds the bold PRN line
        // followed by the transliteration.
        assertTrue(definition, definition.contains("MyFontGreek") && definition.contains("<B>PRN</B><br>lógos"));
    }

    @Test
    public void singleDictionaryOpensAtOnceAndShowsNoResultOrReference() {
        startApp();
        install("KJV", "DBIB");
        tapMenu(3);
        assertEquals(EBibliaHomeActivity.VIEW_DICTIONAR, shownView());
        // xyz matches nothing, so the page shows the noresult string. The sabat definition is only
        // a reference to another entry.
        search("xyz", true);
        assertTrue(html().contains(activity.getString(R.string.noresult)));
        search("sabat", true);
        tapRow(0, "Vezi <B>Ziua a șaptea</B>");
    }

    /** Types the word and starts the search with the button, or with the keyboard's Done key. */
    private void search(String word, boolean doneKey) {
        TextView field = (TextView) activity.findViewById(R.id.etext_dtexttosearch);
        String before = html();
        field.setText(word);
        if (doneKey) {
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else {
            activity.findViewById(R.id.search_lupaBtn).performClick();
        }
        ListView list = (ListView) activity.findViewById(R.id.wordsList);
        // The search is done when the first row contains the word's first three letters, ignoring
        // case, or when the page differs from before. The second case covers searches with no
        // result, which leave the list unchanged. Words shorter than three letters would make
        // substring throw.
        waitFor("results for " + word, () -> list.getAdapter() != null && list.getCount() > 0
                && list.getItemAtPosition(0).toString().toLowerCase().contains(word.toLowerCase().substring(0, 3))
                || !html().equals(before));
    }

    private TextView row(int position) {
        ListView list = (ListView) activity.findViewById(R.id.wordsList);
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1);
    }

    private String tapRow(int position, String expected) {
        ListView list = (ListView) activity.findViewById(R.id.wordsList);
        // The row is clicked by position alone, with a null view.
        list.performItemClick(null, position, position);
        waitFor("definition", () -> html().contains(expected));
        return html();
    }

    private String html() {
        // Gives an empty string until the definition view has loaded anything.
        WebView web = (WebView) activity.findViewById(R.id.dictionarWebview);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
