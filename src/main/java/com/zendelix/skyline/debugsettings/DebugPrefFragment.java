/*
 * Preference screen built from the preferences_debug XML resource; rootKey is ignored and the
 * whole file is loaded.
 */
package com.zendelix.skyline.debugsettings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.zendelix.skyline.R;

public class DebugPrefFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_debug, null);
    }
}
