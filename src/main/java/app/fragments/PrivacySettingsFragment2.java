/*
 * Privacy settings screen built on a web-view fragment with two switches, one for the analytics
 * privacy setting and one for error reporting. onCreateView inflates the layout, lets the base
 * class set up its views, sets each switch from the stored value and then attaches its listener,
 * and marks insets dirty; each toggle writes the new value back through the application.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.zendelix.gozo.R;
import com.zendelix.showcase.Analytics2;

import app.binding.LayoutHolder;

public class PrivacySettingsFragment2 extends WebViewFragment2 {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            final Bundle savedInstanceState) {

        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_privacy_switch_webview_module, inflater, container);
        initViews(holder, savedInstanceState);

        if (getActivity() != null) {
            MaterialSwitch privacySwitch = (MaterialSwitch) holder.findView(R.id.privacy_switch);
            // The stored value is applied before the listener is attached, so showing it does not
            // write the setting back.
            privacySwitch.setChecked(Analytics2.isPrivacyEnabled(getActivity().getApplication()));
            privacySwitch.setOnCheckedChangeListener(this::onPrivacySwitchChanged);

            MaterialSwitch errorReportSwitch = (MaterialSwitch) holder.findView(R.id.error_report_switch);
            errorReportSwitch.setChecked(Analytics2.isErrorReportingEnabled(getActivity().getApplication()));
            errorReportSwitch.setOnCheckedChangeListener(this::onErrorReportSwitchChanged);
        }

        View view = holder.getView();
        markInsetsDirty(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics2.onScreenCreated();
    }

    public final void onPrivacySwitchChanged(final CompoundButton buttonView, final boolean isChecked) {
        Analytics2.setPrivacyEnabled(getActivity().getApplication(), isChecked);
    }

    public final void onErrorReportSwitchChanged(final CompoundButton buttonView, final boolean isChecked) {
        Analytics2.setErrorReportingEnabled(getActivity().getApplication(), isChecked);
    }

}
