/*
 * Drives the commentary screen, menu entry 4, with one Bible and two commentaries installed. It
 * picks the first commentary in the dialog, then a verse through the book, chapter and verse
 * grids. It steps with the previous and next buttons, checking the verse button label and the HTML
 * last loaded into the comment view each time. step and shows pair each click with that check, and
 * tapChooser waits until a grid is shown and long enough before it clicks. The run ends by
 * switching commentary in the translation spinner and reopening the chooser.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import net.jalrenex.AppTestBase;
import net.jalrenex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CommentsFragmentTest extends AppTestBase {

    @Test
    public void readCommentStepAcrossChaptersAndBooksAndSwitchCommentary() {
        startApp();
        install("KJV", "COM1", "COM2");
        tapMenu(4);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.select_comment_book), chooser.getTitle().toString());
        chooser.clickOnItem(0);
        idle();
        tapChooser(R.id.grid_books, 0);
        tapChooser(R.id.grid_chapters, 0);
        tapChooser(R.id.grid_verse, 4);
        // Verse position 4 in Genesis chapter 1 is Gen 1.5, whose commentary entry is headed by
        // the range Gen.1:3-5. Later steps show that next from Gen 2.3 crosses into John 1.1 and
        // prev crosses back.
        shows("Gen 1.5", "Gen.1:3-5");
        step(R.id.btn_next, "Gen 2.1", "Gen.2:1-3");
        step(R.id.btn_prev, "Gen 1.5", "Gen.1:3-5");
        step(R.id.btn_next, "Gen 2.1", "Gen.2:1-3");
        step(R.id.btn_next, "Gen 2.2", "Gen.2:1-3");
        step(R.id.btn_next, "Gen 2.3", "Gen.2:1-3");
        step(R.id.btn_next, "John 1.1", "John.1:1-5");
        step(R.id.btn_prev, "Gen 2.3", "Gen.2:1-3");

        activity.findViewById(R.id.btn_verse).performClick();
        tapChooser(R.id.grid_books, 1);
        tapChooser(R.id.grid_chapters, 1);
        tapChooser(R.id.grid_verse, 2);
        // Book 1, chapter 1, verse 2 is John 2.3. The second commentary holds different text for
        // it, so after the spinner switch the same verse shows new text.
        shows("John 2.3", "lipsa vinului");
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_translation);
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        shows("John 2.3", "bucuria unei nunți");
        // The selected commentary has nothing for John 3.1, so the view shows the no_comment_found
        // string and the step still succeeds.
        step(R.id.btn_next, "John 3.1", activity.getString(R.string.no_comment_found));

        activity.findViewById(R.id.btn_verse).performClick();
        GridView books = (GridView) activity.findViewById(R.id.grid_books);
        waitFor("chooser", books::isShown);
        // With the second commentary selected, the chooser's book grid holds a single book.
        assertEquals(1, books.getCount());
    }

    private void step(int button, String verse, String text) {
        activity.findViewById(button).performClick();
        shows(verse, text);
    }

    private void shows(String verse, String text) {
        TextView button = (TextView) activity.findViewById(R.id.btn_verse);
        WebView web = (WebView) activity.findViewById(R.id.comment_view);
        // The label and the loaded HTML are both polled because they change after the click. A
        // null last load means nothing has been shown yet.
        waitFor(verse, () -> button.getText().toString().equals(verse) && shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text));
        // Running the looper once more and asserting again catches a later load that would replace
        // the matched text.
        idle();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text));
    }

    private void tapChooser(int gridId, int position) {
        GridView grid = (GridView) activity.findViewById(gridId);
        waitFor("chooser grid", () -> grid.isShown() && grid.getAdapter() != null && grid.getCount() > position);
        // The item view is built from the adapter, so the click carries a view, a position and an
        // id, as a real tap would.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getItemIdAtPosition(position));
        idle();
    }
}
