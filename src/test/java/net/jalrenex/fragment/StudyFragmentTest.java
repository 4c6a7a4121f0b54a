/*
 * Robolectric test of study screen [6]: a dialog picks a study and a lesson spinner picks its
 * lesson. Reopening a study must show the lesson last chosen for it. openStudy and shows wait
 * until the study WebView's last loaded HTML holds the expected text.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Spinner;

import net.jalrenex.AppTestBase;
import net.jalrenex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StudyFragmentTest extends AppTestBase {

    @Test
    public void studyChosenInDialogOpensAndItsLessonIsRemembered() {
        startApp();
        install("KJV", "STD1", "STD2");
        // Item 1 opens on its first lesson.
        openStudy(1, "Citiți Ioan 1:1-5");
        Spinner lessons = (Spinner) activity.findViewById(R.id.spinner_study_lesson);
        assertEquals("Prologul", lessons.getItemAtPosition(0));
        assertEquals("Nicodim", lessons.getItemAtPosition(2));
        lessons.setSelection(2);
        shows("Citiți Ioan 3:1-3");

        activity.findViewById(R.id.btn_study).performClick();
        openStudy(0, "Citiți Geneza 1:1-5");
        // Study 1 reopens on the lesson chosen before, not on its first one.
        openStudy(1, "Citiți Ioan 3:1-3");
        Spinner studies = (Spinner) activity.findViewById(R.id.spinner_study_books);
        // Switching study through the spinner loads that study's page.
        studies.setSelection(0);
        shows("Citiți Geneza 1:1-5");
    }

    private void openStudy(int item, String text) {
        tapMenu(6);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.select_study_book), chooser.getTitle().toString());
        chooser.clickOnItem(item);
        shows(text);
    }

    private void shows(String text) {
        waitFor(text, () -> {
            WebView web = (WebView) activity.findViewById(R.id.study_view);
            return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null
                    && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text);
        });
    }
}
