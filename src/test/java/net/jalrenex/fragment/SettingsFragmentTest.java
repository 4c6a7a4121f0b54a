/*
 * Robolectric tests of the settings module list. Each test starts the app through AppTestBase,
 * installs modules by name and then checks the expandable list, the download's progress dialog,
 * notification and wake lock, and the content database. The helpers at the bottom read the list's
 * adapter and rows, find the progress dialog opened by the download button, and raise the options
 * menu's Refresh item. Some tests change what StandInServer answers, either through the
 * standin.data system property or by stopping it. They always undo that in a finally block so the
 * change does not reach later tests.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.jalrenex.AppTestBase;
import net.jalrenex.R;
import net.jalrenex.content.BibleService;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.webservice.DownloadService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

public class SettingsFragmentTest extends AppTestBase {

    @Test
    public void listShowsTheSevenGroupsWithServedAndInstalledModulesAndRefreshReloadsIt() {
        startApp();
        install("KJV");
        // The adapter is kept so the reload can be detected later: a rebuilt list has a new
        // adapter object, which is compared by identity.
        ExpandableListAdapter a = adapter();
        String[] groups = activity.getResources().getStringArray(R.array.settings_modules);
        assertEquals(7, a.getGroupCount());
        // One module is expected per group, in group order. The one at index g must be among group
        // g's children.
        String[] served = { "KJV", "COM1", "DBIB", "STD1", "SCH1", "MED1", "CIT1an" };
        for (int g = 0; g < 7; g++) {
            assertEquals(groups[g], a.getGroup(g));
            assertTrue(served[g], names(a, g).contains(served[g]));
        }
        // KJV is both installed here and listed by the server, so the list must merge the two into
        // one row.
        assertEquals("installed and served once", 1, Collections.frequency(names(a, 0), "KJV"));
        assertTrue(tick("KJV").isChecked());
        // VDC is listed by the server but not installed, so its box stays clear.
        assertFalse(tick("VDC").isChecked());
        refresh();
        // Waits for a different adapter instance, which shows the list was rebuilt rather than
        // left as it was.
        waitFor("list reloaded", () -> adapter() != a);
        // The installed state must survive the rebuild.
        assertTrue(tick("KJV").isChecked());
    }

    @Test
    public void downloadInstallsModuleThatTheBibleScreenOpens() {
        startApp();
        install("KJV");
        assertTrue(BibleService.getInstance(activity).getContentDao().checkInstalledContent(0));
        ProgressDialog progress = null;
        // Scans every dialog shown so far and keeps the last ProgressDialog titled Download,
        // because other dialogs may have been shown after it.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && "Download".equals(shadowOf(d).getTitle())) {
                progress = (ProgressDialog) d;
            }
        }
        assertTrue("download progress shown", progress != null);
        // The download has ended, so its progress dialog must already be dismissed.
        assertFalse(progress.isShowing());
        // The wake lock held during the download must be released once it ends.
        assertFalse("screen lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Download completed!", notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(tick("KJV").isChecked());
        // An installed module's box is ticked and disabled, so it cannot be unticked here.
        assertFalse(tick("KJV").isEnabled());
        // the Bible [1]: pick the translation, then Genesis 1:1 in the chooser
        tapMenu(1);
        AlertDialog translations = ShadowAlertDialog.getLatestAlertDialog();
        // The translation chooser lists the newly installed KJV at position 0.
        assertEquals("KJV - King James Version (sample)", translations.getListView().getAdapter().getItem(0));
        shadowOf(translations).clickOnItem(0);
        // Each grid appears only after the previous pick, so each one is waited for before its
        // first cell is clicked. Picking cell 0 three times gives book, chapter and verse.
        for (int id : new int[] { R.id.grid_books, R.id.grid_chapters, R.id.grid_verse }) {
            GridView grid = (GridView) activity.findViewById(id);
            waitFor("chooser", () -> visible(grid) && grid.getAdapter() != null);
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getItemIdAtPosition(0));
        }
        // The chapter is loaded as HTML data with a base URL. The test waits until that data holds
        // the verse text ending in a link.
        waitFor("Genesis 1", () -> {
            WebView page = (WebView) activity.findViewById(R.id.currentview);
            return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null
                    && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(">beginning</a>");
        });
    }

    @Test
    public void bibleInstalledLaterIsOfferedAtOnceOnTheBibleAndSearchScreens() {
        // VDC is installed and a chapter read first, so the Bible and search screens are built
        // with one translation. KJV, installed after that, must show on them without a restart.
        startApp();
        install("VDC");
        readFirstChapter();
        tapMenu(2);
        install("KJV");
        tapMenu(2);
        // Two entries: VDC and the later KJV.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_translation)).getAdapter().getCount());
        tapMenu(1);
        // Opens the Bible screen's translation dialog, whose list must also hold both.
        activity.findViewById(R.id.btn_spinner_btranslation).performClick();
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        startApp();
        tapMenu(9);
        waitFor("module list", () -> adapter() != null);
        // Cancel while the download waits behind another background task
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ProgressDialog progress = startDownload("KJV");
        progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        // Runs the cancel's main-thread work while the download is still queued.
        idle();
        // Releases the executor; the download task then runs and must see that it was cancelled.
        busy.countDown();
        waitFor("download stopped", () -> !DownloadService.DOWNLOAD_IN_PROGRESS);
        assertEquals("EBiblia download canceled.", notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        assertFalse("screen lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
        // A cancelled download must leave nothing installed.
        assertFalse(BibleService.getInstance(activity).getContentDao().checkInstalledContent(0));
        // Cancel pressed as the download ends: the next download still runs
        waitFor("list reloaded", () -> settingsEntity("KJV") != null);
        progress = startDownload("KJV");
        // Polls up to 1000 × 20 ms = 20 s for the background download to clear its flag. Cancel is
        // then pressed on the dialog that is still shown.
        for (int i = 0; DownloadService.DOWNLOAD_IN_PROGRESS && i < 1000; i++) {
            Thread.sleep(20); // the main looper does not run: the dialog is still shown
        }
        progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        // A later install must still complete, so the late cancel may not leave the service in a
        // state that blocks it.
        install("VDC");
    }

    @Test
    public void deleteButtonRemovesModule() {
        startApp();
        install("KJV", "VDC");
        // the first Bible is the default one, which has no delete button
        settingsRow("VDC", false).findViewById(R.id.delete_item_btn).performClick();
        assertEquals("Content deleted.", ShadowToast.getTextOfLatestToast());
        // VDC stays listed because the server still offers it, but it is marked as not downloaded.
        waitFor("list reloaded", () -> settingsEntity("VDC") != null && !settingsEntity("VDC").downloaded);
        // Only KJV is left in the installed translation list.
        assertEquals(1, BibleService.getInstance(activity).getContentDao().loadBibleTranslationList().length);
        // The module's own database file is removed as well.
        assertFalse(activity.getDatabasePath("ebiblia_BIBLE_VDC").exists());
    }

    @Test
    public void higherServerVersionIsDownloadedAgainOnStart() throws Exception {
        startApp();
        install("KJV");
        // A temp copy of the server's KJV.sql with its version header raised to 2. standin.data
        // points the server at this copy.
        Path data = Files.createTempDirectory("standin-data");
        String kjv = new String(Files.readAllBytes(Paths.get("stubs/server/data/KJV.sql")), StandardCharsets.UTF_8);
        Files.write(data.resolve("KJV.sql"), kjv.replace("-- version: 1", "-- version: 2").getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", data.toString());
        try {
            // a day later the app starts again
            activity.getSharedPreferences("EBIBLIA_SETTTINGS", 0).edit().putLong("last_check_time", 1).commit();
            startApp();
            // The update check downloads KJV again. The test waits until that download has ended
            // and the stored version reads 2.
            waitFor("KJV version 2", () -> !DownloadService.DOWNLOAD_IN_PROGRESS && installedKjvVersion() == 2);
        } finally {
            System.clearProperty("standin.data");
        }
        // The new version replaces the old row instead of adding a second KJV.
        assertEquals(1, BibleService.getInstance(activity).getContentDao().loadBibleTranslationList().length);
    }

    @Test
    public void serverDownShowsTheLocalListWithAnErrorToast() throws Exception {
        startApp();
        install("KJV");
        StandInServer.stop();
        try {
            ExpandableListAdapter a = adapter();
            refresh();
            waitFor("list reloaded", () -> adapter() != a);
        } finally {
            // Restarted on port 80 in finally, so the server is back up even if the wait times
            // out.
            StandInServer.start(80);
        }
        assertEquals("No internet connection!", ShadowToast.getTextOfLatestToast());
        // With no server list, only the locally installed KJV is shown, and the other six groups
        // stay empty.
        assertEquals(Collections.singletonList("KJV"), names(adapter(), 0));
        for (int g = 1; g < 7; g++) {
            assertEquals(0, adapter().getChildrenCount(g));
        }
    }

    @Test
    public void moduleTheServerDoesNotHaveIsADownloadErrorNotLowDiskSpace() throws Exception {
        startApp();
        tapMenu(9);
        waitFor("module list", () -> adapter() != null);
        // the server lost the module after listing it: its file answers 404
        System.setProperty("standin.data", Files.createTempDirectory("standin-data").toString());
        try {
            ProgressDialog progress = startDownload("KJV");
            // the download thread clears the flag before it posts the warning
            waitFor("download ended with a warning", () -> !DownloadService.DOWNLOAD_IN_PROGRESS
                    && ShadowAlertDialog.getLatestAlertDialog() != progress);
        } finally {
            System.clearProperty("standin.data");
        }
        // A module file missing on the server must be reported as a failed download.
        assertEquals("Download failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Ticks the module and presses download; returns the download's progress dialog. */
    private ProgressDialog startDownload(String name) {
        // true ticks the row's box (see the Javadoc above).
        settingsRow(name, true);
        activity.findViewById(R.id.btn_settings_download).performClick();
        // The download button is expected to open the progress dialog last. The cast fails if some
        // other dialog came after it.
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns 0 when KJV is not installed, so a wait on version 2 simply keeps polling.
     */
    private int installedKjvVersion() {
        for (ContentEntity e : BibleService.getInstance(activity).getContentDao().loadBibleTranslationList()) {
            if (e.name.equals("KJV")) {
                return e.version;
            }
        }
        return 0;
    }

    /**
     * Null until the settings list view exists, which the waits on adapter() != null rely on.
     */
    private ExpandableListAdapter adapter() {
        return ((ExpandableListView) activity.findViewById(R.id.expList_available_items)).getExpandableListAdapter();
    }

    /**
     * Child names in adapter order. Duplicates are kept so Collections.frequency can count them.
     */
    private static List<String> names(ExpandableListAdapter a, int group) {
        List<String> names = new ArrayList<String>();
        for (int c = 0; c < a.getChildrenCount(group); c++) {
            names.add(((ContentEntity) a.getChild(group, c)).name);
        }
        return names;
    }

    private CheckBox tick(String name) {
        return (CheckBox) settingsRow(name, false).findViewById(R.id.expList_item_btn);
    }

    /**
     * The download's notifications are read under id 1.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** The options menu as the activity builds it, then its Refresh item. */
    private void refresh() {
        // The PopupMenu only supplies an empty Menu. The activity fills it through
        // onCreatePanelMenu, as it would for the options panel, and the Refresh item is dispatched
        // through onMenuItemSelected.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ("Refresh".equals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        }
    }
}
