/*
 * A map container screen with a titled toolbar that hosts TrackRecorderStatsPreferenceFragment as
 * a child in its fragment container.
 */
package com.zendelix.showcase.trackrecorder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.LayoutHolder
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.MapContainerFragment
import app.extensions.canExecuteTransaction

/**
 * Hosts the preferences for customizing the track recorder's data.
 */
class TrackRecorderStatsFragment : MapContainerFragment() {

    private var statsFragment: TrackRecorderStatsPreferenceFragment? = null

    companion object {

        @JvmStatic
        fun newInstance() = TrackRecorderStatsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = LayoutHolder.inflate(
            R.layout.fragment_track_stats_settings_module,
            inflater,
            container
        )

        setToolbarTitle2(getString(R.string.trackrecording_customize_data_heading))

        setupToolbar(binding.findView(R.id.toolbar) as Toolbar)

        // Reuses a preference fragment restored after re-creation and adds a new one only when
        // none exists and transactions are allowed.
        statsFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as TrackRecorderStatsPreferenceFragment?

        if (canExecuteTransaction() && statsFragment == null) {
            statsFragment = TrackRecorderStatsPreferenceFragment.create()
            childFragmentManager.beginTransaction().add(
                    R.id.fragment_container,
                    statsFragment!!
            ).commit()
        }

        return binding.view.apply { markInsetsDirty(this) }
    }
}
