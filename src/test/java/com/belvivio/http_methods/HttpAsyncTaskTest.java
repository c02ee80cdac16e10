package com.belvivio.http_methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvivio.api.auth.Challenge;
import com.belvivio.api.auth.Login;
import com.belvivio.api.auth.WhoAmI;
import com.belvivio.api.signup.PostRegistration;
import com.belvivio.api.signup.PostRegistrationToken;
import com.belvivio.api.signup.PutRegistration;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.utilities.MiscUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.ConclaveServer;
import standin.shadows.ShadowCurl;

/** API requests go ConclaveHTTPClient -> HttpAsyncTask -> Curl to the server of the "local" address and back. */
@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
    private ConclaveServer server;

    @Before
    public void startServer() throws Exception {
        server = ConclaveServer.start();
        ConclaveMainActivity.setAppContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        ConclaveMainActivity.setAppContext(null);
    }

    /** Runs the main looper (onPostExecute) until the API class's callback has answered. */
    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (answer.get() == null) {
            assertTrue("no answer", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer.get();
    }

    private static String pem(KeyPair key) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(key.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    private static byte[] sign(KeyPair key, byte[] challenge) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key.getPrivate());
        signature.update(challenge);
        return signature.sign();
    }

    private static WhoAmI.WhoamiResponseObject whoAmI() throws InterruptedException {
        final AtomicReference<WhoAmI.WhoamiResponseObject> me = new AtomicReference<>();
        new WhoAmI() {
            @Override
            public void success(WhoamiResponseObject response) {
                me.set(response);
            }

            @Override
            public void error(String errorMessage) {
                fail(errorMessage);
            }
        };
        return await(me);
    }

    @Test
    public void signUpAndLoginKeepTheSessionCookie() throws Exception {
        final String email = "ann@example.com";
        final AtomicReference<String> secret = new AtomicReference<>();
        new PostRegistrationToken(email, null) {
            @Override
            public void success(PostRegistrationTokenResponse response) {
                secret.set(response.getSecret());
            }

            @Override
            public void error(String errorMessage) {
                fail(errorMessage);
            }
        };
        final AtomicReference<PostRegistration.PostRegistrationResponse> ids = new AtomicReference<>();
        new PostRegistration("ann", email, null, await(secret)) {
            @Override
            public void success(PostRegistrationResponse response) {
                ids.set(response);
            }

            @Override
            public void error(String errorMessage) {
                fail(errorMessage);
            }
        };
        PostRegistration.PostRegistrationResponse reg = await(ids);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair root = generator.generateKeyPair(), signing = generator.generateKeyPair();
        KeyPair device = generator.generateKeyPair(), media = generator.generateKeyPair();
        final AtomicReference<Boolean> created = new AtomicReference<>();
        new PutRegistration(email, null, "ann", "Ann", "Lee", new byte[0], new byte[0], new byte[0], new byte[0],
                pem(media), pem(signing), pem(device), pem(root), sign(media, reg.getMedia_challenge()),
                sign(signing, reg.getSigning_challenge()), sign(device, reg.getDevice_challenge()),
                sign(root, reg.getRoot_challenge()), new byte[0]) {
            @Override
            public void success() {
                created.set(true);
            }

            @Override
            public void error(String errorMessage) {
                fail(errorMessage);
            }
        };
        await(created);

        final String suid = MiscUtils.sha256Base64(pem(device));
        final AtomicReference<byte[]> challenge = new AtomicReference<>();
        new Login("ann", suid) {
            @Override
            public void success(byte[] response) {
                challenge.set(response);
            }

            @Override
            public void error(String errorMessage, int responseCode) {
                fail(errorMessage);
            }
        }.executeRequest();
        final AtomicReference<Challenge.ChallengeResponse> session = new AtomicReference<>();
        new Challenge("ann", sign(device, await(challenge)), suid) {
            @Override
            public void success(ChallengeResponse response) {
                session.set(response);
            }

            @Override
            public void error(String errorResponse) {
                fail(errorResponse);
            }
        }.executeRequest();
        assertEquals(reg.getUserID(), await(session).getUserID());
        assertEquals(reg.getDeviceID(), session.get().getResourceID());
        assertTrue(SessionManager.getSessionCookie().matches("session=[\\w-]{20,}"));

        // the cookie jar carries the session, and after a restart (empty jar) the cookie kept in the preferences
        assertEquals("ann", whoAmI().getUsername());
        ShadowCurl.reset();
        WhoAmI.WhoamiResponseObject me = whoAmI();
        assertEquals(reg.getUserID(), me.getUserID());
        assertEquals(reg.getDeviceID(), me.getAccountID());
    }

    @Test
    public void failuresReachTheApiClassWithTheServerMessage() throws Exception {
        final AtomicReference<String> error = new AtomicReference<>();
        new WhoAmI() {
            @Override
            public void success(WhoamiResponseObject response) {
                fail("answered without a session");
            }

            @Override
            public void error(String errorMessage) {
                error.set(errorMessage);
            }
        };
        assertEquals("Not logged in", await(error));

        // no server: the transfer fails (192.168.1.191 is never contacted) and the error carries no server message
        server.stop();
        error.set(null);
        new WhoAmI() {
            @Override
            public void success(WhoamiResponseObject response) {
                fail("answered without a server");
            }

            @Override
            public void error(String errorMessage) {
                error.set(errorMessage);
            }
        };
        assertEquals("", await(error));
    }
}
