/*
 * Robolectric tests that drive the font size picker, orientation buttons and night-vision toggle
 * on settings screen [9]. They check the values stored in the SETTINGS preferences and their
 * effect on the open page or on the next start. prefs() is read straight after each click or
 * setText, so the tests need the value stored before that call returns. Tests that read a chapter
 * install KJV first.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.time.Duration;

import net.jalrenex.AppTestBase;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings [9]: font size (M4), screen orientation (M5), night vision (M6). */
public class SettingsPreferencesTest extends AppTestBase {

    @Test
    public void fontSizeIsStoredAndTheOpenPageTakesIt() {
        startApp();
        install("KJV");
        activity.onBackPressed();
        // The page is kept so the test can check that it takes the new size while it stays open
        // behind the settings screen.
        WebView page = readFirstChapter();
        activity.onBackPressed();
        tapMenu(9);
        activity.findViewById(R.id.increment).performClick();
        // One + press gives 13 in both the stored preference and the open WebView.
        assertEquals(13, prefs().getInt("FONT_SIZE", 0));
        assertEquals(13, page.getSettings().getDefaultFontSize());
    }

    @Test
    public void fontSizePickerStopsAt40And10() {
        startApp();
        // Stored before the screen opens, so the picker starts at its top value.
        prefs().edit().putInt("FONT_SIZE", 40).commit();
        tapMenu(9);
        EditText shown = (EditText) activity.findViewById(R.id.number_picker_input);
        // + at 40 leaves the value at 40.
        activity.findViewById(R.id.increment).performClick();
        assertEquals("40", shown.getText().toString());
        // Unbounded, 31 presses from 40 would reach 9. The picker must stop at 10.
        for (int i = 0; i < 31; i++) {
            activity.findViewById(R.id.decrement).performClick();
        }
        assertEquals("10", shown.getText().toString());
        assertEquals(10, prefs().getInt("FONT_SIZE", 0));
    }

    @Test
    public void orientationIsStoredAndAppliedOnTheNextStart() {
        startApp();
        tapMenu(9);
        activity.findViewById(R.id.settings_orientation_portrait).performClick();
        assertEquals("PORTRAIT", prefs().getString("ORIENTATION", null));
        activity.findViewById(R.id.settings_orientation_auto).performClick();
        assertEquals("AUTO", prefs().getString("ORIENTATION", null));
        activity.findViewById(R.id.settings_orientation_landscape).performClick();
        assertEquals("LANDSCAPE", prefs().getString("ORIENTATION", null));
        // The choice is only stored: the running activity keeps an unspecified orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // The new start reads LANDSCAPE and applies it.
        startApp();
        waitFor("landscape", () -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Test
    public void nightVisionAsksThenRestartsWithTheNightStyle() {
        startApp();
        install("KJV");
        ((ToggleButton) activity.findViewById(R.id.settings_night_vision)).setChecked(true);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.settings_tonightvision), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The stylesheet name, not a boolean, is what gets stored.
        assertEquals("night_mode.css", prefs().getString("NIGHT_VISION", null));
        // Confirming finishes the activity and starts the home activity again.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(EBibliaHomeActivity.class.getName(), restart.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the new activity from it
        // and takes it as the current one.
        controller = Robolectric.buildActivity(EBibliaHomeActivity.class, restart).setup();
        activity = controller.get();
        waitFor("home menu", () -> menuGrid() != null && menuGrid().getCount() > 0);
        String html = shadowOf(readFirstChapter()).getLastLoadDataWithBaseURL().data;
        // The night stylesheet's black background reaches the chapter HTML.
        assertTrue(html, html.contains("background: #000"));
    }

    @Test
    public void cancellingNightVisionRestoresTheToggle() {
        startApp();
        tapMenu(9);
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.settings_night_vision);
        toggle.setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(toggle.isChecked());
        // The default "style.css" means this passes both when the key is absent and when it holds
        // the day style.
        assertEquals("style.css", prefs().getString("NIGHT_VISION", "style.css"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fontSizeTypedWithoutKeyEventsIsStoredWithinBoundsAndACancelledHoldStops() {
        startApp();
        tapMenu(9);
        // the on-screen keyboard changes the text and sends no key events
        EditText typed = (EditText) activity.findViewById(R.id.number_picker_input);
        // setText sends no key events, yet the typed value must still be stored.
        typed.setText("25");
        assertEquals(25, prefs().getInt("FONT_SIZE", 0));
        typed.setText("99");
        // A value above the range is stored as the upper bound, 40.
        assertEquals(40, prefs().getInt("FONT_SIZE", 0));
        // 12 leaves room for the hold below to raise the value.
        typed.setText("12");
        // a held + whose touch a scrolling parent takes over ends in a cancel, not a release
        View plus = activity.findViewById(R.id.increment);
        // A long press on + starts repeated increments driven by the main looper.
        plus.performLongClick();
        // 200 ms of looper time lets a few increments run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // ACTION_CANCEL, not ACTION_UP, ends the touch here.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        int held = prefs().getInt("FONT_SIZE", 0);
        assertTrue(held > 12);
        // A further second of looper time must change nothing, which shows the repeat stopped on
        // the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(held, prefs().getInt("FONT_SIZE", 0));
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(SettingsFragment.SETTINGS, Context.MODE_PRIVATE);
    }
}
