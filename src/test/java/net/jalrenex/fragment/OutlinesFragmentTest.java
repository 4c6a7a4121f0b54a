/*
 * Checks the outlines screen, menu entry 5, with two outline collections installed. The first
 * collection is picked in the dialog and a book in the grid. The prev and next buttons then step
 * from book to book, while the verse button shows the book name and the WebView shows the outline.
 * The collection spinner switches the outline for the shown book. The second test checks that the
 * spinner offers only the collections covering the current book.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import net.jalrenex.AppTestBase;
import net.jalrenex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class OutlinesFragmentTest extends AppTestBase {

    @Test
    public void readOutlineStepBooksAndSwitchCollection() {
        startApp();
        install("KJV", "SCH1", "SCH2");
        tapMenu(5);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.select_outline_book), chooser.getTitle().toString());
        chooser.clickOnItem(0);
        idle();
        tapChooser(R.id.grid_books, 0);
        // Outlines go by book, so only the book grid is tapped, and the button label is just the
        // book name.
        shows("Gen", "Geneza: începuturile");
        // Next moves from Gen to John and prev moves back.
        activity.findViewById(R.id.btn_next).performClick();
        shows("John", "Evanghelia după Ioan");
        activity.findViewById(R.id.btn_prev).performClick();
        shows("Gen", "Geneza: începuturile");

        activity.findViewById(R.id.btn_verse).performClick();
        tapChooser(R.id.grid_books, 1);
        shows("John", "Evanghelia după Ioan");
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_outline_books);
        // John is in both collections, so the spinner lists two.
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        shows("John", "Cele șapte semne");

        activity.findViewById(R.id.btn_verse).performClick();
        GridView books = (GridView) activity.findViewById(R.id.grid_books);
        waitFor("chooser", books::isShown);
        // With the second collection selected, the chooser offers a single book.
        assertEquals(1, books.getCount());
    }

    @Test
    public void collectionChosenAfterStepToABookOnlyOneCoversOffersOnlyThatOne() {
        startApp();
        install("KJV", "SCH1", "SCH2");
        tapMenu(5);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        tapChooser(R.id.grid_books, 1);
        shows("John", "Evanghelia după Ioan");
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_outline_books);
        spinner.setSelection(1);
        shows("John", "Cele șapte semne");
        // back to Genesis, which only the first collection covers, then that collection
        activity.findViewById(R.id.btn_prev).performClick();
        spinner.setSelection(0);
        shows("Gen", "Geneza: începuturile");
        // After prev to Genesis the spinner holds only SCH1. setSelection(0) keeps it, and the
        // first collection's Genesis outline is shown.
        assertEquals(1, spinner.getCount());
        assertEquals("SCH1", spinner.getSelectedItem());
    }

    private void shows(String book, String text) {
        TextView button = (TextView) activity.findViewById(R.id.btn_verse);
        WebView web = (WebView) activity.findViewById(R.id.outlinesWebview);
        // The label and the outline are polled together because both load in the background. The
        // null check covers the time before the first load.
        waitFor(book, () -> button.getText().toString().equals(book) && shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text));
    }

    private void tapChooser(int gridId, int position) {
        GridView grid = (GridView) activity.findViewById(gridId);
        waitFor("chooser grid", () -> grid.isShown() && grid.getAdapter() != null && grid.getCount() > position);
        // The item view comes from the adapter, so the click carries a view, a position and an id,
        // like a real tap.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getItemIdAtPosition(position));
        idle();
    }
}
