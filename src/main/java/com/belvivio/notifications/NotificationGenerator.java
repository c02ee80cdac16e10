/*
 * Turns server push payloads and incoming SMS into Android status-bar notifications, and passes
 * conversation events to in-app observers. parseNotification reads the payload's "type" and sends
 * it to a generator. Each generator builds the text with buildNotification and attaches a
 * PendingIntent that opens an activity with extras. It then hands the builder to
 * publishNotification, which posts it, vibrates according to the ringer mode and sends the payload
 * through the shared observable. When the related conversation or SMS thread is already on screen,
 * the message, screenshot and SMS paths post nothing and only vibrate, and conversation updates go
 * straight to observers.
 */
package com.belvivio.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v7.app.NotificationCompat;

import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveChatMessage;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.ui.primary.Conversation;
import com.belvivio.ui.primary.RecentConversations;
import com.belvivio.ui.primary.SMSConversation;
import com.belvivio.utilities.Constants;
import com.belvivio.utilities.MiscUtils;
import com.sygnul.sygnul.R;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything here is static; the observable below is the only shared state, and the generators
 * reach the UI through it.
 */
public class NotificationGenerator {
    /**
     * One process-wide observable that UI code registers with; across this class it is handed
     * either a JSONObject payload or a ConclaveChatMessage, so observers must check the type of
     * the data they receive.
     */
    public static ObservableNotificationStatus observableNotificationStatus = new ObservableNotificationStatus();
    /**
     * Publically allows any class to parse a new notification.
     */
    public static void parseNotification(Context context, String response) {
        // Any exception from parsing or from a generator is caught at the bottom and only printed,
        // so a malformed payload produces no notification and no error for the caller.
        try {
            JSONObject jsonResponse = ConclaveJSONClient.createJSONObject(response);

            // A null result from createJSONObject means nothing is dispatched.
            if (jsonResponse != null) {
                // getString throws when "type" is absent, which lands in the catch; types not
                // listed below match no case and are ignored.
                String type = jsonResponse.getString("type");
                switch (type) {
                    // Plain and secret conversation messages share one generator, which checks the
                    // type again to choose the activity to open.
                    case "message":
                    case "secret-conv-message":
                        generateMissedMessageNotification(context, jsonResponse);
                        break;
                    // The five media-action types differ only in title and verb phrase, which
                    // generateCaptureNotification puts between the sender's name and "your
                    // media.", e.g. "Ann Lee took a screenshot of your media."
                    case "screenshot":
                        // Notify user that someone captured a screenshot.
                        generateCaptureNotification(context, jsonResponse, "Screenshot Captured", " took a screenshot of ");
                        break;
                    case "capture":
                        // Notify user that someone captured a file
                        generateCaptureNotification(
                                context,
                                jsonResponse,
                                "File Saved",
                                " saved a copy of "
                        );
                        break;
                    case "download":
                        // Notify user that someone downloaded a file
                        generateCaptureNotification(context, jsonResponse, "File Downloaded", " downloaded ");
                        break;
                    case "export":
                        // Notify user that someone exported a file
                        generateCaptureNotification(
                                context,
                                jsonResponse,
                                "File Exported",
                                " exported "
                        );
                        break;
                    case "share":
                        // Notify user that someone shared a file
                        generateCaptureNotification(context, jsonResponse, "File Shared", " shared ");
                        break;
                    case "conv-screenshot":
                        generateConversationScreenshotNotification(context, jsonResponse);
                        break;
                    case "contact-requested":
                        generateContactAddNotification(context, jsonResponse);
                        break;
                    case "device":
                        generateAddDeviceNotification(context, jsonResponse);
                        break;
                    // These status events post nothing to the status bar; they are only passed to
                    // observers, subject to the filters in generateConversationUpdate.
                    case "read-message":
                    case "composing":
                    case "paused":
                    case "captured-message":
                    case "uncaptured-message":
                    case "unshared":
                        generateConversationUpdate(jsonResponse);
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Publicly builds missed message notification only used by SMS
     */
    public static void smsNotification(Context context, String from, String address, String message, ConclaveChatMessage msg) {
        // The builder is made first; its content intent is attached only after the address lookup
        // below.
        NotificationCompat.Builder builder = buildNotification(context, from, message); // Construct the notification.
        Intent openNotificationIntent = new Intent(context, ConclaveMainActivity.class);

        // Queries the telephony canonical-addresses table for the _id of the row whose address
        // matches exactly, and keeps it as threadID.
        ContentResolver cr = context.getContentResolver();
        String selection = BaseColumns._ID;
        Uri uri = Uri.parse("content://mms-sms/canonical-addresses");
        Cursor pCur = cr.query(uri, new String[]{selection}, "address = ?", new String[]{address}, null);
        String threadID = null;

        // If the cursor is null or empty, threadID stays null and the intent carries a null
        // "sms_conversation_id" extra.
        if (pCur != null) {
            if (pCur.getCount() != 0) {
                // Only the first matching row is read.
                pCur.moveToNext();
                threadID = pCur.getString(pCur.getColumnIndex(BaseColumns._ID));
            }

            pCur.close();
        }

        openNotificationIntent.putExtra("title", from);
        openNotificationIntent.putExtra("sms_conversation_id", threadID);
        openNotificationIntent.putExtra("address", address);
        openNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The address hash is both the request code and the notification id, so a later SMS from
        // the same address replaces the earlier notification. FLAG_CANCEL_CURRENT drops the
        // earlier PendingIntent so the new extras are delivered, because PendingIntent matching
        // ignores extras.
        PendingIntent openAppIntent = PendingIntent.getActivity(context, address.hashCode(), openNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // The check that follows asks whether the open SMS thread is this address; if so nothing
        // is posted, otherwise the full notification is published.
        builder.setContentIntent(openAppIntent);
        // Only notify in the chat if the toggle in preferences is turned on.

        if (SMSConversation.getPublicAddress() != null && SMSConversation.getPublicAddress().contentEquals(address)) {

            // "vibrateInChat" defaults to true when never set; this 500 ms in-chat buzz is half
            // the 1000 ms used by publishNotification and is skipped in silent mode.
            if (settings.getBoolean("vibrateInChat", true)) {
                // Get instance of Vibrator from current Context
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(500);
                }
            }

            // Observers receive the ConclaveChatMessage object here, not a JSONObject.
            observableNotificationStatus.setNotificationStatus(msg);
        } else {
            // publishNotification also passes msg to observers after posting.
            publishNotification(context, address.hashCode(), builder, msg);
        }
    }

    /** Helper method for building notifications **/
    private static NotificationCompat.Builder buildNotification(Context context, String title, String message, boolean... isChannel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setPriority(Notification.PRIORITY_MAX);

        Bitmap largeIcon;
        if (isChannel.length > 0 && isChannel[0]) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_purple);
        } else {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_sygnul);
        }

        builder.setLargeIcon(largeIcon);
        // Only the default sound is requested; vibration is done separately in publishNotification
        // according to the ringer mode.
        builder.setDefaults(Notification.DEFAULT_SOUND);
        // Per setLights, the LED blinks in the given ARGB colour for 700 ms on and 2000 ms off.
        builder.setLights(0xFFFF0000, 700, 2000);
        builder.setAutoCancel(true); // Dismiss the notification when it is tapped.
        return builder;
    }

    /** Handles conversation updates. **/
    private static void generateConversationUpdate(JSONObject jsonResponse) {
        // Read once and compared against the payload's "conv_id" below.
        String currentConvID = Conversation.getPublicConversationID();
        // optString returns "" for a missing key, so mediaID is empty rather than null when
        // absent.
        String mediaID = jsonResponse.optString("media_id");

        // Perform operations from a single conversation update
        if (!MiscUtils.isEmpty(currentConvID) && jsonResponse.optString("conv_id").equalsIgnoreCase(currentConvID)) {
            // The branches are tried in order and at most one passes the payload on, comparing ids
            // and types without regard to case. A match with the open conversation accepts any
            // update type. Otherwise only unshared media with a media_id and captured or
            // uncaptured message events get through. For example, a "composing" event for "c2"
            // while "c1" is open fails every branch and is dropped.
            observableNotificationStatus.setNotificationStatus(jsonResponse);
        } else if (jsonResponse.optString("type").equalsIgnoreCase("unshared") && !MiscUtils.isEmpty(mediaID)) {
            // Unshared media is forwarded even when its conversation is not open.
            observableNotificationStatus.setNotificationStatus(jsonResponse);
        } else if (jsonResponse.optString("type").equalsIgnoreCase("captured-message") || jsonResponse.optString("type").equalsIgnoreCase("uncaptured-message")) {
            // Perform operations in EVERY conversation the captured-message notification is initiated:
            observableNotificationStatus.setNotificationStatus(jsonResponse);
        } else if (jsonResponse.optString("conv_id").equalsIgnoreCase(currentConvID) && (jsonResponse.optString("type").equalsIgnoreCase("composing") || jsonResponse.optString("type").equalsIgnoreCase("paused"))) {
            // Update "user is typing screen" only in the appropriate conversation
            observableNotificationStatus.setNotificationStatus(jsonResponse);
        }
    }

    /** Helper function for other users adding your account as contact **/
    private static void generateContactAddNotification(Context context, JSONObject jsonResponse) {
        // A missing subject, first_name, last_name or user_id throws JSONException, so nothing is
        // posted.
        try {
            String title = "New Contact";
            JSONObject subject = jsonResponse.getJSONObject("subject");
            // First name "Ann" and last name "Lee" give "Ann Lee added you as a contact."; names
            // are not passed through capitalizeString here, unlike the message path.
            String user = subject.getString("first_name") + " " + subject.getString("last_name");
            String message = user + " added you as a contact.";
            NotificationCompat.Builder builder = buildNotification(context, title, message);

            Intent openNotificationIntent = new Intent(context, ConclaveMainActivity.class);
            openNotificationIntent.putExtra("userID", subject.getString("user_id"));
            openNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The adding user's id hash serves as notification id and request code, so repeated
            // requests from one user replace each other; e.g. "abc".hashCode() is 97*961 + 98*31 +
            // 99 = 96354.
            int notificationID = subject.getString("user_id").hashCode();

            PendingIntent openAppIntent = PendingIntent.getActivity(context, notificationID, openNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(openAppIntent);

            // The whole payload goes to observers after posting.
            publishNotification(context, notificationID, builder, jsonResponse);

        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
    }

    /** Helper method for capture actions **/
    private static void generateCaptureNotification(Context context, JSONObject jsonResponse, String title, String action)
    {
        try {
            // The subject names and the top-level "mediaid" are required; "orgid" is optional.
            JSONObject subject = jsonResponse.getJSONObject("subject");
            String user = subject.getString("first_name") + " " + subject.getString("last_name");
            String message = user + action + "your media.";
            NotificationCompat.Builder builder = buildNotification(context, title, message);

            Intent openNotificationIntent = new Intent(context, ConclaveMainActivity.class);
            // "mediaid" is read from the top level of the payload, not from subject.
            openNotificationIntent.putExtra("captureID", jsonResponse.getString("mediaid"));
            String organizationID = jsonResponse.optString("orgid");

            // The organizationID extra is added only when MiscUtils.isEmpty reports orgid as
            // non-empty.
            if (!MiscUtils.isEmpty(organizationID)) {
                openNotificationIntent.putExtra("organizationID", organizationID);
            }

            openNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Keyed by media id, so a second action on the same media replaces the first
            // notification even when the action differs, e.g. a download after a screenshot.
            int notificationID = jsonResponse.getString("mediaid").hashCode();

            PendingIntent openAppIntent = PendingIntent.getActivity(context, notificationID, openNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(openAppIntent);

            publishNotification(context, notificationID, builder, jsonResponse);
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
    }

    /**
     * Helper method for notifying that a new device requires your approval.
     *
     * @param context      {@link android.content.Context}    Necessary for instantiating base objects.
     * @param jsonResponse {@link JSONObject}    Response containing information about the update.
     */
    private static void generateAddDeviceNotification(Context context, JSONObject jsonResponse) {
        // Observers get the payload here only when ConclaveMainActivity reports an app context;
        // publishNotification below passes the same payload to them again because it is non-null.
        if (ConclaveMainActivity.getAppContext() != null) {
            observableNotificationStatus.setNotificationStatus(jsonResponse);
        }

        // These defaults stand if subject or device_name is missing; the notification is still
        // posted, with an empty "deviceName" extra.
        String notificationContent = "Request to add a new device";
        String deviceName = "";

        try {
            deviceName = jsonResponse.getJSONObject("subject").getString("device_name");
            notificationContent = "Request from " + deviceName;
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }

        NotificationCompat.Builder notification = buildNotification(context, "New Device Request", notificationContent);
        Intent openNotificationIntent = new Intent(context, ConclaveMainActivity.class);
        openNotificationIntent.putExtra("deviceName", deviceName);
        openNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both the request code and Constants.NOTIFICATION_DEVICE are fixed, so a new device
        // request replaces the previous request's notification and its PendingIntent.
        PendingIntent openAppIntent = PendingIntent.getActivity(context, 3, openNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setContentIntent(openAppIntent);
        publishNotification(context, Constants.NOTIFICATION_DEVICE, notification, jsonResponse);
    }

    /** Helper method that publishes a new notification **/
    private static void publishNotification(Context context, int notificationID, NotificationCompat.Builder notification, Object notificationObject) {
        // The notification is posted first; vibration and the observer broadcast follow in the
        // same call.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationID, notification.build());
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrate Phone based on users notification preference.
        switch (audioManager.getRingerMode()) {
            // Silent mode skips vibration, vibrate and normal modes both buzz for 1000 ms, and any
            // other ringer value matches no case and does nothing.
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                v.vibrate(1000);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                v.vibrate(1000);
                break;
        }

        // In case you are using this notification generator to inflate other notification methods, if you pass in a notification object
        // It will publish and change in the UI.
        if (notificationObject != null) {
            // A null object skips the broadcast; java.util.Observable calls observers on the
            // calling thread before this returns.
            observableNotificationStatus.setNotificationStatus(notificationObject);
        }
    }

    /** MISSED MESSAGE NOTIFICATION **/
    public static void generateMissedMessageNotification(
            Context context,
            JSONObject notification
    ) {
        try {
            // optString yields "" for a missing key, so an absent convid falls back to channelid;
            // if both are absent the id is "", whose hash is 0.
            String conversationID = notification.optString("convid");
            // Channel messages carry a channel id instead of a conversation id.
            if (MiscUtils.isEmpty(conversationID)) {
                conversationID = notification.optString("channelid");
            }

            String organizationID = notification.optString("orgid");
            // optJSONObject returns null when subject is missing or not an object; the failure
            // that follows is caught at the bottom and nothing is posted.
            JSONObject fromUser = notification.optJSONObject("subject");
            String fromFirstname = fromUser.optString("first_name");
            String fromLastname = fromUser.optString("last_name");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Check to see whether we should post a notification in the first place.
            boolean shouldNotify = prefs.getBoolean(
                    SessionManager.getUsername() + conversationID,
                    true
            );

            // Only post a notification if the user is NOT currently conversing with the person.
            if (!Conversation.getPublicConversationID().contentEquals(conversationID) && shouldNotify) {

                // Notification ID's are based off to convID hashcodes
                int notificationID = conversationID.hashCode();

                // Reached only when the conversation is not the open one and its preference allows
                // it. The preference key is the username followed by the conversation id,
                // defaulting to true, so user "ann" in conversation "c1" reads key "annc1".
                String notificationTitle = ViewUtilities.capitalizeString(fromFirstname) + " " + ViewUtilities.capitalizeString(fromLastname);
                String notificationContent;
                // optBoolean gives false when "group" is missing, so such messages count as
                // one-to-one.
                if (notification.optBoolean("group")) {
                    notificationContent = "New Group Chat";
                } else {
                    notificationContent = "New Conclave Message";
                }

                boolean isChannel = false;
                // A channel message overrides title and text: the title comes from "name", whose
                // absence throws and aborts, and isChannel selects the alternate large icon.
                if (!MiscUtils.isEmpty(notification.optString("channelid"))) {
                    notificationTitle = notification.getString("name");
                    notificationContent = "New Channel Message";
                    isChannel = true;
                }

                NotificationCompat.Builder builder = buildNotification(context, notificationTitle, notificationContent, isChannel); // Construct the notification.
                // organizationID came from optString, so it is "" rather than null when orgid is
                // absent.
                if (!organizationID.isEmpty()) {
                    builder.setSubText("(Organization)");
                }

                // Here the names are used as received, without capitalizeString.
                String conversationTitle;
                if (!notification.optBoolean("group"))
                    conversationTitle = fromFirstname + " " + fromLastname;
                else
                    conversationTitle = "Group Chat";

                if (organizationID == null || organizationID.isEmpty()) {
                    organizationID = "";
                }

                Intent openNotificationIntent;

                // Secret conversation messages open RecentConversations with no extras; every
                // other type opens the main activity with organization, conversation id and title
                // extras.
                if (notification.getString("type").equals("secret-conv-message")) {
                    openNotificationIntent = new Intent(
                            context,
                            RecentConversations.class
                    );
                } else {
                    openNotificationIntent = new Intent(
                            context,
                            ConclaveMainActivity.class
                    );
                    openNotificationIntent.putExtra("organizationID", organizationID);
                    openNotificationIntent.putExtra("conversation_id", conversationID);
                    openNotificationIntent.putExtra("conversationTitle", conversationTitle);
                }
                openNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The conversation hash is reused as request code, so the intent is replaced
                // together with that conversation's notification.
                PendingIntent openAppIntent = PendingIntent.getActivity(context, notificationID, openNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(openAppIntent);

                publishNotification(context, notificationID, builder, notification);

            } else if (Conversation.getPublicConversationID().contentEquals(conversationID)) {
                // With the conversation open, nothing is posted and observers are not told here;
                // the only effect is a 500 ms buzz unless muted or "vibrateInChat" is off. If the
                // conversation is not open but its preference is off, neither branch runs and the
                // message is dropped.
                if (prefs.getBoolean("vibrateInChat", true)) {
                    // Get instance of Vibrator from current Context
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(500);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** CONVERSATION SCREENSHOT NOTIFICATION **/
    public static void generateConversationScreenshotNotification(Context context, JSONObject notification) {
        try {
            // Unlike the message path, convid and both names are required via getString, and there
            // is no channelid fallback.
            String conversationID = notification.getString("convid");
            String organizationID = notification.optString("orgid");
            JSONObject fromUser = notification.optJSONObject("subject");
            String fromFirstname = fromUser.getString("first_name");
            String fromLastname = fromUser.getString("last_name");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Check to see whether we should post a notification in the first place.
            boolean shouldNotify = prefs.getBoolean(
                    SessionManager.getUsername() + conversationID,
                    true
            );

            // The gate is the same as for missed messages: post only when the conversation is not
            // open and its preference allows.
            if (!Conversation.getPublicConversationID().contentEquals(conversationID) && shouldNotify) {

                // This shares the conversation-hash id with message notifications, so a screenshot
                // notice and an unread-message notice for one conversation replace each other.
                int notificationID = conversationID.hashCode();
                String notificationTitle = "Screenshot Captured";
                String notificationContent = ViewUtilities.capitalizeString(fromFirstname) + " " + ViewUtilities.capitalizeString(fromLastname) + " took a screenshot of chat!";

                NotificationCompat.Builder builder = buildNotification(context, notificationTitle, notificationContent); // Construct the notification.

                if (!organizationID.isEmpty()) {
                    builder.setSubText("(Organization)");
                }

                String conversationTitle;
                if (!notification.optBoolean("group"))
                    conversationTitle = fromFirstname + " " + fromLastname;
                else
                    conversationTitle = "Group Chat";

                if (organizationID == null || organizationID.isEmpty()) {
                    organizationID = "";
                }

                Intent openNotificationIntent = new Intent(context, ConclaveMainActivity.class);

                openNotificationIntent.putExtra("organizationID", organizationID);
                openNotificationIntent.putExtra("conversation_id", conversationID);
                openNotificationIntent.putExtra("conversationTitle", conversationTitle);

                openNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent openAppIntent = PendingIntent.getActivity(context, notificationID, openNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                builder.setContentIntent(openAppIntent);
                publishNotification(context, notificationID, builder, notification);
            } else if (Conversation.getPublicConversationID().contentEquals(conversationID)) {
                // With the conversation open, a short buzz is optional, but the payload below is
                // sent to observers even when vibration is off.
                if (prefs.getBoolean("vibrateInChat", true)) {

                    // Get instance of Vibrator from current Context
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(500);
                    }
                }

                observableNotificationStatus.setNotificationStatus(notification);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A thin subclass that makes the protected setChanged usable from outside.
     */
    public static class ObservableNotificationStatus extends Observable {
        public void setNotificationStatus(Object data) {
            // notifyObservers calls nobody unless the changed flag is set first, and it clears the
            // flag afterwards, so this must precede every notify.
            setChanged();
            notifyObservers(data);
        }
    }
}
