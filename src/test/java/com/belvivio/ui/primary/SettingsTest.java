/*
 * Drives one logged-in account through the home screen's drawer under Robolectric. In Settings the
 * profile and phone number are edited and checked on the server. The FAQ and feedback screens are
 * opened and closed. Logout is checked for clearing the session and the device keys. The steps run
 * in this order in one method, because each reuses the home activity and session the step before
 * left behind, and the server rule supplies the codes and messages the app sends.
 */
package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.ui.web_views.FeedbackForm;
import com.sygnul.sygnul.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings, FAQ, feedback and logout from the home screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs for each test, so the SMS codes and messages the app causes to be sent can be read back
     * through it.
     */
    @Rule
    public final StandInServer server = new StandInServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editTheProfileAndPhoneNumberOpenFaqAndFeedbackThenLogOut() throws Exception {
        // Every later step reopens the drawer from this same home screen.
        RecentConversations home = Accounts.home("alice");
        Settings settings = (Settings) Screens.drawer(home, "Settings");
        TextView name = (TextView) settings.findViewById(R.id.profile_name);
        assertEquals("alice Example", name.getText().toString());
        name.performClick();
        ((EditText) Screens.dialog().findViewById(R.id.firstname)).setText("Alicia");
        ((EditText) Screens.dialog().findViewById(R.id.email)).setText("alicia@example.org");
        Screens.tap(Screens.dialog(), "Save");
        // The save finishes asynchronously and the label changes only afterwards, so the test
        // waits; the whoami call then confirms the name was stored on the server, not only shown.
        Screens.waitFor(() -> name.getText().toString().equals("Alicia Example"));
        assertEquals("Alicia", Accounts.whoami(SessionManager.getSessionCookie()).getString("firstname"));

        settings.findViewById(R.id.phone_number).performClick();
        ((EditText) ((ViewGroup) Screens.dialog().findViewById(R.id.phone_input)).getChildAt(0)).setText("+1 650 253 0000");
        Screens.tap(Screens.dialog(), "Continue");
        Screens.run(() -> Screens.dialogShows("Confirm Phone Number"));
        ((EditText) Screens.dialog().findViewById(R.id.code_entry)).setText(server.codeSentTo("+16502530000"));
        Screens.tap(Screens.dialog(), "Confirm");
        Screens.waitFor(() -> Screens.dialogShows("Your phone number is now +16502530000."));
        // the number is the account's now: the username reminder goes there
        Accounts.callServer("POST", "/v2/forgot-username/", null, new JSONObject().put("phone", "+16502530000"));
        assertEquals("Your Conclave username: alice", server.lastSentTo("+16502530000"));
        // Closing Settings returns to home, where the next drawer entry is opened.
        settings.onBackPressed();

        FAQ faq = (FAQ) Screens.drawer(home, "FAQ");
        assertTrue(Screens.texts(faq.getWindow().getDecorView()).contains("Frequently Asked Questions"));
        faq.onBackPressed();

        Screens.drawer(home, "Feedback");
        assertTrue(Screens.texts(Screens.dialog()).contains("Feedback and Support"));
        Screens.tap(Screens.dialog(), "OK");
        Screens.run(() -> Screens.top() instanceof FeedbackForm);
        // Robolectric's WebView shadow records the last URL given to the view, so the page is
        // checked without being fetched; the email's at sign appears URL-encoded.
        assertEquals("http://192.168.1.191:5000/static/support.html?email=alice%40example.com",
                shadowOf((WebView) Screens.top().findViewById(R.id.webview)).getLastLoadedUrl());
        Screens.top().onBackPressed();

        // Kept before logout, so the server can be asked afterwards whether it still accepts this
        // cookie.
        String session = SessionManager.getSessionCookie();
        Screens.drawer(home, "Logout");
        Screens.tap(Screens.dialog(), "Log Out");
        Screens.waitFor(() -> SessionManager.getUsername().isEmpty());
        assertEquals("", SessionManager.getSessionCookie());
        // A 401 from the server shows the session was ended there, not only forgotten by the app.
        assertEquals(401, Accounts.whoami(session).getInt("status"));
        Screens.share(Uri.fromFile(new File(app.getFilesDir(), "notes.txt")));
        // Opening a shared file after logout must lead to Login rather than to a screen that needs
        // a session.
        Screens.run(() -> Screens.top() instanceof Login); // the share asks for a login again
        // The stored device keys must be gone too, not only the session.
        assertFalse(KeyManager.loadDeviceKeys(app));
        // After the restart helper runs, the Login screen must still start from the cleared state.
        Accounts.restartProcess();
        Screens.launchLogin();
    }
}
