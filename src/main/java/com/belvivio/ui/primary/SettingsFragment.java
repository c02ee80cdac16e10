package com.belvivio.ui.primary;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;

public class SettingsFragment extends Fragment {

    //Preference: run the crypto library in FIPS mode
    private static final String KEY_FIPS_MODE = "fipsMode";

    public static boolean getFipsMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FIPS_MODE, false);
    }

    /**
     * Logs the user out on this device: clears the session (cookie, user and organization details) and the
     * device keys.
     */
    public static void clearSessionAndKeys() {
        Context context = ConclaveMainActivity.getAppContext();
        SessionManager.setSessionCookie(context, "");
        SessionManager.setSessionDetails(context, "", "", "", "", "", "");
        SessionManager.clearOrgSessionDetails(context);
        SessionManager.loadSessionDetails(context);
        KeyManager.clearDeviceKeys(context);
    }
}
