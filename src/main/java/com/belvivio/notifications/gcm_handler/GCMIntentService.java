package com.belvivio.notifications.gcm_handler;

import android.app.IntentService;
import android.content.Intent;

import com.belvivio.api.push.Push;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.management.LogManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets a fresh InstanceID token and registers it for push notifications;
 * the key returned for it is stored as the notification key.
 */
public class GCMIntentService extends IntentService {
    private final String senderID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "RegIntentService";

    public GCMIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                instanceID.deleteInstanceID();
                String networkToken = com.google.android.gms.iid.InstanceID.getInstance(this).getToken(senderID,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                LogManager.printDebug(TAG, "GCM Registration Token: " + networkToken);

                new Push(networkToken) {
                    @Override
                    public void success(byte[] notificationKey) {
                        KeyManager.setNotificationKey(GCMIntentService.this, notificationKey);
                    }

                    @Override
                    public void error(String userDisplayableErrorMsg) {
                    }
                };
            }

        } catch (Exception e) {
            LogManager.printError(TAG, "Failed to complete token refresh : " + e);
        }
    }
}
