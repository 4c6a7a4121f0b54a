/*
 * Base class for Robolectric tests that drive the app through its own views. startApp builds the
 * home activity, and the helpers tap menu entries, chooser grids and Settings rows. Work posted to
 * the paused main looper runs only when a helper calls idle, idleFor or waitFor, so each click is
 * followed by one of them. waitFor polls a condition every 20 ms for up to 20 s while background
 * threads proceed. Two @After methods reset process-wide state so each test starts fresh.
 */
package net.jalrenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.books.Books;
import net.jalrenex.content.BibleService;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.webservice.DownloadService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/** Starts the stand-in server once and the app's activity as the launcher does; never destroys it (onDestroy exits). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<EBibliaHomeActivity> controller;
    protected EBibliaHomeActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Static and @BeforeClass, so the server starts once per test class, before any activity
        // is built.
        StandInServer.start(80);
    }

    @After
    public void tearDownService() {
        // Runs after every test, whether it passed or failed.
        BibleService.destroy();
    }

    protected EBibliaHomeActivity startApp() {
        // setup drives the activity through create, start, resume and visible, as a launcher start
        // would.
        controller = Robolectric.buildActivity(EBibliaHomeActivity.class).setup();
        activity = controller.get();
        // The menu may be filled after setup returns, so its count is polled rather than read
        // once.
        waitFor("home menu", () -> menuGrid() != null && menuGrid().getCount() > 0);
        return activity;
    }

    /** Installs modules as a user does in Settings [9]: ticks them in the list, presses download, waits for the list. */
    protected void install(String... names) {
        tapMenu(9);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expList_available_items);
        waitFor("module list", () -> list.getExpandableListAdapter() != null);
        for (String name : names) {
            // settingsRow with tick true both proves the module is listed and ticks its box, so a
            // missing name fails here before the download starts.
            assertTrue(name + " listed", settingsRow(name, true) != null);
        }
        activity.findViewById(R.id.btn_settings_download).performClick();
        // Done only when no download is running and every named module's entity reports
        // downloaded; the entities are looked up again on each pass.
        waitFor("download of " + String.join(",", names), () -> {
            if (DownloadService.DOWNLOAD_IN_PROGRESS) {
                return false;
            }
            for (String name : names) {
                ContentEntity e = settingsEntity(name);
                if (e == null || !e.downloaded) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The Settings row of a module, drawn as the list draws it; ticked when asked. */
    protected View settingsRow(String name, boolean tick) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expList_available_items);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                ContentEntity e = (ContentEntity) a.getChild(g, c);
                if (e != null && e.name.equals(name)) {
                    // A null convertView gives a freshly built row rather than one shown on
                    // screen.
                    View row = a.getChildView(g, c, false, null, list);
                    if (tick) {
                        ((CheckBox) row.findViewById(R.id.expList_item_btn)).setChecked(true);
                    }
                    return row;
                }
            }
        }
        // Returns null when no child in any group has this name.
        return null;
    }

    protected ContentEntity settingsEntity(String name) {
        ExpandableListAdapter a = ((ExpandableListView) activity.findViewById(R.id.expList_available_items))
                .getExpandableListAdapter();
        // The a != null test lets this be polled before the adapter exists; it returns null then.
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                ContentEntity e = (ContentEntity) a.getChild(g, c);
                if (e != null && e.name.equals(name)) {
                    return e;
                }
            }
        }
        return null;
    }

    protected GridView menuGrid() {
        return (GridView) activity.findViewById(R.id.menuGrid);
    }

    protected int shownView() {
        return ((ViewFlipper) activity.findViewById(R.id.view_flipper_home)).getDisplayedChild();
    }

    protected void tapMenu(int position) {
        GridView grid = menuGrid();
        // The item view is built fresh and the position doubles as the id; idle then runs the work
        // the click posted.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    protected static void idle() {
        // Runs everything already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work (AsyncTasks, HTTP) goes on, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still succeeds; a timeout fails with an AssertionError naming what was awaited.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // A real sleep lets background threads make progress; the looper's clock is not
                // moved.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static boolean visible(View v) {
        // isShown also needs every ancestor to be visible, so a view in a hidden flipper child
        // counts as not visible.
        return v != null && v.isShown();
    }

    /** Fills the notes account form (Settings [9], account button) and presses Send; confirm "" logs in. */
    protected void sendAccountForm(String email, String password, String confirm, String name) {
        // Navigates only when the form is not already shown, so a second call refills the same
        // form.
        if (shownView() != EBibliaHomeActivity.VIEW_AUTHENTICATE_FOR_USER_NOTES) {
            tapMenu(9);
            activity.findViewById(R.id.btn_settings_inregistrare_online).performClick();
            idle();
        }
        ((android.widget.EditText) activity.findViewById(R.id.SignUpEmail)).setText(email);
        ((android.widget.EditText) activity.findViewById(R.id.SignUpPassword)).setText(password);
        ((android.widget.EditText) activity.findViewById(R.id.SignUpPasswordConfirm)).setText(confirm);
        ((android.widget.EditText) activity.findViewById(R.id.SignUpDisplayName)).setText(name);
        activity.findViewById(R.id.SignUpSend).performClick();
        idle();
    }

    /** The installed-books list is process state too: the next test starts as a new process would. */
    @After
    public void forgetInstalledBooks() {
        Books.installed().clear();
    }

    /** Opens the Bible [1] from the menu: first translation, first book, chapter 1, verse 1; returns its page. */
    protected WebView readFirstChapter() {
        tapMenu(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        choose(0, 0, 0);
        WebView page = (WebView) activity.findViewById(R.id.currentview);
        // The last loaded data stays null until the page's HTML has been loaded, so its presence
        // marks the rendered chapter.
        waitFor("Bible page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return page;
    }

    /** Taps book, chapter and verse (grid positions) in the chooser; then runs the delayed hand-back to the asking screen. */
    protected void choose(int book, int chapter, int verse) {
        // Each row pairs a grid id with the position to tap, in the order book, chapter, verse.
        int[][] taps = { { R.id.grid_books, book }, { R.id.grid_chapters, chapter }, { R.id.grid_verse, verse } };
        for (int[] tap : taps) {
            GridView grid = (GridView) activity.findViewById(tap[0]);
            waitFor("chooser grid", () -> {
                // Advancing the looper clock 100 ms on each poll lets the delayed steps that show
                // the next grid run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return visible(grid) && grid.getAdapter() != null && grid.getAdapter().getCount() > tap[1];
            });
            // Unlike tapMenu, this passes the adapter's real item id.
            grid.performItemClick(grid.getAdapter().getView(tap[1], null, grid), tap[1], grid.getAdapter().getItemId(tap[1]));
        }
        // Moves the clock 600 ms so the delayed hand-back runs before the caller continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Taps a chooser grid's item (position) once the grid shows it, then waits for the loading. */
    protected void tapGrid(int id, int position) {
        GridView grid = (GridView) activity.findViewById(id);
        // No clock advance here; delayed work runs later, in afterLoading.
        waitFor("chooser", () -> grid.isShown() && grid.getAdapter() != null && grid.getCount() > position);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getItemIdAtPosition(position));
        afterLoading();
    }

    /** Lets a second pass, then waits while the app shows its loading dialog (reads in the background). */
    protected static void afterLoading() {
        // One second of looper time lets delayed work run, such as showing the loading dialog,
        // before the dialog check starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        whileLoading();
    }

    /** Waits, without moving the app's clock, while the app shows its loading dialog. */
    protected static void whileLoading() {
        // True once no shown dialog is a ProgressDialog that is still showing, so if no dialog
        // ever appears this returns at once.
        waitFor("loading", () -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
    }
}
