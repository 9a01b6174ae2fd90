/*
 * Shows account-level unit and translation settings as list preferences built in code, and sends
 * each change back to the user profile through the view model. When the activity is created, it
 * shows progress, subscribes to the profile and builds a unit category whose lists start from the
 * app formatter's current unit systems. Every non-null profile emission empties that category and
 * removes the language list, then rebuilds both from the user's own units and translation
 * preference. Change handlers in the companion copy the captured user with the new value, pass it
 * to updateUser and return true so the list stores the choice.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import app.units.format.FormatterFactory
import app.viewmodel.ConnectedAccountsViewModel2
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.DistanceUnits
import com.zendelix.sdk.objects.ooi.TemperatureUnits
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.settings.MultilinePreferenceCategory

/**
 * The fragment is itself the observer that onActivityCreated registers for the nullable profile.
 */
class AccountGeneralSettingsFragment : LoadingPreferenceFragment(), Observer<User?> {

    private lateinit var viewModel: ConnectedAccountsViewModel2

    /**
     * Holds the last non-null user. It is never reset to null, because null emissions return
     * before it is assigned.
     */
    private var currentUser: User? = null

    private var distanceUnitPreference: ListPreference? = null
    private var temperatureUnitPreference: ListPreference? = null
    /**
     * This list sits directly on the screen rather than in the unit category, so onChanged must
     * remove it separately before a rebuild.
     */
    private var languageFilterPreference: ListPreference? = null

    /**
     * Created once in setupPreferences and reused afterwards. onChanged only empties it, so it
     * must exist before the first emission; otherwise the safe calls silently drop the rebuilt
     * unit lists.
     */
    private var unitSettingsCategory: PreferenceCategory? = null

    /**
     * Lets the translation header be added only on the first populate, because onChanged removes
     * the language list but never the header.
     */
    private var showTranslationCategory: Boolean = true

