/*
 * Shows a settings screen where the user picks, per tracking category, which stat type fills each
 * of five header slots. Three flows collected while the fragment is started (the tracking
 * category, the view model's category tree and its stats categories) all lead to refreshStats,
 * which does nothing until a category is selected and both view model flows hold a value.
 * refreshStats rebuilds the preference list only when no radio preferences exist yet or when
 * forced, then refreshes the header titles and radio check marks from the effective stats. Choices
 * are written to TrackRecorderPreferences by hand, since every preference built here is
 * non-persistent.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import kotlinx.coroutines.flow.distinctUntilChanged
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType
import com.zendelix.sdk.objects.platformdata.TrackStatsCategory
import com.zendelix.showcase.framework.views.CategorySelectionButton
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.settings.ButtonPreference
import com.zendelix.showcase.settings.RadioButtonPreference
import app.settings.LoadingPreferenceFragment
import kotlinx.coroutines.launch
import tracks.TrackStatsViewModel

/**
 * Lets the user select which info shall be displayed in the five possible positions of the stats view.
 */
class TrackRecorderStatsPreferenceFragment : LoadingPreferenceFragment() {

    /**
     * Holds the selected category, the selected slot index (-1 for none) and the category tree and
     * stats category flows that refreshStats reads.
     */
    private lateinit var viewModel: TrackStatsViewModel
    /**
     * Stores per-category slot assignments; every write in this fragment goes through it because
     * the generated preferences are not persistent.
     */
    private lateinit var trackingSettings: TrackRecorderPreferences

    /**
     * Null until the first rebuildPreferences call, so callers reach it through safe calls; each
     * rebuild replaces it with a new instance.
     */
    private var headerPreference: HeaderPreference? = null

    /**
     * A key-value storage for all TrackStatType - Preference combinations we currently have.
     */
    private val radioPreferences = mutableMapOf<TrackStatsType, RadioButtonPreference>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the selected index and category survive configuration
        // changes such as rotation.
        viewModel = ViewModelProvider(this)[TrackStatsViewModel::class.java]
        trackingSettings = TrackRecorderPreferences(requireContext())
        TrackStatsHelper.publishDefaultTrackingCategory(requireContext())

