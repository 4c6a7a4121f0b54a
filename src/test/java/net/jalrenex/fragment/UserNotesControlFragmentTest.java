/*
 * Robolectric tests of note and bookmark sync against StandInServer. A user signs up through the
 * account form, writes notes on Notes screen [8] and bookmarks verses from the Bible reader. The
 * tests then wait until the server's per-email store holds those entries. online() takes the
 * network and server down or brings them back, later() advances the main looper's clock while
 * background threads run, and until() polls for up to 20 s, so both delayed and background sync
 * steps get to run. newInstall() wipes the preferences and the content database to check what a
 * second install reads back from the server.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.jalrenex.AppTestBase;
import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.content.BibleService;
import net.jalrenex.db.ContentDao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

public class UserNotesControlFragmentTest extends AppTestBase {

    /**
     * Saved by online(false) and restored by online(true), so online(true) must follow an
     * online(false) in the same test.
     */
    private NetworkInfo network;

    /**
     * The Constants flags are static and would otherwise carry over from an earlier test.
     */
    @Before
    public void resetFlags() {
        Constants.ALREADY_TOASTED = false;
        Constants.FROM_AUTHENTICATE_SCREEN = false;
    }

    @Test
    public void syncSendsWhatWasSavedOfflineAndASecondInstallReadsIt() throws IOException {
        String email = "sync@example.org";
        signUp(email);
        writeNote(1, "In the start");
        bookmark(3);
        // The note and the bookmark are stored as two separate server entries.
        until("note and bookmark on the server", () -> StandInServer.getNotes(email).size() == 2);

        online(false);
        writeNote(2, "Formless");
        // 5 s of app time passes while offline, so the change stays local.
        later(5000);
        online(true);
        openControl();
        sleep(1000); // the server's minimum interval since the last read
        activity.findViewById(R.id.SyncControl).performClick();
        // The second press comes while the first sync still runs and must get a "Please wait"
        // toast.
        activity.findViewById(R.id.SyncControl).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please wait"));
        until("offline note on the server", () -> "Formless".equals(serverText(email, "1_1_2")));

        newInstall();
        // Sign-in with the same email; the empty confirm and name fields make it a login rather
        // than a sign-up.
        sendAccountForm(email, "pw", "", "");
        until("notes in the second install", () -> new ContentDao(activity).getNotes().size() == 2);
        assertEquals("In the start", new ContentDao(activity).getNote("1_1_1").getNoteValue());
        assertEquals("Formless", new ContentDao(activity).getNote("1_1_2").getNoteValue());
        // The bookmark comes back with the colour it was given.
        assertEquals(Integer.valueOf(2), new ContentDao(activity).getBookmarkColor("KJV_1_1_3"));
    }

    @Test
    public void onResumeAndWhenTheNetworkReturnsLocalChangesReachTheServer() throws IOException {
        String email = "resume@example.org";
        signUp(email);
        online(false);
        writeNote(1, "one");
        bookmark(3);
        later(5000);
        writeNote(2, "two");
        bookmark(4);
        later(5000);
        online(true);
        // Resuming the activity must push the local changes.
        controller.pause().resume();
        // Four entries: two notes and two bookmarks.
        until("notes and bookmarks on the server", () -> StandInServer.getNotes(email).size() == 4);
        assertEquals("two", serverText(email, "1_1_2"));
        assertEquals("2", StandInServer.getNotes(email).get("KJV_1_1_4").get("color"));

        online(false);
        writeNote(5, "five");
        later(5000);
        online(true);
        // A connectivity broadcast must also trigger a sync, given time on the app clock.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(20000);
        until("note on the server", () -> "five".equals(serverText(email, "1_1_5")));
    }

    @Test
    public void stopSyncLogsOutAndShowsTheForm() {
        String email = "stop@example.org";
        signUp(email);
        writeNote(1, "kept on the server");
        until("note on the server", () -> serverText(email, "1_1_1") != null);
        openControl();
        activity.findViewById(R.id.StopSyncControl).performClick();
        // Confirms the stop dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(EBibliaHomeActivity.VIEW_AUTHENTICATE_FOR_USER_NOTES, shownView());
        ContentDao dao = new ContentDao(activity);
        // The session id is cleared to "" and local notes are removed, while the server copy is
        // kept.
        assertEquals("", dao.getSessionId());
        assertEquals(0, dao.getNotes().size());
        assertEquals("kept on the server", serverText(email, "1_1_1"));
    }

    @Test
    public void deleteAllRemovesNotesAndBookmarksHereAndOnTheServer() {
        String email = "delete@example.org";
        signUp(email);
        writeNote(1, "doomed");
        bookmark(2);
        until("both on the server", () -> StandInServer.getNotes(email).size() == 2);
        openControl();
        activity.findViewById(R.id.DeleteAllNotesAndBookmarksControl).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleted entries stay on the server with empty text rather than being removed.
        until("deleted on the server", () -> "".equals(serverText(email, "1_1_1"))
                && "".equals(serverText(email, "KJV_1_1_2")));
        // the notes go in the background first, the bookmarks after it on the UI thread
        until("deleted here", () -> new ContentDao(activity).getNotes().isEmpty()
                && new ContentDao(activity).getBookmarks().isEmpty());
        assertEquals(activity.getString(R.string.deleted_all_notes_successfully), ShadowToast.getTextOfLatestToast());

        newInstall();
        sendAccountForm(email, "pw", "", "");
        // Waits until the stored timestamp moves off "1", so the emptiness checked below is seen
        // after the first read, not before it.
        until("first read", () -> !"1".equals(new ContentDao(activity).getTimestamp()));
        assertTrue(new ContentDao(activity).getNotes().isEmpty());
        assertTrue(new ContentDao(activity).getBookmarks().isEmpty());
    }

    private void signUp(String email) {
        startApp();
        install("KJV");
        sendAccountForm(email, "pw", "pw", "Sam");
        // After a sign-up the app shows the control screen.
        waitFor("control screen", () -> shownView() == EBibliaHomeActivity.VIEW_USER_NOTES_CONTROL);
    }

    /** Settings [9], account button: the control screen, as the session is kept. */
    private void openControl() {
        tapMenu(9);
        activity.findViewById(R.id.btn_settings_inregistrare_online).performClick();
        // Runs the button's posted work before the screen is checked.
        idle();
        assertEquals(EBibliaHomeActivity.VIEW_USER_NOTES_CONTROL, shownView());
    }

    /** Notes screen (menu [8]): Genesis 1:verse, types the text, presses save; the Bible shows after. */
    private void writeNote(int verse, String text) {
        tapMenu(8);
        // Book 0, chapter 0, then the verse's cell.
        pick(R.id.grid_books, 0);
        pick(R.id.grid_chapters, 0);
        pick(R.id.grid_verse, verse - 1);
        waitFor("notes screen", () -> shownView() == EBibliaHomeActivity.VIEW_NOTE);
        // the verse's note loads in the background; saved before that, the text goes to the previous note
        whileLoading();
        ((EditText) activity.findViewById(R.id.droid_editor)).setText(text);
        activity.findViewById(R.id.btn_add_edit).performClick();
        // Lets the save and its follow-up screen change run.
        idle();
    }

    /** Right after a note is saved: bookmarks Genesis 1:verse in green from the Bible reader's verse pop-up. */
    private void bookmark(int verse) {
        // After a note is saved the selection grids may show instead of the Bible, so Genesis 1:1
        // is picked to reach the reader.
        if (shownView() == EBibliaHomeActivity.VIEW_SELECTION) {
            pick(R.id.grid_books, 0);
            pick(R.id.grid_chapters, 0);
            pick(R.id.grid_verse, 0);
        }
        waitFor("Bible", () -> shownView() == EBibliaHomeActivity.VIEW_BIBLIA);
        WebView bible = (WebView) activity.findViewById(R.id.currentview);
        // Calls the WebView client with the verse's link, as a tap on the verse would. This opens
        // the verse pop-up.
        shadowOf(bible).getWebViewClient().shouldOverrideUrlLoading(bible,
                "http://scripture-reader.example/verset/1_0_1_" + verse);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bDialog_bookmark).performClick();
        idle();
        Dialog colours = ShadowDialog.getLatestDialog();
        colours.findViewById(R.id.btn_bDialog_verde).performClick();
        // Bookmarks are keyed as KJV_book_chapter_verse.
        until("bookmark " + verse, () -> new ContentDao(activity).getBookmark("KJV_1_1_" + verse) != null);
    }

    private void pick(int gridId, int position) {
        GridView grid = (GridView) activity.findViewById(gridId);
        // The grid must be shown, have an adapter and hold at least position + 1 cells before the
        // click.
        waitFor("grid " + position, () -> grid.isShown() && grid.getAdapter() != null && grid.getCount() > position);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position,
                grid.getAdapter().getItemId(position));
        idle();
    }

    /** Network and stand-in server down, or back up. */
    private void online(boolean on) throws IOException {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        if (on) {
            StandInServer.start(80);
            shadowOf(cm).setActiveNetworkInfo(network);
        } else {
            // The current NetworkInfo is saved before it is cleared, so it can be restored later.
            network = cm.getActiveNetworkInfo();
            StandInServer.stop();
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** A second install on this device: the app's data is wiped and it starts afresh. */
    private void newInstall() {
        // Stops the activity, drops the BibleService instance, deletes the settings and the
        // ebiblia_CNT database, and reruns Application.onCreate, as a fresh process would.
        controller.pause().stop();
        BibleService.destroy();
        activity.deleteSharedPreferences("EBIBLIA_SETTTINGS");
        activity.deleteDatabase("ebiblia_CNT");
        activity.getApplication().onCreate();
        startApp();
    }

    private static String serverText(String email, String id) {
        Map<String, Object> note = StandInServer.getNotes(email).get(id);
        // null when the server has no entry, "" when the entry was deleted.
        return note == null ? null : (String) note.get("note");
    }

    /** Moves the app's clock on by ms (its delayed steps run) while background work goes on. */
    private static void later(long ms) {
        // Steps of 100 ms: 5000 ms gives 50 looper steps, each followed by a 5 ms real sleep so
        // background threads can progress.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(5);
        }
    }

    private static void until(String what, BooleanSupplier condition) {
        // A 20 s real-time deadline. Each round moves the app clock 100 ms and sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            later(100);
            sleep(20);
        }
    }

    /**
     * Turns InterruptedException into an unchecked exception so callers need no throws clause.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
