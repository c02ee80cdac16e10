/*
 * Reads the device's combined SMS/MMS conversation list through content providers and builds one
 * ActiveConversation per sender address into the static smsConvs map. It also records each
 * address's latest timestamp in timeMap. retrieveSms walks the conversation rows and handles plain
 * SMS inline. Multipart MMS rows go to parseMMS, which finds the matching MMS by date, resolves
 * its sender and contact name, and pulls its text part. Both paths key entries by address, so a
 * later row for the same address replaces an earlier one. The maps are static and shared by every
 * caller.
 */
package com.belvivio.management;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belvivio.models.ActiveConversation;
import com.belvivio.models.ConclaveUser;
import com.belvivio.utilities.MiscUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * This class handles storage and retrieval of SMS messages and SMS conversations
 */
public class ConclaveSmsManager {

    //Hashmap that maps from a sending number to the most recent message in the conversation between that number and the device
    private static HashMap<String, ActiveConversation> smsConvs = new HashMap<>();

    public static long latestTime = Long.MIN_VALUE;

    //Map from a sender to the most recent time that a message within the thread was received
    private static HashMap<String, Long> timeMap = new HashMap<>();

    /**
     * Returns the live static map itself, so callers see, and can change, the entries that
     * retrieveSms fills.
     */
    public static HashMap<String, ActiveConversation> getSmsConvs() {
        return smsConvs;
    }

    public static HashMap<String, Long> getTimeMap() {
        return timeMap;
    }

    /**
     * Looks up every MMS whose date column equals stringDate exactly. It stores a conversation
     * only for messages whose sender has a non-empty contact name, tagging each with the given
     * threadID.
     */
    private static void parseMMS(Context context, String stringDate, String threadID) {
        ContentResolver contentResolverSMS = context.getContentResolver();
        String[] mmsProjection = new String[] {"_id", "thread_id", "date", "m_type"};
        Uri mmsContent = Uri.parse("content://mms");
        Cursor mmsCursor = contentResolverSMS.query(mmsContent, mmsProjection, "date=?", new String[] {stringDate}, null);
        if (mmsCursor != null) {
            while (mmsCursor.moveToNext()) {
                String msgText = null;

                int id_mms = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
                String address = MiscUtils.getSenderNumber(context, id_mms);
                String senderPhoneName = null;

                // The stored value is the provider's date times 1,000,000, so a date of 5 becomes
                // 5,000,000; the SMS path uses a factor of 1000 instead.
                long timeStamp = mmsCursor.getLong(mmsCursor.getColumnIndex("date")) * 1000000;

                // An empty sender number is turned into null and skips the contact lookup, so
                // senderPhoneName stays null and the check further down drops the message.
                if (address.length() > 0) {
                    String[] conclaveContact = MiscUtils.getContactByNumber(context, address);
                    if (conclaveContact != null) {
                        senderPhoneName = conclaveContact[0];
                    }
                } else {
                    address = null;
                }

                // Column 0 is _id in the projection above, so the part query selects the parts
                // belonging to this MMS.
                String mid = mmsCursor.getString(0);
                String where = new String("mid = '" + mid + "'");
                Uri mmsPart = Uri.parse("content://mms/part");
                Cursor msgCursor = context.getContentResolver().query(mmsPart, null, where, null, null);
                while (msgCursor.moveToNext()) {
                    // Only parts whose fourth column reads "text/plain" are used. When _data is
                    // set, the text is loaded through getMmsText with the part's first column;
                    // otherwise the inline "text" column is read. If several text parts match, the
                    // last one wins.
                    if ("text/plain".equals(msgCursor.getString(3))) {
                        String data = msgCursor.getString(msgCursor.getColumnIndex("_data"));
                        if (data != null) {
                            msgText = MiscUtils.getMmsText(context, msgCursor.getString(0));
                        }
                        else {
                            msgText = msgCursor.getString(msgCursor.getColumnIndex("text"));
                        }
                    }
                }

                msgCursor.close();

                // Messages from numbers with no contact name are never added to timeMap or
                // smsConvs.
                if (!MiscUtils.isEmpty(senderPhoneName)) {

                    HashMap<String, ConclaveUser> participants = new HashMap<String, ConclaveUser>();
                    participants.put("demo", new ConclaveUser("smsuser", "demo", senderPhoneName,
                            "", true, new byte[0], "",""));

                    // put overwrites any earlier time for this address, so the last MMS processed
                    // wins, not necessarily the newest.
                    timeMap.put(address, timeStamp);

                    String sUnread = "content://sms/inbox";
                    Uri smsUnread = Uri.parse(sUnread);

                    String wUnreadSel = "read = 0 AND address = ?";

                    Cursor unreadCursor = context.getContentResolver().query(smsUnread, null, wUnreadSel, new String[] {address}, null);
                    unreadCursor.moveToFirst();
                    unreadCursor.close();
                    // The last plain-text part found becomes the conversation's preview text, and
                    // the scaled timestamp becomes its time.
                    ActiveConversation tempSMSConv = new ActiveConversation(address, Long.valueOf(timeStamp), false, 0,
                            "demo",
                            new byte[0],
                            participants, "demo",
                            new HashSet<String>(), new HashSet<String>(),
                            new HashSet<String>(), msgText, false, true);
                    tempSMSConv.setThreadID(threadID);
                    tempSMSConv.setCustomName(senderPhoneName);
                    // Keyed by address, this replaces any conversation already stored for the same
                    // number, including one built from an SMS row.
                    smsConvs.put(address, tempSMSConv);

                }

            }

            mmsCursor.close();
        }
    }

