package com.belvivio.notifications.gcm_handler;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Receives InstanceID token refresh events.
 */
public class GCMIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated. Nothing is done here.
     */
    @Override
    public void onTokenRefresh() {
    }
}
