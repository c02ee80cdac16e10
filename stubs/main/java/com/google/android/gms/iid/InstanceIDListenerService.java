// Stand-in for com.google.android.gms.iid.InstanceIDListenerService (Google Play services, not served by any registry).
// A Service that calls onTokenRefresh when it is started with the action com.google.android.gms.iid.InstanceID.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    /**
     * Called when the tokens of this app's instance ID must be fetched again.
     */
    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // started only, never bound
        return null;
    }
}
