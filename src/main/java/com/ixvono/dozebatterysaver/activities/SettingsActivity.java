package com.ixvono.dozebatterysaver.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ixvono.dozebatterysaver.R;

/**
 * Stores the "scheduler" delay, read by ScreenReceiver, in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
