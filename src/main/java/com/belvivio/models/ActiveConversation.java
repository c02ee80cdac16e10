/*
 * Holds the summary of one conversation for display: its IDs, latest timestamp, unread state,
 * decrypted key and latest message, participants, attachment ID sets and status flags. The first
 * constructor builds an SMS conversation. It forces important, secret and top-secret to false and
 * starts with an empty event set. The second builds any other conversation from explicit flags,
 * with isSms fixed to false. Both resolve the sender by looking up fromUserID in the participant
 * map. Both also precompute name lists that leave out the session user. Getters hand back the
 * stored references themselves, so collections and the key array are shared with callers.
 */
package com.belvivio.models;

import com.belvivio.key_operations.SessionManager;
import com.belvivio.ui.layout_management.ViewUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ActiveConversation
{
    private String conversationID = "";
    private long messageTimestamp;
    private boolean containsUnread;
    private int numberUnread;
    private String recentMessageID = "";
    /**
     * Stored as the caller's array reference, and getDecryptedConversationKey returns that same
     * array, so a change through any holder is seen by all.
     */
    private byte[] decryptedConversationKey;
    /**
     * Looked up by user ID, both to resolve the sender and to build the name lists; must be
     * non-null, since both constructors call get on it.
     */
    private HashMap<String, ConclaveUser> participants;
    /**
     * Null when fromUserID is not a key in participants, because HashMap.get returns null for a
     * missing key.
     */
    private ConclaveUser fromUser;
    private Set<String> attachments;
    private Set<String> folderAttachments;
    private Set<String> sentAttachments;
    private boolean important;
    /**
     * No constructor sets this, so it stays null until setThreadID is called.
     */
    private String threadID;
    private boolean muted;
    private boolean isSms;
    private boolean isSecret;
    private boolean isTopSecret;
    /**
     * Null until setCustomName is called; neither constructor sets it.
     */
    private String customName;
    private boolean isRss;
    private Set<String> eventAttachments;
    private boolean isChannel;

    /**
     * Filled only when the conversation has more than two participants, with one capitalized first
     * name per user other than the session user.
     */
    private List<String> participantsFirstNameList = new ArrayList<>();
    /**
     * Filled only when there are exactly two participants; if the session user is one of them,
     * this holds just the other user's full name.
     */
    private List<String> participantsFullNameList = new ArrayList<>();

    private String decryptedMessage = "";

    /**
     * The SMS constructor: isChannel and isRss keep their default of false, and no important or
     * secret flags can be passed in.
     */
    public ActiveConversation(String conversationID,
                              long messageTimestamp,
                              boolean containsUnread,
                              int numberUnread,
                              String recentMessageID,
                              byte[] decryptedConversationKey,
                              HashMap<String, ConclaveUser> participants,
                              String fromUserID,
                              Set<String> attachments,
                              Set<String> folderAttachments,
                              Set<String> sentAttachments,
                              String decryptedMessage,
                              boolean muted,
                              boolean isSms)
    {
        this.conversationID = conversationID;
        this.messageTimestamp = messageTimestamp;
        this.containsUnread = containsUnread;
        this.numberUnread = numberUnread;
        this.recentMessageID = recentMessageID;
        this.decryptedConversationKey = decryptedConversationKey;
        this.participants = participants;

        // Depends on participants already being assigned; a sender missing from the map yields a
        // null fromUser rather than an error.
        fromUser = participants.get(fromUserID);

        this.attachments = attachments;
        this.folderAttachments = folderAttachments;
        this.sentAttachments = sentAttachments;
        this.eventAttachments = new HashSet<>(); // an SMS carries no event invitations
        this.decryptedMessage = decryptedMessage;

        this.important = false;

        this.muted = muted;
        this.isSms = isSms;

        this.isSecret = false;
        this.isTopSecret = false;

        // Walks every participant and skips the session user. Example: with participants {session
        // user, A, B}, size is 3, so the first-name list becomes A's and B's first names and the
        // full-name list stays empty. With one or zero participants, both lists stay empty.
        Iterator<String> itr = participants.keySet().iterator();
        while (itr.hasNext())
        {
            ConclaveUser user = participants.get(itr.next());

            // The session user ID is fetched again on every iteration, and each user's ID must be
            // non-null for contentEquals. Name order follows HashMap key order, which is not
            // fixed.
            if (!(user.getUserID().contentEquals(SessionManager.getUserIDBasedOnSession())) && participants.size() > 2)
            {
                participantsFirstNameList.add(ViewUtilities.capitalizeString(user.getFirstName()));
            }
            else if (!(user.getUserID().contentEquals(SessionManager.getUserIDBasedOnSession())) && participants.size() == 2)
            {
                //Just get their full name
                participantsFullNameList.add(ViewUtilities.capitalizeString(user.getFirstName() + " " + user.getLastName()));
            }
        }
    }

    /**
     * The constructor for non-SMS conversations; it takes the event attachments and all flags from
     * the caller, and isRss stays false until setIsRss.
     */
    public ActiveConversation(String conversationID,
                              long messageTimestamp,
                              boolean containsUnread,
                              int numberUnread,
                              String recentMessageID,
                              byte[] decryptedConversationKey,
                              HashMap<String, ConclaveUser> participants,
                              String fromUserID,
                              Set<String> attachments,
                              Set<String> folderAttachments,
                              Set<String> sentAttachments,
                              Set<String> eventAttachments,
                              String decryptedMessage,
                              boolean important,
                              boolean muted,
                              boolean isSecret,
                              boolean isTopSecret,
                              boolean isChannel)
    {
        this.conversationID = conversationID;
        this.messageTimestamp = messageTimestamp;
        this.containsUnread = containsUnread;
        this.numberUnread = numberUnread;
        this.recentMessageID = recentMessageID;
        this.decryptedConversationKey = decryptedConversationKey;
        this.participants = participants;

        fromUser = participants.get(fromUserID);

        this.attachments = attachments;
        this.folderAttachments = folderAttachments;
        this.sentAttachments = sentAttachments;
        this.eventAttachments = eventAttachments;
        this.decryptedMessage = decryptedMessage;

        this.important = important;
        this.muted = muted;
        // Fixed here, and no setter exists for isSms, so a conversation's SMS status cannot change
        // after construction.
        this.isSms = false;

        this.isSecret = isSecret;
        this.isTopSecret = isTopSecret;
        this.isChannel = isChannel;

        // Same name-list rules as the SMS constructor; a change to one loop has to be made in the
        // other to keep both kinds of conversation labelled alike.
        Iterator<String> itr = participants.keySet().iterator();
        while (itr.hasNext())
        {
            ConclaveUser user = participants.get(itr.next());

            if (!(user.getUserID().contentEquals(SessionManager.getUserIDBasedOnSession())) && participants.size() > 2)
            {
                participantsFirstNameList.add(ViewUtilities.capitalizeString(user.getFirstName()));
            }
            else if (!(user.getUserID().contentEquals(SessionManager.getUserIDBasedOnSession())) && participants.size() == 2)
            {
                //Just get their full name
                participantsFullNameList.add(ViewUtilities.capitalizeString(user.getFirstName() + " " + user.getLastName()));
            }
        }
    }

    public void setThreadID(String threadID)
    {
        this.threadID = threadID;
    }

    public String getThreadID()
    {
        return threadID;
    }

    public boolean isMuted()
    {
        return this.muted;
    }

    public boolean isSecret()
    {
        return isSecret;
    }

    public void setIsSecret(boolean isSecret)
    {
        this.isSecret = isSecret;
    }

    public boolean isTopSecret()
    {
        return isTopSecret;
    }

    public void setIsTopSecret(boolean isTopSecret)
    {
        this.isTopSecret = isTopSecret;
    }
    
    /**
     * Muted, important, secret and top-secret can all change after construction, unlike the IDs,
     * timestamp and unread counts.
     */
    public void setIsMuted(boolean muteStatus)
    {
        this.muted = muteStatus;
    }

    public boolean isImportant()
    {
        return important;
    }

    public void setImportant(boolean important)
    {
        this.important = important;
    }

    public void setCustomName(String name)
    {
        this.customName = name;
    }

    public void setIsRss(boolean isRss)
    {
        this.isRss = isRss;
    }

    public boolean isRss()
    {
        return isRss;
    }

    public String getCustomName()
    {
        return customName;
    }

    public String getConversationID()
    {
        return conversationID;
    }

    public long getMessageTimestamp()
    {
        return messageTimestamp;
    }

    public boolean containsUnread()
    {
        // Set only by the constructor and not derived from numberUnread, so the two values are not
        // checked against each other.
        return containsUnread;
    }

    public int getNumberUnread()
    {
        return numberUnread;
    }

    public boolean getIsSms()
    {
        return this.isSms;
    }

    public String getRecentMessageID()
    {
        return recentMessageID;
    }

    public byte[] getDecryptedConversationKey()
    {
        return decryptedConversationKey;
    }

    public Set<String> getAttachments()
    {
        return attachments;
    }

    public Set<String> getFolderAttachments()
    {
        return folderAttachments;
    }

    public Set<String> getSentAttachments()
    {
        return sentAttachments;
    }

    public Set<String> getEventAttachments()
    {
        return eventAttachments;
    }

    public HashMap<String, ConclaveUser> getParticipants()
    {
        return participants;
    }

    public ConclaveUser getFromUser()
    {
        return fromUser;
    }

    public String getDecryptedMessage()
    {
        return decryptedMessage;
    }

    /**
     * Returns the list field itself, so a caller that edits it changes the names every other
     * caller sees.
     */
    public List<String> getParticipantsFirstNameList()
    {
        return participantsFirstNameList;
    }

    public boolean getIsChannel()
    {
        return isChannel;
    }

    public List<String> getParticipantsFullNameList()
    {
        return participantsFullNameList;
    }
}
