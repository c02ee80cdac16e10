package com.belvivio.http_methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.api.auth.Challenge;
import com.belvivio.api.auth.WhoAmI;
import com.belvivio.key_operations.SessionManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.shadows.ShadowCurl;

/** API requests go ConclaveHTTPClient -> HttpAsyncTask -> Curl to the server of the "local" address and back. */
@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
    @Rule
    public final StandInServer server = new StandInServer();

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
        return Screens.await(me);
    }

    @Test
    public void signUpAndLoginKeepTheSessionCookie() throws Exception {
        Challenge.ChallengeResponse session = Accounts.logIn(Accounts.register("ann"), "ann");
        assertTrue(SessionManager.getSessionCookie().matches("session=[\\w-]{20,}"));

        // the cookie jar carries the session, and after a restart (empty jar) the cookie kept in the preferences
        assertEquals("ann", whoAmI().getUsername());
        ShadowCurl.reset();
        WhoAmI.WhoamiResponseObject me = whoAmI();
        assertEquals(session.getUserID(), me.getUserID());
        assertEquals(session.getResourceID(), me.getAccountID());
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
        assertEquals("Not logged in", Screens.await(error));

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
        assertEquals("", Screens.await(error));
    }
}
