/*
 * Presents the track recorder overflow menu as a bottom sheet that opens fully expanded, hosting
 * TrackRecorderOverflowMenuFragment as a child in its container.
 */
package com.zendelix.showcase.trackrecorder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.LayoutHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.gozo.R
import app.extensions.canExecuteTransaction

/**
 * Overflow dialog for TrackRecorder.
 */
class TrackRecorderOverflowDialogFragment : BottomSheetDialogFragment() {

    private var overflowMenuFragment: TrackRecorderOverflowMenuFragment? = null

    companion object {

        @JvmStatic
        fun newInstance() = TrackRecorderOverflowDialogFragment()
            .apply {
                arguments = Bundle()
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding: LayoutHolder = LayoutHolder.inflateWithContext(R.layout.fragment_track_recorder_overflow, inflater.context, container)

        // A child restored by the fragment manager after re-creation is reused here, so the menu
        // is added only when none is found.
        overflowMenuFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as TrackRecorderOverflowMenuFragment?

        if (canExecuteTransaction() && overflowMenuFragment == null) {
            overflowMenuFragment = TrackRecorderOverflowMenuFragment.newInstance()
            childFragmentManager.beginTransaction().add(R.id.fragment_container, overflowMenuFragment!!, "track_recorder_overflow_fragment").commit()
        }

        return binding.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