    /**
     * Retrieves SMS messages from phone
     */
    public static void retrieveSms(Context context) {
        // Each row of this provider stands for a conversation thread, and ct_t separates multipart
        // MMS threads from SMS threads.
        Uri smsConvsSource = Uri.parse("content://mms-sms/conversations");
        final String[] smsColumns = new String[] {"_id" , "address", "person", "date", "body", "type", "read", "ct_t", "thread_id"};

        Cursor cursor = context.getContentResolver().query(smsConvsSource, smsColumns,
                null, null, null);
        ((Activity)context).startManagingCursor(cursor);
        if (cursor.getCount () > 0) {
            while (cursor.moveToNext()) {
                ActiveConversation tempSMSConv = null;
                String sType = cursor.getString (cursor.getColumnIndex ("ct_t"));
                if ("application/vnd.wap.multipart.related".equals(sType)) {
                    // The date is passed on as a string because parseMMS matches it with an exact
                    // date=? selection.
                    String date = cursor.getString (cursor.getColumnIndex ("date"));
                    String threadID = cursor.getString(cursor.getColumnIndex("thread_id"));
                    parseMMS(context, date, threadID);
                }
                else {
                    String address = cursor.getString(cursor.getColumnIndex(smsColumns[1]));
                    String date = cursor.getString(cursor.getColumnIndex(smsColumns[3]));
                    String body = cursor.getString(cursor.getColumnIndex(smsColumns[4]));
                    String threadID = cursor.getString(cursor.getColumnIndex("thread_id"));

                    String senderPhoneName = null;

                    // Resolves the number to a contact display name. With no match the cursor is
                    // empty, so getString throws CursorIndexOutOfBoundsException and the raw
                    // address is shown instead.
                    Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(address));
                    String[] projection = new String[]{ContactsContract.Data.DISPLAY_NAME};
                    Cursor c = context.getContentResolver().query(lookupUri,
                            projection, null, null, null);
                    try {
                        c.moveToFirst();
                        senderPhoneName = c.getString(0);
                    }
                    catch (CursorIndexOutOfBoundsException e) {
                        senderPhoneName = address;
                    }
                    c.close();

                    HashMap<String, ConclaveUser> participants = new HashMap<String, ConclaveUser>();
                    participants.put("demo", new ConclaveUser("smsuser", "demo", senderPhoneName, "", true, new byte[0], "", ""));

                    // The date string is parsed and scaled by 1000, so "7" becomes 7000. The same
                    // product is used again as the conversation time below.
                    long ms = Long.valueOf(date) * 1000;
                    timeMap.put(address, ms);

                    String sUnread = "content://sms/inbox";
                    Uri smsUnread = Uri.parse(sUnread);

                    String wUnreadSel = "read = 0 AND address = ?";

                    Cursor unreadCursor = context.getContentResolver().query(smsUnread, null, wUnreadSel, new String[] {String.valueOf(address)}, null);

                    unreadCursor.moveToFirst();
                    unreadCursor.close();

                    tempSMSConv = new ActiveConversation(address, Long.valueOf(date) * 1000,
                            false, 0, "demo", new byte[0], participants, "demo", new HashSet<String>(), new HashSet<String>(),
                            new HashSet<String>(), body, false, true);

                    tempSMSConv.setThreadID(threadID);
                    tempSMSConv.setCustomName(senderPhoneName);
                    // A later row with the same address replaces this entry, so each number keeps
                    // only the last conversation row seen.
                    smsConvs.put(address, tempSMSConv);
                }
            }
        }
    }
}
