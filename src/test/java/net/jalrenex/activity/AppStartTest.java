/*
 * Checks the app's first start under Robolectric. After startApp, the bundled database ebiblia_CNT
 * exists and the home grid shows ten entries whose labels match the menu_items_text array in
 * order. With nothing installed, menu entry 1 warns about missing content, while entry 9 still
 * switches to the settings view.
 */
package net.jalrenex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import net.jalrenex.AppTestBase;
import net.jalrenex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppStartTest extends AppTestBase {

    @Test
    public void firstStartCopiesRegistryAndShowsTheTenMenuEntries() {
        startApp();
        assertTrue(activity.getDatabasePath("ebiblia_CNT").exists());
        GridView grid = menuGrid();
        String[] labels = activity.getResources().getStringArray(R.array.menu_items_text);
        assertEquals(10, grid.getCount());
        for (int i = 0; i < 10; i++) {
            // Each row view is built straight from the adapter, with no recycled view, so the
            // label can be read without the grid being laid out.
            TextView text = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.MenuItemText);
            assertEquals(labels[i], text.getText().toString());
        }
    }

    @Test
    public void menuEntryWithoutContentWarnsAndSettingsOpens() {
        startApp();
        tapMenu(1);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOfAlert(warning);
        // The message is passed as the failure text, so a mismatch prints what the dialog actually
        // said.
        assertTrue(message, message.contains(activity.getString(R.string.nonexistentContent1)));
        tapMenu(9);
        assertEquals(EBibliaHomeActivity.VIEW_SETTINGS, shownView());
    }

    private static String shadowOfAlert(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }
}
