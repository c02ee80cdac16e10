/*
 * Holds one chat message: its sender, conversation ID, timestamp, decrypted body, several sets of
 * attachment IDs, bitmaps keyed by ID, delivery and display flags, and an optional event. Setters
 * fill it and getters read it back, and a few getters combine fields instead of returning one.
 * parseRss reads the stored body as XML and copies the title, link, description, date and image
 * link into their own fields. Once a description has been parsed, getDecryptedMessageBody returns
 * it in place of the body. parseRss rewrites the stored body in place, so it should run after
 * setDecryptedMessageBody, and each further call escapes the already escaped text again.
 */
package com.belvivio.models;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class ConclaveChatMessage implements Serializable
{
    private ConclaveUser fromUser;
    private String conversationID;
    private long messageTimestamp;
    /**
     * The attachment sets start empty so that size() in hasAttachments, hasEvent and
     * getAttachmentID needs no null check. Each setter stores the given set itself, so passing
     * null makes those calls throw.
     */
    private Set<String> attachments = new HashSet<>();
    private Set<String> folderAttachments = new HashSet<>();
    private Set<String> sentAttachments = new HashSet<>();
    private Set<String> eventAttachments = new HashSet<>();
    /**
     * Bitmaps are keyed by attachment ID; adding a second bitmap under an existing ID replaces the
     * first.
     */
    private HashMap<String, Bitmap> mmsAttachments = new HashMap<>();
    private String messageID = "";
    private String decryptedMessageBody = "";
    private boolean unread;
    private boolean unshared;
    private String forwardUserName = "";
    private String forwardUserID = "";
    /**
     * isFailed also feeds isOutgoing, so a failed message counts as outgoing even when this flag
     * stays false.
     */
    private boolean isOutgoing = false;
    private boolean isFailed = false;
    private boolean isSending = false;
    private String deliveryConfirmationID = "";
    private boolean hasThumbnail = false;
    private boolean isCaptured = false;
    private boolean readReceiptRequired = false;
    private boolean isForwarded = false;
    private boolean isSecret = false;
    private boolean isTopSecret = false;
    private boolean isConvoNotification = false;
    private boolean isRssItem = false;
    private String rssTitle = "";
    private String rssImageLink = "";
    private String rssDescription = "";
    private String rssArticleLink = "";
    private String rssDate = "";
    private boolean fetchedEvent = false;

    private ConclaveEvent event;

    public ConclaveChatMessage(ConclaveUser fromUser,
                               String conversationID)
    {
        this.fromUser = fromUser;
        this.conversationID = conversationID;
    }

    public void setMessageTimestamp(long messageTimestamp)
    {
        this.messageTimestamp = messageTimestamp;
    }

    public void setFolderAttachments(Set<String> folderAttachments)
    {
        this.folderAttachments = folderAttachments;
    }

    public void setAttachments(Set<String> attachments)
    {
        this.attachments = attachments;
    }

    public void setSentAttachments(Set<String> sentAttachments)
    {
        this.sentAttachments = sentAttachments;
    }

    public void setEventAttachments(Set<String> eventAttachments)
    {
        this.eventAttachments = eventAttachments;
    }

    public void setMessageID(String messageID)
    {
        this.messageID = messageID;
    }

    public void setDecryptedMessageBody(String decryptedMessageBody)
    {
        this.decryptedMessageBody = decryptedMessageBody;
    }

    public void setUnread(boolean unread)
    {
        this.unread = unread;
    }

    public boolean getUnread()
    {
        return this.unread;
    }

    public void setUnshared(boolean unshared)
    {
        this.unshared = unshared;
    }

    public void setReadReceiptRequired(boolean readReceiptRequired)
    {
        this.readReceiptRequired = readReceiptRequired;
    }

    public void setIsFailed(boolean isFailed)
    {
        this.isFailed = isFailed;
    }

    public void setIsSending(boolean isSending)
    {
        this.isSending = isSending;
    }

    public void setDeliveryConfirmationID(String deliveryConfirmationID)
    {
        this.deliveryConfirmationID = deliveryConfirmationID;
    }

    public void setHasThumbnail(boolean value)
    {
        this.hasThumbnail = value;
    }

    public void setIsOutgoing(boolean isOutgoing)
    {
        this.isOutgoing = isOutgoing;
    }

    public void setIsConvoNotification(boolean isConvoNotification)
    {
        this.isConvoNotification = isConvoNotification;
    }

    public void setIsCaptured(boolean isCaptured)
    {
        this.isCaptured = isCaptured;
    }

    public void setIsForwarded(boolean isForwarded)
    {
        this.isForwarded = isForwarded;
    }

    public void setForwardUserName(String forwardUserName)
    {
        this.forwardUserName = forwardUserName;
    }

    public void setForwardUserID(String forwardUserID)
    {
        this.forwardUserID = forwardUserID;
    }

    public void setIsSecret(boolean isSecret)
    {
        this.isSecret = isSecret;
    }

    public void setIsTopSecret(boolean isTopSecret)
    {
        this.isTopSecret = isTopSecret;
    }

    public void setIsRssItem(boolean isRssItem)
    {
        this.isRssItem = isRssItem;
    }

    /**
     * Skips end tags and item start tags. Every other named element has the text right after it
     * taken as its value, which is then routed to a field by tag name. If parsing throws, fields
     * assigned before the error keep their values.
     */
    public void parseRss()
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names such as media:content arrive as the
            // literal name the loop compares against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            //Escape characters the parser would otherwise reject
            decryptedMessageBody = decryptedMessageBody.replaceAll("&", "&amp;");
            // The ampersand pass must run first, or the ampersand inside this inserted reference
            // would itself be escaped. The first pass also turns an existing "&#8217;" into
            // literal text, which is why getRssTitle and getRssDescription swap that text for an
            // apostrophe.
            decryptedMessageBody = decryptedMessageBody.replaceAll("\\?", "&#63;");
            // Line breaks are removed before parsing, so none of the extracted values contain
            // them.
            decryptedMessageBody = decryptedMessageBody.replace("\n", "");

            InputStream stream;
            // Both branches produce the same UTF-8 bytes; the StandardCharsets constant is only
            // available from API 19 (KITKAT).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                stream = new ByteArrayInputStream(decryptedMessageBody.getBytes(StandardCharsets.UTF_8.name()));
            }
            else
            {
                stream = new ByteArrayInputStream(decryptedMessageBody.getBytes("UTF-8"));
            }

            // A null encoding lets the parser work out the encoding from the stream itself.
            parser.setInput(stream, null);

            // Moves to the root start tag. The loop's first next() then passes it, so the root's
            // own name is never matched. If the body does not begin with a tag, this throws and
            // every RSS field stays empty.
            parser.nextTag();

            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                String value = "";
                int type = parser.getEventType();
                // Text events have no name, so only tags get past the following check.
                String name = parser.getName();
                if (name != null)
                {
                    if (type == XmlPullParser.END_TAG)
                    {
                        continue;
                    }
                    else if (type == XmlPullParser.START_TAG && name.equalsIgnoreCase("item"))
                    {
                        continue;
                    }

                    // Attributes are scanned in order, and the first value containing "http" is
                    // kept. If none contains it, rssImageLink is left holding the last attribute's
                    // value.
                    if (name.equalsIgnoreCase("media:content") || name.equalsIgnoreCase("ns1:content"))
                    {
                        for (int i = 0; i < parser.getAttributeCount(); i++)
                        {
                            rssImageLink = parser.getAttributeValue(i);
                            if (rssImageLink.contains("http"))
                            {
                                //The first attribute containing http is taken as the image link
                                break;
                            }
                        }
                    }

                    // This consumes the event after the start tag. If that event is text, it
                    // becomes the value and nextTag moves on to the end tag. If it is another
                    // start tag, that tag is used up here and never reaches the name checks.
                    if (parser.next() == XmlPullParser.TEXT)
                    {
                        value = parser.getText();
                        parser.nextTag();
                    }

                    // Matches ignore case, and each match overwrites the field, so the last title,
                    // link, description or pubDate in the body wins. An element with no text
                    // stores "".
                    if (name.equalsIgnoreCase("title"))
                    {
                        rssTitle = value;
                    }
                    else if (name.equalsIgnoreCase("link"))
                    {
                        rssArticleLink = value;
                    }
                    else if (name.equalsIgnoreCase("description"))
                    {
                        rssDescription = value;
                    }
                    else if (name.equalsIgnoreCase("pubDate"))
                    {
                        rssDate = value;
                    }
                }
            }

        }
        catch (Exception e)
        {
            // The error is only printed. The body stays in its escaped form and callers get no
            // signal that parsing failed.
            e.printStackTrace();
        }
    }

    public ConclaveUser getFromUser()
    {
        return fromUser;
    }

    public String getConversationID()
    {
        return conversationID;
    }

    public long getMessageTimestamp()
    {
        return messageTimestamp;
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

    /**
     * Returns the single ID of the first set, in the order sent, regular, folder, that holds
     * exactly one entry. For example, with two sent IDs and one regular ID, the regular one is
     * returned. Returns null when no set has exactly one entry; event attachments are never
     * considered.
     */
    public String getAttachmentID()
    {
        if (sentAttachments.size() == 1)
        {
            return sentAttachments.iterator().next();
        }
        else if (attachments.size() == 1)
        {
            return attachments.iterator().next();
        }
        else if (folderAttachments.size() == 1)
        {
            return folderAttachments.iterator().next();
        }

        return null;
    }

    public String getMessageID()
    {
        return messageID;
    }

    public String getDecryptedMessageBody()
    {
        // After parseRss has stored a non-empty description, the raw body is no longer returned
        // from here.
        if (rssDescription != null && rssDescription.length() > 0)
        {
            return rssDescription;
        }

        // Three keyword tokens are swapped for text emoticons; for example, "ok *shrug*" becomes
        // "ok ¯\_(ツ)_/¯". The third replacement ends with a zero-width space. A null body yields
        // "".
        return decryptedMessageBody != null ? decryptedMessageBody.replace("*shrug*", "¯\\_(ツ)_/¯").replace("*tableflip*", "(╯°□°）╯︵ ┻━┻").replace("*respecttables*", "┬─┬ノ(ಠ_ಠノ)\u200b") : "";
    }

    public HashMap<String, Bitmap> getMmsAttachments()
    {
        return mmsAttachments;
    }

    public void addMmsAttachment(String id, Bitmap mms)
    {
        mmsAttachments.put(id, mms);
    }

    public boolean hasAttachments()
    {
        // Only the same three sets that getAttachmentID uses are counted. Event attachments go
        // through hasEvent, and MMS bitmaps count toward neither.
        if (getAttachments().size() > 0 || getSentAttachments().size() > 0 || getFolderAttachments().size() > 0)
        {
            return true;
        }

        return false;
    }

    public boolean hasEvent()
    {
        return getEventAttachments().size() > 0;
    }

    public boolean isUnshared()
    {
        return unshared;
    }

    public boolean requiresReadReceipt()
    {
        return readReceiptRequired;
    }

    public boolean isFailed()
    {
        return isFailed;
    }

    public boolean isSending()
    {
        return isSending;
    }

    public boolean isOutgoing()
    {
        return isFailed || isOutgoing;
    }

    public boolean isConvoNotification()
    {
        return isConvoNotification;
    }

    public boolean isCaptured()
    {
        return isCaptured;
    }

    public boolean isForwarded()
    {
        return isForwarded;
    }

    public boolean isSecret()
    {
        return isSecret;
    }

    public boolean isTopSecret()
    {
        return isTopSecret;
    }

    public boolean isRssItem()
    {
        return isRssItem;
    }

    /**
     * Returns the value stored by setForwardUserName.
     */
    public String getForwardUserNickname()
    {
        return forwardUserName;
    }

    public String getForwardUserID()
    {
        return forwardUserID;
    }

    public String getDeliveryConfirmationID()
    {
        return deliveryConfirmationID;
    }

    public String getRssTitle()
    {
        // Only this one reference is replaced; any other escaped text stays as parsed.
        return rssTitle.replace("&#8217;", "'");
    }

    public String getRssDescription()
    {
        return rssDescription.replace("&#8217;", "'");
    }

    public String getRssImageLink()
    {
        return rssImageLink;
    }

    public String getRssArticleLink()
    {
        return rssArticleLink;
    }

    public String getRssDate()
    {
        return rssDate;
    }

    public void setEvent(ConclaveEvent event)
    {
        this.event = event;
    }

    public ConclaveEvent getEvent()
    {
        return event;
    }

    public void setFetchedEvent(boolean set)
    {
        this.fetchedEvent = set;
    }

    /**
     * Reports only what setFetchedEvent stored, regardless of whether an event has been set.
     */
    public boolean fetchedEvent()
    {
        return fetchedEvent;
    }
}
