/*
 * Hosts SettingsFragment in settings_container below a back toolbar.
 */
package com.belvivio.ui.primary;

import android.os.Bundle;

import com.belvivio.utilities.BaseConclaveActivity;
import com.sygnul.sygnul.R;

/**
 * The settings screen: hosts SettingsFragment under a toolbar.
 */
public class Settings extends BaseConclaveActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_settings);
        setupBackToolbar("Settings");
        // The fragment is added only on first creation; after a recreation, the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
