package com.belvivio.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.notifications.gcm_handler.GCMBroadcastReceiver;
import com.belvivio.notifications.gcm_handler.GCMIntentService;
import com.belvivio.ui.primary.Conversation;
import com.belvivio.ui.primary.Devices;
import com.belvivio.ui.primary.RecentConversations;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Push: the home screen registers for pushes; the server's encrypted pushes of a device request, a secret message
 * and a message become notifications, and tapping each opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final StandInServer server = new StandInServer();
    /**
     * Index of the first server push not yet handed to the app; it starts at 0 and only grows, so
     * each deliver call handles only pushes sent since the one before.
     */
    private int delivered;

    @Test
    public void pushesBecomeNotificationsThatOpenTheirScreens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Accounts.Member bob = new Accounts.Member("bob");
        Accounts.home("alice");
        // Robolectric records the started registration service without running it; the test
        // fetches it and runs it itself.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        // The later pushes are encrypted, so the test waits until registration has stored a
        // non-empty notification key.
        Screens.waitFor(() -> KeyManager.getNotificationKey(app).length > 0);

        // a new phone asks to be added: in the app the home screen opens Devices; the notification opens it too
        JSONObject request = new JSONObject().put("username", "alice").put("device_name", "Pixel 2");
        bob.call("POST", "/v2/device-registration-push/", request);
        Notification notification = deliver("New Device Request");
        assertEquals("Request from Pixel 2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The request must also reach the in-app path, which lists it in Screens.newlyAsked with
        // deviceName "Pixel 2".
        Screens.waitFor(() -> Screens.newlyAsked().stream().anyMatch(i -> "Pixel 2".equals(i.getStringExtra("deviceName"))));
        Devices devices = (Devices) tap(notification, Devices.class);
        assertTrue(Screens.texts(Screens.dialog()).toString().contains("\"Pixel 2\" has requested to be added to your account"));
        Screens.tap(Screens.dialog(), "Suppress");
        Screens.waitFor(() -> "Registration notifications suppressed.".equals(ShadowToast.getTextOfLatestToast()));
        // After Suppress, a second identical request must answer notified false and add no push,
        // so the suppression is kept on the server.
        int pushed = server.pushes().size();
        assertEquals(false, bob.call("POST", "/v2/device-registration-push/", request).getBoolean("notified"));
        assertEquals(pushed, server.pushes().size());
        devices.finish();

        // a secret message opens the home list, a message its chat
        String conversation = bob.chatWith(SessionManager.getUserIDBasedOnSession());
        // The third argument true sends a secret message, whose notification opens the home list
        // rather than the chat.
        bob.say(conversation, "Psst", true);
        tap(deliver("Bob Example"), RecentConversations.class);
        bob.say(conversation, "Lunch at noon?");
        notification = deliver("Bob Example");
        // The notification text is the fixed "New Conclave Message", not the message body "Lunch
        // at noon?".
        assertEquals("New Conclave Message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(notification, Conversation.class);
        // Opening the chat must set the public conversation ID to the one bob started.
        Screens.waitFor(() -> conversation.equals(Conversation.getPublicConversationID()));
    }

    /** Hands the pushes the server sent since the last call to the app's GCM listener; returns the notification titled so. */
    private Notification deliver(String title) throws Exception {
        List<String[]> pushes = server.pushes();
        for (; delivered < pushes.size(); delivered++) {
            // Element 1 of each recorded push is its payload; the running index doubles as the
            // service startId.
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", pushes.get(delivered)[1]);
            Robolectric.buildService(GCMBroadcastReceiver.class, push).create().startCommand(0, delivered);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] found = new Notification[1];
        // Every posted notification is scanned, and a later match replaces an earlier one; waitFor
        // repeats the scan until one is found.
        Screens.waitFor(() -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        // Clearing all notifications keeps a later deliver with the same title, such as the second
        // "Bob Example", from returning this older one.
        manager.cancelAll(); // tapped, it goes
        return found[0];
    }

    /** Taps the notification; returns the screen it opens. */
    private static Object tap(Notification notification, Class<?> screen) throws Exception {
        notification.contentIntent.send();
        // Runs the app until an instance of the expected screen class is on top, then returns that
        // screen.
        return Screens.run(() -> screen.isInstance(Screens.top()));
    }
}
