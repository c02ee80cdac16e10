package com.belvivio.http_methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.api.auth.WhoAmI;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** API requests go ConclaveHTTPClient -> HttpAsyncTask -> Curl to the server of the "local" address and back. */
@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /** The error path no screen test takes: a refused request and a failed transfer (no server) reach the API class's error. */
    @Test
    public void failuresReachTheApiClassWithTheServerMessage() throws Exception {
        // The server is up but nothing logged in, so it refuses and its message reaches error().
        assertEquals("Not logged in", whoAmIError());

        // no server: the transfer fails (192.168.1.191 is never contacted) and the error carries no server message
        server.stop();
        // The message is empty, not null, when there is no server.
        assertEquals("", whoAmIError());
    }

    private static String whoAmIError() throws InterruptedException {
        // The callback sets it and Screens.await returns it, whatever thread the callback runs on.
        final AtomicReference<String> error = new AtomicReference<>();
        // Constructing the WhoAmI is all that sends the request; nothing else is called on it.
        new WhoAmI() {
            @Override
            public void success(WhoamiResponseObject response) {
                // A success would mean a request without a session was answered.
                fail("answered without a session");
            }

            @Override
            public void error(String errorMessage) {
                error.set(errorMessage);
            }
        };
        return Screens.await(error);
    }
}
