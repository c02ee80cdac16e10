/*
 * Starts the launcher under Robolectric with the server rule and checks which screens it asks for,
 * recorded by Screens.asked, rather than only the one on top. startApp lists every screen asked
 * for between a launch and the point when nothing is left to run, and route takes only the first
 * screen asked for after a launch with a given intent. With no session stored, intents that need
 * an account go to Login; once setSessionDetails stores one, the same extras reach their own
 * screens.
 */
package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher loads the native libraries and routes to the screen the start calls for. */
@RunWith(RobolectricTestRunner.class)
public class ConclaveMainActivityTest {

    @Rule
    public final StandInServer server = new StandInServer(false);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartShowsLoginAndTheWelcomeScreenOnce() throws Exception {
        // The first launch asks for Login, then WelcomeScreen, which stores false for its key; the
        // default of true means a missing key fails.
        assertEquals(List.of("Login", "WelcomeScreen"), startApp());
        assertTrue(Screens.top() instanceof Login);
        assertNotNull(Screens.top().findViewById(R.id.username));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(WelcomeScreen.KEY_WELCOME_SCREEN, true));

        // A second launch sees the flag and asks for Login alone.
        assertEquals(List.of("Login"), startApp());
    }

    @Test
    public void aStoredSessionGoesPastLoginAfterARestart() throws Exception {
        ConclaveMainActivity.setAppContext(app);
        Accounts.logIn(Accounts.register("alice"), "alice");
        // Logging in before the restart leaves a session in the preferences for the launcher to
        // find.
        Accounts.restartProcess(); // a new process: only the preferences are left

        // With that session the launcher goes past Login and WelcomeScreen to RecentConversations.
        assertEquals(List.of("Login", "WelcomeScreen", "RecentConversations"), startApp());
    }

    @Test
    public void theLauncherRoutesByExtrasAndLinkParameters() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.server.example/register?registrationEmail=ann%40example.com&registrationToken=t0k"));
        Intent signup = route(link);
        assertEquals(Signup.class.getName(), signup.getComponent().getClassName());
        // The %40 in the link parameter comes out decoded as @.
        assertEquals("ann@example.com", signup.getStringExtra("registrationEmail"));
        assertEquals("t0k", signup.getStringExtra("registrationToken"));
        // Without a session a userID extra lands on Login.
        assertEquals(Login.class.getName(), route(new Intent().putExtra("userID", "u1")).getComponent().getClassName());

        SessionManager.setSessionDetails(app, "ann", "u0", "a0", "Ann", "Lee", "ann@example.com");
        assertEquals(UserProfile.class.getName(), route(new Intent().putExtra("userID", "u1")).getComponent().getClassName());
        assertEquals(GroupChatList.class.getName(), route(new Intent().putExtra("sendLink", "https://x.example")).getComponent().getClassName());
        assertEquals(Devices.class.getName(), route(new Intent().putExtra("deviceName", "phone")).getComponent().getClassName());
        assertEquals(SMSConversation.class.getName(), route(new Intent().putExtra("sms_conversation_id", "7")).getComponent().getClassName());
        // A conversation_id extra still goes to Login even with a session stored.
        assertEquals(Login.class.getName(), route(new Intent().putExtra("conversation_id", "c1")).getComponent().getClassName());
    }

    /** Starts the app from its launcher and runs it until all is quiet; returns the simple names of the screens asked for. */
    private List<String> startApp() throws Exception {
        Screens.launch();
        Screens.run(null);
        List<String> names = new ArrayList<>();
        for (Intent intent : Screens.asked()) {
            String name = intent.getComponent().getClassName();
            // Keeps what follows the last dot, so a full class name ending in .Login gives Login.
            names.add(name.substring(name.lastIndexOf('.') + 1));
        }
        return names;
    }

    /** The screen the launcher, started with the given intent, asks for first. */
    private Intent route(Intent intent) throws Exception {
        // setup runs create, start and resume, so the launcher routes as in a real start.
        Robolectric.buildActivity(ConclaveMainActivity.class, intent.setClass(app, ConclaveMainActivity.class)).setup();
        List<Intent> next = new ArrayList<>();
        // addAll returns true only when at least one new request came in, which ends the wait.
        Screens.waitFor(() -> next.addAll(Screens.newlyAsked()));
        return next.get(0);
    }
}
