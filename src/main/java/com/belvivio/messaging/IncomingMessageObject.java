/*
 * Carries one incoming message from the handlers to the observer: conversation, sender, nickname,
 * timestamp, message and confirmation IDs, the still-encrypted body, three attachment ID sets and
 * the flags. Fields start at non-null defaults (empty byte array, empty sets, false flags), so
 * each handler only sets what its message kind uses. The one-argument constructor serves typing
 * notices and leaves every other string null.
 */
package com.belvivio.messaging;

import java.util.HashSet;
import java.util.Set;

public class IncomingMessageObject {
    /**
     * The empty-array default means file, event and typing messages still return a non-null body.
     */
    private byte[] encryptedMessage = "".getBytes();
    /**
     * Kept as sets, so adding the same ID twice through a String setter leaves one entry.
     */
    private Set<String> attachments = new HashSet<>();
    private Set<String> sentAttachments = new HashSet<>();
    private Set<String> eventAttachments = new HashSet<>();
    private boolean forceReadReceipt = false;
    private boolean isTyping = false;

    private boolean isSecret = false;
    private boolean isTopSecret = false;

    /**
     * fromUserID receives the userID that the handlers pass in. The two forward fields stay null
     * unless the eight-argument constructor or their setters are used.
     */
    private String conversationID, fromUserID, nickname, deliveryConfirm, messageID, forwardFromUserID, forwardFromUserNickname;
    private long timestamp;

    public IncomingMessageObject(String conversationID) {
        this.conversationID = conversationID;
    }

    public IncomingMessageObject(String conversationID, String fromUserID, String nickname, String deliveryConfirm, long timestamp, String messageID) {
        this.conversationID = conversationID;
        this.fromUserID = fromUserID;
        this.nickname = nickname;
        this.deliveryConfirm = deliveryConfirm;
        this.timestamp = timestamp;
        this.messageID = messageID;
    }

    public IncomingMessageObject(String conversationID, String fromUserID, String nickname, String deliveryConfirm, long timestamp, String messageID, String forwardFromUserID, String forwardFromUserNickname) {
        this.conversationID = conversationID;
        this.fromUserID = fromUserID;
        this.nickname = nickname;
        this.deliveryConfirm = deliveryConfirm;
        this.timestamp = timestamp;
        this.messageID = messageID;
        this.forwardFromUserID = forwardFromUserID;
        this.forwardFromUserNickname = forwardFromUserNickname;
    }

    public void setForwardFromUserID(String forwardFromUserID) {
        this.forwardFromUserID = forwardFromUserID;
    }

    public void setForwardFromUserNickname(String forwardFromUserNickname) {
        this.forwardFromUserNickname = forwardFromUserNickname;
    }

    public String getForwardFromUserID() {
        return forwardFromUserID;
    }

    public String getForwardFromUserNickname() {
        return forwardFromUserNickname;
    }

    public void setEncryptedMessage(byte[] encryptedMessage) {
        this.encryptedMessage = encryptedMessage;
    }

    /**
     * Despite the name, this adds to the set rather than replacing it, so repeated calls
     * accumulate IDs.
     */
    public void setAttachments(String attachmentID) {
        this.attachments.add(attachmentID);
    }

    public void setSentAttachments(String sentAttachmentID) {
        this.sentAttachments.add(sentAttachmentID);
    }

    public void setEventAttachments(String eventID) {
        this.eventAttachments.add(eventID);
    }

    public void setForceReadReceipt(boolean forceReadReceipt) {
        this.forceReadReceipt = forceReadReceipt;
    }

    public void setIsSecret(boolean isSecret) {
        this.isSecret = isSecret;
    }

    public void setIsTopSecret(boolean isTopSecret) {
        this.isTopSecret = isTopSecret;
    }

    /**
     * This overload replaces the whole set with the caller's instance. Later String-overload calls
     * then add into that same set object.
     */
    public void setAttachments(Set<String> attachments) {
        this.attachments = attachments;
    }

    public String getConversationID() {
        return conversationID;
    }

    public String getFromUserID() {
        return fromUserID;
    }

    /**
     * Returns the stored array itself, so a caller that changes its bytes changes this object too.
     */
    public byte[] getEncryptedMessage() {
        return encryptedMessage;
    }

    /**
     * Returns the live set rather than a copy, and the same holds for the other two attachment
     * getters.
     */
    public Set<String> getAttachments() {
        return attachments;
    }

    public Set<String> getEventAttachments() {
        return eventAttachments;
    }

    public Set<String> getSentAttachments() {
        return sentAttachments;
    }

    public String getNickname() {
        return nickname;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getDeliveryConfirm() {
        return deliveryConfirm;
    }

    public boolean getForceReadReceipt() {
        return forceReadReceipt;
    }

    public boolean getIsSecret() {
        return isSecret;
    }

    public boolean getIsTopSecret() {
        return isTopSecret;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setIsTyping(boolean isTyping) {
        this.isTyping = isTyping;
    }

    /**
     * True only for objects built by handleIncomingTypingNotification.
     */
    public boolean isTyping() {
        return isTyping;
    }
}
