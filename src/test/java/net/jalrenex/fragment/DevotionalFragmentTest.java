/*
 * Checks the devotional screen, menu entry 0, which has a reading-plan pane and a meditation pane.
 * It covers date picking and the plan, translation and meditation spinners. It also covers the
 * resize buttons that shift layout weights between the panes, double-tap scrolling, and the
 * warnings for menu entries whose module is missing. Modules are installed by name at the start of
 * each test, and shows polls the HTML last loaded into a pane because panes reload in the
 * background after every choice. select finds spinner items by the text they show, so the tests do
 * not depend on item order.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.jalrenex.AppTestBase;
import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.content.BibleService;
import net.jalrenex.util.DateUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DevotionalFragmentTest extends AppTestBase {

    @Test
    public void todaysReadingAndMeditationThenAnotherDate() {
        startApp();
        install("KJV", "MED1", "CIT1an");
        tapMenu(0);
        assertEquals(EBibliaHomeActivity.VIEW_DEVOTIONAL, shownView());
        // With no date picked, the plan pane shows the plan header and the meditation pane shows
        // today's date in dd.MM form.
        shows(R.id.devotional_read_text, "Plan de citire: un capitol pe zi");
        shows(R.id.devotional_read_med, "Meditația zilei " + new SimpleDateFormat("dd.MM").format(new Date()));

        pickDate(Calendar.JANUARY, 1);
        // January 1 of the current year shows both Gen 1 and Gen 2 under this plan. The date
        // button then shows DateUtil's format of that day.
        shows(R.id.devotional_read_text, "<h3>Gen 2</h3>");
        assertTrue(html(R.id.devotional_read_text).contains("<h3>Gen 1</h3>"));
        shows(R.id.devotional_read_med, "Meditația zilei 01.01");
        Date jan1 = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.JANUARY, 1).getTime();
        assertEquals(DateUtil.format(jan1), ((Button) activity.findViewById(R.id.btn_devotional_date)).getText());
    }

    @Test
    public void planTranslationAndMeditationSpinnersReloadTheirPane() {
        startApp();
        install("KJV", "NTBIO", "MED1", "MED2", "CIT1an", "CIT2dinVtsiNt");
        tapMenu(0);
        pickDate(Calendar.JANUARY, 2);
        shows(R.id.devotional_read_med, "Meditația zilei 02.01");
        // the plan of two places a day: Genesis 2:1-3, then John 2
        select(R.id.spinner_citire, "Vechiul și Noul");
        shows(R.id.devotional_read_text, "<h3>John 2</h3>");
        // The Genesis verse of the day stays on the same page as John 2.
        assertTrue(html(R.id.devotional_read_text).contains("1_Gen_2_3"));
        // the interlinear text has no Genesis and only John 2:1
        select(R.id.spinner_translation, "NTBIO");
        shows(R.id.devotional_read_text, "43_Ioan_2_1");
        select(R.id.btn_carte, "Gânduri");
        // Changing the meditation spinner reloads only the meditation pane, whose heading uses the
        // other book's wording.
        shows(R.id.devotional_read_med, "Gândul zilei 02.01");
    }

    @Test
    public void chosenTranslationMeditationAndPlanStayWhenAnotherBibleIsInstalled() throws Exception {
        startApp();
        install("KJV", "NTBIO", "MED1", "MED2", "CIT1an", "CIT2dinVtsiNt");
        tapMenu(0);
        select(R.id.spinner_translation, "NTBIO");
        select(R.id.btn_carte, "Gânduri");
        select(R.id.spinner_citire, "Vechiul și Noul");
        shows(R.id.devotional_read_med, "Gândul zilei");
        // Installing another Bible and reopening the screen must keep every choice. BibleService
        // still holds the chosen Bible, meditation and plan metadata, and the spinner still
        // selects NTBIO.
        install("VDC");
        tapMenu(0);
        afterLoading();
        BibleService service = BibleService.getInstance(activity);
        assertEquals("NTBIO", service.getBibleMetaData().name);
        assertEquals("MED2", service.getMedMetaData().name);
        assertEquals("CIT2dinVtsiNt", service.getReadMetaData().name);
        assertEquals("NTBIO", ((Spinner) activity.findViewById(R.id.spinner_translation)).getSelectedItem());
    }

    @Test
    public void resizeButtonsMaximiseAndRestoreInPortraitAndDoubleTapScrolls() {
        openWithAllModules();
        View read = activity.findViewById(R.id.layout_read);
        View med = activity.findViewById(R.id.layout_med);
        Button readButton = (Button) activity.findViewById(R.id.resize_devotional_read_text_btn);
        // Maximising the reading pane sets weights 2 and 0 and swaps the button background to
        // min_btn. A second click restores 1 and 1 with a bottom margin of 6 between the panes.
        readButton.performClick();
        assertPanes(read, 2, med, 0);
        assertEquals(R.drawable.min_btn, shadowOf(readButton.getBackground()).getCreatedFromResId());
        readButton.performClick();
        assertPanes(read, 1, med, 1);
        assertEquals(6, ((LinearLayout.LayoutParams) read.getLayoutParams()).bottomMargin);
        activity.findViewById(R.id.resize_devotional_read_med_btn).performClick();
        assertPanes(read, 0, med, 2);

        // The flag is cleared before the first double tap. That tap then loads pageScroll() and
        // the second loads stopScroll(), so double taps toggle the scrolling.
        Constants.DEVOTIONAL_TEXT_SCROLLING = false;
        WebView text = (WebView) activity.findViewById(R.id.devotional_read_text);
        doubleTap(text);
        assertEquals("javascript:pageScroll()", shadowOf(text).getLastLoadedUrl());
        doubleTap(text);
        assertEquals("javascript:stopScroll()", shadowOf(text).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "land")
    public void resizeButtonsMaximiseAndRestoreInLandscape() {
        openWithAllModules();
        View read = activity.findViewById(R.id.layout_read);
        View med = activity.findViewById(R.id.layout_med);
        activity.findViewById(R.id.resize_devotional_read_med_btn).performClick();
        assertPanes(read, 0, med, 2);
        // In landscape the gap between the panes is a left margin on the meditation pane. It is 0
        // while that pane is maximised and 6 once both panes share the space again.
        assertEquals(0, ((LinearLayout.LayoutParams) med.getLayoutParams()).leftMargin);
        activity.findViewById(R.id.resize_devotional_read_text_btn).performClick();
        assertPanes(read, 1, med, 1);
        assertEquals(6, ((LinearLayout.LayoutParams) med.getLayoutParams()).leftMargin);
    }

    @Test
    public void entriesWithoutTheirModuleWarn() {
        startApp();
        install("KJV", "CIT1an");
        // Back returns to the menu first. Each of entries 0, 3, 4, 5 and 6 must then raise the
        // nonexistentContent1 dialog and leave the menu shown, because only a Bible and a reading
        // plan are installed.
        activity.onBackPressed();
        for (int entry : new int[] {0, 3, 4, 5, 6}) {
            tapMenu(entry);
            String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(entry + ": " + message, message.startsWith(activity.getString(R.string.nonexistentContent1)));
            assertEquals(EBibliaHomeActivity.VIEW_MENU, shownView());
        }
    }

    private void openWithAllModules() {
        startApp();
        install("KJV", "MED1", "CIT1an");
        tapMenu(0);
        shows(R.id.devotional_read_med, "Meditația zilei");
    }

    /**
     * Sets the month and day in the current year through the picker and confirms with its positive
     * button. idle lets the panes start their reload.
     */
    private void pickDate(int month, int day) {
        activity.findViewById(R.id.btn_devotional_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR), month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the spinner item whose shown name contains the text. */
    private void select(int spinnerId, String text) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().contains(text)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        // Failing here names the missing text, rather than letting a later wait time out.
        throw new AssertionError(text + " not in the spinner");
    }

    /**
     * Weights are compared with a delta of 0, so they must match exactly.
     */
    private static void assertPanes(View read, float readWeight, View med, float medWeight) {
        assertEquals(readWeight, ((LinearLayout.LayoutParams) read.getLayoutParams()).weight, 0);
        assertEquals(medWeight, ((LinearLayout.LayoutParams) med.getLayoutParams()).weight, 0);
    }

    /**
     * Sends two down-up pairs at the same point, 100 ms apart, each press lasting 20 ms, so they
     * form a double tap. idle then runs whatever the gesture posts.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        idle();
    }

    private void shows(int webViewId, String text) {
        waitFor(text, () -> html(webViewId).contains(text));
    }

    /**
     * Returning an empty string before any load lets the contains-based polls keep waiting instead
     * of failing on null.
     */
    private String html(int webViewId) {
        WebView web = (WebView) activity.findViewById(webViewId);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
