/*
 * Exercises the sign-up and login form of the user-notes screen. assertError clears earlier
 * dialogs, submits the four fields and compares the latest alert's message with the expected
 * string. A successful submit must lead to the notes control screen and leave a session id in
 * ContentDao. A refused login must leave neither a session nor a saved email behind.
 */
package net.jalrenex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import net.jalrenex.AppTestBase;
import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.db.ContentDao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AuthenticateFragmentTest extends AppTestBase {

    @Before
    public void resetFlags() {
        // These static flags outlive a test in the same sandbox, so each test starts with both
        // cleared.
        Constants.ALREADY_TOASTED = false;
        Constants.FROM_AUTHENTICATE_SCREEN = false;
    }

    @Test
    public void formShowsItsErrorsThenSignsUp() {
        startApp();
        assertError(R.string.no_email, "", "", "", "");
        assertEquals(EBibliaHomeActivity.VIEW_AUTHENTICATE_FOR_USER_NOTES, shownView());
        // Each case fills in only what the earlier checks need, so the messages show the order of
        // validation: email present, email shape, password, matching confirmation, then display
        // name.
        assertError(R.string.invalid_email, "ann@", "pw", "", "");
        assertError(R.string.password_missing, "ann@example.org", "", "", "");
        assertError(R.string.password_error, "ann@example.org", "pw", "pw2", "Ann");
        assertError(R.string.display_name_missing, "ann@example.org", "pw", "pw", "");
        sendAccountForm("ann@example.org", "pw", "pw", "Ann");
        waitFor("control screen", () -> shownView() == EBibliaHomeActivity.VIEW_USER_NOTES_CONTROL);
        assertTrue(new ContentDao(activity).getSessionId().length() > 0);
    }

    @Test
    public void wrongPasswordIsRefusedThenTheRightOneLogsIn() {
        startApp();
        sendAccountForm("bob@example.org", "secret", "secret", "Bob");
        waitFor("control screen", () -> shownView() == EBibliaHomeActivity.VIEW_USER_NOTES_CONTROL);
        // Stopping sync and confirming ends the session, which brings back the form for the login
        // attempts below.
        activity.findViewById(R.id.StopSyncControl).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ShadowAlertDialog.reset();
        // With confirmation and name left empty, the form is sent as a login to the account
        // created above.
        sendAccountForm("bob@example.org", "guess", "", "");
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wrong password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(EBibliaHomeActivity.VIEW_AUTHENTICATE_FOR_USER_NOTES, shownView());
        // The refused login stores no session id.
        assertEquals("", new ContentDao(activity).getSessionId());
        // nothing left for the next start to retry with
        assertEquals("", activity.getSharedPreferences("EBIBLIA_SETTTINGS", 0).getString("USER_NOTES_EMAIL", ""));

        // The same account with its real password then reaches the control screen.
        sendAccountForm("bob@example.org", "secret", "", "");
        waitFor("control screen", () -> shownView() == EBibliaHomeActivity.VIEW_USER_NOTES_CONTROL);
    }

    private void assertError(int message, String email, String password, String confirm, String name) {
        ShadowAlertDialog.reset();
        sendAccountForm(email, password, confirm, name);
        assertEquals(activity.getString(message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
