/*
 * Checks the notes screen, menu entry 8. A verse is chosen in the book, chapter and verse grids
 * and its note loads into the editor. The save buttons then store it, mark the verse on the Bible
 * page, mail it, or send it to the account on StandInServer. The Bible screen reuses the same view
 * ids, so notes looks views up inside fragment_notes. shows polls until both the verse button and
 * the editor text match, and the server tests advance the main looper's clock between checks of
 * StandInServer.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import net.jalrenex.AppTestBase;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.db.ContentDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

public class NotesFragmentTest extends AppTestBase {

    @Test
    public void noteIsWrittenSavedMarkedOnTheBiblePageEditedAndReloaded() {
        startApp();
        install("KJV");
        readBible();
        openNote(0, 0, 2);
        assertEquals(EBibliaHomeActivity.VIEW_NOTE, shownView());
        shows("Gen 1.3", "");
        // The editor's text size, turned back into sp through scaledDensity, is the default 12
        // times 1.2, so 14.4 within 0.01.
        assertEquals("the Settings default, 12", 12 * 1.2, editor().getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01);
        editor().setText("Light on the first day");
        // Before the save the Bible page has no note link. After btn_add_edit the Bible view
        // returns with Gen 1:3 wrapped in a link to 1_Gen_1_3.
        assertFalse(shadowOf(page()).getLastLoadDataWithBaseURL().data.contains("/note/"));
        notes(R.id.btn_add_edit).performClick();
        afterLoading();
        assertEquals(EBibliaHomeActivity.VIEW_BIBLIA, shownView());
        assertTrue(shadowOf(page()).getLastLoadDataWithBaseURL().data.contains(
                "<a href=\"http://scripture-reader.example/note/1_Gen_1_3\">"));

        openNote(0, 0, 2);
        shows("Gen 1.3", "Light on the first day");
        // Saving an edited note and reopening it shows only the new text, so a second save
        // replaces the note.
        editor().setText("Light, then the day");
        notes(R.id.btn_add_edit).performClick();
        afterLoading();
        openNote(0, 0, 2);
        shows("Gen 1.3", "Light, then the day");
    }

    @Test
    public void previousAndNextVerseTheVerseButtonAndClearMoveAndEmptyTheEditor() {
        startApp();
        install("KJV");
        // A note is saved on Gen 2.1 (positions 0, 1, 0) first, so stepping shows it at that verse
        // and an empty editor at every other verse.
        openNote(0, 1, 0);
        editor().setText("The seventh day");
        notes(R.id.btn_add_edit).performClick();
        afterLoading();
        openNote(0, 0, 4);
        step(R.id.btn_next, "Gen 2.1", "The seventh day");
        step(R.id.btn_prev, "Gen 1.5", "");
        step(R.id.btn_next, "Gen 2.1", "The seventh day");
        step(R.id.btn_next, "Gen 2.2", "");
        step(R.id.btn_prev, "Gen 2.1", "The seventh day");
        step(R.id.btn_next, "Gen 2.2", "");
        step(R.id.btn_next, "Gen 2.3", "");
        step(R.id.btn_next, "John 1.1", "");
        step(R.id.btn_prev, "Gen 2.3", "");
        // btn_cancel empties the editor. The verse button then reopens the chooser, and picking
        // John 3.2 returns to the notes screen.
        notes(R.id.btn_cancel).performClick();
        assertEquals("", editor().getText().toString());
        notes(R.id.btn_verse).performClick();
        afterLoading();
        tapGrid(R.id.grid_books, 1);
        tapGrid(R.id.grid_chapters, 2);
        tapGrid(R.id.grid_verse, 1);
        assertEquals(EBibliaHomeActivity.VIEW_NOTE, shownView());
        shows("John 3.2", "");
    }

    @Test
    public void sendAndSaveMailsTheNoteAndSavesIt() {
        startApp();
        install("KJV");
        openNote(1, 2, 2);
        editor().setText("Born again");
        notes(R.id.btn_save).performClick();
        afterLoading();
        // btn_save starts a chooser wrapping an ACTION_SEND mail. Its body is the reference, the
        // header string, the note, a blank line and the footer string. Reopening the verse shows
        // the note was stored too.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(activity.getString(R.string.note_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("John 3:3\n" + activity.getString(R.string.note_email_header) + "\nBorn again\n\n"
                + activity.getString(R.string.bookmarkMailSubjectFooter), mail.getStringExtra(Intent.EXTRA_TEXT));
        openNote(1, 2, 2);
        shows("John 3.3", "Born again");
    }

    @Test
    public void anotherVersesEmptyNoteOpenedRightAfterASaveLeavesBothNotesSavedAndSent() {
        startApp();
        install("KJV");
        // The account form is sent first, so this test can count the notes that reach the server
        // under this address.
        sendAccountForm("quick@example.org", "pw", "pw", "Sam");
        waitFor("control screen", () -> shownView() == EBibliaHomeActivity.VIEW_USER_NOTES_CONTROL);
        openNote(0, 0, 0);
        editor().setText("First");
        notes(R.id.btn_add_edit).performClick();
        // The next verse's note is opened right after the first save, without waiting for that
        // save to finish.
        tapMenu(8);
        choose(0, 0, 1);
        shows("Gen 1.2", "");
        // the first save's delayed read and store steps run while this empty note is shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        editor().setText("Second");
        notes(R.id.btn_add_edit).performClick();
        // Each poll advances the clock 100 ms so delayed steps can run. Two notes on the server
        // show that neither save was lost.
        waitFor("both notes on the server", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return StandInServer.getNotes("quick@example.org").size() == 2;
        });
    }

    @Test
    public void aLoginAfterTheNotesScreenOpenedRenewsAnExpiredSessionWhenANoteIsSaved() {
        startApp();
        install("KJV");
        openNote(0, 0, 0);
        sendAccountForm("late@example.org", "pw", "pw", "Ann");
        waitFor("control screen", () -> shownView() == EBibliaHomeActivity.VIEW_USER_NOTES_CONTROL);
        // the server has let the session expire: the save asks for a new one with the account
        new ContentDao(activity).setSessionId("expired");
        openNote(0, 0, 1);
        editor().setText("After the login");
        notes(R.id.btn_add_edit).performClick();
        // One note stored under the account shows the save went through despite the expired
        // session.
        waitFor("the note on the server", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return StandInServer.getNotes("late@example.org").size() == 1;
        });
    }

    private void step(int button, String verse, String note) {
        notes(button).performClick();
        shows(verse, note);
    }

    /** Waits for the editor to show the verse and its note (both load in the background). */
    private void shows(String verse, String note) {
        // Matching both values ensures the editor text belongs to the verse on the button and is
        // not left over from the previous verse.
        waitFor(verse + " [" + note + "]", () -> verse.equals(verseButton()) && note.equals(editor().getText().toString()));
    }

    private WebView page() {
        return (WebView) activity.findViewById(R.id.currentview);
    }

    /** A view of the notes screen (the Bible screen has buttons with the same ids). */
    private View notes(int id) {
        // Looking inside fragment_notes keeps the Bible screen's views with the same ids from
        // being found first.
        return activity.findViewById(R.id.fragment_notes).findViewById(id);
    }

    private EditText editor() {
        return (EditText) notes(R.id.droid_editor);
    }

    private String verseButton() {
        return ((Button) notes(R.id.btn_verse)).getText().toString();
    }

    /** Notes [8], then book, chapter and verse (positions) from the chooser. */
    private void openNote(int book, int chapter, int verse) {
        tapMenu(8);
        afterLoading();
        tapGrid(R.id.grid_books, book);
        tapGrid(R.id.grid_chapters, chapter);
        tapGrid(R.id.grid_verse, verse);
        afterLoading();
    }

    /** Bible [1] in the one translation, at Genesis 1:1. */
    private void readBible() {
        tapMenu(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        afterLoading();
        tapGrid(R.id.grid_books, 0);
        tapGrid(R.id.grid_chapters, 0);
        tapGrid(R.id.grid_verse, 0);
        waitFor("Bible page", () -> shadowOf(page()).getLastLoadDataWithBaseURL() != null);
    }
}
