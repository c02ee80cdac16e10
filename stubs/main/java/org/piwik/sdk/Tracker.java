// Stand-in for org.piwik.sdk.Tracker (Piwik/Matomo Android SDK, not served by any registry).
// Plain analytics stand-in: each tracked hit gets the tracker's site and user parameters (the names of the
// Piwik HTTP tracking API) and is written to the Android log; nothing is sent over the network.
package org.piwik.sdk;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "PiwikTracker";

    private final TrackerConfig config;
    private String userId;

    Tracker(TrackerConfig config) {
        this.config = config;
    }

    /**
     * Sets the user ID sent with the following hits; null clears it.
     */
    public Tracker setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * Logs one hit with the given parameters (the TrackHelper builders call this).
     */
    public void track(Map<String, String> parameters) {
        Map<String, String> hit = new LinkedHashMap<>(parameters);
        hit.put("idsite", String.valueOf(config.siteId));
        if (userId != null) {
            hit.put("uid", userId);
        }
        Log.d(TAG, config.trackerName + ": " + hit + " (not sent to " + config.apiUrl + ")");
    }
}
