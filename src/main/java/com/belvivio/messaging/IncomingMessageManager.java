/*
 * Turns each kind of incoming message (chat, forwarded chat, group chat, file, event, forwarded
 * file, sent file and typing notice) into an IncomingMessageObject and pushes it through one
 * shared observable. Every handler except the typing one fills in the fields its kind uses,
 * notifies, and then removes the matching in-progress entry from Cache, keyed by conversation ID
 * and delivery confirmation. The observable keeps at most one observer and one conversation ID. It
 * passes on only objects whose conversation ID equals that ID, so a screen must register through
 * addCustomObserver for its conversation before it receives anything. Before any registration
 * there is no observer, so nothing is delivered.
 */
package com.belvivio.messaging;

import com.belvivio.Cache;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.ui.primary.ConclaveMainActivity;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingMessageManager {

    /**
     * Single shared instance that holds both the filter conversation ID and the one observer, so
     * every handler and every registering screen work on the same state.
     */
    public static ObservableIncomingMessage observableIncomingMessage = new ObservableIncomingMessage();

    /**
     * Plain chat. The force-read and secret flags are not set here, so they keep their false
     * defaults.
     */
    public static void handleIncomingChat(String conversationID, String userID, byte[] encryptedMessage, String nickname, String messageID, String deliveryConfirm, long timestamp) {
        IncomingMessageObject newIncomingMessage = new IncomingMessageObject(conversationID, userID, nickname, deliveryConfirm, timestamp, messageID);
        newIncomingMessage.setEncryptedMessage(encryptedMessage);

        observableIncomingMessage.notifyObservers(newIncomingMessage);

        // Runs whether or not the observer was notified, because a conversation mismatch in
        // notifyObservers only logs and returns.
        Cache.removeInProgressMessage(ConclaveMainActivity.getAppContext(), conversationID, deliveryConfirm);
    }

    /**
     * Forwarded chat uses the eight-argument constructor so the original sender's ID and nickname
     * travel with the message. No force-read flag is set.
     */
    public static void handleIncomingForward(String conversationID,
                                             String userID,
                                             byte[] encryptedMessage,
                                             String nickname,
                                             String messageID,
                                             String deliveryConfirm,
                                             long timestamp,
                                             String fromUserID,
                                             String userNickname,
                                             boolean isSecret,
                                             boolean isTopSecret) {

        IncomingMessageObject newIncomingMessage = new IncomingMessageObject(conversationID,
                userID,
                nickname,
                deliveryConfirm,
                timestamp,
                messageID,
                fromUserID,
                userNickname);
        newIncomingMessage.setEncryptedMessage(encryptedMessage);
        newIncomingMessage.setIsSecret(isSecret);
        newIncomingMessage.setIsTopSecret(isTopSecret);

        observableIncomingMessage.notifyObservers(newIncomingMessage);

        Cache.removeInProgressMessage(ConclaveMainActivity.getAppContext(), conversationID, deliveryConfirm);
    }

    /**
     * Group chat: the same as handleIncomingChat, but it also carries the force-read and secret
     * flags.
     */
    public static void handleIncomingConclaveChat(String conversationID, String userID, byte[] encryptedMessage, String nickname, String messageID, String deliveryConfirm, long timestamp, boolean isForceRead, boolean isSecret, boolean isTopSecret) {
        IncomingMessageObject newIncomingMessage = new IncomingMessageObject(conversationID, userID, nickname, deliveryConfirm, timestamp, messageID);
        newIncomingMessage.setEncryptedMessage(encryptedMessage);
        newIncomingMessage.setForceReadReceipt(isForceRead);

        newIncomingMessage.setIsSecret(isSecret);
        newIncomingMessage.setIsTopSecret(isTopSecret);
        observableIncomingMessage.notifyObservers(newIncomingMessage);

        Cache.removeInProgressMessage(ConclaveMainActivity.getAppContext(), conversationID, deliveryConfirm);
    }

    /**
     * contentID is added as the single element of the attachments set. encryptedMessage keeps its
     * empty default because a file carries no text body.
     */
    public static void handleIncomingFile(String conversationID, String userID, String contentID, String nickname, String messageID, String deliveryConfirm, long timestamp, boolean isForceRead, boolean isSecret, boolean isTopSecret) {
        IncomingMessageObject newIncomingMessage = new IncomingMessageObject(conversationID, userID, nickname, deliveryConfirm, timestamp, messageID);
        newIncomingMessage.setAttachments(contentID);
        newIncomingMessage.setForceReadReceipt(isForceRead);
        newIncomingMessage.setIsSecret(isSecret);
        newIncomingMessage.setIsTopSecret(isTopSecret);
        observableIncomingMessage.notifyObservers(newIncomingMessage);

        Cache.removeInProgressMessage(ConclaveMainActivity.getAppContext(), conversationID, deliveryConfirm);
    }

    /**
     * The event ID goes into eventAttachments rather than attachments, so observers can tell
     * events from files.
     */
    public static void handleIncomingEvent(String conversationID, String userID, String eventID, String nickname, String messageID, String deliveryConfirm, long timestamp, boolean isForceRead, boolean isSecret, boolean isTopSecret) {
        IncomingMessageObject newIncomingMessage = new IncomingMessageObject(conversationID, userID, nickname, deliveryConfirm, timestamp, messageID);
        newIncomingMessage.setEventAttachments(eventID);
        newIncomingMessage.setForceReadReceipt(isForceRead);
        newIncomingMessage.setIsSecret(isSecret);
        newIncomingMessage.setIsTopSecret(isTopSecret);
        observableIncomingMessage.notifyObservers(newIncomingMessage);

        Cache.removeInProgressMessage(ConclaveMainActivity.getAppContext(), conversationID, deliveryConfirm);
    }

    /**
     * Forwarded file: it records the original sender like handleIncomingForward, and it has no
     * force-read flag.
     */
    public static void handleIncomingForwardedFile(String conversationID, String userID, String contentID, String nickname, String messageID, String deliveryConfirm, long timestamp, String forwardFromUserID, String forwardFromUserNickname, boolean isSecret, boolean isTopSecret) {
        IncomingMessageObject newIncomingMessage = new IncomingMessageObject(conversationID, userID, nickname, deliveryConfirm, timestamp, messageID, forwardFromUserID, forwardFromUserNickname);
        newIncomingMessage.setAttachments(contentID);
        newIncomingMessage.setIsSecret(isSecret);
        newIncomingMessage.setIsTopSecret(isTopSecret);
        observableIncomingMessage.notifyObservers(newIncomingMessage);

        Cache.removeInProgressMessage(ConclaveMainActivity.getAppContext(), conversationID, deliveryConfirm);
    }

    /**
     * contentID here is a JSON array of objects, each with user_id and media_id. Only the media_id
     * addressed to the current session user is kept.
     */
    public static void handleIncomingSentFile(String conversationID, String userID, String contentID, String nickname, String messageID, String deliveryConfirm, long timestamp, boolean isForceRead, boolean isSecret, boolean isTopSecret) {
        IncomingMessageObject newIncomingMessage = new IncomingMessageObject(conversationID, userID, nickname, deliveryConfirm, timestamp, messageID);

        String relevantContentID = "";

        try {
            JSONArray contentArray = new JSONArray(contentID);

            for (int x = 0; x < contentArray.length(); x++) {
                JSONObject tempObject = contentArray.getJSONObject(x);

                // If several entries match, the last one wins. For example, with
                // [{"user_id":"a","media_id":"m1"},{"user_id":"b","media_id":"m2"}] and session
                // user "b", the result is "m2". A missing key throws JSONException and ends the
                // loop early.
                if (tempObject.getString("user_id").equals(SessionManager.getUserIDBasedOnSession()))
                    relevantContentID = tempObject.getString("media_id");
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing key is only printed. relevantContentID keeps whatever
            // was found before the failure, which is empty if nothing had matched yet.
            e.printStackTrace();
        }

        // The set ends up with exactly one element, which is "" when no entry matched the session
        // user.
        newIncomingMessage.setSentAttachments(relevantContentID);
        newIncomingMessage.setForceReadReceipt(isForceRead);
        newIncomingMessage.setIsSecret(isSecret);
        newIncomingMessage.setIsTopSecret(isTopSecret);
        observableIncomingMessage.notifyObservers(newIncomingMessage);

        Cache.removeInProgressMessage(ConclaveMainActivity.getAppContext(), conversationID, deliveryConfirm);
    }

    /**
     * A typing notice carries only the conversation ID. Every other string stays null, and no
     * Cache entry is removed.
     */
    public static void handleIncomingTypingNotification(String conversationID) {
        IncomingMessageObject typingNotification = new IncomingMessageObject(conversationID);
        typingNotification.setIsTyping(true);

        observableIncomingMessage.notifyObservers(typingNotification);
    }

    public static ObservableIncomingMessage getObservableIncomingMessage() {
        return observableIncomingMessage;
    }

    /**
     * An Observable limited to a single observer and a single conversation. It forwards a message
     * only when the message's conversation ID matches the one the observer registered with.
     */
    public static class ObservableIncomingMessage extends Observable {
        private String conversationID = "";

        @Override
        public void addObserver(Observer observer) {
            // Clearing first means registering a new observer silently detaches the previous one.
            deleteObservers();
            super.addObserver(observer);
        }

        /**
         * The filter ID is set before the observer is attached, so the first message the new
         * observer sees is already filtered for its conversation.
         */
        public void addCustomObserver(String conversationID, Observer observer) {
            this.conversationID = conversationID;
            addObserver(observer);
        }

        @Override
        public void notifyObservers(Object data) {
            // Observable.notifyObservers delivers nothing unless the changed flag is set, so the
            // flag is raised on every message before the filter check.
            setChanged();
            // The argument must be an IncomingMessageObject with a non-null conversation ID,
            // otherwise the cast or contentEquals throws. The match is exact and case-sensitive.
            if (((IncomingMessageObject) data).getConversationID().contentEquals(conversationID))
                super.notifyObservers(data);
            else
                LogManager.printDebug("TAG", "conversationID did not match, don't need to notify.");
        }
    }
}
