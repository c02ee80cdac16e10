package com.belvivio.ui.primary;

import static com.belvivio.Accounts.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.shadows.ShadowCurl;

/**
 * Login and username recovery on the real screens against the stand-in server: an account registered on this
 * device as Signup does, logged out of its session with its keys kept, then the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final StandInServer server = new StandInServer();
    /**
     * Started screens are read from this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerAndLogOut() throws Exception {
        // Every test starts with alice registered on this device and logged out, with her keys
        // kept.
        Accounts.registerHere("alice");
    }

    @Test
    public void logInWithUsernameAndPasswordOnThisDevice() throws Exception {
        // The username is typed as "Alice"; it is kept as "alice", as the next assertions show.
        Intent next = logIn(Screens.launchLogin(), "Alice", PASSWORD);

        assertEquals(RecentConversations.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", SessionManager.getUsername());
        // The new cookie must belong to the same user id the session holds.
        assertEquals(SessionManager.getBaseUserID(), Accounts.whoami(SessionManager.getSessionCookie()).getString("id"));
    }

    @Test
    public void wrongPasswordIsRefusedOnTheDevice() throws Exception {
        Activity login = Screens.launchLogin();
        logIn(login, "alice", "wrong horse");

        assertTrue(Screens.texts(latestDialog().getWindow().getDecorView()).contains("Invalid password"));
        // Nothing is started after a refusal, so the user stays on the login screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // No cookie is stored: the session cookie stays an empty string.
        assertEquals("", SessionManager.getSessionCookie());
    }

    @Test
    public void logInAgainAfterTheSessionCookieIsLost() throws Exception {
        logIn(Screens.launchLogin(), "alice", PASSWORD);
        String expired = SessionManager.getSessionCookie();
        // Clearing the cookie stands for losing it; the old value is kept to compare with the new
        // one.
        SessionManager.setSessionCookie(app, "");
        ShadowCurl.reset();

        // the restarted app finds the stored session invalid (WhoAmI) and shows the login screen again
        Intent next = logIn(Screens.launchLogin(), "alice", PASSWORD);

        assertEquals(RecentConversations.class.getName(), next.getComponent().getClassName());
        // A new session is issued, not the old cookie reused.
        assertNotEquals(expired, SessionManager.getSessionCookie());
        assertEquals(SessionManager.getBaseUserID(), Accounts.whoami(SessionManager.getSessionCookie()).getString("id"));
    }

    @Test
    public void usernameRecoveryByEmail() throws Exception {
        Activity login = Screens.launchLogin();
        login.findViewById(R.id.forgot_something).performClick();
        AlertDialog forgot = (AlertDialog) latestDialog();
        // Item 0 of the list picks the username.
        forgot.getListView().setItemChecked(0, true); // "Username"
        forgot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog handles its button clicks on the main looper
        AlertDialog options = (AlertDialog) latestDialog();
        options.findViewById(R.id.email_option).performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The recovery screen is started from the intent the dialog sent.
        Activity recovery = Screens.start(shadowOf(app).getNextStartedActivity());
        assertTrue(recovery instanceof UsernameRecovery);

        List<String> sent = requestUsername(recovery, "alice@example.com");
        assertTrue(sent.toString(), sent.contains("Email Sent!"));
        String mail = server.lastSentTo("alice@example.com");
        assertTrue(mail, mail.contains("alice"));

        // The same screen is reused; requestUsername waits for a new dialog, not the one from the
        // first request.
        List<String> unknown = requestUsername(recovery, "nobody@example.com");
        assertTrue(unknown.toString(), unknown.contains("Error") && unknown.contains("No account uses this email address"));
    }

    /** Types the username and password, taps Log In; returns the screen Login starts (null if it starts none). */
    private Intent logIn(Activity login, String username, String password) throws Exception {
        Screens.logIn(login, username, password);
        // Login ends in a started screen or a dialog; peek leaves the intent for the get that
        // follows.
        Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || latestDialog() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Types the email into UsernameRecovery and taps Continue; returns the texts of the dialog that answers. */
    private List<String> requestUsername(Activity recovery, String email) throws Exception {
        // Remembered so that an answer already on screen from an earlier request does not end the
        // wait.
        final Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) recovery.findViewById(R.id.email)).setText(email);
        recovery.findViewById(R.id.process).performClick();
        Screens.waitFor(() -> latestDialog() != null && latestDialog() != before);
        return Screens.texts(latestDialog().getWindow().getDecorView());
    }

    /** The latest dialog if it is showing and is not a progress dialog. */
    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Progress dialogs are skipped so waits do not stop on the spinner that shows while work
        // is still going on.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

}
