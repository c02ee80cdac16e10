package com.belvivio.notifications.gcm_handler;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.belvivio.callbacks.GenericCallback;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.management.LogManager;
import com.belvivio.notifications.NotificationGenerator;
import com.torvanix.library.CCC;
import com.torvanix.library.NativeLibraryManager;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;

/**
 * Turns the "payload" of a GCM message into a notification. The payload is either Base64 of an
 * encrypted message or plain JSON.
 */
public class GCMBroadcastReceiver extends GcmListenerService {
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        for (String key : data.keySet()) {
            LogManager.printDebug("TAG", key + " " + data.get(key).toString());
        }
        data.getString("message");
        final String payload = data.getString("payload");


        // Only "payload" drives a notification. A message without it is logged and dropped.
        if (payload != null) {

            try {
                generateNotification(payload);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (UnsatisfiedLinkError e) {
                // native libraries are no longer loaded: reload them and retry
                Log.i("Native Libs Unloaded", "Notification revealed CCC was unloaded, retrying now.");

                // Retries only when the libraries report a successful reload. Failures reported to
                // the callback are only logged.
                if(NativeLibraryManager.loadLibraries()) {
                    new NativeLibraryManager(this, new GenericCallback() {
                        @Override
                        public void triggerCallback() {
                            generateNotification(payload);
                        }

                        @Override
                        public void error(String reason) {
                            Log.e("ERROR", reason);
                        }
                    });
                }
            }
        } else {
            LogManager.printError("TAG", "Got a sygnul notification but it had no payload, ignoring it.");
        }
    }

    private void generateNotification(String payload) {
        try {
            //attempt to Base64 decode the message
            byte[] decryptedPayloadBytes = null;
            try {
                // Invalid Base64 throws IllegalArgumentException. The catch below leaves the bytes
                // null so the plain JSON check runs.
                byte[] payloadByte = Base64.decode(payload, Base64.NO_WRAP);
                decryptedPayloadBytes = CCC.ccc_decrypt_message(KeyManager.getNotificationKey(this), payloadByte);
            } catch (IllegalArgumentException e) {
                // payload is not Base64, so check below whether it is plain json
            }

            // A null or empty decryption result falls through. The raw payload is then used only
            // if it is wrapped in braces and contains "verb". Otherwise the message is dropped
            // without a log.
            if (decryptedPayloadBytes != null && decryptedPayloadBytes.length > 0) {
                // Decodes with the platform default charset, which is UTF-8 on Android.
                String decryptedPayload = new String(decryptedPayloadBytes);
                LogManager.printDebug("TAG", "NOTIFICATION: " + decryptedPayload);
                NotificationGenerator.parseNotification(this, decryptedPayload);
            }

            //final try is to see if the message itself is json.
            else if (payload.startsWith("{") && payload.endsWith("}") && payload.contains("verb")) {
                LogManager.printDebug("TAG", "NOTIFICATION: " + payload);
                NotificationGenerator.parseNotification(this, payload);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
