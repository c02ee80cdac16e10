package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Organizations: created from the account header, renamed, an invitation by email that its recipient opens on her
 * device to join, the switch to the organization (its members) and back to personal, a taken name refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizationsTest {

    /**
     * Each test gets its own StandInServer, so organizations and mailed invitations do not carry
     * over between tests.
     */
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void createRenameInviteJoinAndSwitch() throws Exception {
        Activity home = Accounts.home("alice");
        create(home, "Acme");
        // Creation finishes in the background; the session names the organization once it is done.
        Screens.waitFor(() -> "Acme".equals(SessionManager.getActiveOrganizationName()));
        String org = SessionManager.getActiveOrganizationID();

        manage(home, "Rename Organization");
        EditText name = (EditText) Screens.dialog().findViewById(R.id.single_entry);
        // Three characters leave Rename disabled.
        name.setText("Acm");
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Acme Labs");
        Screens.tap(Screens.dialog(), "Rename");
        Screens.waitFor(() -> Screens.dialogShows("Your organization's name is now \"Acme Labs\"."));
        Screens.tap(Screens.dialog(), "OK");

        manage(home, "Invite User to Organization");
        ((EditText) Screens.dialog().findViewById(R.id.single_entry)).setText("carol@example.com");
        Screens.tap(Screens.dialog(), "Send");
        Screens.waitFor(() -> Screens.dialogShows("Invitation sent! The recipient will now be able to join your organization using the link in their email."));
        Screens.tap(Screens.dialog(), "OK");
        String invitation = server.lastSentTo("carol@example.com");

        account(home, "Acme Labs", "Personal Mode");
        // In personal mode the active organization id is empty.
        assertTrue(SessionManager.getActiveOrganizationID().isEmpty());

        // Carol, on her device, opens the link of the invitation
        Screens.settle(); // alice's device settles
        home = open(invitation.substring(invitation.indexOf("https://")), Accounts.home("carol"));

        // a taken name is refused with the server's message
        create(home, "Acme Labs");
        Screens.waitFor(() -> Screens.dialogShows("The name Acme Labs is taken"));
        Screens.tap(Screens.dialog(), "OK");

        account(home, "Personal Mode", "Acme Labs");
        // Carol has joined the same organization alice created.
        assertEquals(org, SessionManager.getActiveOrganizationID());
        Activity contacts = Screens.drawer(home, "Contacts");
        Screens.tab(contacts, "Current Org");
        // the other members (not oneself): Alice, its admin, whom Carol can add
        Screens.waitFor(() -> Screens.texts(contacts.findViewById(R.id.pager)).containsAll(List.of("Alice Example", "Admin", "Add")));
    }

    @Test
    public void aLinkWithNoInvitationIsRefused() throws Exception {
        Activity before = Accounts.home("carol");
        // A link naming an organization for which no invitation was sent.
        Screens.start(link("https://app.server.example/join?orgid=acme&ehash=0a&email=carol@example.com"));
        Screens.waitFor(() -> Screens.dialogShows("No such organization"));
        Screens.tap(Screens.dialog(), "OK");
        // After the refusal a new home screen opens, and carol stays in personal mode.
        Screens.run(() -> Screens.top() instanceof RecentConversations && Screens.top() != before);
        assertTrue(SessionManager.getActiveOrganizationID().isEmpty());
    }

    /** The link, to the screen the system opens it with (the app's link filter). */
    private static Intent link(String url) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity returns null if no activity's filter matches, and this line then throws.
        link.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
        return link;
    }

    /** Opens the invitation link on the screen before it; returns the home screen it leads to. */
    private static Activity open(String url, Activity before) throws Exception {
        Screens.start(link(url));
        Screens.run(() -> Screens.top() instanceof RecentConversations && Screens.top() != before);
        return Screens.home();
    }

    /** Opens the account header's list of accounts (the header shows the active one) and picks the item; waits while its progress shows. */
    private static void account(Activity home, String active, String item) throws Exception {
        Screens.openDrawer(home, active);
        Screens.tap(home.getWindow().getDecorView(), item);
        // Done once the latest dialog is not a progress dialog or is no longer showing.
        Screens.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Creates an organization from the account header's dialog; a name under 4 characters is not taken. */
    static void create(Activity home, String name) throws Exception {
        account(home, "Personal Mode", "Create Organization");
        EditText nameField = (EditText) Screens.dialog().findViewById(R.id.organization_name);
        // Names shorter than three characters make substring throw; three keep Create disabled.
        nameField.setText(name.substring(0, 3));
        // Terms are checked first, so Create being disabled depends on the name alone.
        Screens.dialog().findViewById(R.id.business_terms).performClick();
        assertTrue(((CheckBox) Screens.dialog().findViewById(R.id.business_terms)).isChecked());
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        nameField.setText(name);
        Screens.tap(Screens.dialog(), "Create");
    }

    /** Picks the option of the account header's Manage Organization (its admin check passed). */
    private static void manage(Activity home, String option) throws Exception {
        // The header shows the active organization's name, so that is what opens the list.
        account(home, SessionManager.getActiveOrganizationName(), "Manage Organization");
        Screens.waitFor(() -> Screens.dialogShows(option));
        Screens.tap(Screens.dialog(), option);
        // Picking an option needs a second Confirm.
        Screens.tap(Screens.dialog(), "Confirm");
    }
}
