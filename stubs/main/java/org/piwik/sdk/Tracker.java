// Stand-in for org.piwik.sdk.Tracker (Piwik/Matomo Android SDK, not served by any registry).
// Plain analytics stand-in: each tracked hit gets the tracker's site, user and time parameters (the names of the
// Piwik HTTP tracking API) and is recorded in this tracker's list; nothing is sent over the network.
package org.piwik.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "PiwikTracker";

    private final String packageName;
    private final TrackerConfig config;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private String userId;

    Tracker(String packageName, TrackerConfig config) {
        this.packageName = packageName;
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
     * Records one hit with the given parameters (the TrackHelper builders call this).
     */
    public Tracker track(Map<String, String> parameters) {
        Map<String, String> hit = new LinkedHashMap<>(parameters);
        hit.put("idsite", String.valueOf(config.siteId));
        hit.put("rec", "1");
        if (userId != null) {
            hit.put("uid", userId);
        }
        if (hit.containsKey("url") && !hit.get("url").contains("://")) {
            hit.put("url", "http://" + packageName + hit.get("url"));
        }
        hit.put("_cdt", String.valueOf(System.currentTimeMillis()));
        hits.add(hit);
        Log.d(TAG, config.trackerName + " recorded " + hit);
        return this;
    }
}
