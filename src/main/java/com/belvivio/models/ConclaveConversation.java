/*
 * Holds the client-side state of one conversation. The ID, decrypted key and participant map are
 * given at construction. The paging resource, last-seen time, read-receipt choice and channel,
 * broadcast, subscriber and search flags are filled in later by setters. The encrypted key has its
 * own setter, and nothing here derives it from the decrypted key or the reverse. Because the class
 * is Serializable, both keys and the participants go with the object when it is serialized.
 */
package com.belvivio.models;

import java.io.Serializable;
import java.util.HashMap;

public class ConclaveConversation implements Serializable {

    private String conversationID = "";
    private String pagingResource = "";
    private long lastSeenTime;
    /**
     * Defaults: read receipts, subscriber and searchable start true; showSecret, channel and
     * broadcast start false.
     */
    private boolean sendReadReceipts = true;
    private boolean showSecret = false;
    private boolean isChannel = false;
    private boolean isBroadcast = false;
    private boolean isSubscriber = true;
    private boolean isSearchable = true;
    private String channelName = "";
    private String channelOwnerID = "";

    /**
     * Both key arrays are stored and returned by reference, so a caller that changes a returned
     * array changes this conversation's key.
     */
    private byte[] encryptedConversationKey;
    private byte[] decryptedConversationKey;

    /**
     * The map given to the constructor is kept and returned as is, so entries callers add or
     * remove through getParticipants change this conversation.
     */
    private HashMap<String, ConclaveUser> participants;

    public ConclaveConversation(String _conversationID, byte[] _decryptedConversationKey, HashMap<String, ConclaveUser> _participants) {
        this.conversationID = _conversationID;
        this.decryptedConversationKey = _decryptedConversationKey;
        this.participants = _participants;
    }

    public void setPagingResource(String _pagingResource) { this.pagingResource = _pagingResource; }

    public boolean getSendReadReceipts(){ return sendReadReceipts; }
    public void setSendReadReceipts(boolean sendReadReceipts) { this.sendReadReceipts = sendReadReceipts; }

    public void setLastSeenTime(long _lastSeenTime) { this.lastSeenTime = _lastSeenTime; }
    public long getLastSeenTime() { return this.lastSeenTime; }

    public String getConversationID() {
        return conversationID;
    }
    public byte[] getDecryptedConversationKey() {
        return decryptedConversationKey;
    }

    public void setEncryptedConversationKey(byte[] _encryptedConversationKey) { this.encryptedConversationKey = _encryptedConversationKey; }
    public byte[] getEncryptedConversationKey() { return encryptedConversationKey; }

    public String getPagingResource() { return pagingResource; }

    public void setShowSecret(boolean isSecret) { this.showSecret = isSecret; }
    public boolean getShowSecret() { return this.showSecret; }

    public void setIsChannel(boolean isChannel) { this.isChannel = isChannel; }
    public boolean getIsChannel() { return isChannel; }

    public void setChannelName(String channelName) { this.channelName = channelName; }
    public String getChannelName() { return this.channelName; }

    public void setChannelOwnerID(String channelOwnerID) { this.channelOwnerID = channelOwnerID; }
    /**
     * setChannelOwnerID accepts null, and this getter turns null back into "", so callers can use
     * the result as a string directly. getChannelName has no such guard and returns null if null
     * was set.
     */
    public String getChannelOwnerID() { return this.channelOwnerID != null ? this.channelOwnerID: ""; }

    public HashMap<String, ConclaveUser> getParticipants() { return this.participants; }

    public void setIsBroadcast(boolean isBroadcast) {this.isBroadcast = isBroadcast;}
    public boolean isBroadcast() {return this.isBroadcast;}

    public boolean getSearchable() { return this.isSearchable; }
    public void setSearchable(boolean isSearchable) { this.isSearchable = isSearchable; }

    public void setIsSubscriber(boolean isSubscriber) { this.isSubscriber = isSubscriber; }
    public boolean getIsSubscriber() { return this.isSubscriber; }
}
