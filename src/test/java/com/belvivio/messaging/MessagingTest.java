package com.belvivio.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.api.message.GetHistory;
import com.belvivio.api.message.UpdateKeys;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.CreateNewUser;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveChatMessage;
import com.belvivio.models.ConclaveUser;
import com.belvivio.models.GetHistoryResponse;
import com.torvanix.library.CCC;
import com.torvanix.library.NativeJingleClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Chat (J8): a conversation of two members with its key wrapped for each; messages go through the XMPP relay. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Rule
    public final StandInServer server = new StandInServer();
    private CreateNewUser.UserRegistrationCryptoReturn aliceKeys;
    private CreateNewUser.UserRegistrationCryptoReturn bobKeys;
    private String aliceID;
    private String bobID;
    private String conversationID;
    private byte[] conversationKey;

    @Before
    public void twoMembersAndTheirConversation() throws Exception {
        bobKeys = Accounts.register("bob");
        bobID = Accounts.logIn(bobKeys, "bob").getUserID();
        aliceKeys = Accounts.register("alice");
        aliceID = Accounts.logIn(aliceKeys, "alice").getUserID();

        final AtomicReference<GetHistoryResponse> history = new AtomicReference<>();
        new GetHistory(new HashSet<>(Collections.singleton(bobID))) {
            @Override
            public void success(GetHistoryResponse response) {
                history.set(response);
            }

            @Override
            public void error(CurlHTTPResponseObject response) {
            }
        };
        conversationID = Screens.await(history).getConversationID();

        conversationKey = CCC.ccc_generate_blobkey();
        Map<String, byte[]> keys = new HashMap<>();
        keys.put(aliceID, CCC.ccc_encrypt_blobkey(conversationKey, aliceKeys.getMediaCertificate().getBytes(), new byte[0]));
        keys.put(bobID, CCC.ccc_encrypt_blobkey(conversationKey, bobKeys.getMediaCertificate().getBytes(), new byte[0]));
        final AtomicReference<Boolean> keysPosted = new AtomicReference<>();
        new UpdateKeys(conversationID, keys) {
            @Override
            public void success() {
                keysPosted.set(true);
            }

            @Override
            public void error(String errorMessage) {
                keysPosted.set(false);
            }
        };
        assertEquals(true, Screens.await(keysPosted));
    }

    @Test
    public void aSentMessageIsReadBackFromTheHistoryByTheOtherMember() throws Exception {
        connectToChat();
        ConclaveChatMessage message = new ConclaveChatMessage(new ConclaveUser("alice", aliceID, "Alice", "Liddell"), conversationID);
        message.setDecryptedMessageBody("Meet at noon?");
        message.setDeliveryConfirmationID("delivery-1");
        OutgoingMessageManager.handleSendJingleMessage(message, conversationKey);

        Accounts.logIn(bobKeys, "bob");
        final AtomicReference<GetHistoryResponse> history = new AtomicReference<>();
        long end = System.currentTimeMillis() + 20000;
        while ((history.get() == null || history.get().getChatMessages().isEmpty()) && System.currentTimeMillis() < end) {
            history.set(null);
            new GetHistory(conversationID) {
                @Override
                public void success(GetHistoryResponse response) {
                    history.set(response);
                }

                @Override
                public void error(CurlHTTPResponseObject response) {
                }
            };
            Screens.waitFor(() -> history.get() != null);
        }
        assertEquals(1, history.get().getChatMessages().size());
        ConclaveChatMessage received = history.get().getChatMessages().values().iterator().next();
        assertEquals("Meet at noon?", received.getDecryptedMessageBody());
        assertEquals(aliceID, received.getFromUser().getUserID());
    }

    @Test
    public void aMessageSentByOneMemberArrivesForTheOther() throws Exception {
        // bob takes a relay token with his session, then alice logs in and connects to the chat
        Accounts.logIn(bobKeys, "bob");
        server.relay().connect(bobID, Accounts.relayToken(), (conversation, from, stanza) -> { });

        Accounts.logIn(aliceKeys, "alice");
        connectToChat();
        final AtomicReference<IncomingMessageObject> incoming = new AtomicReference<>();
        IncomingMessageManager.getObservableIncomingMessage().addCustomObserver(conversationID,
                (observable, data) -> incoming.set((IncomingMessageObject) data));

        Map<String, String> stanza = new HashMap<>();
        stanza.put("body", Base64.encodeToString(CCC.ccc_encrypt_message(conversationKey, "On my way"), Base64.NO_WRAP));
        stanza.put("id", "delivery-2");
        stanza.put("nickname", "Bob Kane");
        assertNotNull(server.relay().send(bobID, conversationID + "@conference." + SessionManager.getServerDomain(), stanza));

        Screens.waitFor(() -> incoming.get() != null);
        assertEquals(bobID, incoming.get().getFromUserID());
        assertEquals("delivery-2", incoming.get().getDeliveryConfirm());
        assertEquals("On my way", new String(CCC.ccc_decrypt_message(conversationKey, incoming.get().getEncryptedMessage())));
    }

    /** The XMPP login of the current user; done when the engine reports it open. */
    private static void connectToChat() throws InterruptedException {
        final AtomicBoolean connected = new AtomicBoolean();
        Observer watcher = (observable, data) -> connected.compareAndSet(false,
                NativeJingleClient.getObservableConnectionStatus().getConnectionStatus() == NativeJingleClient.ConnectionStatus.CONNECTED);
        NativeJingleClient.getObservableConnectionStatus().addObserver(watcher);
        NativeJingleClient.handleLogin();
        Screens.waitFor(connected::get);
        NativeJingleClient.getObservableConnectionStatus().deleteObserver(watcher);
        assertTrue(connected.get());
    }

}
