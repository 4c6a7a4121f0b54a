/*
 * Drives EBibliaHomeActivity through back navigation, rotation, a low-storage resume and the Exit
 * menu item. Every test calls startApp and installs modules by name, served by an HTTP server
 * opened once per class on port 80. rotate holds the AsyncTask work queued while the activity is
 * recreated, so the new layout is built before any database answer arrives, and only then releases
 * it. Exit ends the whole process, so that test launches ExitRun in a child JVM with the same
 * classpath and judges it by exit status and printed output.
 */
package net.jalrenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import java.io.File;
import java.net.BindException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.jalrenex.AppTestBase;
import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.content.BibleService;
import net.jalrenex.db.ContentDao;
import net.jalrenex.fragment.SettingsFragment;
import net.jalrenex.util.FileUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import server.StandInServer;

public class EBibliaHomeActivityTest extends AppTestBase {

    /** The low-storage test gets a Robolectric sandbox of its own; there the port is already served. */
    @BeforeClass
    public static void startServer() throws Exception {
        try {
            StandInServer.start(80);
        } catch (BindException e) {
            // the server started in the first sandbox answers
        }
    }

    @Test
    public void backStepsThroughTheChooserToTheMenu() {
        startApp();
        install("KJV");
        activity.onBackPressed();
        assertEquals(EBibliaHomeActivity.VIEW_MENU, shownView());
        // Menu entry 1 opens the translation dialog; clicking item 0 picks a translation and leads
        // to the chooser view.
        tapMenu(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(EBibliaHomeActivity.VIEW_SELECTION, shownView());
        // Each pick waits for the grid to fill, taps its first cell and waits for the flipper to
        // advance. After a book and a chapter the chooser is at step 2, so the next three back
        // presses go 2 to 1, 1 to 0, then out to the menu.
        pick(R.id.grid_books, 1);
        pick(R.id.grid_chapters, 2);
        activity.onBackPressed();
        assertEquals(1, chooserStep());
        activity.onBackPressed();
        assertEquals(0, chooserStep());
        activity.onBackPressed();
        assertEquals(EBibliaHomeActivity.VIEW_MENU, shownView());
        // Back on the menu finishes the activity instead of switching views.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromUserNotesScreensReturnsToSettings() {
        startApp();
        tapMenu(9);
        activity.findViewById(R.id.btn_settings_inregistrare_online).performClick();
        idle();
        assertEquals(EBibliaHomeActivity.VIEW_AUTHENTICATE_FOR_USER_NOTES, shownView());
        activity.onBackPressed();
        assertEquals(EBibliaHomeActivity.VIEW_SETTINGS, shownView());
        // With a stored session id, the same settings button leads to the notes control screen
        // instead of the login screen.
        new ContentDao(activity).setSessionId("session");
        activity.findViewById(R.id.btn_settings_inregistrare_online).performClick();
        idle();
        assertEquals(EBibliaHomeActivity.VIEW_USER_NOTES_CONTROL, shownView());
        activity.onBackPressed();
        assertEquals(EBibliaHomeActivity.VIEW_SETTINGS, shownView());
    }

    @Test
    public void rotationReloadsTheBiblePageAndRebuildsSettings() {
        startApp();
        install("KJV");
        // The instance is kept so the test can prove rotation replaced the fragment rather than
        // reusing it.
        SettingsFragment settings = fragment(R.id.fragment_settings);
        rotate();
        assertTrue(Constants.SCREEN_ORIENTATION_LAND);
        assertEquals(EBibliaHomeActivity.VIEW_SETTINGS, shownView());
        assertTrue(fragment(R.id.fragment_settings) != settings);
        // The rebuilt settings screen fills its module list through background work, so the test
        // waits for the KJV entry instead of checking at once.
        waitFor("module list", () -> settingsEntity("KJV") != null);
        activity.onBackPressed();
        WebView page = readFirstChapter();
        // Blanking the page removes the chapter text, so finding Gen 1:1 after the next rotation
        // proves the activity loaded the chapter again rather than keeping the old HTML.
        page.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
        rotate();
        waitFor("chapter again", () -> page(page).contains("Gen 1:1"));
        assertEquals(EBibliaHomeActivity.VIEW_BIBLIA, shownView());
    }

    @Test
    public void rotationKeepsTheSearchQueryAndRow() {
        startApp();
        install("KJV");
        activity.onBackPressed();
        tapMenu(2);
        ((EditText) activity.findViewById(R.id.etext_search)).setText("light");
        activity.findViewById(R.id.imgBtn_search).performClick();
        ListView rows = (ListView) activity.findViewById(R.id.searchList);
        // More than two rows are awaited so that position 1 exists. The verse shown for that row
        // is recorded and must come back unchanged after rotation.
        waitFor("results", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
        rows.performItemClick(null, 1, 1);
        String verse = page((WebView) activity.findViewById(R.id.searchWebview));
        rotate();
        assertEquals(EBibliaHomeActivity.VIEW_SEARCH, shownView());
        assertEquals("light", ((EditText) activity.findViewById(R.id.etext_search)).getText().toString());
        waitFor("row 1 again", () -> verse.equals(page((WebView) activity.findViewById(R.id.searchWebview))));
    }

    @Test
    public void rotationKeepsTheDictionaryQueryAndRow() {
        startApp();
        install("KJV", "DBIB");
        activity.onBackPressed();
        tapMenu(3);
        ((EditText) activity.findViewById(R.id.etext_dtexttosearch)).setText("C");
        activity.findViewById(R.id.search_lupaBtn).performClick();
        ListView rows = (ListView) activity.findViewById(R.id.wordsList);
        waitFor("words", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
        rows.performItemClick(null, 1, 1);
        waitFor("definition", () -> page((WebView) activity.findViewById(R.id.dictionarWebview)).contains("logos"));
        rotate();
        assertEquals(EBibliaHomeActivity.VIEW_DICTIONAR, shownView());
        assertEquals("C", ((EditText) activity.findViewById(R.id.etext_dtexttosearch)).getText().toString());
        waitFor("row 1 again", () -> page((WebView) activity.findViewById(R.id.dictionarWebview)).contains("logos"));
    }

    @Test
    public void rotationRebuildsStudyAtItsLessonAndTheDevotional() {
        startApp();
        install("KJV", "STD1", "CIT1an", "MED1");
        activity.onBackPressed();
        tapMenu(6);
        Spinner lessons = (Spinner) activity.findViewById(R.id.spinner_study_lesson);
        waitFor("lessons", () -> lessons.getCount() > 1);
        // Index 1 is the second lesson; after rotation the new fragment must show that lesson, not
        // fall back to the first.
        lessons.setSelection(1);
        waitFor("lesson 2", () -> page((WebView) activity.findViewById(R.id.study_view)).contains("Cuvântul S-a"));
        Fragment study = fragment(R.id.fragment_study);
        rotate();
        assertTrue(fragment(R.id.fragment_study) != study);
        waitFor("lesson 2 again", () -> page((WebView) activity.findViewById(R.id.study_view)).contains("Cuvântul S-a"));
        activity.onBackPressed();
        assertEquals(EBibliaHomeActivity.VIEW_MENU, shownView());
        // Menu entry 0 opens the devotional screen, which fills a reading view and a meditation
        // view; both must be filled again after rotation.
        tapMenu(0);
        waitFor("meditation", () -> page((WebView) activity.findViewById(R.id.devotional_read_med)).length() > 0);
        Fragment devotional = fragment(R.id.fragment_devotional);
        rotate();
        assertTrue(fragment(R.id.fragment_devotional) != devotional);
        waitFor("reading again", () -> page((WebView) activity.findViewById(R.id.devotional_read_text)).length() > 0
                && page((WebView) activity.findViewById(R.id.devotional_read_med)).length() > 0);
    }

    @Test
    @Config(shadows = LowStorage.class)
    public void resumeWithLowStorageWarns() {
        startApp();
        // Dialogs left from start-up are cleared, so the latest dialog can only come from the
        // resume.
        ShadowDialog.reset();
        controller.pause().resume();
        idle();
        assertEquals(activity.getString(R.string.lowDiskSpace),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A full device: FileUtil's free-space check fails. */
    @Implements(FileUtil.class)
    public static class LowStorage {
        @Implementation
        protected static boolean checkStorage(File dir) {
            return false;
        }
    }

    @Test
    public void exitFromTheOptionsMenuEndsTheProcess() throws Exception {
        startApp();
        assertEquals(activity.getString(R.string.lbl_exit), exitItem(activity).getTitle().toString());
        // The child gets the same java binary and classpath, so it can load ExitRun and the app
        // classes.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        // These system properties are passed on so the child's Robolectric and host settings match
        // the parent's; an unset key is passed as the literal text null.
        for (String key : List.of("robolectric.usePreinstrumentedJars", "robolectric.useRealSpinnerSelection",
                "jdk.net.hosts.file", "standin.host")) {
            command.add("-D" + key + "=" + System.getProperty(key));
        }
        command.add(ExitRun.class.getName());
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(child.getInputStream().readAllBytes());
        // Status 1 is neither of ExitRun.main's own codes, 0 or 2, so the process was ended from
        // within the app's Exit handling before JUnit returned.
        assertEquals(out, 1, child.waitFor());
        // The shutdown hook's line shows the activity was finishing and BibleService had been
        // cleared when the JVM went down.
        assertTrue(out, out.contains("finishing: true, BibleService at exit: null"));
    }

    /** Run alone in a JVM of its own: starts the app and picks Exit from the options menu. */
    public static class ExitRun extends AppTestBase {
        public static void main(String[] args) {
            System.exit(JUnitCore.runClasses(ExitRun.class).wasSuccessful() ? 0 : 2);
        }

        @BeforeClass
        public static void startServer() {
            // the parent's stand-in server answers
        }

        @Test
        public void exit() {
            startApp();
            // The service must exist before Exit, so a null printed at shutdown shows that Exit
            // released it.
            assertTrue(BibleService.getInstance() != null);
            // The hook runs as the JVM shuts down, after the exit call, and prints the two values
            // the parent test looks for.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println(
                    "finishing: " + activity.isFinishing() + ", BibleService at exit: " + BibleService.getInstance())));
            activity.onOptionsItemSelected(exitItem(activity));
        }
    }

    static MenuItem exitItem(EBibliaHomeActivity activity) {
        // Takes the Exit item from the options menu the shadow recorded for the activity.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_exit);
    }

    /** Turns the device; as on a phone, the new screen is laid out before its database work answers. */
    private void rotate() {
        // AsyncTask work started during the configuration change is collected here instead of
        // being run.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // The current orientation picks the qualifier: landscape switches to portrait, anything
        // else to landscape, so every call turns the device.
        boolean land = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        controller.configurationChange();
        // One second of main-looper time lets the new screen lay out and post its work while the
        // background tasks are still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The executor is restored before the held tasks are replayed, so any work they start runs
        // normally.
        ShadowPausedAsyncTask.reset();
        // The held tasks run in their original order on the real pool, and idle then delivers
        // their results to the new screen.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T fragment(int container) {
        // Returns whatever fragment sits in the container, cast to the caller's type; a wrong type
        // only fails where the result is used.
        return (T) activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static String page(WebView view) {
        // Reads the last HTML passed to loadDataWithBaseURL. A view never loaded gives an empty
        // string, so contains checks fail instead of throwing.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    private void pick(int grid, int step) {
        // The grid is looked up again after the wait because background work fills its adapter.
        waitFor("grid " + grid, () -> ((GridView) activity.findViewById(grid)).getCount() > 0);
        GridView g = (GridView) activity.findViewById(grid);
        g.performItemClick(null, 0, g.getAdapter().getItemId(0));
        waitFor("chooser step " + step, () -> chooserStep() == step);
    }

    private int chooserStep() {
        // The chooser's step is the flipper's displayed child: 0 before any pick, 1 after a book,
        // 2 after a chapter.
        return ((ViewFlipper) activity.findViewById(R.id.viewFlipper_biblia)).getDisplayedChild();
    }
}
