/*
 * Sends outgoing text, files, folders and events to a conversation's group address, built as the
 * conversation ID plus "@conference." plus the session's server domain. Text is encrypted with
 * CCC.ccc_encrypt_message under the given conversation key and Base64-encoded without line breaks
 * before sending; file, folder and event sends pass IDs only. Kino calls run on the caller's
 * thread, while the Jingle text and secret sends each start a new thread. The forward variants
 * take an optional user, and only the first value given is passed to the forward call.
 */
package com.belvivio.messaging;

import android.util.Base64;

import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveChatMessage;
import com.torvanix.library.CCC;
import com.torvanix.library.Kino;
import com.torvanix.library.NativeJingleClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OutgoingMessageManager {

    public static Map<String, OutgoingMessageObject> outgoingMessages = new HashMap<>();

    public static void handleSendFile(String conversationID, String contentID, String confirmationID) {
        Kino.SendFileMessage(conversationID + "@conference." + SessionManager.getServerDomain(), confirmationID, contentID);
    }

    public static void handleSendSentFile(String conversationID, String contentID, String confirmationID) {
        Kino.SendFileSentMessage(conversationID + "@conference." + SessionManager.getServerDomain(), confirmationID, contentID);
    }

    public static void handleSendFolder(String conversationID, String contentID, String confirmationID) {
        Kino.SendFolderMessage(conversationID + "@conference." + SessionManager.getServerDomain(), confirmationID, contentID);
    }

    /**
     * Runs synchronously. If an IOException is thrown it is printed and the method returns
     * normally, so the caller is never told the send failed.
     */
    public static void handleSendMessage(ConclaveChatMessage conclaveChatMessage, byte[] conversationKey) {
        try {
            byte[] encryptedMessage = CCC.ccc_encrypt_message(conversationKey, conclaveChatMessage.getDecryptedMessageBody());

            // NO_WRAP keeps the Base64 ciphertext on a single line with no line breaks.
            OutgoingMessageObject newOutgoingMessage = new OutgoingMessageObject(conclaveChatMessage.getConversationID(), Base64.encodeToString(encryptedMessage, Base64.NO_WRAP), conclaveChatMessage.getDeliveryConfirmationID());

            Kino.SendChatMessage(newOutgoingMessage.getConversationID() + "@conference." + SessionManager.getServerDomain(), newOutgoingMessage.getConfirmationID(), newOutgoingMessage.getEncryptedMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no forwardUser the file is shared plainly. With one or more, only forwardUser[0] is
     * used and the call goes to the forward variant, whose last argument is always "".
     */
    public static void handleSendJingleFile(String conversationID, String contentID, String confirmationID, String... forwardUser) {
        OutgoingMessageObject outgoingMessage = new OutgoingMessageObject(conversationID, "", confirmationID);
        outgoingMessage.setSharedAttachmentID(contentID);

        if (forwardUser.length > 0)
            NativeJingleClient.ForwardGroupFileShare(conversationID + "@conference." + SessionManager.getServerDomain(), contentID, confirmationID, forwardUser[0], "");
        else
            NativeJingleClient.SendGroupFileShare(conversationID + "@conference." + SessionManager.getServerDomain(), contentID, confirmationID);
    }

    /**
     * Events have no forward variant; the event ID and confirmation ID are sent as given.
     */
    public static void handleSendJingleEvent(String conversationID, String eventID, String confirmationID) {
        OutgoingMessageObject outgoingMessage = new OutgoingMessageObject(conversationID, "", confirmationID);
        outgoingMessage.setEventAttachmentID(eventID);

        NativeJingleClient.SendGroupEvent(conversationID + "@conference." + SessionManager.getServerDomain(), eventID, confirmationID);
    }

    /**
     * Same branching as handleSendJingleFile, but for the "file sent" calls.
     */
    public static void handleSendJingleFileSent(String conversationID, String contentID, String confirmationID, String... forwardUser) {
        OutgoingMessageObject outgoingMessage = new OutgoingMessageObject(conversationID, "", confirmationID);
        outgoingMessage.setSentAttachmentID(contentID);

        if (forwardUser.length > 0)
            NativeJingleClient.ForwardGroupFileSent(conversationID + "@conference." + SessionManager.getServerDomain(), contentID, confirmationID, forwardUser[0], "");
        else
            NativeJingleClient.SendGroupFileSent(conversationID + "@conference." + SessionManager.getServerDomain(), contentID, confirmationID);
    }

    /**
     * Same branching as handleSendJingleFile, but with a folder ID and the folder-share calls.
     */
    public static void handleSendJingleFolder(String conversationID, String folderID, String confirmationID, String... forwardUser) {
        OutgoingMessageObject outgoingMessage = new OutgoingMessageObject(conversationID, "", confirmationID);
        outgoingMessage.setFolderAttachmentID(folderID);

        if (forwardUser.length > 0)
            NativeJingleClient.ForwardGroupFolderShare(conversationID + "@conference." + SessionManager.getServerDomain(), folderID, confirmationID, forwardUser[0], "");
        else
            NativeJingleClient.SendGroupFolderShare(conversationID + "@conference." + SessionManager.getServerDomain(), folderID, confirmationID);
    }

    /**
     * Encryption and sending happen on a fresh thread, so this returns as soon as the thread
     * starts. Two calls made in a row get separate threads, so their send order is not guaranteed.
     */
    public static void handleSendJingleMessage(final ConclaveChatMessage conclaveChatMessage, final byte[] conversationKey, final String... forwardUser) {
        Thread sendJingleMessage = new Thread() {
            @Override
            public void run() {
                try {
                    byte[] encryptedMessage = CCC.ccc_encrypt_message(conversationKey, conclaveChatMessage.getDecryptedMessageBody());

                    OutgoingMessageObject newOutgoingMessage = new OutgoingMessageObject(conclaveChatMessage.getConversationID(), Base64.encodeToString(encryptedMessage, Base64.NO_WRAP), conclaveChatMessage.getDeliveryConfirmationID());

                    if (forwardUser.length > 0)
                        NativeJingleClient.ForwardGroupMessage(newOutgoingMessage.getConversationID() +
                                        "@conference." + SessionManager.getServerDomain(),
                                newOutgoingMessage.getEncryptedMessage(),
                                newOutgoingMessage.getConfirmationID(),
                                forwardUser[0],
                                "");
                    else
                        NativeJingleClient.SendGroupMessage(newOutgoingMessage.getConversationID() +
                                        "@conference." + SessionManager.getServerDomain(),
                                newOutgoingMessage.getEncryptedMessage(),
                                newOutgoingMessage.getConfirmationID());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    // A NullPointerException, for example from a null conclaveChatMessage, is
                    // printed and the thread ends without sending anything.
                    e.printStackTrace();
                }
            }
        };

        sendJingleMessage.start();
    }

    /**
     * Always uses SecretGroupMessage with no forward option, on its own thread like
     * handleSendJingleMessage.
     */
    public static void handleSendSecretMessage(final ConclaveChatMessage conclaveChatMessage, final byte[] conversationKey, final boolean isSecret, final boolean isTopSecret) {
        Thread sendSecretMessage = new Thread() {
            @Override
            public void run() {
                try {
                    byte[] encryptedMessage = CCC.ccc_encrypt_message(conversationKey, conclaveChatMessage.getDecryptedMessageBody());

                    OutgoingMessageObject newOutgoingMessage = new OutgoingMessageObject(conclaveChatMessage.getConversationID(), Base64.encodeToString(encryptedMessage, Base64.NO_WRAP), conclaveChatMessage.getDeliveryConfirmationID());

                    // Each flag is sent as its name when true and as "" when false. For example,
                    // isSecret=true with isTopSecret=false sends "isSecret" and "".
                    NativeJingleClient.SecretGroupMessage(newOutgoingMessage.getConversationID() +
                                    "@conference." + SessionManager.getServerDomain(),
                            newOutgoingMessage.getEncryptedMessage(),
                            newOutgoingMessage.getConfirmationID(),
                            isSecret ? "isSecret" : "",
                            isTopSecret ? "isTopSecret" : "");
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };

        // Returns immediately; failures inside the thread are only printed.
        sendSecretMessage.start();
    }
}
