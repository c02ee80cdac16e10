package com.belvivio;

import com.belvivio.ui.primary.ConclaveMainActivity;

import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.server.ConclaveServer;
import standin.server.MessageRelay;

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
        server = ConclaveServer.start();
        if (appContext) ConclaveMainActivity.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        server.stop();
        ConclaveMainActivity.setAppContext(null);
    }

    /** Stops the server before the test ends (it is stopped again after). */
    public void stop() {
        server.stop();
    }

    public String address() {
        return server.address();
    }

    public MessageRelay relay() {
        return server.relay();
    }

    public List<String[]> outbox() {
        return server.outbox();
    }

    public List<String[]> pushes() {
        return server.pushes();
    }
}
