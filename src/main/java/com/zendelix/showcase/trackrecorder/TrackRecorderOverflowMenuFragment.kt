/*
 * Builds the track recorder's overflow menu as a preference screen and closes it by removing the
 * parent fragment that hosts it. The screen is built from scratch on each emission of the
 * recorder's template mode, then trimmed so that only the entries for that mode remain. A second
 * collector keeps the activity entry's summary in line with the current tracking category, caching
 * it so a rebuilt screen starts with the latest value. Debug entries find the recorder fragment
 * further up the fragment tree to reach its map.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.fragments.TrackRecorderFragment
import app.fragments.TrackRecorderFragment2
import app.navigation.AnnouncementLevel
import app.navigation.NavigationSupport
import app.settings.LoadingPreferenceFragment
import app.shell.AppConfig
import com.zendelix.gozo.R
import com.zendelix.navigation.NavigationFlows
import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.BaseFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TrackRecorderOverflowMenuFragment : LoadingPreferenceFragment() {

    companion object {
        fun newInstance() = TrackRecorderOverflowMenuFragment()
    }

    /**
     * Being an inner class lets the click listener reach the outer fragment's
     * childFragmentManager, so the picker dialog becomes a child of this menu.
     */
    private inner class TrackingCategoryPreference(
        context: Context,
        attrs: AttributeSet?
    ) : Preference(context, attrs) {

        constructor(context: Context) : this(context, null) {
            setupClickListener()
        }

        init {
            setupClickListener()
        }

        private fun setupClickListener() {
            setOnPreferenceClickListener {
                TrackRecorderCategoryPickerDialogFragment.newInstance()
                    .show(childFragmentManager, "track_category_picker")
                // Returning true marks the click as handled.
                true
            }
        }

        /**
         * The title is always the fixed activity label, and the summary shows the chosen
         * category's title.
         */
        fun setCategory(category: CategoryTree) {
            setTitle(R.string.activity)
            setSummary(category.title)
        }
    }

    /**
     * Set in onCreate before any collector runs, because addSettings reads it when the navigation
     * section is built.
     */
    private lateinit var trackingSettings: TrackRecorderPreferences
    /**
     * Replaced on every rebuild, so category updates always reach the entry currently on screen.
     */
    private var categoryPreference: TrackingCategoryPreference? = null
    /**
     * Stays null until a build with navigation enabled creates the navigation section.
     */
    private var navigationGroup: Preference? = null
    /**
     * Last category from the flow, kept so a freshly built entry can show it at once.
     */
    private var category: CategoryTree? = null

    /**
     * Rebuilds the whole screen: a common section, then a navigation section if navigation is
     * enabled, then a debug section in debug mode; keyed entries are pruned later by the caller.
     */
    private fun addSettings() {
        val screen = preferenceScreen
        // Clearing first stops repeated template-mode emissions from stacking duplicate sections.
        screen.removeAll()

        // "Globale" Einstellungen ---------------------

        var mainCategory = createCategory(requireContext(), getString(R.string.common), null, false)
        screen.addPreference(mainCategory)

        // Tracking Kategorie soll generell vorhanden sein
        val trackingCategoryPreference = TrackingCategoryPreference(requireContext())
        mainCategory.addPreference(trackingCategoryPreference)
        // If no category has been emitted yet, the summary stays empty until the flow delivers
        // one.
        category?.run {
            trackingCategoryPreference.setCategory(this)
        }
        categoryPreference = trackingCategoryPreference

        // Einstellung für Custom Screen (Tracking) -----
        val trackRecorderSettings = Preference(requireContext())
        trackRecorderSettings.setTitle(getString(R.string.trackrecording_customize_data_heading))
        // Closes the menu's host before opening the stats screen through the context's navigation
        // delegate.
        trackRecorderSettings.setOnPreferenceClickListener {
            // Erst schließen ...
            popFragment()
            // ... und dann einsteigen
            (requireContext() as BaseFragment.NavigationDelegate).openFragmentWithTransitions(
                TrackRecorderStatsFragment.newInstance(), null
            )
            return@setOnPreferenceClickListener true
        }
        mainCategory.addPreference(trackRecorderSettings)

        // "Navigation" Einstellungen -------------------
        if (NavigationSupport.isNavigationEnabled(requireContext())) {
            mainCategory =
                createCategory(requireContext(), getString(R.string.section_navigation), null, false)
            // Keeps a reference to this section so the NONE mode can remove it as a whole.
            screen.addPreference(mainCategory).also { navigationGroup = mainCategory }

            val navMode = trackingSettings.navigationTtsMode

            // Modus für TTS (spezielle LisPref)
            ListPreference(requireContext()).apply {
                key = ""
                setTitle(getString(R.string.trackrecording_voice_prompts_heading))
                value = navMode.value
                // Entries and entryValues line up by index: 0 is NONE, 1 is LESS, 2 is MORE.
                entries = arrayOf(
                    getString(AnnouncementLevel.NONE.labelRes),
                    getString(R.string.track_ttsmode_important),
                    getString(R.string.track_ttsmode_all)
                )
                setSummary(getString(navMode.labelRes))
                entryValues = arrayOf(
                    AnnouncementLevel.NONE.value,
                    AnnouncementLevel.LESS.value,
                    AnnouncementLevel.MORE.value
                )
                // The listener saves the level and updates value and summary itself. Returning
                // false tells the preference framework not to apply the new value again on its
                // own.
                setOnPreferenceChangeListener { _, newValue ->
                    val level = AnnouncementLevel.fromValue(newValue as String)
                    trackingSettings.setNavigationTtsMode(level)
                    value = level.value
                    setSummary(getString(level.labelRes))
                    return@setOnPreferenceChangeListener false
                }
                mainCategory.addPreference(this)
            }

            // Stoppt das Tracking und schließt das Menü
            Preference(requireContext()).apply {
                key = "stopNavigating"
                setTitle(getString(R.string.trackrecording_stop_navigation_button))
                setSummary(getString(R.string.trackrecording_navigation_message))
                setOnPreferenceClickListener {
                    // The callback receives the bound service or null; the menu closes in both
                    // cases, and navigation stops only when a service arrived.
                    TrackStatsHelper.bindTrackRecorderService(requireContext()) {
                        if (it != null) {
                            it.stopNavigation()
                        }
                        popFragment()
                    }
                    return@setOnPreferenceClickListener true
                }
                mainCategory.addPreference(this)
            }

            // Stoppt das Tracking und schließt das Menü
            Preference(requireContext()).apply {
                key = "removeTemplate"
                setTitle(getString(R.string.trackrecording_remove_route_from_map_button))
                setOnPreferenceClickListener {
                    // Same handling as the stop entry: navigation stops when the service is bound,
                    // and the menu closes either way.
                    TrackStatsHelper.bindTrackRecorderService(requireContext()) {
                        if (it != null) {
                            it.stopNavigation()
                        }
                        popFragment()
                    }
                    return@setOnPreferenceClickListener true
                }
                mainCategory.addPreference(this)
            }

        }

        // Uses the nullable context, and the == true check treats a missing config as not in debug
        // mode.
        val appConfig: AppConfig? = OAApplication.getAppConfig(context)
        if (appConfig?.isDebugMode() == true) {
            // Debug ---------------------------------------
            mainCategory = createCategory(requireContext(), "Debug", null, false)
            screen.addPreference(mainCategory)

            Preference(requireContext()).apply {
                setTitle("Report")
                mainCategory.addPreference(this)

                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Does nothing when no recorder fragment is found above this menu.
                    findTrackRecorderFragment(this@TrackRecorderOverflowMenuFragment)?.also { recorderFragment ->
                        lifecycleScope.launch {
                            // Takes only the current route course; a null course skips the report.
                            // Otherwise a map snapshot is taken and the report files are shared
                            // through an intent.
                            NavigationFlows.routeCourseFlow.first()?.also { course ->
                                recorderFragment.withMapInteraction {
                                    it.takeSnapshot { bitmap ->
                                        NavigationUtils.sendDebugReport(
                                            requireContext(),
                                            course,
                                            bitmap
                                        ) { files ->
                                            IntentFactory.createShareFilesIntent(
                                                requireContext(),
                                                files,
                                                "Navigation log"
                                            )?.also { startActivity(it) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return@OnPreferenceClickListener true
                }
            }

            Preference(requireContext()).apply {
                setTitle("Raw-data view")
                mainCategory.addPreference(this)

                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Opens the raw view through the recorder fragment's delegate, then closes the
                    // menu; nothing happens if no recorder fragment is found.
                    findTrackRecorderFragment(this@TrackRecorderOverflowMenuFragment)?.also {
                        it.delegate
                            .openFragmentWithTransitions(TrackRecorderFragment(), null)
                        popFragment()
                    }
                    return@OnPreferenceClickListener true
                }
            }
        }
    }

    /**
     * Searches the fragments in this fragment's manager, then repeats one level up. For example, a
     * menu inside a host inside the recorder first checks the host's siblings, then the recorder's
     * manager. It returns null once there is no parent.
     */
    private fun findTrackRecorderFragment(fragment: Fragment): TrackRecorderFragment2? {
        // Ermittle die TrackRecorderFragment2, wichtig für die Map
        fragment.parentFragmentManager.fragments.forEach {
            if (it is TrackRecorderFragment2) {
                return it
            }
        }
        return fragment.parentFragment?.let {
            findTrackRecorderFragment(it)
        }
    }

    /**
     * Removes the host fragment, and this menu with it; when there is no parent, nothing is
     * removed.
     */
    private fun popFragment() {
        // Schließt das übergeordnete Fragment
        parentFragment?.also { fragment ->
            fragment.parentFragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        trackingSettings = TrackRecorderPreferences(requireContext())

        // Collection runs only while the fragment is at least STARTED, and restarts after it comes
        // back to the foreground.
        lifecycleScope.launch {

            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {

                launch {
                    // Die Trackingkategorie wird als globale Einstellung betrachtet
                    TrackRecorderFlows.trackingCategory.collect { tree ->
                        category = tree
                        categoryPreference?.setCategory(tree)
                    }
                }

                launch {
                    TrackRecorderFlows.templateMode.collect {
                        // Every mode change rebuilds the full screen before pruning it, so a
                        // previous mode's removals never carry over.
                        addSettings()
                        when (it) {
                            // With no template, the stop and remove entries are dropped, and so is
                            // the whole navigation section if one was built.
                            TrackTemplates.RecorderMode.NONE -> {
                                preferenceScreen.removePreferenceRecursively("stopNavigating")
                                preferenceScreen.removePreferenceRecursively("removeTemplate")
                                navigationGroup?.also {
                                    preferenceScreen.removePreference(it)
                                }
                            }

                            // A template on the map leaves only the remove-route entry.
                            TrackTemplates.RecorderMode.TEMPLATE -> {
                                // Zeige "Entferne das Template"
                                preferenceScreen.removePreferenceRecursively("stopNavigating")
                            }

                            // Active navigation leaves only the stop-navigation entry.
                            TrackTemplates.RecorderMode.NAVIGATION -> {
                                // Zeige "Stop navigating"
                                preferenceScreen.removePreferenceRecursively("removeTemplate")
                            }
                        }
                    }
                }
            }
        }
    }
}
