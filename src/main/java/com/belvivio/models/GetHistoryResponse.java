/*
 * A mutable holder for one conversation's history. The constructor sets only the conversation ID
 * and the initialization flag. Settings, timestamps, key bytes, participants and messages are
 * filled in afterward through setters and addChat. Messages are kept in an insertion-ordered map
 * keyed by delivery confirmation ID, so reading them back gives them in the order they were added.
 * Getters return the stored map and array references themselves, so changes made through them show
 * up in this object.
 */
package com.belvivio.models;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class GetHistoryResponse {
    /**
     * The "" default never survives construction, because the only constructor overwrites it with
     * whatever is passed, including null.
     */
    private String conversationID = "";
    /**
     * Starts as an empty string rather than null, so getPagingResource returns "" until
     * setPagingResource stores another value.
     */
    private String pagingResource = "";
    private String lastSeen;
    private long timeCreated;
    private long lastSeenTime;
    private String customName;
    private String channelOwnerID;
    private boolean isChannel = false;
    private boolean isMuted;
    private boolean isInitialized;
    private boolean sendReadReceipts;
    private boolean forceReadReceipts;
    private boolean important;
    private boolean showUnsent;
    private boolean secretModeEnabled;
    private boolean topSecretModeEnabled;
    /**
     * Unlike the other flags, isSearchable starts true, while isBroadcast and isChannel start
     * false explicitly and the rest default to false.
     */
    private boolean isBroadcast = false;
    private boolean isSearchable = true;

    /**
     * Both key arrays are stored and returned as given, and nothing in this class converts one
     * into the other.
     */
    private byte[] decryptedConversationKey;
    private byte[] encryptedConversationKey;
    /**
     * A LinkedHashMap keeps insertion order, and re-putting an existing key keeps that message's
     * original position.
     */
    private LinkedHashMap<String, ConclaveChatMessage> chatMessages = new LinkedHashMap<>();
    /**
     * Stays null until setParticipants is called, so getParticipants returns null before then.
     */
    private HashMap<String, ConclaveUser> participants;

    public GetHistoryResponse(String conversationID, boolean isInitialized) {
        this.conversationID = conversationID;
        this.isInitialized = isInitialized;
    }

    public HashMap<String, ConclaveUser> getParticipants() {
        return participants;
    }

    public void setParticipants(HashMap<String, ConclaveUser> participants) {
        this.participants = participants;
    }

    /**
     * Keyed by the message's delivery confirmation ID, so a second message with the same ID
     * replaces the first in its original slot. Passing null throws a NullPointerException when the
     * ID is read.
     */
    public void addChat(ConclaveChatMessage chat) {
        chatMessages.put(chat.getDeliveryConfirmationID(), chat);
    }

    public void setSendReadReceipts(boolean sendReadReceipts) {
        this.sendReadReceipts = sendReadReceipts;
    }

    public boolean getSendReadReceipts() {
        return sendReadReceipts;
    }

    public void setForceReadReceipts(boolean forceReadReceipts) {
        this.forceReadReceipts = forceReadReceipts;
    }

    public boolean getForceReadReceipts() {
        return forceReadReceipts;
    }

    public void setSecretModeEnabled(boolean secretModeEnabled) {
        this.secretModeEnabled = secretModeEnabled;
    }

    public boolean getSecretModeEnabled() {
        return secretModeEnabled;
    }

    public void setTopSecretModeEnabled(boolean secretModeEnabled) {
        this.topSecretModeEnabled = secretModeEnabled;
    }

    public boolean getTopSecretModeEnabled() {
        return topSecretModeEnabled;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public boolean isImportant() {
        return important;
    }

    public void setShowUnsent(boolean showUnsent) {
        this.showUnsent = showUnsent;
    }

    public boolean shouldShowUnsent() {
        return showUnsent;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setIsChannel(boolean isChannel) {
        this.isChannel = isChannel;
    }

    public boolean getIsChannel() {
        return isChannel;
    }

    public void setChannelOwnerID(String channelOwnerID) {
        this.channelOwnerID = channelOwnerID;
    }

    public String getChannelOwnerID() {
        return this.channelOwnerID;
    }

    public String getCustomName() {
        return customName;
    }

    /**
     * Returns the live map rather than a copy, so callers that add or remove entries change this
     * response directly.
     */
    public LinkedHashMap<String, ConclaveChatMessage> getChatMessages() {
        return chatMessages;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    public void setPagingResource(String pagingResource) {
        this.pagingResource = pagingResource;
    }

    public String getPagingResource() {
        return pagingResource;
    }

    public void setConversationID(String ID) {
        conversationID = ID;
    }

    public void setDecryptedConversationKey(byte[] decryptedConversationKey) {
        this.decryptedConversationKey = decryptedConversationKey;
    }

    /**
     * Returns the same array that was set, so writing into it changes the key held here.
     */
    public byte[] getDecryptedConversationKey() {
        return decryptedConversationKey;
    }

    /**
     * Can override the flag given to the constructor, so isInitialized reflects whichever call ran
     * last.
     */
    public void setIsInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    public String getConversationID() {
        return conversationID;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public void setMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setBroadcast(boolean isBroadcast) {
        this.isBroadcast = isBroadcast;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    public void setEncryptedConversationKey(byte[] encryptedConversationKey) {
        this.encryptedConversationKey = encryptedConversationKey;
    }

    public byte[] getEncryptedConversationKey() {
        return encryptedConversationKey;
    }

    public void setIsSearchable(boolean isSearchable) {
        this.isSearchable = isSearchable;
    }

    public boolean getIsSearchable() {
        return isSearchable;
    }
}
