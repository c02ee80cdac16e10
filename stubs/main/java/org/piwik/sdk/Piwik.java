// Stand-in for org.piwik.sdk.Piwik (Piwik/Matomo Android SDK, not served by any registry).
// Analytics: makes Trackers that log their hits on the device and send nothing.
package org.piwik.sdk;

import android.content.Context;

public class Piwik {

    private static Piwik instance;

    private Piwik() {
    }

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null) {
            instance = new Piwik();
        }
        return instance;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker(config);
    }
}
