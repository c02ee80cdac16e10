/*
 * Exercises SMS mode on a simulated phone. Content providers for contacts and the SMS store are
 * installed before the test. Messages are injected into that store and as a telephony broadcast,
 * and then the home list, the thread screens, a notification and the invite dialog are checked in
 * order. The receive helper is the single way messages come in, so each one exists both in the
 * provider the app can query and in the broadcast it can listen for. The steps share the home
 * activity and the first open thread, and later steps rely on messages stored by earlier ones.
 */
package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.sygnul.sygnul.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import standin.host.ContactsProvider;
import standin.host.SmsProvider;

/**
 * SMS mode, on the phone's SMS store and contacts: switched on in Settings, the SMS threads join the home list;
 * a thread with a Conclave user offers to add her, sends and receives SMS; an SMS from another contact is notified, its
 * notification opens the thread, and the contact is invited.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsModeTest {

    /**
     * Kept compact with a leading plus: receive drops the first character and packs the rest as
     * address digits.
     */
    private static final String CAROL = "+16502530000";
    private static final String DAVE = "+16502531111";

    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void contactsAndSmsProviders() throws Exception {
        // Attached at the contacts authority, so lookups by number resolve to the names added
        // here.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contacts.add("Carol Phone", CAROL);
        contacts.add("Dave Other", DAVE);
        // One SMS provider instance answers both the sms and the mms-sms authorities, so queries
        // to either see the same inserted messages.
        ShadowContentResolver.registerProviderInternal("mms-sms", Robolectric.setupContentProvider(SmsProvider.class, "sms"));
    }

    @Test
    public void smsThreadsShowSendReceiveAndInvite() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Accounts.Member carol = new Accounts.Member("carol", CAROL);
        receive(CAROL, "Are you on Conclave?");
        receive(DAVE, "See you at 6");
        // A number with no contact, which the list must show as the bare number.
        receive("+16502532222", "Who is this?");
        Activity home = Accounts.home("alice");
        // Messages already exist, yet before SMS mode is on the list shows only its empty-state
        // text.
        assertTrue(Screens.list(home).toString(), Screens.list(home).contains("Your recent conversations will appear here"));

        Activity settings = Screens.drawer(home, "Settings");
        settings.findViewById(R.id.sms_mode).performClick();
        settings.finish();
        // Finishing Settings does not resume home by itself here, so the resume is called by hand
        // to make home reload its list.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home); // back from Settings
        Screens.waitFor(() -> Screens.list(home).contains("Are you on Conclave?") && Screens.list(home).contains("See you at 6"));
        assertTrue(Screens.list(home).toString(), Screens.list(home).containsAll(List.of("Carol Phone", "Dave Other", "+16502532222")));

        // carol's thread: she is on Conclave and becomes a contact; an SMS goes to her, hers comes in
        Screens.tap(home.findViewById(R.id.list), "Are you on Conclave?");
        Activity thread = Screens.run(() -> Screens.top() instanceof SMSConversation);
        // The dialog appears only after the server has been asked about the thread's number, so
        // the test waits for it.
        Screens.waitFor(() -> Screens.texts(Screens.dialog()).contains("Conclave User Found"));
        Screens.tap(Screens.dialog(), "Yes");
        Screens.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Contact added."));
        // Checked from carol's side: her added-me list holds exactly one entry.
        assertEquals(1, carol.call("GET", "/v2/contacts/added-me/", null).getJSONArray("body").length());
        assertTrue(Screens.list(thread).contains("Are you on Conclave?"));
        ((EditText) thread.findViewById(R.id.enter_message)).setText("Yes, add me");
        thread.findViewById(R.id.send_chat).performClick();
        // Robolectric's SmsManager shadow records the last text sent, so its address and text are
        // checked without a radio.
        assertEquals(CAROL, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Yes, add me", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        receive(CAROL, "Added you: https://example.com");
        Screens.waitFor(() -> Screens.list(thread).containsAll(List.of("Yes, add me", "Added you: https://example.com")));
        // A long press on the message with a link brings up the dialog that offers to copy it.
        Screens.press(thread.findViewById(R.id.list), "Added you: https://example.com");
        Screens.tap(Screens.dialog(), "Copy Link");
        thread.onBackPressed();

        // dave's SMS is notified; its notification opens his thread, and he is invited
        receive(DAVE, "Running late");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count must be exactly one, so this message is the only one that left a notification
        // posted.
        Screens.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Dave Other", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Running late", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts the screen just as tapping the notification would.
        notification.contentIntent.send();
        // Excluding the first thread ensures a new conversation screen opened for this sender.
        Activity daves = Screens.run(() -> Screens.top() instanceof SMSConversation && Screens.top() != thread);
        Screens.waitFor(() -> Screens.list(daves).containsAll(List.of("See you at 6", "Running late")));
        shadowOf(daves).clickMenuItem(R.id.invite_action);
        ViewGroup phone = (ViewGroup) Screens.dialog().findViewById(R.id.phone_input);
        // Only EditText children are rewritten; setting a field's text to its own text fires its
        // change listeners without changing the number.
        for (int i = 0; i < phone.getChildCount(); i++) {
            if (phone.getChildAt(i) instanceof EditText) { // his number is filled in: "Send Invite" waits for a touch of it
                ((EditText) phone.getChildAt(i)).setText(((EditText) phone.getChildAt(i)).getText().toString());
            }
        }
        Screens.tap(Screens.dialog(), "Send Invite");
        Screens.waitFor(() -> Screens.texts(Screens.dialog()).contains("Invitation sent!"));
        // The invite goes out through the server, not the phone, so its text is read from the
        // server rule.
        assertEquals("alice Example invites you to join Conclave", server.lastSentTo(DAVE));
    }

    /** An SMS arrives as the phone's telephony stack delivers one: stored in the inbox, then broadcast. */
    private static void receive(String from, String text) throws Exception {
        ContentValues sms = new ContentValues();
        sms.put("address", from);
        sms.put("body", text);
        // Stored in the inbox first, so anything that reads the store finds the message when the
        // broadcast arrives.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream(); // SMS-DELIVER (3GPP TS 23.040), the text in UCS-2
        // Digits are packed two per byte, low nibble first, and an odd count is padded with F: for
        // example "+123" gives "123F", written as bytes 0x21 and 0xF3.
        String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
        // The third byte is the address length in digits, excluding the plus: "+123" gives 3.
        pdu.write(new byte[]{0x00, 0x04, (byte) (from.length() - 1), (byte) 0x91});
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is read in swapped order as two hex digits, which puts the first digit in
            // the low nibble.
            pdu.write(Integer.parseInt(digits.charAt(i + 1) + "" + digits.charAt(i), 16));
        }
        // Big-endian UTF-16 fits the UCS-2 coding the header declares; the length is cast to one
        // byte, so each text must stay under 256 bytes, which is under 128 characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // Fixed fields come before the text, and the last byte is the text's length in bytes.
        pdu.write(new byte[]{0x00, 0x08, 0x52, 0x10, 0x01, 0x21, 0x43, 0x65, 0x00, (byte) body.length});
        pdu.write(body);
        Intent received = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The PDU array and the 3gpp format go in the extras an SMS_RECEIVED broadcast carries, so
        // a receiver can parse them as it would a real delivery.
        received.putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(received);
    }
}
