package com.belvivio.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.belvivio.api.auth.Challenge;
import com.belvivio.api.auth_token.OpenfireAuthToken;
import com.belvivio.api.message.GetHistory;
import com.belvivio.api.message.UpdateKeys;
import com.belvivio.api.org_account.GetDevice;
import com.belvivio.api.signup.PostRegistration;
import com.belvivio.callbacks.AuthenticationCallback;
import com.belvivio.callbacks.CreateUserCallback;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.AuthenticateUser;
import com.belvivio.key_operations.CreateNewUser;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveChatMessage;
import com.belvivio.models.ConclaveUser;
import com.belvivio.models.GetHistoryResponse;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.torvanix.library.CCC;
import com.torvanix.library.NativeJingleClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.server.ConclaveServer;

/** Chat (J8): a conversation of two members with its key wrapped for each; messages go through the XMPP relay. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private static final String PASSWORD = "correct horse battery";

    private ConclaveServer server;
    private Context context;
    private CreateNewUser.UserRegistrationCryptoReturn aliceKeys;
    private CreateNewUser.UserRegistrationCryptoReturn bobKeys;
    private String aliceID;
    private String bobID;
    private String conversationID;
    private byte[] conversationKey;

    @Before
    public void twoMembersAndTheirConversation() throws Exception {
        server = ConclaveServer.start();
        context = RuntimeEnvironment.getApplication();
        ConclaveMainActivity.setAppContext(context);
        bobKeys = signUp("bob");
        bobID = logIn("bob", bobKeys);
        aliceKeys = signUp("alice");
        aliceID = logIn("alice", aliceKeys);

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
        waitFor(() -> history.get() != null);
        conversationID = history.get().getConversationID();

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
        waitFor(() -> keysPosted.get() != null);
        assertEquals(true, keysPosted.get());
    }

    @After
    public void stopServer() {
        server.stop();
        ConclaveMainActivity.setAppContext(null);
    }

    @Test
    public void aSentMessageIsReadBackFromTheHistoryByTheOtherMember() throws Exception {
        connectToChat();
        ConclaveChatMessage message = new ConclaveChatMessage(new ConclaveUser("alice", aliceID, "Alice", "Liddell"), conversationID);
        message.setDecryptedMessageBody("Meet at noon?");
        message.setDeliveryConfirmationID("delivery-1");
        OutgoingMessageManager.handleSendJingleMessage(message, conversationKey);

        logIn("bob", bobKeys);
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
            waitFor(() -> history.get() != null);
        }
        assertEquals(1, history.get().getChatMessages().size());
        ConclaveChatMessage received = history.get().getChatMessages().values().iterator().next();
        assertEquals("Meet at noon?", received.getDecryptedMessageBody());
        assertEquals(aliceID, received.getFromUser().getUserID());
    }

    @Test
    public void aMessageSentByOneMemberArrivesForTheOther() throws Exception {
        // bob takes a relay token with his session, then alice logs in and connects to the chat
        logIn("bob", bobKeys);
        final AtomicReference<String> bobToken = new AtomicReference<>();
        new OpenfireAuthToken() {
            @Override
            public void success(String token) {
                bobToken.set(token);
            }

            @Override
            public void error(String title) {
            }
        };
        waitFor(() -> bobToken.get() != null);
        server.relay().connect(bobID, bobToken.get(), (conversation, from, stanza) -> { });

        logIn("alice", aliceKeys);
        connectToChat();
        final AtomicReference<IncomingMessageObject> incoming = new AtomicReference<>();
        IncomingMessageManager.getObservableIncomingMessage().addCustomObserver(conversationID,
                (observable, data) -> incoming.set((IncomingMessageObject) data));

        Map<String, String> stanza = new HashMap<>();
        stanza.put("body", Base64.encodeToString(CCC.ccc_encrypt_message(conversationKey, "On my way"), Base64.NO_WRAP));
        stanza.put("id", "delivery-2");
        stanza.put("nickname", "Bob Kane");
        assertNotNull(server.relay().send(bobID, conversationID + "@conference." + SessionManager.getServerDomain(), stanza));

        waitFor(() -> incoming.get() != null);
        assertEquals(bobID, incoming.get().getFromUserID());
        assertEquals("delivery-2", incoming.get().getDeliveryConfirm());
        assertEquals("On my way", new String(CCC.ccc_decrypt_message(conversationKey, incoming.get().getEncryptedMessage())));
    }

    private CreateNewUser.UserRegistrationCryptoReturn signUp(String username) throws Exception {
        final AtomicReference<CreateNewUser.UserRegistrationCryptoReturn> created = new AtomicReference<>();
        final AtomicReference<String> failure = new AtomicReference<>();
        new CreateNewUser(username, PASSWORD, username, "Example", username + "@example.com", "", "", new CreateUserCallback() {
            @Override
            public void updateProgress(String msg) {
            }

            @Override
            public void error(String errMsg, PostRegistration.PostRegistrationResponse regResponse) {
                failure.set(errMsg);
            }

            @Override
            public void userCreated(CreateNewUser.UserRegistrationCryptoReturn keys) {
                created.set(keys);
            }
        }, null);
        waitFor(() -> created.get() != null || failure.get() != null);
        assertNull(failure.get());
        return created.get();
    }

    /** The user's keys become this device's keys, unlocked with the password; the login sets the session. */
    private String logIn(String username, CreateNewUser.UserRegistrationCryptoReturn keys) throws Exception {
        KeyManager.setDeviceKeys(context, keys.getEncryptedRootKey(), keys.getEncryptedSigningKey(), keys.getEncryptedMediaKey(),
                keys.getEncryptedDeviceKey(), keys.getEncryptedPasswordKey(), keys.getNormalPasswordKey(),
                CCC.ccc_decrypt_passwordkey(keys.getEncryptedPasswordKey(), PASSWORD), CCC.ccc_decrypt_passwordkey(keys.getNormalPasswordKey(), PASSWORD),
                keys.getRootCertificate(), keys.getSigningCertificate(), keys.getMediaCertificate(), keys.getDeviceCertificate(), username);
        final AtomicReference<Challenge.ChallengeResponse> loggedIn = new AtomicReference<>();
        new AuthenticateUser(username, new AuthenticationCallback() {
            @Override
            public void updateProgress(String msg) {
            }

            @Override
            public void userLoggedIn(Challenge.ChallengeResponse response) {
                SessionManager.setSessionDetails(context, response.getUsername(), response.getUserID(), response.getResourceID(),
                        response.getFirstname(), response.getLastname(), response.getEmail());
                SessionManager.loadSessionDetails(context);
                loggedIn.set(response);
            }

            @Override
            public void orgKeysFetched(GetDevice.GetDeviceResponse getDeviceResponse) {
            }

            @Override
            public void error(String errMsg, int statusCode) {
            }
        }, context);
        waitFor(() -> loggedIn.get() != null);
        return loggedIn.get().getUserID();
    }

    /** The XMPP login of the current user; done when the engine reports it open. */
    private static void connectToChat() throws InterruptedException {
        final AtomicBoolean connected = new AtomicBoolean();
        Observer watcher = (observable, data) -> connected.compareAndSet(false,
                NativeJingleClient.getObservableConnectionStatus().getConnectionStatus() == NativeJingleClient.ConnectionStatus.CONNECTED);
        NativeJingleClient.getObservableConnectionStatus().addObserver(watcher);
        NativeJingleClient.handleLogin();
        waitFor(connected::get);
        NativeJingleClient.getObservableConnectionStatus().deleteObserver(watcher);
        assertTrue(connected.get());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
