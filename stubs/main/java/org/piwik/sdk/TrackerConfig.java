// Stand-in for org.piwik.sdk.TrackerConfig (Piwik/Matomo Android SDK, not served by any registry):
// the analytics server URL, the site ID and the tracker's name.
package org.piwik.sdk;

public class TrackerConfig {

    final String apiUrl;
    final int siteId;
    final String trackerName;

    public TrackerConfig(String apiUrl, int siteId, String trackerName) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.trackerName = trackerName;
    }
}
