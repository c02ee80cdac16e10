package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belvivio.Screens;
import com.belvivio.api.auth.Challenge;
import com.belvivio.api.org_account.GetDevice;
import com.belvivio.api.signup.PostRegistration;
import com.belvivio.callbacks.AuthenticationCallback;
import com.belvivio.callbacks.CreateUserCallback;
import com.belvivio.key_operations.AuthenticateUser;
import com.belvivio.key_operations.CreateNewUser;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;
import com.torvanix.library.CCC;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.server.ConclaveServer;
import standin.shadows.ShadowCurl;

/** The start (J1): the launcher loads the native libraries and routes to the screen the start calls for. */
@RunWith(RobolectricTestRunner.class)
public class ConclaveMainActivityTest {

    private ConclaveServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = ConclaveServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartShowsLoginAndTheWelcomeScreenOnce() throws Exception {
        assertEquals(List.of("Login", "WelcomeScreen"), startApp(null));
        assertTrue(Screens.top() instanceof Login);
        assertNotNull(Screens.top().findViewById(R.id.username));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(WelcomeScreen.KEY_WELCOME_SCREEN, true));

        assertEquals(List.of("Login"), startApp(null));
    }

    @Test
    public void aStoredSessionGoesPastLoginAfterARestart() throws Exception {
        final String password = "correct horse battery";
        ConclaveMainActivity.setAppContext(app);
        final AtomicReference<Object> answer = new AtomicReference<>();
        new CreateNewUser("alice", password, "Alice", "Liddell", "alice@example.com", "", "", new CreateUserCallback() {
            @Override
            public void updateProgress(String msg) {
            }

            @Override
            public void error(String errMsg, PostRegistration.PostRegistrationResponse regResponse) {
                answer.set(errMsg);
            }

            @Override
            public void userCreated(CreateNewUser.UserRegistrationCryptoReturn keys) {
                answer.set(keys);
            }
        }, null);
        CreateNewUser.UserRegistrationCryptoReturn keys = (CreateNewUser.UserRegistrationCryptoReturn) await(answer);
        KeyManager.setDeviceKeys(app, keys.getEncryptedRootKey(), keys.getEncryptedSigningKey(), keys.getEncryptedMediaKey(),
                keys.getEncryptedDeviceKey(), keys.getEncryptedPasswordKey(), keys.getNormalPasswordKey(),
                CCC.ccc_decrypt_passwordkey(keys.getEncryptedPasswordKey(), password), CCC.ccc_decrypt_passwordkey(keys.getNormalPasswordKey(), password),
                keys.getRootCertificate(), keys.getSigningCertificate(), keys.getMediaCertificate(), keys.getDeviceCertificate(), "alice");
        answer.set(null);
        new AuthenticateUser("alice", new AuthenticationCallback() {
            @Override
            public void updateProgress(String msg) {
            }

            @Override
            public void userLoggedIn(Challenge.ChallengeResponse response) {
                SessionManager.setSessionDetails(app, response.getUsername(), response.getUserID(), response.getResourceID(),
                        response.getFirstname(), response.getLastname(), response.getEmail());
                answer.set(response);
            }

            @Override
            public void orgKeysFetched(GetDevice.GetDeviceResponse getDeviceResponse) {
            }

            @Override
            public void error(String errMsg, int statusCode) {
                answer.set(statusCode + " " + errMsg);
            }
        }, app);
        assertTrue(await(answer) instanceof Challenge.ChallengeResponse);

        // a new process: only the preferences are left
        ReflectionHelpers.setStaticField(KeyManager.class, "keys", null);
        ReflectionHelpers.setStaticField(KeyManager.class, "orgKeys", null);
        ReflectionHelpers.setStaticField(SessionManager.class, "currentUser", null);
        ConclaveMainActivity.setAppContext(null);
        ShadowCurl.reset();

        assertEquals(List.of("Login", "WelcomeScreen", "RecentConversations"), startApp(RecentConversations.class));
    }

    @Test
    public void theLauncherRoutesByExtrasAndLinkParameters() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.server.example/register?registrationEmail=ann%40example.com&registrationToken=t0k"));
        Intent signup = route(link);
        assertEquals(Signup.class.getName(), signup.getComponent().getClassName());
        assertEquals("ann@example.com", signup.getStringExtra("registrationEmail"));
        assertEquals("t0k", signup.getStringExtra("registrationToken"));
        assertEquals(Login.class.getName(), route(new Intent().putExtra("userID", "u1")).getComponent().getClassName());

        SessionManager.setSessionDetails(app, "ann", "u0", "a0", "Ann", "Lee", "ann@example.com");
        assertEquals(UserProfile.class.getName(), route(new Intent().putExtra("userID", "u1")).getComponent().getClassName());
        assertEquals(GroupChatList.class.getName(), route(new Intent().putExtra("sendLink", "https://x.example")).getComponent().getClassName());
        assertEquals(Devices.class.getName(), route(new Intent().putExtra("deviceName", "phone")).getComponent().getClassName());
        assertEquals(SMSConversation.class.getName(), route(new Intent().putExtra("sms_conversation_id", "7")).getComponent().getClassName());
        assertEquals(Login.class.getName(), route(new Intent().putExtra("conversation_id", "c1")).getComponent().getClassName());
    }

    /**
     * Starts the app from its launcher and each screen the screens start (as Screens.settle does) until all is quiet or
     * a screen of class stopAt is asked for, which is not started; returns the simple names of the screens asked for.
     */
    private List<String> startApp(Class<?> stopAt) throws Exception {
        List<String> asked = new ArrayList<>();
        Screens.launch();
        long deadline = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1500) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> next = asked();
            if (next.isEmpty()) {
                Thread.sleep(20);
            }
            for (Intent intent : next) {
                Class<?> screen = Class.forName(intent.getComponent().getClassName());
                asked.add(screen.getSimpleName());
                if (screen == stopAt) {
                    return asked;
                }
                Screens.start(intent);
                quietSince = System.currentTimeMillis();
            }
        }
        return asked;
    }

    /** The screen the launcher, started with the given intent, asks for first. */
    private Intent route(Intent intent) throws Exception {
        Robolectric.buildActivity(ConclaveMainActivity.class, intent.setClass(app, ConclaveMainActivity.class)).setup();
        long deadline = System.currentTimeMillis() + 20000;
        List<Intent> next = new ArrayList<>();
        while (next.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = asked();
        }
        assertFalse(next.isEmpty());
        return next.get(0);
    }

    /** The screens asked for since the last call, in the order they were asked for. */
    private List<Intent> asked() {
        List<Intent> asked = new ArrayList<>();
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            asked.add(0, next);
        }
        return asked;
    }

    private static Object await(AtomicReference<Object> answer) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.get();
    }
}
