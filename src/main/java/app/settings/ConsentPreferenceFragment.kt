/*
 * Shows one consent attribute of the user profile as a screen of switches and writes each change
 * back through the view model. onCreate obtains the view model, which onActivityCreated needs in
 * order to observe the profile with a 350 ms delay. Each profile value arrives in onChanged, which
 * either rebuilds the screen for the attribute named by the fragment arguments or shows a
 * reloadable error state. A toggle is applied at once in onPreferenceChange, or, when the setting
 * carries a change message, after the positive button of a confirmation dialog handled in
 * onButtonClick.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreferenceCompat
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.ConsentAttribute
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.LoadingStateView
import app.viewmodel.ConnectedAccountsViewModel2
import dialog.AlertDialogFragment
import app.extensions.observeWithDelay
open class ConsentPreferenceFragment : LoadingPreferenceFragment(), Observer<User?>, AlertDialogFragment.ButtonListener {

    /**
     * Assigned in onCreate, which runs before onActivityCreated reads it.
     */
    private lateinit var viewModel: ConnectedAccountsViewModel2
    /**
     * The latest non-null profile; both change paths build their update from it, so toggles before
     * the first profile arrives are rejected.
     */
    private var user: User? = null
    private var consentType: String? = null
    private var showCategorySummary: Boolean? = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setProgressVisible(true)
        // The fragment itself is the observer, so every profile value lands in onChanged.
        viewModel.getProfile().observeWithDelay(lifecycleOwner, 350, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ConnectedAccountsViewModel2::class.java)
    }

    fun addSettingPreference(
        context: Context,
        setting: ConsentSetting,
        title: String?,
        categoryPref: PreferenceCategory
    ) {
        SwitchPreferenceCompat(context, null, 0, R.style.AppSwitchPreference).apply {
            // The switch does not write to the fragment's SharedPreferences; its state comes from
            // setting.value and changes go only through the view model.
            isPersistent = false
            categoryPref.addPreference(this)
            key = setting.key
            // The setting's own title wins; otherwise the caller's fallback is used, which
            // showAttribute passes as the option description.
            this.title = setting.title ?: title
            isIconSpaceReserved = false
            isChecked = setting.value
            // The Boolean returned here decides whether the switch flips; false keeps the old
            // state on screen.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                onPreferenceChange(setting, this, preference, newValue)
            }
        }
    }

    fun showAttribute(attribute: ConsentAttribute?, showCategorySummary: Boolean) {
        // A null attribute leaves the current screen unchanged, e.g. when no attribute matches the
        // requested name.
        if (attribute == null) return
        // Clearing first makes every profile emission rebuild the screen instead of appending
        // duplicate switches.
        preferenceScreen.removeAll()
        setDivider(null)

        if (attribute.description != null) {
            preferenceScreen.addPreference(createDescriptionPreference(requireContext(), attribute.description))
        }

        for (section in attribute.sections) {
            // Sections without a title add no header, but their options are still listed.
            section.title?.let { preferenceScreen.addPreference(createCategory(requireContext(), it, section.description, false)) }
            for (option in section.options) {
                // The summary and the last flag follow showCategorySummary: with description "X"
                // and the flag off, the summary is null and the flag false; with it on, "X" and
                // true.
                val category = createCategory(requireContext(), option.title, if (showCategorySummary) option.description else null,
                    option.description != null && showCategorySummary)
                preferenceScreen.addPreference(category)
                for (setting in option.settings) {
                    addSettingPreference(requireContext(), setting, option.description, category)
                }
            }
        }
    }

    fun createDescriptionPreference(context: Context, description: String?): Preference {
        return Preference(context).apply {
            summary = description
        }
    }

    override fun onChanged(value: User?) {
        value?.let {
            setProgressVisible(false)
            user = it
            consentType = arguments?.getString("consent_preference_type")
            showCategorySummary = arguments?.getBoolean("consent_preference_category_with_summary")
            // The attribute is matched by name against the "consent_preference_type" argument set
            // in newInstance.
            showAttribute(user?.consentAttributes?.firstOrNull { it.name == consentType }, showCategorySummary ?: false)
        } ?: run {
            // A null profile shows the error state with a reload action; the progress indicator is
            // only hidden on the non-null path.
            loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
            loadingStateView?.setMessage(getString(R.string.action_try_reload))
            loadingStateView?.setOnReloadClickListener(::onReloadClick)
        }
    }

    private fun onReloadClick(view: View) {
        viewModel.refreshAccounts()
    }

    // Settings with a confirmation message ask first; the change is applied in onButtonClick.
    fun onPreferenceChange(
        setting: ConsentSetting,
        compat: SwitchPreferenceCompat,
        preference: Preference,
        newValue: Any?
    ): Boolean {
        // Returning false keeps the switch unchanged while the dialog is open; the setting key
        // goes into the dialog tags so onButtonClick can find the setting again.
        if (newValue == true && setting.changeToOnMessage != null) {
            val dialogFragment = AlertDialogFragment.newBuilder()
                .setTitle(compat.title?.toString())
                .setMessage(setting.changeToOnMessage)
                .setTags(listOf(setting.key))
                .setPositiveButton(getString(R.string.dialog_button_ok))
                .setNegativeButton(getString(R.string.dialog_button_cancel))
                .build()
            // The fragment tag records the direction; onButtonClick derives the new value from it.
            showFragment(dialogFragment, "dialog_change_to_on_message")
            return false
        }

        if (newValue == false && setting.changeToOffMessage != null) {
            val dialogFragment = AlertDialogFragment.newBuilder()
                .setTitle(compat.title?.toString())
                .setMessage(setting.changeToOffMessage)
                .setTags(listOf(setting.key))
                .setPositiveButton(getString(R.string.dialog_button_ok))
                .setNegativeButton(getString(R.string.dialog_button_cancel))
                .build()
            showFragment(dialogFragment, "dialog_change_to_off_message")
            return false
        }

        val user = user ?: return false
        val newChecked = newValue as? Boolean ?: return false

        // userHasChosen(true) marks the value as an explicit choice; returning true lets the
        // switch show the new state immediately.
        viewModel.updateUser(user.newBuilder()
            .updateConsentSetting(setting.newBuilder().value(newChecked).userHasChosen(true).build())
            .build())
        return true
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Only the two confirmation dialogs are handled, and they are dismissed whichever button
        // was pressed.
        if ("dialog_change_to_on_message" == fragment.tag || "dialog_change_to_off_message" == fragment.tag) {
            fragment.dismiss()
        } else {
            return
        }

        // On cancel nothing is written, and the switch keeps its old value because
        // onPreferenceChange returned false.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return
        }
        val user = this.user ?: return
        val key = fragment.dialogTags?.firstOrNull() ?: return
        // The setting is looked up again in the current user, so a missing user, tag, attribute or
        // key silently drops the confirmation.
        val attribute = user.consentAttributes?.firstOrNull { it.name == consentType } ?: return
        val setting = attribute.sections.flatMap { section -> section.options.flatMap { option -> option.settings } }
            .firstOrNull { it.key == key } ?: return
        // The on dialog gives true and the off dialog false; the switch itself is not set here and
        // only changes when a later profile rebuilds the screen.
        val newValue = "dialog_change_to_on_message" == fragment.tag
        viewModel.updateUser(user.newBuilder()
            .updateConsentSetting(setting.newBuilder().value(newValue).userHasChosen(true).build())
            .build())

    }

    companion object {

        fun newInstance(
            consentType: String,
            categoryWithSummary: Boolean
        ): ConsentPreferenceFragment {
            // These keys are the ones onChanged reads.
            val args = Bundle().apply {
                putString("consent_preference_type", consentType)
                putBoolean("consent_preference_category_with_summary", categoryWithSummary)
            }
            return ConsentPreferenceFragment().apply {
                arguments = args
            }
        }
   }
}
