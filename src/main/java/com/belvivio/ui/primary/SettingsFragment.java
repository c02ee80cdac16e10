package com.belvivio.ui.primary;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;

public class SettingsFragment extends Fragment {

    //Preference: run the crypto library in FIPS mode
    private static final String KEY_FIPS_MODE = "fipsMode";
    //Preference: show the phone's SMS threads beside the Conclave conversations (read by RecentConversations)
    private static final String KEY_SMS_MODE = "sms_mode";

    public static boolean getFipsMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FIPS_MODE, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        SwitchCompat fipsMode = (SwitchCompat) view.findViewById(R.id.fips_mode);
        fipsMode.setChecked(getFipsMode(getActivity()));
        fipsMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(KEY_FIPS_MODE, isChecked).apply();
            }
        });
        SwitchCompat smsMode = (SwitchCompat) view.findViewById(R.id.sms_mode);
        smsMode.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(KEY_SMS_MODE, false));
        smsMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(KEY_SMS_MODE, isChecked).apply();
            }
        });
        return view;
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
