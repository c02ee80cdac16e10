package com.belvivio.key_operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belvivio.api.auth.Challenge;
import com.belvivio.api.org_account.GetDevice;
import com.belvivio.api.signup.PostRegistration;
import com.belvivio.callbacks.AuthenticationCallback;
import com.belvivio.callbacks.CreateUserCallback;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.torvanix.library.CCC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.server.ConclaveServer;

/** Login (J3): the challenge AuthenticateUser signs with the device key of a new account is accepted by the server. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateUserTest {

    private static final String PASSWORD = "correct horse battery";

    private ConclaveServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = ConclaveServer.start();
        context = RuntimeEnvironment.getApplication();
        ConclaveMainActivity.setAppContext(context);
    }

    @After
    public void stopServer() {
        server.stop();
        ConclaveMainActivity.setAppContext(null);
    }

    @Test
    public void theDeviceKeySignsALoginChallengeTheServerAccepts() throws Exception {
        final AtomicReference<CreateNewUser.UserRegistrationCryptoReturn> created = new AtomicReference<>();
        final AtomicReference<String> failure = new AtomicReference<>();
        new CreateNewUser("alice", PASSWORD, "Alice", "Liddell", "alice@example.com", "", "", new CreateUserCallback() {
            @Override
            public void updateProgress(String msg) {
            }

            @Override
            public void error(String errMsg, PostRegistration.PostRegistrationResponse regResponse) {
                failure.set(errMsg);
            }

            @Override
            public void userCreated(CreateNewUser.UserRegistrationCryptoReturn keys) {
                created.set(keys);
            }
        }, null);
        waitFor(() -> created.get() != null || failure.get() != null);
        assertNull(failure.get());

        CreateNewUser.UserRegistrationCryptoReturn keys = created.get();
        KeyManager.setDeviceKeys(context, keys.getEncryptedRootKey(), keys.getEncryptedSigningKey(), keys.getEncryptedMediaKey(),
                keys.getEncryptedDeviceKey(), keys.getEncryptedPasswordKey(), keys.getNormalPasswordKey(),
                CCC.ccc_decrypt_passwordkey(keys.getEncryptedPasswordKey(), PASSWORD), CCC.ccc_decrypt_passwordkey(keys.getNormalPasswordKey(), PASSWORD),
                keys.getRootCertificate(), keys.getSigningCertificate(), keys.getMediaCertificate(), keys.getDeviceCertificate(), "alice");

        final AtomicReference<Challenge.ChallengeResponse> loggedIn = new AtomicReference<>();
        new AuthenticateUser("alice", new AuthenticationCallback() {
            @Override
            public void updateProgress(String msg) {
            }

            @Override
            public void userLoggedIn(Challenge.ChallengeResponse challengeResponse) {
                loggedIn.set(challengeResponse);
            }

            @Override
            public void orgKeysFetched(GetDevice.GetDeviceResponse getDeviceResponse) {
            }

            @Override
            public void error(String errMsg, int statusCode) {
                failure.set(statusCode + " " + errMsg);
            }
        }, context);
        waitFor(() -> loggedIn.get() != null || failure.get() != null);
        assertNull(failure.get());
        assertNotNull(loggedIn.get());
        assertEquals("alice", loggedIn.get().getUsername());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
