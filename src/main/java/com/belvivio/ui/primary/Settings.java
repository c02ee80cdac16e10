package com.belvivio.ui.primary;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.belvivio.utilities.BaseConclaveActivity;
import com.sygnul.sygnul.R;

/**
 * The settings screen: hosts SettingsFragment under a toolbar.
 */
public class Settings extends BaseConclaveActivity {
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_settings);
        setupToolbar();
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

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarColor(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }
}
