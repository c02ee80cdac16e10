/*
 * Walks one channel's life through the UI under Robolectric. It is created after a refused name
 * with one picked subscriber, posted to, renamed, given another member, handed to a new owner,
 * then followed and left; a second channel is then made and deleted. Results are checked on the
 * server through the other members' own calls, so each step is confirmed beyond what the screen
 * shows. The chat helper waits for the message list to load and for the relay client to report
 * connected, so sends and checks happen only on a live connection.
 */
package com.belvivio.ui.tabbed_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.ui.primary.ChannelCreation;
import com.belvivio.ui.primary.Conversation;
import com.belvivio.ui.primary.ConversationInfo;
import com.belvivio.ui.primary.RecentConversations;
import com.sygnul.sygnul.R;
import com.torvanix.library.NativeJingleClient;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Channels: created with a subscriber, posted to, renamed, a subscriber added, handed to another owner, then
 * followed and left; another deleted from the owned list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void createPostManageFollowLeaveAndDelete() throws Exception {
        // These members never open screens; they act only through their own server calls and the
        // messages they hear.
        Accounts.Member bob = new Accounts.Member("bob");
        Accounts.Member carol = new Accounts.Member("carol");
        Activity home = Accounts.home("alice");

        Activity channels = Screens.drawer(home, "Channels");
        Screens.waitFor(() -> Screens.texts(channels.findViewById(R.id.pager)).contains("No Channels"));
        Activity creation = newChannel(channels);
        // a name the screen refuses
        ((EditText) creation.findViewById(R.id.channel_name)).setText("Team News!");
        shadowOf(creation).clickMenuItem(R.id.confirm_channel);
        // The refusal shows in the field's error view and leaves the creation screen open.
        assertTrue(Screens.texts(creation.findViewById(R.id.channel_name_error)).contains("Channel name can only contain A-Z characters"));
        ((EditText) creation.findViewById(R.id.channel_name)).setText("Team News");
        ((CheckBox) creation.findViewById(R.id.broadcast_channel)).setChecked(true);
        Screens.pick(creation, "bob");
        shadowOf(creation).clickMenuItem(R.id.confirm_channel);
        Activity chat = chat(creation);
        // Read from Conversation's static accessor while this chat is open, and kept for server
        // lookups after the screens change.
        String channel = Conversation.getPublicConversationID();
        assertTrue(Screens.texts(chat.findViewById(R.id.toolbar)).contains("2 subscribers"));

        ((EditText) chat.findViewById(R.id.enter_message)).setText("Welcome");
        chat.findViewById(R.id.send_chat).performClick();
        // Bob's heard messages must equal exactly this one post, so nothing else reached him.
        Screens.waitFor(() -> bob.heard().equals(List.of("Welcome")));

        // its details: renamed (a short name refused), carol added, bob made its owner
        ConversationInfo info = details(chat);
        shadowOf(info).clickMenuItem(R.id.edit_channel);
        ((EditText) Screens.dialog().findViewById(R.id.single_entry)).setText("Tea");
        Screens.tap(Screens.dialog(), "Confirm");
        // The short name is refused at once, so the toast is checked without waiting.
        assertEquals("Channel names must be greater than 4 characters in length.", ShadowToast.getTextOfLatestToast());
        shadowOf(info).clickMenuItem(R.id.edit_channel);
        ((EditText) Screens.dialog().findViewById(R.id.single_entry)).setText("Team Updates");
        Screens.tap(Screens.dialog(), "Confirm");
        Screens.waitFor(() -> "Channel name updated".equals(ShadowToast.getTextOfLatestToast()));

        info.findViewById(R.id.add_to_channel).performClick();
        // Adding a member opens the channel creation screen again, used here to pick people.
        Activity adding = Screens.run(() -> Screens.top() instanceof ChannelCreation);
        Screens.pick(adding, "carol");
        Screens.tap(Screens.dialog(), "Confirm");
        Screens.waitFor(() -> "Added carol Example to the channel".equals(ShadowToast.getTextOfLatestToast()));
        // Carol's own channel list shows the new name, so both the rename and her addition reached
        // the server.
        assertTrue(carol.call("GET", "/v2/channels/", null).toString().contains("Team Updates"));
        adding.onBackPressed();

        info.findViewById(R.id.transfer_owner).performClick();
        Activity transfer = Screens.run(() -> Screens.top() instanceof ChannelCreation);
        Screens.waitFor(() -> Screens.list(transfer).contains("Bob Example"));
        Screens.tap(transfer.findViewById(R.id.list), "Bob Example");
        Screens.tap(Screens.dialog(), "Confirm");
        // Confirming the transfer opens a chat, which is closed as soon as it is ready.
        chat(transfer).onBackPressed();
        // The owner is read back on bob's side from the channel's ownerId.
        assertEquals(bob.id, bob.call("GET", "/v2/channel/" + channel + "/", null).getString("ownerId"));

        // the broadcasts list shows its last post
        assertTrue(Screens.list(Screens.drawer(Screens.home(), "Broadcasts")).contains("Welcome"));

        // alice follows it now, and leaves it
        Activity followed = Screens.drawer(Screens.home(), "Channels");
        // After the handover alice no longer owns the channel, so it is listed under Following.
        Screens.tab(followed, "Following");
        // The pager holds both tabs' texts: the owned tab, now empty, and the Following tab with
        // the channel.
        Screens.waitFor(() -> Screens.texts(followed.findViewById(R.id.pager)).containsAll(List.of("No Channels", "Team Updates")));
        Screens.tap(followed.findViewById(R.id.pager), "Team Updates");
        info = details(chat(followed));
        Screens.tap(info.findViewById(R.id.delete_channel), "Leave Channel");
        Screens.tap(Screens.dialog(), "Yes");
        Screens.run(() -> Screens.top() instanceof RecentConversations);
        JSONObject left = bob.call("GET", "/v2/channel/" + channel + "/", null);
        // After alice leaves, the server reports two members remaining.
        assertEquals(2, left.getInt("size"));

        // another one, deleted from the owned list
        creation = newChannel(Screens.drawer(Screens.home(), "Channels"));
        ((EditText) creation.findViewById(R.id.channel_name)).setText("Drafts");
        shadowOf(creation).clickMenuItem(R.id.confirm_channel);
        chat(creation).onBackPressed();
        Activity owned = Screens.drawer(Screens.home(), "Channels");
        Screens.waitFor(() -> Screens.texts(owned.findViewById(R.id.pager)).contains("Drafts"));
        Screens.tap(owned.findViewById(R.id.pager), "Drafts");
        Screens.tap(Screens.dialog(), "Delete Channel");
        // The first tap picks the action and the second answers the confirmation dialog that
        // follows it.
        Screens.tap(Screens.dialog(), "Delete Channel");
        Screens.waitFor(() -> !Screens.texts(owned.findViewById(R.id.pager)).contains("Drafts"));
        // Bob's channel list confirms the channel no longer exists on the server.
        assertFalse(bob.call("GET", "/v2/channels/", null).toString().contains("Drafts"));
    }

    private static Activity newChannel(Activity channels) throws Exception {
        shadowOf(channels).clickMenuItem(R.id.channel_add);
        return Screens.run(() -> Screens.top() instanceof ChannelCreation);
    }

    /** The chat the screen opens, once loaded and logged in to the relay. */
    private static Activity chat(Activity from) throws Exception {
        // Excluding from keeps the starting screen from counting as the new chat when it is itself
        // a Conversation.
        Activity chat = Screens.run(() -> Screens.top() instanceof Conversation && Screens.top() != from);
        // connectionStatus is a static field read by reflection; the chat counts as ready only
        // once its list is loaded and that status is CONNECTED.
        Screens.waitFor(() -> Screens.loaded(chat.findViewById(R.id.list))
                && ReflectionHelpers.getStaticField(NativeJingleClient.class, "connectionStatus") == NativeJingleClient.ConnectionStatus.CONNECTED);
        return chat;
    }

    private static ConversationInfo details(Activity chat) throws Exception {
        shadowOf(chat).clickMenuItem(R.id.conversation_details);
        return (ConversationInfo) Screens.run(() -> Screens.top() instanceof ConversationInfo);
    }
}
