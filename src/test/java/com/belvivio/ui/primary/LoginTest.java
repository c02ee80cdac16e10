package com.belvivio.ui.primary;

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

import com.belvivio.Screens;
import com.belvivio.api.signup.PostRegistration;
import com.belvivio.callbacks.CreateUserCallback;
import com.belvivio.key_operations.CreateNewUser;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.KeyRecovery;
import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;
import com.torvanix.library.CCC;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.ConclaveServer;
import standin.shadows.ShadowCurl;

/**
 * Login (J3) and username recovery (J5) on the real screens against the stand-in server: an account registered on this
 * device as Signup does, logged out of its session with its keys kept, then the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String PASSWORD = "correct horse battery";

    private ConclaveServer server;
    private Application app;

    @Before
    public void registerAndLogOut() throws Exception {
        server = ConclaveServer.start();
        app = RuntimeEnvironment.getApplication();
        ConclaveMainActivity.setAppContext(app);
        final AtomicReference<CreateNewUser.UserRegistrationCryptoReturn> created = new AtomicReference<>();
        new CreateNewUser("alice", PASSWORD, "Alice", "Liddell", "alice@example.com", "", "", new CreateUserCallback() {
            @Override
            public void updateProgress(String msg) {
            }

            @Override
            public void error(String errMsg, PostRegistration.PostRegistrationResponse regResponse) {
                throw new AssertionError(errMsg);
            }

            @Override
            public void userCreated(CreateNewUser.UserRegistrationCryptoReturn keys) {
                created.set(keys);
            }
        }, null);
        waitFor(() -> created.get() != null);
        CreateNewUser.UserRegistrationCryptoReturn keys = created.get();
        KeyManager.setDeviceKeys(app, keys.getEncryptedRootKey(), keys.getEncryptedSigningKey(), keys.getEncryptedMediaKey(),
                keys.getEncryptedDeviceKey(), keys.getEncryptedPasswordKey(), keys.getNormalPasswordKey(),
                CCC.ccc_decrypt_passwordkey(keys.getEncryptedPasswordKey(), PASSWORD), CCC.ccc_decrypt_passwordkey(keys.getNormalPasswordKey(), PASSWORD),
                keys.getRootCertificate(), keys.getSigningCertificate(), keys.getMediaCertificate(), keys.getDeviceCertificate(), "alice");
        KeyRecovery.systemKeyBackup(KeyManager.getKeys(), "alice", true);
        // logged out: no session, the device keys stay
        SessionManager.setSessionCookie(app, "");
        SessionManager.setSessionDetails(app, "", "", "", "", "", "");
    }

    @After
    public void stopServer() {
        server.stop();
        ConclaveMainActivity.setAppContext(null);
    }

    @Test
    public void logInWithUsernameAndPasswordOnThisDevice() throws Exception {
        Intent next = logIn(launchLogin(), "Alice", PASSWORD);

        assertEquals(RecentConversations.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", SessionManager.getUsername());
        assertEquals(SessionManager.getBaseUserID(), sessionUserID(SessionManager.getSessionCookie()));
    }

    @Test
    public void wrongPasswordIsRefusedOnTheDevice() throws Exception {
        Activity login = launchLogin();
        logIn(login, "alice", "wrong horse");

        assertTrue(Screens.texts(latestDialog().getWindow().getDecorView()).contains("Invalid password"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", SessionManager.getSessionCookie());
    }

    @Test
    public void logInAgainAfterTheSessionCookieIsLost() throws Exception {
        logIn(launchLogin(), "alice", PASSWORD);
        String expired = SessionManager.getSessionCookie();
        SessionManager.setSessionCookie(app, "");
        ShadowCurl.reset();

        // the restarted app finds the stored session invalid (WhoAmI) and shows the login screen again
        Intent next = logIn(launchLogin(), "alice", PASSWORD);

        assertEquals(RecentConversations.class.getName(), next.getComponent().getClassName());
        assertNotEquals(expired, SessionManager.getSessionCookie());
        assertEquals(SessionManager.getBaseUserID(), sessionUserID(SessionManager.getSessionCookie()));
    }

    @Test
    public void usernameRecoveryByEmail() throws Exception {
        Activity login = launchLogin();
        login.findViewById(R.id.forgot_something).performClick();
        AlertDialog forgot = (AlertDialog) latestDialog();
        forgot.getListView().setItemChecked(0, true); // "Username"
        forgot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog handles its button clicks on the main looper
        AlertDialog options = (AlertDialog) latestDialog();
        options.findViewById(R.id.email_option).performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity recovery = Screens.start(shadowOf(app).getNextStartedActivity());
        assertTrue(recovery instanceof UsernameRecovery);

        List<String> sent = requestUsername(recovery, "alice@example.com");
        assertTrue(sent.toString(), sent.contains("Email Sent!"));
        String[] mail = server.outbox().get(server.outbox().size() - 1);
        assertEquals("alice@example.com", mail[0]);
        assertTrue(mail[1], mail[1].contains("alice"));

        List<String> unknown = requestUsername(recovery, "nobody@example.com");
        assertTrue(unknown.toString(), unknown.contains("Error") && unknown.contains("No account uses this email address"));
    }

    /** The launcher, run until the Login screen shows its fields. */
    private Activity launchLogin() throws Exception {
        Screens.launch();
        Screens.settle(20000);
        final Activity login = Screens.top();
        assertTrue(String.valueOf(login), login instanceof Login);
        waitFor(() -> login.findViewById(R.id.username) != null);
        return login;
    }

    /** Types the username and password, taps Log In; returns the screen Login starts (null if it starts none). */
    private Intent logIn(Activity login, String username, String password) throws Exception {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.process).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || latestDialog() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Types the email into UsernameRecovery and taps Continue; returns the texts of the dialog that answers. */
    private List<String> requestUsername(Activity recovery, String email) throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) recovery.findViewById(R.id.email)).setText(email);
        recovery.findViewById(R.id.process).performClick();
        waitFor(() -> latestDialog() != null && latestDialog() != before);
        return Screens.texts(latestDialog().getWindow().getDecorView());
    }

    /** The latest dialog if it is showing and is not a progress dialog. */
    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** The user id of the server session that this cookie carries. */
    private String sessionUserID(String cookie) throws Exception {
        HttpURLConnection whoami = (HttpURLConnection) new URL("http://" + server.address() + "/v2/whoami/").openConnection();
        whoami.setRequestProperty("Cookie", cookie);
        return new JSONObject(new String(whoami.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("id");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
