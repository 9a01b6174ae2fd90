/*
 * Builds a settings screen with two list preferences: a sending interval kept on the device
 * through PelvaNixLifecycle, and a location-history privacy choice taken from the user profile
 * held by ConnectedAccountsViewModel2. Each non-null user observed from the profile LiveData
 * rebuilds the privacy list, while a null user turns the overlay into an error with a reload
 * button. Picking a privacy option copies the current user with the new setting and hands it to
 * the view model, whose next emission rebuilds the list.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.duration.ResourceTextBuilder
import app.viewmodel.ConnectedAccountsViewModel2
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.PelvaNix
import com.zendelix.sdk.objects.ooi.PelvaNix.LocationHistory
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.pelvanix.PelvaNixLifecycle
import com.zendelix.showcase.framework.views.LoadingStateView

class PelvaNixSettingsFragment : LoadingPreferenceFragment(), Observer<User?> {
    lateinit var viewModel: ConnectedAccountsViewModel2
        private set

    private var user: User? = null
    private var locationHistoryPreference: ListPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same instance survives configuration changes.
        viewModel =
            ViewModelProvider(this)[ConnectedAccountsViewModel2::class.java]
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setProgressVisible(true)
        // The custom owner is only CREATED at this point, so LiveData delivers the profile after
        // ON_START; the sending-interval preference added next therefore sits above the privacy
        // list.
        viewModel.getProfile().observe(lifecycleOwner, this)

        setupSendingIntervalPreference()
    }

    private fun setupSendingIntervalPreference() {
        val context = requireContext()
        val sendingIntervalPreference = ListPreference(context)
        sendingIntervalPreference.key =
            getString(R.string.preference_key_buddy_beacon_sending_interval)
        preferenceScreen.addPreference(sendingIntervalPreference)
        // Persistent, so ListPreference also saves the chosen value under the key in the screen's
        // shared preferences.
        sendingIntervalPreference.isPersistent = true
        sendingIntervalPreference.title = getString(R.string.pelvanix_settings_send)
        sendingIntervalPreference.dialogTitle = getString(R.string.pelvanix_settings_send)

        val appConfig = OAApplication.getAppConfig(sendingIntervalPreference.context)
        val entryValues =
            resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)

        // Raw values are seconds. Values below 60 get seconds labels only when the app config
        // enables seconds and are dropped otherwise. Values of 60 and above are labelled in whole
        // minutes, so 300 becomes 5 and 90 becomes 1 by integer division.
        val entries = entryValues
            .mapNotNull {
                if (it.toInt() < 60) {
                    if (appConfig != null && appConfig.isSecondsEnabled) {
                        ResourceTextBuilder.createWithQuantity(
                            requireContext(),
                            R.plurals.second_quantity,
                            it.toInt()
                        ).getText()
                    } else null
                } else {
                    ResourceTextBuilder.createWithQuantity(
                        requireContext(),
                        R.plurals.minute_quantity,
                        it.toInt() / 60
                    ).getText()
                }
            }
            .map { it as CharSequence }
            .toTypedArray()
        sendingIntervalPreference.entries = entries
        // Filtered by the same rule as the labels, so both arrays keep equal length and index i of
        // each names the same interval.
        sendingIntervalPreference.entryValues = entryValues
            .filter {
                if (appConfig == null || !appConfig.isSecondsEnabled) {
                    it.toInt() >= 60
                } else true
            }
            .map { it as CharSequence }
            .toTypedArray()

        // Uses the stored interval or, when none is stored, the raw array's entry at index 6,
        // taken before the seconds filter.
        sendingIntervalPreference.value = PelvaNixLifecycle(sendingIntervalPreference.context)
            .getSendingInterval() ?: resources.getStringArray(
            R.array.preference_buddy_beacon_sending_interval_values
        )[6]

        val indexOfValue = sendingIntervalPreference.findIndexOfValue(
            sendingIntervalPreference.value
        )

        // A value missing from the filtered entry values, such as a seconds value with seconds
        // disabled, falls back to index 1.
        sendingIntervalPreference.setValueIndex(if (indexOfValue != -1) indexOfValue else 1)
        sendingIntervalPreference.summaryProvider =
            ListPreference.SimpleSummaryProvider.getInstance()

        // Returning true lets ListPreference store the value and refresh its summary after the
        // interval is written through PelvaNixLifecycle.
        sendingIntervalPreference.setOnPreferenceChangeListener { preference, newValue ->
            PelvaNixLifecycle(sendingIntervalPreference.context).setSendingInterval(
                newValue.toString()
            )
            true
        }
    }

    override fun onChanged(user: User?) {
        if (user != null) {
            setProgressVisible(false)
            this.user = user
            // Dropping the previous privacy preference before adding a new one keeps a single copy
            // on screen across repeated emissions.
            locationHistoryPreference?.also { // remove every time
                preferenceScreen.removePreference(it)
                locationHistoryPreference = null
            }
            val context = requireContext()
            setupPrivacyPreference(context, user.accountSettings)
        } else {
            // Progress is not cleared here, so if no user arrived earlier the list stays hidden
            // behind the error overlay.
            getLoadingStateView()?.also {
                it.state = LoadingStateView.State.ERRONEOUS
                it.setMessage(getString(R.string.action_try_reload))
                it.setOnReloadClickListener { v: View -> retryLoad(this, v) }
            }
        }
    }

    private fun setupPrivacyPreference(
        context: Context,
        settings: AccountSettings?
    ) {
        // Without account settings or their PelvaNix part, no privacy preference is shown.
        if (settings == null) return
        val pelvaNix = settings.pelvaNix ?: return

        ListPreference(context).also {
            locationHistoryPreference = it
            this.preferenceScreen.addPreference(it)
            it.key = "LocationHistory"
            it.title = getString(R.string.pelvanix_privacy_heading)
            it.dialogTitle = getString(R.string.pelvanix_privacy_heading)

            // Labels and raw values both come from values() in declaration order, so the label at
            // each index matches the raw value at the same index.
            val entries = LocationHistory.values()
                .map {
                    when (it) {
                        LocationHistory.ALWAYS_VISIBLE -> getString(R.string.pelvanix_privacy_always)
                        LocationHistory.NEVER_VISIBLE -> getString(R.string.pelvanix_privacy_never)
                        LocationHistory.VISIBLE_WHILST_SENDING -> getString(R.string.pelvanix_privacy_when_sending)
                    }
                }
                .map { it as CharSequence }
                .toTypedArray()

            it.setEntries(entries)

            val entryValues = LocationHistory.values()
                .map { it.mRawValue as CharSequence }
                .toTypedArray()

            it.entryValues = entryValues

            val locationHistory = pelvaNix.locationHistory
            // A missing setting is shown as VISIBLE_WHILST_SENDING.
            val value = locationHistory?.mRawValue ?: LocationHistory.VISIBLE_WHILST_SENDING.mRawValue

            it.value = value
            it.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()

            // The listener keeps this emission's PelvaNix and account settings, so a change is
            // built on the settings the list was created from.
            locationHistoryPreference?.setOnPreferenceChangeListener { preference: Preference, newValue: Any? ->
                onLocationHistoryChanged(
                    pelvaNix,
                    this,
                    settings,
                    preference,
                    newValue
                )
            }
        }
    }

    private fun onLocationHistoryChanged(
        pelvaNix: PelvaNix,
        _this: PelvaNixSettingsFragment,
        settings: AccountSettings,
        preference: Preference?,
        newValue: Any?
    ): Boolean {

        // The selected raw value is matched back to its enum constant; an unmatched value passes
        // null to the builder.
        val updatedBeacon = pelvaNix.newBuilder()
            .locationHistory(
                LocationHistory.values()
                    .firstOrNull { it.mRawValue == newValue }
            )
            .build()

        // Built from the last user received in onChanged; when there is no such user, nothing is
        // sent.
        val updatedUser = _this.user?.newBuilder()
            ?.accountSettings(settings.newBuilder().pelvaNix(updatedBeacon).build())
            ?.build()

        updatedUser?.also { _this.viewModel.updateUser(it) }
        // Always true, so the list shows the new choice at once, before the view model reports the
        // saved user.
        return true
    }

    private fun retryLoad(fragment: PelvaNixSettingsFragment, view: View?) {
        // The clicked view is not used; only the accounts refresh is triggered.
        fragment.viewModel.refreshAccounts()
    }
}
