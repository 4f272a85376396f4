/*
 * Shows the app's preference screen in a framework PreferenceFragment placed in the activity's
 * content view.
 */
package fenteza.transport.app.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import ioannina.mobile.transport.R;

import fenteza.transport.app.ui.activity.base.BaseActivity;

/**
 * Shows res/xml/preferences.xml: the "notifications_enabled" switch read by LocalPrefs.getGCMEnabled.
 */
public class SettingsActivity extends BaseActivity {
    public static final String TAG_SETTINGS = "settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the fragment by itself, so a
        // new one is added only on first creation; replacing again would throw away the restored
        // one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(), TAG_SETTINGS)
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Builds the whole screen from the XML resource; stored values are read and written
            // through the default shared preferences.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
