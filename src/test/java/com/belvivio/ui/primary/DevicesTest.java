/*
 * Walks the Devices screen against the server rule: listing, approving a new phone, renaming,
 * removing, and, inside an organization, granting another of the user's devices access. addPhone
 * plays both sides of pairing: the screen shows a PIN, and NewDeviceCreate, acting as the new
 * phone, enters it and hands back that phone's keys. The organization test then uses those keys
 * itself to fetch its organization keys, sign a login challenge and check that the server accepts
 * it. Password prompts go through Screens.password, and list checks wait for the rows to change.
 */
package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.callbacks.NewDeviceCallback;
import com.belvivio.key_operations.ConclaveKeyAccess;
import com.belvivio.key_operations.NewDeviceCreate;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveDevice;
import com.belvivio.utilities.MiscUtils;
import com.torvanix.library.CCC;
import com.sygnul.sygnul.R;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Devices: this account's devices listed, a new phone approved with the PIN, renamed, and removed with the password;
 * in an organization, another of the user's devices granted access.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the code font is parsed, as on a phone
public class DevicesTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void devicesAreAddedRenamedAndRemoved() throws Exception {
        Activity devices = Screens.drawer(Accounts.home("alice"), "Devices");
        // The account starts with two rows: its first device and this one.
        Screens.waitFor(() -> Screens.list(devices).containsAll(List.of("Device 1", "This device")));

        addPhone(devices, "Pixel 2");

        Screens.tap(devices.findViewById(R.id.list), "Pixel 2");
        Screens.tap(Screens.dialog(), "Rename");
        ((EditText) Screens.dialog().findViewById(R.id.edittext_field)).setText("Work phone");
        Screens.button("Rename"); // "Rename" is the title too
        Screens.waitFor(() -> Screens.list(devices).contains("Work phone"));

        // removing asks for the password: a wrong one is refused, the right one removes the device (challenge-response)
        Screens.tap(devices.findViewById(R.id.list), "Work phone");
        Screens.tap(Screens.dialog(), "Delete Device");
        Screens.tap(Screens.dialog(), "Delete");
        // A wrong password leaves an error dialog; its OK gives another try at the prompt.
        Screens.password("wrong password");
        assertTrue(Screens.texts(Screens.dialog()).contains("Incorrect password. Please try again."));
        Screens.tap(Screens.dialog(), "OK");
        Screens.password(Accounts.PASSWORD);
        Screens.waitFor(() -> !Screens.list(devices).contains("Work phone"));
        assertEquals("Device removed", ShadowToast.getTextOfLatestToast());
        Screens.pull(devices.getWindow().getDecorView());
        // After a pull the list is back to exactly the two starting rows.
        assertEquals(List.of("Device 1", "This device"), Screens.list(devices));
    }

    @Test
    public void anotherDeviceIsGrantedOrganizationAccess() throws Exception {
        RecentConversations home = Accounts.home("alice");
        Activity personal = Screens.drawer(home, "Devices");
        // The keys the new phone received are kept for its own login later.
        ConclaveKeyAccess pixel = addPhone(personal, "Pixel 2");
        personal.onBackPressed();
        OrganizationsTest.create(home, "Acme");
        // The wait makes sure the organization is active before Devices reopens under it.
        Screens.waitFor(() -> "Acme".equals(SessionManager.getActiveOrganizationName()));

        // in the organization, Pixel 2 (no access yet) is offered; adding it asks for the password (challenge-response twice)
        Activity devices = Screens.drawer(home, "Devices");
        // Under the organization, the personal phone is listed too, not yet with access.
        Screens.waitFor(() -> Screens.list(devices).containsAll(List.of("Device 1", "This device", "Pixel 2")));
        Screens.tap(devices.findViewById(R.id.list), "Pixel 2");
        Screens.tap(Screens.dialog(), "Add to Organization");
        Screens.password(Accounts.PASSWORD);
        Screens.waitFor(() -> "Device added to organization".equals(ShadowToast.getTextOfLatestToast()));

        // Pixel 2 fetches its organization keys, opens its new device key with its own keys and logs in to Acme with it
        List<ConclaveDevice> rows = ReflectionHelpers.getField(ReflectionHelpers.getField(devices, "adapter"), "devices");
        String pixelID = rows.stream().filter(d -> d.getAccountNickname().equals("Pixel 2")).findFirst().get().getAccountID();
        String org = SessionManager.getActiveOrganizationID();
        // The server hands back that device's certificate and key for the organization.
        JSONObject keys = Accounts.callServer("GET", "/v2/organization/" + org + "/sudo-device/?account_id=" + pixelID,
                SessionManager.getSessionCookie(), null).getJSONObject("certs_keys");
        // suid is the Base64 SHA-256 of devi_cert; orgid picks the organization to log in to.
        JSONObject login = new JSONObject().put("suid", MiscUtils.sha256Base64(keys.getString("devi_cert"))).put("orgid", org);
        byte[] challenge = Base64.getDecoder().decode(Accounts.callServer("POST", "/v2/login/alice/login/", null, login).getString("challenge"));
        // Signs the challenge with the phone's decrypted key, the new device key and its encrypted
        // device key.
        byte[] signed = ReflectionHelpers.callStaticMethod(CCC.class, "ccc_sign_challenge", from(byte[].class, pixel.getDecryptedNPK()),
                from(byte[].class, Base64.getDecoder().decode(keys.getString("devi_key"))), from(byte[].class, challenge),
                from(byte[].class, pixel.getEncryptedDeviceKey()));
        login.put("signed", Base64.getEncoder().encodeToString(signed));
        // An accepted signature answers with the organization's ID.
        assertEquals(org, Accounts.callServer("POST", "/v2/login/alice/challenge/", null, login).getString("orgid"));
    }

    /** Approves a new phone: the password, then the PIN the dialog shows, which the new phone enters; its keys. */
    private static ConclaveKeyAccess addPhone(Activity devices, String name) throws Exception {
        ((View) ReflectionHelpers.getField(devices.findViewById(R.id.add_device_fab), "mMenuButton")).performClick();
        // After the add button's inner menu button is clicked, the password is asked first.
        Screens.password(Accounts.PASSWORD);
        Screens.tap(Screens.dialog(), "Can't Scan?");
        // The PIN is the second line of the manual entry text.
        String pin = ((TextView) Screens.dialog().findViewById(R.id.manual_entry_pin)).getText().toString().split("\n")[1];
        AtomicReference<Object> added = new AtomicReference<>();
        // Acting as the new phone; the callback stores either its keys or the error message in one
        // reference.
        new NewDeviceCreate("alice", pin, name, Accounts.PASSWORD, new NewDeviceCallback() {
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
        // Waits for both sides: the phone's callback and the Success! dialog on screen.
        Screens.tick(() -> added.get() != null && Screens.texts(Screens.dialog()).contains("Success!"));
        // On failure the assertion message is the error text.
        assertTrue(String.valueOf(added.get()), added.get() instanceof ConclaveKeyAccess);
        Screens.tap(Screens.dialog(), "OK");
        // The new phone must show in the list under the given name before it returns.
        Screens.waitFor(() -> Screens.list(devices).contains(name));
        return (ConclaveKeyAccess) added.get();
    }
}
