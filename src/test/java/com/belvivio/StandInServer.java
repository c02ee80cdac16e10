package com.belvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvivio.ui.primary.ConclaveMainActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.server.ConclaveServer;

/**
 * The stand-in server for one test (@Rule): started before the test's own @Before, with the app context set as the
 * app's screens set it, and stopped after its @After, the app context cleared.
 */
public class StandInServer extends ExternalResource {

    private final boolean appContext;
    private ConclaveServer server;

    public StandInServer() {
        this(true);
    }

    /** appContext false: the app context is left for the launcher to set. */
    public StandInServer(boolean appContext) {
        this.appContext = appContext;
    }

    @Override
    protected void before() throws Exception {
        // The server starts first, so a test's own @Before can already call it. Without
        // appContext, the launcher must set the context, as it does on a real start.
        server = ConclaveServer.start();
        if (appContext) ConclaveMainActivity.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        // Runs after the test's @After. Clearing the context keeps one test's Application from
        // leaking into the next test.
        server.stop();
        ConclaveMainActivity.setAppContext(null);
    }

    /** Stops the server before the test ends (it is stopped again after). */
    public void stop() {
        server.stop();
    }

    /** The text of the last message (email or SMS) the server sent, which went to the address. */
    public String lastSentTo(String address) {
        List<String[]> outbox = server.outbox();
        // Each entry is [address, text]. An empty outbox throws here rather than returning null.
        String[] last = outbox.get(outbox.size() - 1);
        assertEquals(address, last[0]);
        return last[1];
    }

    /** The 6-digit code in the last message the server sent, which went to the address. */
    public String codeSentTo(String address) {
        String text = lastSentTo(address);
        // The \b boundaries reject digit runs longer than six. For example, "code 123456" gives
        // "123456", but "1234567" gives no match. Only the first match is taken.
        Matcher code = Pattern.compile("\\b(\\d{6})\\b").matcher(text);
        // The message text is the failure message, so a missing code shows what was actually sent.
        assertTrue(text, code.find());
        return code.group(1);
    }

    public List<String[]> pushes() {
        return server.pushes();
    }
}
