/*
 * Checks the book, chapter and verse grids that lead from the translation dialog to a Bible page.
 * It also checks that the previous and next chapter buttons cross from one book to another.
 * awaitPage accepts a step only when both the chapter button text and the loaded page's verse
 * links match the expected passage.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.webkit.WebView;

import java.time.Duration;

import net.jalrenex.AppTestBase;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** C1: the book, chapter and verse grids, and previous/next chapter across books (D2). */
public class ChooseFragmentTest extends AppTestBase {

    private String passage() {
        return ((Button) activity.findViewById(R.id.btn_chapter)).getText().toString();
    }

    /** Waits for the Bible page of the passage ("John 1.1"), whose first verse links with key ("43_John_1_1"). */
    private void awaitPage(String passage, String key) {
        waitFor(passage, () -> {
            // Each poll advances the main looper by 600 ms, so delayed page loads get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            WebView page = (WebView) activity.findViewById(R.id.currentview);
            return passage.equals(passage()) && shadowOf(page).getLastLoadDataWithBaseURL() != null
                    && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("verset/" + key);
        });
    }

    private void tap(int button, String passage, String key) {
        activity.findViewById(button).performClick();
        awaitPage(passage, key);
    }

    @Test
    public void gridsLeadBackToTheBibleAtTheChosenPassage() {
        startApp();
        install("KJV");
        tapMenu(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(EBibliaHomeActivity.VIEW_SELECTION, shownView());
        // Positions 1, 2 and 2 pick John, chapter 3 and verse 3. The page holds the whole chapter,
        // so its first link is John 3:1.
        choose(1, 2, 2);
        GridView books = (GridView) activity.findViewById(R.id.grid_books);
        assertEquals("Gen", ((TextView) books.getAdapter().getView(0, null, books)).getText().toString());
        assertEquals(43, books.getAdapter().getItemId(1));
        assertEquals(3, ((GridView) activity.findViewById(R.id.grid_chapters)).getCount());
        assertEquals(3, ((GridView) activity.findViewById(R.id.grid_verse)).getCount());
        awaitPage("John 3.3", "43_John_3_1");
        assertEquals(EBibliaHomeActivity.VIEW_BIBLIA, shownView());
    }

    @Test
    public void previousAndNextChapterCrossBooks() {
        startApp();
        install("KJV");
        tapMenu(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        choose(1, 0, 0);
        awaitPage("John 1.1", "43_John_1_1");
        // Before John 1 comes Gen 2, the last chapter of the previous book in the installed data.
        // Next from Gen 2 leads back to John 1.
        tap(R.id.btn_prev, "Gen 2.1", "1_Gen_2_1");
        tap(R.id.btn_prev, "Gen 1.1", "1_Gen_1_1");
        tap(R.id.btn_next, "Gen 2.1", "1_Gen_2_1");
        tap(R.id.btn_next, "John 1.1", "43_John_1_1");
    }
}
