/*
 * Cancelable dialog that hosts DebugPrefFragment so the debug preferences can be edited in a
 * popup; the preference fragment lives in the child fragment manager inside fragment_container.
 */
package com.zendelix.skyline.debugsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zendelix.skyline.R;

public class DebugSettingsFragment extends DialogFragment {

    private DebugPrefFragment debugPrefFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.dialog_debug_options_layout, container);

        setCancelable(true);

        FragmentManager fm = getChildFragmentManager();
        // After recreation the child fragment manager already holds a restored copy, so a new one
        // is added only when none is found.
        debugPrefFragment = (DebugPrefFragment) fm.findFragmentById(R.id.fragment_container);
        if (debugPrefFragment == null) {
            debugPrefFragment = new DebugPrefFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, debugPrefFragment)
                    .commit();
        }


        return view;
    }
}