    /**
     * A null description leaves the category without a summary.
     */
    private fun createCategory(context: Context, title: String, description: String?): PreferenceCategory {
        val category = MultilinePreferenceCategory(context, null)
        category.title = title
        category.summary = description
        return category
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the profile and its updates go through a view model owned by
        // this screen.
        viewModel = ViewModelProvider(this).get(ConnectedAccountsViewModel2::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Progress stays visible until the first emission reaches onChanged, including a null one.
        setProgressVisible(true)

        viewModel.getProfile().observe(lifecycleOwner, this)

        // Builds placeholder unit lists that are shown until the profile arrives.
        setupPreferences(requireContext())
    }

    private fun setupPreferences(context: Context) {
        distanceUnitPreference = ListPreference(context)
        temperatureUnitPreference = ListPreference(context)

        val formatterFactory = FormatterFactory.create(context)

        // Added to the screen first, so the lists below attach to the screen's preference manager
        // as soon as they join the category.
        unitSettingsCategory = createCategory(requireContext(), getString(R.string.user_unitSettings), null)
        preferenceScreen.addPreference(unitSettingsCategory!!)

        distanceUnitPreference?.let {
            // Uses the same key as the account list in populatePreferences, so both lists read and
            // write one stored value.
            it.key = getString(R.string.preference_key_app_general_distance_unit_system)
            it.isPersistent = true
            // Attached before value is set, so the assignment below is written to storage under
            // the key.
            unitSettingsCategory?.addPreference(it)

            it.title = getString(R.string.distance_units)
            it.dialogTitle = getString(R.string.distance_units)
            it.entries = resources.getStringArray(R.array.preference_app_general_distance_units_titles)
            it.entryValues = resources.getStringArray(R.array.preference_app_general_distance_units_values)
            // These placeholder lists have no change listener, so a choice made here only updates
            // the stored value and never reaches the profile.
            it.value = formatterFactory.distanceUnitSystem.name
            it.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        }

        temperatureUnitPreference?.let {
            it.key = getString(R.string.preference_key_app_general_temperature_unit_system)
            it.isPersistent = true
            unitSettingsCategory?.addPreference(it)

            it.title = getString(R.string.temperature_units)
            it.dialogTitle = getString(R.string.temperature_units)
            it.entries = resources.getStringArray(R.array.preference_app_general_temperature_units_titles)
            it.entryValues = resources.getStringArray(R.array.preference_app_general_temperature_units_values)
            it.value = formatterFactory.temperatureUnitSystem.name
            it.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        }
    }

    override fun onChanged(user: User?) {
        // Hidden before the null check, so a null emission ends loading without showing any
        // account values.
        setProgressVisible(false)

        user ?: return
        currentUser = user

        // Drops the placeholder or previous unit lists so the rebuild does not duplicate them.
        unitSettingsCategory?.removeAll()

        languageFilterPreference?.let {
            preferenceScreen.removePreference(it)
            languageFilterPreference = null
        }

        populatePreferences(requireContext(), currentUser)
    }

    private fun populatePreferences(context: Context, user: User?) {
        user ?: return

        // A fresh list is built on each emission, and its listener captures that emission's user,
        // so edits start from the profile that was last shown.
        distanceUnitPreference = ListPreference(context)
        distanceUnitPreference?.let {
            it.key = getString(R.string.preference_key_app_general_distance_unit_system)
            it.isPersistent = true
            unitSettingsCategory?.addPreference(it)

            it.title = getString(R.string.distance_units)
            it.dialogTitle = getString(R.string.distance_units)
            // Uses the account arrays rather than the app arrays from setupPreferences. The values
            // must include "IMPERIAL" and "METRIC" to match the mapping below.
            it.entries = resources.getStringArray(R.array.preference_account_general_distance_units_titles)
            it.entryValues = resources.getStringArray(R.array.preference_account_general_distance_units_values)
            // Only IMPERIAL maps to "IMPERIAL". Any other unit, including null, shows "METRIC".
            it.value = if (user.distanceUnits == DistanceUnits.IMPERIAL) { "IMPERIAL" } else { "METRIC" }
            it.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()

            it.setOnPreferenceChangeListener { preference, newValue ->
                onDistanceUnitChanged(user, this, preference, newValue)
            }
        }

        temperatureUnitPreference = ListPreference(context)
        temperatureUnitPreference?.let {
            it.key = getString(R.string.preference_key_app_general_temperature_unit_system)
            it.isPersistent = true
            unitSettingsCategory?.addPreference(it)

            it.title = getString(R.string.temperature_units)
            it.dialogTitle = getString(R.string.temperature_units)
            it.entries = resources.getStringArray(R.array.preference_account_general_temperature_units_titles)
            it.entryValues = resources.getStringArray(R.array.preference_account_general_temperature_units_values)
            // Temperature reuses the same two values: FAHRENHEIT gives "IMPERIAL", and any other
            // unit or null gives "METRIC".
            it.value = if (user.temperatureUnits == TemperatureUnits.FAHRENHEIT) { "IMPERIAL" } else { "METRIC" }
            it.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()

            it.setOnPreferenceChangeListener { preference, newValue ->
                onTemperatureUnitChanged(user, this, preference, newValue)
            }
        }

        // Translation preference

        if (showTranslationCategory) {
            // Added after the unit category, so on the first pass the language list below appears
            // under this header.
            preferenceScreen.addPreference(
                createCategory(requireContext(), getString(R.string.translationPreference), getString(R.string.user_translationPreference_body))
            )
            showTranslationCategory = false
        }

        // Added straight to the screen, so after each rebuild it is appended at the end again,
        // still after the header.
        languageFilterPreference = ListPreference(context)
        languageFilterPreference?.let {
            it.key = getString(R.string.preference_key_app_general_language_filter)
            preferenceScreen.addPreference(it)

            it.isPersistent = true
            it.title = getString(R.string.language_selection)
            it.dialogTitle = getString(R.string.language_selection)
            it.entries = resources.getStringArray(R.array.preference_app_general_language_filter_titles)
            it.entryValues = resources.getStringArray(R.array.preference_app_general_language_filter_values)
            // This is null when the user has no account settings or no translation choice, which
            // leaves no entry selected.
            it.value = user.accountSettings?.translationPreference?.name
            it.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()

            it.setOnPreferenceChangeListener { preference, newValue ->
                onTranslationPreferenceChanged(user, this, preference, newValue)
            }
        }
    }

    companion object {

        /**
         * Resolves the chosen string through DistanceUnits.from and sends a copy of the captured
         * user to the view model. A non-string value or a null builder sends nothing, yet true is
         * still returned, so the list keeps the new value.
         */
        private fun onDistanceUnitChanged(
            user: User,
            fragment: AccountGeneralSettingsFragment,
            preference: Preference,
            newValue: Any
        ): Boolean {
            if (newValue is String) {
                val distanceUnits = DistanceUnits.from(newValue)
                val updatedUser = user.newBuilder()?.distanceUnits(distanceUnits)?.build()

                updatedUser?.let {
                    fragment.viewModel.updateUser(it)
                }
            }

            return true
        }

        /**
         * Follows the same flow as the distance handler, with the value resolved through
         * TemperatureUnits.from. The user sent is the one captured when the list was built.
         */
        private fun onTemperatureUnitChanged(
            user: User,
            fragment: AccountGeneralSettingsFragment,
            preference: Preference,
            newValue: Any
        ): Boolean {
            if (newValue is String) {
                val temperatureUnits = TemperatureUnits.from(newValue)
                val updatedUser = user.newBuilder()?.temperatureUnits(temperatureUnits)?.build()

                updatedUser?.let {
                    fragment.viewModel.updateUser(it)
                }
            }

            return true
        }

        /**
         * Sets the translation preference by enum-style name lookup on the chosen entry value. The
         * lookup starts from the existing account settings, or from an empty builder when the user
         * has none.
         */
        private fun onTranslationPreferenceChanged(
            user: User,
            fragment: AccountGeneralSettingsFragment,
            preference: Preference,
            newValue: Any
        ): Boolean {
            if (newValue is String) {
                // With no account settings yet, new ones are started, so the choice is saved.
                val accountSettings = (user.accountSettings?.newBuilder() ?: AccountSettings.builder())
                    .translationPreference(TranslationPreference.valueOf(newValue))
                    .build()

                // The rebuilt settings replace the account settings in a copy of the captured
                // user. A null user builder skips the update.
                val updatedUser = user.newBuilder()?.accountSettings(accountSettings)?.build()

                updatedUser?.let {
                    fragment.viewModel.updateUser(it)
                }
            }

            // Returning true lets the list store the choice even when no update was sent.
            return true
        }
    }

}
