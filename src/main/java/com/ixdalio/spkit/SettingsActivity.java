package com.ixdalio.spkit;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * SpkIt's own settings: offline speech recognition, hands free incoming calls and their use on a
 * locked device. Changing the offline switch tells the speech service to recreate its recognizer.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SpkitSettingsFragment())
                .commit();
    }

    public static class SpkitSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            findPreference(StaticText.offlineSwitch).setOnPreferenceChangeListener(offlineSwitchListener);
        }
    }

    //the broadcast is delivered after the new value is saved, which the receiver then reads
    private static Preference.OnPreferenceChangeListener offlineSwitchListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Intent change = new Intent(StaticText.connectivityStatusChangeAction);
            preference.getContext().getApplicationContext().sendBroadcast(change);
            return true;
        }
    };
}
