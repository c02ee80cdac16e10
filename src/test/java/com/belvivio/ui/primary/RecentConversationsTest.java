/*
 * Exercises the home list with alice's account and a second member, bob. The first test has bob
 * start a chat, then changes it from the long-press sheet, renames it and clears the name,
 * switches the drawer away and back, deletes it, and shows that a later message brings it back.
 * The second hides a top-secret chat until the viewing state is switched with the password. Each
 * Screens.refresh returns a rebuilt home screen, which replaces home.
 */
package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The home list: a conversation another member started, changed from its options, switched away from and deleted. */
@RunWith(RobolectricTestRunner.class)
public class RecentConversationsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images are decoded and drawn
    public void theListShowsConversationsAndTheirChanges() throws Exception {
        Accounts.Member bob = new Accounts.Member("bob");
        Activity home = Accounts.home("alice");
        // Before any chat exists, the list shows only its placeholder.
        assertTrue(Screens.list(home).contains("Your recent conversations will appear here"));

        // Bob's chat names alice by her session user id; its id is kept for the history call
        // below.
        String conversation = bob.chatWith(SessionManager.getUserIDBasedOnSession());
        bob.say(conversation, "Lunch at noon?");
        home = Screens.refresh(home);
        assertTrue(Screens.list(home).toString(), Screens.list(home).containsAll(List.of("Bob Example", "Lunch at noon?")));

        option(home, "Bob Example", "Mark as Important");
        option(home, "Bob Example", "Mute Conversation");
        rename(home, "Bob Example", "Lunch crew");
        home = Screens.refresh(home);
        assertTrue(Screens.list(home).toString(), Screens.list(home).contains("Lunch crew"));
        Screens.press(home.findViewById(R.id.list), "Lunch crew");
        // The sheet now offers the undo labels, which proves both earlier options took effect;
        // cancel closes it with no choice.
        assertTrue(Screens.texts(Screens.dialog()).containsAll(List.of("Unmark as Important", "Unmute Conversation")));
        ShadowDialog.getLatestDialog().cancel();

        // an empty name is what "Use Original Name" sends: the participants' names again
        rename(home, "Lunch crew", "");
        home = Screens.refresh(home);
        assertTrue(Screens.list(home).toString(), Screens.list(home).contains("Bob Example"));

        // the drawer switches to the broadcast channels and back
        home = Screens.drawer(home, "Broadcasts");
        assertTrue(Screens.list(home).contains("Broadcast channels that you follow will appear here"));
        // the account header's white name reads on its background, drawn over the white drawer
        Bitmap header = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        header.eraseColor(Color.WHITE);
        home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_background).draw(new Canvas(header));
        // Drawn over white, a luminance under 0.5 means the header background is dark; with
        // nothing drawn, the white pixel would have luminance 1.
        assertTrue(Color.luminance(header.getPixel(0, 0)) < 0.5f);
        home = Screens.drawer(home, "Chats");
        assertTrue(Screens.list(home).contains("Bob Example"));

        option(home, "Bob Example", "Delete Conversation");
        Screens.tap(Screens.dialog(), "Continue");
        // The screen on top empties before any refresh, and waiting for it keeps the refresh from
        // running ahead of the delete.
        Screens.waitFor(() -> Screens.list(Screens.top()).contains("Your recent conversations will appear here"));
        home = Screens.refresh(home);
        assertFalse(Screens.list(home).contains("Bob Example"));
        JSONObject history = bob.call("GET", "/v2/messages/" + conversation + "/history/", null);
        // The delete removes the chat only from alice's list: bob's history still holds its one
        // message, "Lunch at noon?".
        assertEquals(1, history.getJSONArray("body").length());

        // a newer message brings it back
        bob.say(conversation, "Still on?");
        home = Screens.refresh(home);
        assertTrue(Screens.list(home).toString(), Screens.list(home).containsAll(List.of("Bob Example", "Still on?")));
    }

    @Test
    public void aTopSecretConversationShowsOnlyInTheTopSecretViewingState() throws Exception {
        Accounts.Member bob = new Accounts.Member("bob");
        Activity home = Accounts.home("alice");
        bob.say(bob.chatWith(SessionManager.getUserIDBasedOnSession()), "Eyes only");
        home = Screens.refresh(home);

        option(home, "Bob Example", "Mark as Top Secret");
        Screens.tap(Screens.dialog(), "Continue");
        // marked is a final copy of home for the lambda, since home is reassigned below; topSecret
        // does the same later.
        Activity marked = home;
        Screens.waitFor(() -> Screens.list(marked).contains("Your recent conversations will appear here"));
        home = Screens.refresh(home);
        assertFalse(Screens.list(home).contains("Bob Example"));

        // The viewing-state menu opens a list of states, and Top Secret Mode asks for the account
        // password before hidden chats show.
        shadowOf(home).clickMenuItem(R.id.user_viewing_state);
        Screens.tap(Screens.dialog(), "Top Secret Mode");
        Screens.password(Accounts.PASSWORD);
        Activity topSecret = home;
        Screens.waitFor(() -> Screens.list(topSecret).contains("Eyes only"));
        assertEquals("Top Secret Mode", ((Toolbar) home.findViewById(R.id.state_toolbar)).getTitle().toString());
    }

    /** Long-presses the conversation and picks the option from its sheet. */
    private static void option(Activity home, String conversation, String option) {
        // A long press on the row opens its options sheet, the dialog that Screens.dialog then
        // finds.
        Screens.press(home.findViewById(R.id.list), conversation);
        Screens.tap(Screens.dialog(), option);
    }

    private static void rename(Activity home, String conversation, String name) throws Exception {
        option(home, conversation, "Rename Conversation");
        ((EditText) Screens.dialog().findViewById(R.id.single_entry)).setText(name);
        Screens.tap(Screens.dialog(), "Rename");
        // An empty name brings back the participant's name, so the wait looks for Bob Example, the
        // only participant these tests rename.
        Screens.waitFor(() -> Screens.list(home).contains(name.isEmpty() ? "Bob Example" : name));
    }
}
