/*
 * Drives one chat from the signed-in account's side while two other members, built with
 * Accounts.Member, take part through their own calls and keep the stanzas that reach them. Sending
 * is asynchronous, so every check of what a member heard or what a list shows goes through
 * waitFor. pick wraps choosing a user in GroupChatList and waiting for the opened Conversation to
 * load; send only sets the text and clicks send, leaving any blank-text handling to the screen.
 */
package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** The chat: started from GroupChatList, messages both ways through the relay, forwarded, reopened from home. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void chatWithAnotherMember() throws Exception {
        Accounts.Member bob = new Accounts.Member("bob");
        Accounts.Member carol = new Accounts.Member("carol");
        Activity home = Accounts.home("alice");

        home.findViewById(R.id.group_convo).performClick();
        // The picked user's chat opens with the username and last name as its title.
        Activity chat = pick(Screens.run(() -> Screens.top() instanceof GroupChatList), "bob", "Start Chat");
        assertEquals("bob Example", ((Toolbar) chat.findViewById(R.id.toolbar)).getTitle().toString());
        // A new chat shows only the placeholder line.
        assertTrue(Screens.list(chat).contains("Your chat history will appear here"));

        send(chat, "   ");
        // Whitespace alone leaves the send button disabled.
        assertFalse(chat.findViewById(R.id.send_chat).isEnabled());
        send(chat, "Hi Bob");
        Screens.waitFor(() -> bob.heard().contains("Hi Bob")); // each message is sent on a thread of its own
        send(chat, "Are you there?");
        Screens.waitFor(() -> bob.heard().equals(List.of("Hi Bob", "Are you there?")));
        Activity sent = chat;
        Screens.waitFor(() -> Screens.list(sent).containsAll(List.of("Hi Bob", "Are you there?")));
        // The chat's ID, read through Conversation's static getter, addresses its server history,
        // which must hold the two messages.
        String conversation = Conversation.getPublicConversationID();
        assertEquals(2, bob.call("GET", "/v2/messages/" + conversation + "/history/", null).getJSONArray("body").length());

        // back home: the chat shows with its last message; reopened, its history and the draft left in it, line by line
        ((EditText) chat.findViewById(R.id.enter_message)).setText("Dear Bob,\nsee you soon");
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(chat); // it pauses as it goes back
        chat.onBackPressed();
        // A second back leaves the screen below the chat and reaches home.
        Screens.top().onBackPressed();
        // The refreshed home must list the chat with its latest message.
        home = Screens.refresh(home);
        assertTrue(Screens.list(home).containsAll(List.of("Bob Example", "Are you there?")));
        Screens.tap(home.findViewById(R.id.list), "Bob Example");
        chat = loaded(Screens.run(() -> Screens.top() instanceof Conversation));
        assertTrue(Screens.list(chat).containsAll(List.of("Hi Bob", "Are you there?")));
        assertEquals("Dear Bob,\nsee you soon", ((EditText) chat.findViewById(R.id.enter_message)).getText().toString());

        bob.say(conversation, "Yes, here");
        Activity open = chat;
        Screens.waitFor(() -> Screens.list(open).contains("Yes, here"));
        bob.say(conversation, "See https://example.com");
        Screens.waitFor(() -> Screens.list(open).contains("See https://example.com"));
        // A long press on the message opens its action sheet.
        Screens.press(chat.findViewById(R.id.list), "See https://example.com");
        Screens.tap(Screens.dialog(), "Copy Link"); // the link is one the sheet offers to copy

        // in secret mode the message goes as a secret one
        chat.findViewById(R.id.yolo_powerbar).performClick();
        Screens.waitFor(() -> "Secret mode on".equals(ShadowToast.getTextOfLatestToast()));
        send(chat, "Psst");
        Screens.waitFor(() -> bob.heard().contains("Psst"));
        // The last stanza received is the secret message, flagged with the string true.
        assertEquals("true", bob.received.get(bob.received.size() - 1).get("secret"));
        chat.findViewById(R.id.yolo_powerbar).performClick();
        Screens.waitFor(() -> "Secret mode off".equals(ShadowToast.getTextOfLatestToast()));

        // forwarded to carol in a new chat, naming bob
        Screens.press(chat.findViewById(R.id.list), "Yes, here");
        Screens.tap(Screens.dialog(), "Forward");
        Activity forwarded = pick(Screens.run(() -> Screens.top() instanceof GroupChatList), "carol", "Confirm Recipients");
        Screens.waitFor(() -> carol.heard().equals(List.of("Yes, here")));
        Map<String, String> stanza = carol.received.get(0);
        // The forwarded stanza names the original sender's ID, not the forwarder's.
        assertEquals(bob.id, stanza.get("forwardedFrom"));
        assertTrue(Screens.list(forwarded).contains("Yes, here"));

        // the details of the chat with bob: its members, and unsending all alice sent there
        shadowOf(chat).clickMenuItem(R.id.conversation_details);
        Activity details = Screens.run(() -> Screens.top() instanceof ConversationInfo);
        assertTrue(Screens.texts(details.getWindow().getDecorView()).containsAll(List.of("Bob Example", "Alice Example", "That's you!")));
        details.findViewById(R.id.destroy_conv).performClick();
        Screens.tap(Screens.dialog(), "Yes");
        Screens.waitFor(() -> "All sent messages have been redacted.".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray history = bob.call("GET", "/v2/messages/" + conversation + "/history/", null).getJSONArray("body");
        for (int i = 0; i < history.length(); i++) {
            // Each entry must be unshared exactly when the signed-in user sent it, so the other
            // member's messages stay.
            boolean alices = history.getJSONObject(i).getJSONObject("from_user").getString("uid").equals(SessionManager.getUserIDBasedOnSession());
            assertEquals(alices, history.getJSONObject(i).getBoolean("unshared"));
        }
    }

    /** Searches the picker for the username, selects the user found and confirms; returns the chat it opens, once loaded. */
    private static Activity pick(Activity picker, String name, String confirm) throws Exception {
        // Searches the picker for the username and selects the user found.
        Screens.pick(picker, name);
        Screens.tap(picker.getWindow().getDecorView(), confirm);
        return loaded(Screens.run(() -> Screens.top() instanceof Conversation));
    }

    private static Activity loaded(Activity chat) throws Exception {
        // The list loaded marks the chat as ready for sending and reading.
        Screens.waitFor(() -> Screens.loaded(chat.findViewById(R.id.list)));
        return chat;
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.enter_message)).setText(text);
        chat.findViewById(R.id.send_chat).performClick();
    }
}
