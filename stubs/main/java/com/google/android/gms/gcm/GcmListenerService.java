// Stand-in for com.google.android.gms.gcm.GcmListenerService (Google Play services GCM, not served by any registry).
// A Service that takes a delivered GCM message (action com.google.android.c2dm.intent.RECEIVE, the message's data
// as the intent's extras, the sender under "from") and hands it to onMessageReceived on a background thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_FROM = "from";

    /**
     * Called with each message: from is the sender ID, data the message's key/value pairs.
     */
    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Every RECEIVE reaches onMessageReceived here; the real service routes deleted and send
        // notices elsewhere.
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            final String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onMessageReceived(from, data);
                    } finally {
                        stopSelf(startId);
                    }
                }
            }, "GcmListenerService").start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // started only, never bound
        return null;
    }
}