        lifecycleScope.launch {
            // The collectors run only while the fragment is at least STARTED and are cancelled
            // when it stops, then relaunched when it starts again.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // distinctUntilChanged drops repeated emissions of the same category;
                    // setCategoryTree also ignores a category equal to the one the view model
                    // already holds.
                    TrackRecorderFlows.trackingCategory
                        .distinctUntilChanged()
                        .collect { category ->
                            setCategoryTree(category)
                        }
                }
                launch {
                    // The tree feeds TrackStatsHelper.getTrackStatsForCategory, so a new tree
                    // refreshes header titles and checks without forcing a rebuild, unless no
                    // radio preferences exist yet.
                    viewModel.categoryTreeFlow.collect {
                        refreshStats()
                    }
                }
                launch {
                    // BUSY is shown until the first stats emission; a null emission is treated as
                    // a load failure and shows the generic error message instead of refreshing.
                    loadingStateView?.state = LoadingStateView.State.BUSY

                    viewModel.statsCategoriesFlow.collect { trackStatsCategories ->
                        if (trackStatsCategories != null) {
                            loadingStateView?.state = LoadingStateView.State.IDLE

                            refreshStats()
                        } else {
                            loadingStateView?.state = LoadingStateView.State.ERRONEOUS_MESSAGE
                            loadingStateView?.setMessage(
                                getString(R.string.unknown_error))
                        }
                    }
                }
            }
        }

        // Auto-select the first stat in landscape mode
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only fills in an unset index, so a slot already kept by the view model is not
            // overwritten; with a slot selected, rebuildPreferences shows the options at once
            // instead of the select-a-slot prompt.
            if (viewModel.selectedIndex < 0) {
                viewModel.selectedIndex = 0
            }
        }
    }

    /**
     * Forcing the rebuild makes the radio options and their default summaries reflect the new
     * category.
     */
    private fun setCategoryTree(categoryTree: CategoryTree) {
        if (categoryTree == viewModel.selectedCategory) return

        viewModel.selectedCategory = categoryTree
        refreshStats(force = true)
    }

    /**
     * Header for the settings screen.
     */
    private inner class HeaderPreference : Preference {

        /**
         * Inner so it can read the fragment's viewModel and trackingSettings directly; both
         * constructors set the same header layout.
         */
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
            layoutResource = R.layout.preference_track_stats_header
        }

        constructor(context: Context) : this(context, null) {
            layoutResource = R.layout.preference_track_stats_header
        }

        var categoryButton: CategorySelectionButton? = null
        /**
         * Filled on every bind in slot order, so index i in fieldViews and fieldTitles is slot i;
         * cleared first so a rebind does not append a second set.
         */
        val fieldViews = mutableListOf<View>()
        val fieldTitles = mutableListOf<TextView>()

        override fun onBindViewHolder(holder: PreferenceViewHolder) {
            super.onBindViewHolder(holder)

            val fragment = this@TrackRecorderStatsPreferenceFragment
            fieldViews.clear()
            fieldTitles.clear()

            val itemView = holder.itemView

            // Example: a fragment view 2000 px tall at density 2.0 gives 2000 - 128 * 2 = 1744 px,
            // so the header fills most of the screen while no slot is picked; once one is selected
            // the minimum drops to 0 and the options below become visible. Without a fragment view
            // nothing changes.
            fun adjustHeight() {
                val parentHeight = fragment.view?.height ?: return
                val newHeight = when {
                    viewModel.selectedIndex != -1 -> 0

                    // Fill the screen minus 128dp while no slot is selected
                    else -> (parentHeight - 128 * fragment.resources.displayMetrics.density).toInt()
                }

                // Set the new height to the root view
                if (newHeight != itemView.minimumHeight) {
                    itemView.minimumHeight = newHeight
                }
            }

            // The parent height is only reliable after layout, so when the item is not laid out
            // yet the adjustment waits for the next layout pass.
            if (itemView.isLaidOut && !itemView.isLayoutRequested) {
                adjustHeight()
            } else {
                itemView.addOnLayoutChangeListener(
                    object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // Removed before adjusting so the listener runs once; changing
                            // minimumHeight requests a new layout, which could otherwise call it
                            // again.
                            view.removeOnLayoutChangeListener(this)

                            adjustHeight()
                        }
                    }
                )
            }

            categoryButton = itemView.findViewById(R.id.selection_button_category)
            categoryButton?.setOnClickListener {
                TrackRecorderCategoryPickerDialogFragment.newInstance()
                    .show(fragment.childFragmentManager, "track_category_picker")
            }

            // The five slot views are taken in this fixed order, so the position in this list is
            // the index stored in the view model and passed to setTrackStat.
            for (index in listOf<View>(
                itemView.findViewById(R.id.stats_field1),
                itemView.findViewById(R.id.stats_field2),
                itemView.findViewById(R.id.stats_field3),
                itemView.findViewById(R.id.stats_field4),
                itemView.findViewById(R.id.stats_field5)
            ).withIndex()) {
                val itemView0 = index.value.findViewById<View>(R.id.background)
                val textView0 = index.value.findViewById<TextView>(com.huawei.wearengine.R.id.title)
                fieldViews.add(itemView0)
                fieldTitles.add(textView0)

                // The rebuild is forced because rebuildPreferences adds the radio options only
                // when a slot is selected, and their summaries depend on the slot index.
                itemView0.setOnClickListener {
                    fragment.viewModel.selectedIndex = index.index
                    fragment.refreshStats(force = true) // Always force-rebuild when selecting a slot
                }
            }

            updateFieldViews()
        }

        /**
         * Persists the type for the given slot of the selected category, then refreshes the
         * header; does nothing when no category is selected.
         */
        fun setStatsTypeAt(selectedIndex: Int, statsType: TrackStatsType) {
            val categoryTree = viewModel.selectedCategory

            if (categoryTree != null) {
                trackingSettings.setTrackStat(
                    categoryId = categoryTree.id,
                    index = selectedIndex,
                    statsType = statsType
                )

                updateFieldViews()
            }
        }

        fun setStatsType(statsType: TrackStatsType) {
            setStatsTypeAt(viewModel.selectedIndex, statsType)
        }

        /**
         * Something has changed, fix our visual representation.
         */
        fun updateFieldViews() {
            // If the category tree is not loaded yet, the early return also skips the slot
            // highlighting below; with no selected category only the highlighting runs.
            val currentCategory = viewModel.selectedCategory

            if (currentCategory != null) {
                categoryButton?.setCategory(currentCategory)

                val categoryTree = viewModel.categoryTreeFlow.value
                    ?: return

                val storedStats = trackingSettings.getTrackStats(currentCategory.id)
                val effectiveStats = TrackStatsHelper.getTrackStatsForCategory(
                    categoryTree = categoryTree,
                    categoryId = currentCategory.id,
                    storedTrackStats = storedStats
                )

                // Set the field names for the stats in the header fields
                for (fieldTitle in fieldTitles.withIndex()) {
                    // Slots past the end of the effective list, e.g. index 4 when only three stats
                    // are returned, are labeled as UNKNOWN.
                    val type = effectiveStats.getOrNull(fieldTitle.index)
                        ?: TrackStatsType.UNKNOWN

                    fieldTitle.value.text = TrackStatsHelper.getStatsTypeLabel(type, context)
                }
            }

            for (item in fieldViews.withIndex()) {
                // Only the slot equal to selectedIndex gets the link color; with -1 every slot is
                // transparent.
                if (viewModel.selectedIndex == item.index) {
                    item.value.setBackgroundColor(
                        context.getColor(R.color.customer_colors__link)
                    )
                } else {
                    item.value.setBackgroundColor(
                        context.getColor(R.color.transparent)
                    )
                }
            }
        }

    }

    /**
     * Builds one preference category for a stats group with a radio button per known stat type,
     * and registers each radio in radioPreferences keyed by its type so updateSelection can check
     * it later.
     */
    private fun addStatsCategory(statsCategory: TrackStatsCategory) {
        val context = requireContext()
        // Keyed by the group title, with no title or summary of its own.
        val categoryPreference = createCategory(
            context = context,
            title = null,
            summary = null,
            hasIcon = false
        ).apply { key = statsCategory.title }

        val preferences = mutableListOf<Preference>()

        for (statsItem in statsCategory.children) {
            val type = TrackStatsType.from(statsItem.name)
            val isUnknownType = type == TrackStatsType.UNKNOWN

            // Prepare a radio preference with the appropriate values
            val preference = RadioButtonPreference(requireContext()).apply {
                isPersistent = false

                key = statsItem.name

                title = statsItem.title

                isChecked = false
                // Unknown types are built disabled but never added to the screen or the map.
                isEnabled = !isUnknownType

                val categoryTree = viewModel.selectedCategory

                // The selected category's trackStatsTypes serve as the reference list: the option
                // matching its entry at the selected slot is labeled as the default, others get no
                // summary. Example: selected index 2 with three listed types marks the third type.
                val storedStats = categoryTree?.trackStatsTypes
                if (storedStats != null) {
                    summary = if (type == storedStats.getOrNull(viewModel.selectedIndex)) {
                        getString(R.string.translate_default)
                    } else {
                        null
                    }
                }

                // Persisting needs to be done manually
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                    val categoryId = viewModel.selectedCategory?.id
                    // Read at click time rather than when the preference was built, so the current
                    // slot and category are used.
                    val selectedIndex = viewModel.selectedIndex

                    // Returning true lets the radio accept the check; without a selected category
                    // the change is rejected and nothing is stored.
                    if (categoryId != null) {
                        trackingSettings.setTrackStat(
                            categoryId = categoryId,
                            index = selectedIndex,
                            statsType = type
                        )

                        headerPreference?.setStatsType(type)
                        refreshStats()

                        true
                    } else {
                        false
                    }
                }
            }

            if (!isUnknownType) {
                preferences.add(preference)
                // A later group with the same type replaces the earlier entry, so updateSelection
                // then only checks the last radio for that type.
                radioPreferences[type] = preference
            }
        }

        // Do not add the category if none of its children are known types
        if (preferences.size > 0) {
            preferenceScreen.addPreference(categoryPreference)

            for (preference in preferences) {
                categoryPreference.addPreference(preference)
            }
        }
    }

    private fun rebuildPreferences(trackStatsCategories: List<TrackStatsCategory>) {
        // Removes everything including the old header; a new header is created and installed as
        // headerPreference on every rebuild.
        preferenceScreen.removeAll()

        // Add the header
        val headerPreference = HeaderPreference(requireContext()).apply {
            key = "header"
            isPersistent = false
            isSelectable = false
        }.also {
            preferenceScreen.addPreference(it)

            this.headerPreference = it
        }

        // Without a selected slot only the header and reset button are shown, with a prompt to
        // pick a slot.
        if (viewModel.selectedIndex == -1) {
            loadingStateView?.state = LoadingStateView.State.IDLE_MESSAGE
            loadingStateView?.setMessage(getString(R.string.trackcustomize_select_slot_message))
        } else {
            loadingStateView?.state = LoadingStateView.State.IDLE

            // Add the available options
            for (statsCategory in trackStatsCategories) {
                addStatsCategory(statsCategory)
            }
        }

        // Add the button to reset settings to default
        ButtonPreference(requireContext()).apply {
            layoutResource = R.layout.preference_button_destroy_link
            title = getString(R.string.resetToDefault)
            // Saving null trackStats clears the stored choices for the category; refreshStats then
            // recomputes the effective stats without them, updating titles and checks.
            setClickListener {
                val categoryId = viewModel.selectedCategory?.id

                if (categoryId != null) {
                    trackingSettings.saveTrackStats(
                        categoryId = categoryId,
                        trackStats = null
                    )

                    scrollToPreference("header")

                    refreshStats()
                }
            }
        }.also {
            preferenceScreen.addPreference(it)
        }
    }

    /**
     * Updates the visual representation of the selected stats types.
     */
    private fun updateSelection(trackStatsTypes: List<TrackStatsType>) {
        // getOrNull returns null for index -1 or an index past the end, so then no radio is
        // checked.
        val selectedType = trackStatsTypes.getOrNull(viewModel.selectedIndex)

        for (radioPreference in radioPreferences) {
            // Map keys are stat types, so each radio is compared with the type at the selected
            // slot; UNKNOWN is never checked.
            val isChecked = radioPreference.key == selectedType && radioPreference.key != TrackStatsType.UNKNOWN

            radioPreference.value.isChecked = isChecked
        }
    }

    /**
     * Rebuilds the list of available preferences when none exist yet or when forced, and restores their checked state.
     */
    fun refreshStats(force: Boolean = false) {
        // Returns without doing anything until a category is selected and both flows hold a value,
        // so early emissions from any collector are ignored until the other inputs arrive.
        val category = viewModel.selectedCategory
            ?: return

        val categoryTree = viewModel.categoryTreeFlow.value
            ?: return

        val statsCategories = viewModel.statsCategoriesFlow.value
            ?: return

        // Get the stored settings for the current category
        val storedTrackStats = trackingSettings.getTrackStats(category.id)
        // Computed from the stored choices and the category tree by the same helper call the
        // header uses, so titles and check marks agree.
        val effectiveTrackStats = TrackStatsHelper.getTrackStatsForCategory(
            categoryTree = categoryTree,
            categoryId = category.id,
            storedTrackStats = storedTrackStats
        )

        // The map stays empty while no slot is selected, since options are then not added, so
        // every refresh rebuilds in that state.
        if (radioPreferences.isEmpty() || force) {
            // Basically replace the whole list
            rebuildPreferences(statsCategories)
        }

        // Runs after a possible rebuild so it updates the header currently on screen.
        headerPreference?.updateFieldViews()

        updateSelection(effectiveTrackStats)
    }

    companion object {
        fun create() = TrackRecorderStatsPreferenceFragment()
    }
}
