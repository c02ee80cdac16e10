package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.callbacks.NewDeviceCallback;
import com.belvivio.key_operations.ConclaveKeyAccess;
import com.belvivio.key_operations.NewDeviceCreate;
import com.sygnul.sygnul.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.server.ConclaveServer;

/** Devices (J14): this account's devices listed, a new phone approved with the PIN, renamed, and removed with the password. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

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

    @Test
    public void devicesAreAddedRenamedAndRemoved() throws Exception {
        Activity devices = Screens.drawer(Accounts.home("alice"), "Devices");
        Screens.waitFor(() -> list(devices).containsAll(List.of("Device 1", "This device")));

        // approve a new phone: the password, then the PIN the dialog shows, which the new phone enters
        ((View) ReflectionHelpers.getField(devices.findViewById(R.id.add_device_fab), "mMenuButton")).performClick();
        password(Accounts.PASSWORD);
        Screens.tap(Screens.dialog(), "Can't Scan?");
        String pin = ((TextView) Screens.dialog().findViewById(R.id.manual_entry_pin)).getText().toString().split("\n")[1];
        AtomicReference<Object> added = new AtomicReference<>();
        new NewDeviceCreate("alice", pin, "Pixel 2", Accounts.PASSWORD, new NewDeviceCallback() {
            @Override
            public void updateProgress(String progress) {
            }

            @Override
            public void error(String errMsg) {
                added.set(errMsg);
            }

            @Override
            public void deviceAdded(ConclaveKeyAccess keys) {
                added.set(keys);
            }
        });
        Screens.tick(() -> added.get() != null && Screens.texts(Screens.dialog()).contains("Success!"));
        assertTrue(String.valueOf(added.get()), added.get() instanceof ConclaveKeyAccess);
        Screens.tap(Screens.dialog(), "OK");
        Screens.waitFor(() -> list(devices).contains("Pixel 2"));

        Screens.tap(devices.findViewById(R.id.list), "Pixel 2");
        Screens.tap(Screens.dialog(), "Rename");
        ((EditText) Screens.dialog().findViewById(R.id.edittext_field)).setText("Work phone");
        Screens.button("Rename"); // "Rename" is the title too
        Screens.waitFor(() -> list(devices).contains("Work phone"));

        // removing asks for the password: a wrong one is refused, the right one removes the device (challenge-response)
        Screens.tap(devices.findViewById(R.id.list), "Work phone");
        Screens.tap(Screens.dialog(), "Delete Device");
        Screens.tap(Screens.dialog(), "Delete");
        password("wrong password");
        assertTrue(Screens.texts(Screens.dialog()).contains("Incorrect password. Please try again."));
        Screens.tap(Screens.dialog(), "OK");
        password(Accounts.PASSWORD);
        Screens.waitFor(() -> !list(devices).contains("Work phone"));
        assertEquals("Device removed", ShadowToast.getTextOfLatestToast());
        Screens.pull(devices.getWindow().getDecorView());
        assertEquals(List.of("Device 1", "This device"), list(devices));
    }

    private static List<String> list(Activity devices) {
        return Screens.texts(devices.findViewById(R.id.list));
    }

    /** Fills in PasswordCheck's dialog and confirms it. */
    private static void password(String password) {
        ((EditText) Screens.dialog().findViewById(R.id.password_entry)).setText(password);
        Screens.tap(Screens.dialog(), "OK");
    }
}
