/*
 * Takes one contact through search, adding, key verification and removal, then sends an invitation
 * by email, all starting from the home drawer under Robolectric. Each change to the contact is
 * confirmed on the server through bob's added-me list. The scan helper drives verification from
 * the password prompt to handing the scanner's result back to the profile. The steps run in order
 * on shared screens, first the contacts list and then the profile opened from it.
 */
package com.belvivio.ui.tabbed_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.ui.layout_management.AnyOrientationCaptureActivity;
import com.belvivio.ui.primary.UserProfile;
import com.google.zxing.client.android.Intents;
import com.sygnul.sygnul.R;
import com.torvanix.library.CCC;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contacts: a user found by search and added, their profile and key verification, removed; an invitation by email. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void searchAddVerifyRemoveAndInvite() throws Exception {
        Accounts.Member bob = new Accounts.Member("bob");
        Activity home = Accounts.home("alice");
        // Alice's id from the session, the value bob's added-me list must come to hold.
        String alice = SessionManager.getUserIDBasedOnSession();

        Activity contacts = Screens.drawer(home, "Contacts");
        View list = contacts.findViewById(R.id.list);
        // The list must start empty, so the later entry comes from this test's add.
        Screens.waitFor(() -> Screens.texts(list).contains("No Contacts"));
        Screens.search(contacts, "bob");
        View results = contacts.findViewById(R.id.searchResults);
        Screens.waitFor(() -> Screens.texts(results).contains("bob Example"));
        Screens.tap(results, "bob Example");
        Screens.tap(Screens.dialog(), "Add Contact");
        Screens.waitFor(() -> addedMe(bob).contains(alice));

        // the profile: verify Bob's key with its fingerprint
        Screens.search(contacts, "");
        Screens.waitFor(() -> Screens.texts(list).contains("Bob Example"));
        Screens.tap(list, "Bob Example");
        Screens.tap(Screens.dialog(), "View Profile");
        // The profile fills in after opening, so the test waits until the verify button exists.
        Activity profile = Screens.run(() -> Screens.top() instanceof UserProfile && Screens.top().findViewById(R.id.is_verified_button) != null);
        List<String> shownProfile = Screens.texts(profile.getWindow().getDecorView());
        assertTrue(shownProfile.toString(), shownProfile.containsAll(List.of("bob Example", "Not Verified", "Remove Contact")));
        String rootCert = bob.call("GET", "/v2/users/" + bob.id + "/", null).getString("rootCert");
        // The expected fingerprint is computed from bob's root certificate as the server returns
        // it.
        String fingerprint = new String(CCC.ccc_get_fingerprint(rootCert.getBytes()));
        // The camera permission is granted before the scanner is started, so the scan is not
        // stopped for lack of it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // a scanned code of another key is refused; Bob's code verifies his key
        scan(profile, "bob&" + fingerprint.replace('a', 'b').replace('0', 'a'));
        Screens.waitFor(() -> Screens.dialogShows("Verification hex codes did not match."));
        Screens.tap(Screens.dialog(), "OK");
        assertTrue(Screens.texts(profile.findViewById(R.id.verification_text)).contains("Not Verified"));
        String shown = scan(profile, "bob&" + fingerprint);
        // The dialog shows the fingerprint with whitespace in it; with that removed it must equal
        // the computed value.
        assertEquals(fingerprint, shown.replaceAll("\\s", ""));
        Screens.waitFor(() -> Screens.dialogShows("Contact's public key has been verified."));
        assertTrue(Screens.texts(profile.findViewById(R.id.verification_text)).contains("Verified Public Key"));
        Screens.tap(Screens.dialog(), "OK");

        Screens.tap(profile.getWindow().getDecorView(), "Remove Contact");
        Screens.tap(Screens.dialog(), "Remove");
        Screens.waitFor(() -> Screens.texts(profile.findViewById(R.id.is_contact_button)).contains("Add Contact"));
        // An empty list shows the removal reached the server.
        assertEquals("[]", addedMe(bob));

        // the drawer's Invite, by email
        Screens.drawer(home, "Invite");
        Screens.tap(Screens.dialog(), "Email");
        Screens.tap(Screens.dialog(), "Continue");
        ((EditText) Screens.dialog().findViewById(R.id.single_entry)).setText("carol@example.com");
        Screens.tap(Screens.dialog(), "Send Invite");
        Screens.waitFor(() -> Screens.dialogShows("Invitation sent!"));
        // The invite's text is read from what the server sent to that address and must name the
        // sender.
        String sent = server.lastSentTo("carol@example.com");
        assertTrue(sent, sent.contains("alice Example"));
    }

    /** Verifies the profile's key by scanning the code: password, the fingerprint dialog (its text returned), the scanner. */
    private static String scan(Activity profile, String code) throws Exception {
        // Each tap acts on the dialog the one before opened, so the steps must stay in this order.
        Screens.tap(profile.findViewById(R.id.is_verified_button), "Verify Contact");
        Screens.tap(Screens.dialog(), "OK");
        Screens.password(Accounts.PASSWORD);
        // Read before the scan, while the dialog still shows the fingerprint.
        String shown = ((TextView) Screens.dialog().findViewById(R.id.verify_hex)).getText().toString();
        Screens.tap(Screens.dialog(), "Scan QR");
        // The scanner is started for a result, so Robolectric records its intent; receiveResult
        // then returns the code as if the camera had read it.
        Intent scanner = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(profile).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        return shown;
    }

    private static String addedMe(Accounts.Member member) {
        // Checked exceptions become an AssertionError, failing the test, so callers such as the
        // wait lambda need no throws clause.
        try {
            return member.call("GET", "/v2/contacts/added-me/", null).getJSONArray("body").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
