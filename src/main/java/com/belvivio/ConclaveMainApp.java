/*
 * Android application object that loads extra dex files before startup, starts the photo editor
 * SDK when the app is created and falls back to the default camera if that start throws. It also
 * lazily builds one Piwik tracker that all callers share.
 */
package com.belvivio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.belvivio.key_operations.SessionManager;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.utilities.MiscUtils;

import ly.img.android.PESDK;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;

public class ConclaveMainApp extends Application {

    /**
     * Built on the first getTracker call and returned on every later call.
     */
    private Tracker tracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    public synchronized Tracker getTracker() {
        if (this.tracker == null) {
            Piwik piwik = Piwik.getInstance(this);
            TrackerConfig config = new TrackerConfig("https://stats.example/analytics/piwik.php",
                    ConclaveMainActivity.mode.equals("prod") ? 3 : 4, "Conclave Andriod Tracker");

            this.tracker = piwik.newTracker(config);

            // The user id is set only if a username exists when the tracker is first built. A
            // later login does not update it here.
            if (!MiscUtils.isEmpty(SessionManager.getUsername())) {
                this.tracker.setUserId(SessionManager.getUsername());
            }
        }
        return this.tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            PESDK.init(this, "android_license");
        }catch (Exception e){
            // Fall back to the default camera when the editor SDK cannot start
            e.printStackTrace();
            // commit writes synchronously, so the flag is stored before onCreate returns.
            prefs.edit().putBoolean("keyDefaultCamera", true).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs before onCreate, so classes in secondary dex files can be loaded once onCreate
        // starts.
        MultiDex.install(this);
    }
}
