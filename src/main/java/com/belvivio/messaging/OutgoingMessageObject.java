/*
 * Holds one outgoing message's conversation ID, Base64 ciphertext and confirmation ID, plus
 * optional IDs for shared files, sent files, folders and events. The constructor sets the three
 * core fields, and attachment IDs are set afterwards by the sender. The shared, sent and folder
 * getters return an empty string whenever MiscUtils.isEmpty judges the stored ID empty.
 */
package com.belvivio.messaging;

import com.belvivio.utilities.MiscUtils;

import java.io.Serializable;

/**
 * Every field is a String, so instances can go through standard Java serialization as they are.
 */
public class OutgoingMessageObject implements Serializable {
    private String eventAttachmentID;
    private String folderAttachmentID;
    private String sentAttachmentID;
    private String sharedAttachmentID;
    private String conversationID;
    /**
     * Base64 ciphertext for text sends, and "" for the attachment sends in OutgoingMessageManager.
     */
    private String encryptedMessage;
    private String confirmationID;

    public OutgoingMessageObject(String conversationID, String encryptedMessage, String confirmationID) {
        this.conversationID = conversationID;
        this.encryptedMessage = encryptedMessage;
        this.confirmationID = confirmationID;
    }

    public void setSentAttachmentID(String sentAttachmentID) {
        this.sentAttachmentID = sentAttachmentID;
    }

    public void setFolderAttachmentID(String folderAttachmentID) {
        this.folderAttachmentID = folderAttachmentID;
    }

    public void setSharedAttachmentID(String sharedAttachmentID) {
        this.sharedAttachmentID = sharedAttachmentID;
    }

    public void setEventAttachmentID(String eventAttachmentID) {
        this.eventAttachmentID = eventAttachmentID;
    }

    public String getSharedAttachmentID() {
        // Substitutes "" whenever MiscUtils.isEmpty reports the ID empty, so callers get a string
        // to compare against rather than whatever was stored.
        return !MiscUtils.isEmpty(sharedAttachmentID) ? sharedAttachmentID : "";
    }

    public String getSentAttachmentID() {
        return !MiscUtils.isEmpty(sentAttachmentID) ? sentAttachmentID : "";
    }

    public String getFolderAttachmentID() {
        return !MiscUtils.isEmpty(folderAttachmentID) ? folderAttachmentID : "";
    }

    // Getters

    public String getConversationID() {
        return conversationID;
    }

    public String getEncryptedMessage() {
        return encryptedMessage;
    }

    public String getConfirmationID() {
        return confirmationID;
    }
}
