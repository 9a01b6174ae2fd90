/*
 * Shows a category picker as a dialog and turns the user's pick into the track recorder's
 * category. On creation it reads the current tracking category once from TrackRecorderFlows to
 * preselect it, and adds the picker as a tagged child on the back stack. A pick is saved to
 * TrackRecorderPreferences and published to TrackRecorderFlows. While a recording is not stopped,
 * the pick is also passed to the bound recorder service, after which the picker is popped. A
 * back-stack listener dismisses the dialog once the picker is gone, so popping the picker is what
 * closes the dialog.
 */
package com.zendelix.showcase.trackrecorder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.binding.LayoutHolder
import app.categorypicker.CategoryPickerFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.framework.BaseFragment
import dialog.BaseDialogFragment
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import app.live.CategoryFilterType
import location.TrackRecorderStates.RecordingState
import app.extensions.canExecuteTransaction

/**
 * Dialog for choosing a track category.
 */
class TrackRecorderCategoryPickerDialogFragment : BaseDialogFragment(), CategoryPickerFragment.SelectionCallback,
    BaseFragment.FragmentCallback {

    companion object {
        @JvmStatic
        fun newInstance(): TrackRecorderCategoryPickerDialogFragment {
            return TrackRecorderCategoryPickerDialogFragment().apply {
                arguments = Bundle()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, com.zendelix.sdk.R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = LayoutHolder.inflate(
            R.layout.fragment_track_recorder_category_picker_module,
            inflater,
            container
        )

        // Open the picker once with the current tracking category preselected
        TrackStatsHelper.publishDefaultTrackingCategory(requireContext())
        lifecycleScope.launch {
            // take(1) uses only the category current at opening, so later changes do not rebuild
            // the picker; if none has been published yet the coroutine waits.
            TrackRecorderFlows.trackingCategory.take(1).collect { category ->
                val categoryPicker = CategoryPickerFragment.createBuilder()
                    .setTreeSource(CategoryFilterType.CategoryTypesCompanion.ROUTING_TRACK_TREE)
                    .setModuleTitle(resources.getString(R.string.category))
                    .setPreselectedItems(setOf(category.id))
                    .setSingleSelectAutoClose(true, true)
                    .build()

                addCategoryPickerFragment(categoryPicker!!)
            }
        }

        // Any pop that removes the tagged picker closes the dialog, including those in
        // onFragmentReady and setRecordingTrackCategory.
        childFragmentManager.addOnBackStackChangedListener {
            if (childFragmentManager.findFragmentByTag(TAG_TRACK_PICKER_FRAGMENT) == null) {
                dismiss()
            }
        }

        return binding.view
    }

    override fun onCategorySelectionChanged(selectedCategories: List<CategoryTree>) {
        // Only the first selected category is used; an empty selection closes the dialog with the
        // category unchanged.
        selectedCategories.firstOrNull()?.let {
            setRecordingTrackCategory(it)
        } ?: run {
            dismiss()
        }
    }

    override fun onFragmentReady(fragment: BaseFragment) {
        if (!canExecuteTransaction()) {
            return
        }

        childFragmentManager.popBackStackImmediate()
    }

    fun setRecordingTrackCategory(categoryTree: CategoryTree) {
        val context = requireContext()

        // Store default category id
        TrackRecorderPreferences(requireContext()).setDefaultTrackingCategoryId(categoryTree.id)

        // Publish the new tracking category
        TrackRecorderFlows.setTrackingCategory(categoryTree)

        // Pass the category on to a running recording before closing the picker
        lifecycleScope.launch {
            val state = TrackRecorderFlows.state.firstOrNull()
            // Any state other than STOPPED counts as an active recording that must receive the new
            // category.
            val showProgress = state != null && state != RecordingState.STOPPED
            if (showProgress) {
                TrackStatsHelper.bindTrackRecorderService(context) {
                    it?.setRecordingCategory(categoryTree)
                    // Checked again because the callback may run later, when transactions may no
                    // longer be allowed.
                    if (canExecuteTransaction()) {
                        childFragmentManager.popBackStackImmediate()
                    }
                }
            } else {
                childFragmentManager.popBackStackImmediate()
            }
        }
    }

    // Helpers ---------------------------------------------------------------------------------------------------------

    private fun addCategoryPickerFragment(fragment: BaseFragment) {
        // The tag check keeps a second picker from being stacked when the view is created again
        // while one is already attached.
        if (!canExecuteTransaction() || childFragmentManager.findFragmentByTag(TAG_TRACK_PICKER_FRAGMENT) != null) {
            return
        }

        hideKeyboard()

        // Being on the back stack under the tag lets a pop remove the picker, which triggers the
        // dismiss listener.
        childFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container_sub_module,
                fragment,
                TAG_TRACK_PICKER_FRAGMENT
            )
            .addToBackStack(TAG_TRACK_PICKER_FRAGMENT)
            .commit()
    }
}

const val TAG_TRACK_PICKER_FRAGMENT = "category_picker_fragment"
