package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Adding this phone to an existing account: the account's other device approves it with the PIN, or ignores it. */
@RunWith(RobolectricTestRunner.class)
public class AddThisPhoneTest {

    @Rule
    public final StandInServer server = new StandInServer();
    private Accounts.Member alice;

    @Before
    public void aliceOnAnotherDevice() throws Exception {
        // alice's first device is elsewhere: none of her keys and no session stay on this phone
        alice = new Accounts.Member("alice");
        // Creating the Member leaves her keys and session on this phone. Clearing keys and
        // session, then restarting to drop in-memory copies, leaves a phone that never held them.
        KeyManager.clearDeviceKeys(RuntimeEnvironment.getApplication());
        Accounts.endSession();
        Accounts.restartProcess();
    }

    @Test
    public void thisPhoneIsApprovedWithThePinAndLogsIn() throws Exception {
        // The PIN comes from alice's other device opening the request.
        askToAdd(alice.openDeviceRequest());
        // Time advances in ticks so the phone's once-a-second check runs, and alice approves in
        // between.
        Screens.tick(alice::approveDevice);
        Screens.home();
        assertEquals("alice", KeyManager.getKeys().getUsername());
        JSONArray devices = alice.call("GET", "/v2/users/" + alice.id + "/devices/", null).getJSONArray("body");
        // The original device comes first and the new one second. This phone's session must then
        // belong to the new device.
        assertEquals(2, devices.length());
        assertEquals("Pixel 2", devices.getJSONObject(1).getString("name"));
        assertEquals(devices.getJSONObject(1).getString("id"), SessionManager.getAccountIDBasedOnSession());
    }

    @Test
    public void anIgnoredRequestLeavesThePhoneOut() throws Exception {
        askToAdd(alice.openDeviceRequest());
        // nothing approves it: the phone asks again each second, and gives up after two minutes
        Screens.tick(() -> Screens.dialogShows("Exceeded max attempts. Please be quicker next time."));
        // Giving up leaves no keys stored for the account.
        assertFalse(KeyManager.loadDeviceKeys(RuntimeEnvironment.getApplication()));
        // Only the original device remains on the account.
        assertEquals(1, alice.call("GET", "/v2/users/" + alice.id + "/devices/", null).getJSONArray("body").length());
    }

    /** Logs in on this phone, which has no keys for the account, and asks to be added with the PIN. */
    private static void askToAdd(String pin) throws Exception {
        Screens.logIn(Screens.launchLogin(), "alice", Accounts.PASSWORD);
        // With no key file for the account, the app first offers to find one. Cancelling leads on
        // to the new-device offer.
        Screens.waitFor(() -> Screens.dialogShows("Cancel"));
        assertTrue(Screens.texts(Screens.dialog()).toString().contains("unable to find a key file"));
        Screens.tap(Screens.dialog(), "Cancel");
        Screens.waitFor(() -> Screens.dialogShows("New Device?"));
        Screens.tap(Screens.dialog(), "Add");
        ((EditText) Screens.dialog().findViewById(R.id.device_nickname)).setText("Pixel 2");
        ((EditText) Screens.dialog().findViewById(R.id.pin)).setText(pin);
        Screens.tap(Screens.dialog(), "Add");
    }
}
