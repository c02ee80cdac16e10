/*
 * Handles SMS_RECEIVED broadcasts only while the sms_mode preference is on. The parts of the
 * broadcast are joined into one body per sender address, and the sender is named from the contacts
 * when the number matches one. Each body is wrapped in an incoming ConclaveChatMessage with a
 * random message ID and the current time, then handed to the notification code.
 */
package com.belvivio.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.belvivio.models.ConclaveChatMessage;
import com.belvivio.models.ConclaveUser;
import com.belvivio.utilities.MiscUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives the SMS that arrive on the phone and, in SMS mode (the pref sms_mode), hands each to
 * NotificationGenerator.smsNotification: shown in the open SMSConversation of its sender, else notified.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default is false, so every SMS is ignored until the preference has been set.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sms_mode", false)) {
            return;
        }
        // a long SMS comes in parts
        Map<String, StringBuilder> bodies = new LinkedHashMap<>();
        // Parts are grouped by originating address and appended in the order given, and
        // LinkedHashMap keeps senders in first-arrival order. Example: parts A1, B1, A2 give A1+A2
        // for sender A, then B1 for sender B.
        for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            if (!bodies.containsKey(part.getOriginatingAddress())) {
                bodies.put(part.getOriginatingAddress(), new StringBuilder());
            }
            bodies.get(part.getOriginatingAddress()).append(part.getMessageBody());
        }
        for (Map.Entry<String, StringBuilder> sms : bodies.entrySet()) {
            String address = sms.getKey();
            String[] contact = MiscUtils.getContactByNumber(context, address);
            // Falls back to the raw address when the number matches no contact.
            String from = contact != null ? contact[0] : address;
            ConclaveChatMessage message = new ConclaveChatMessage(new ConclaveUser("smsuser", "demo", from, "", true, new byte[0], "", ""), address);
            message.setIsOutgoing(false);
            message.setDecryptedMessageBody(sms.getValue().toString());
            // Milliseconds times 1000, the same microsecond scale Conversation uses for its
            // outgoing messages.
            message.setMessageTimestamp(System.currentTimeMillis() * 1000);
            message.setMessageID(MiscUtils.randomUUIDString());
            NotificationGenerator.smsNotification(context, from, address, sms.getValue().toString(), message);
        }
    }
}
