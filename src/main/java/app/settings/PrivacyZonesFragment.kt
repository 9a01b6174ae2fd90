/*
 * Extends the consent preference screen with a privacy zones category, built from the user's
 * account settings after the base class handles each profile emission. The category holds a row
 * showing how many zones are defined and a link button. Both open the zone editor through the
 * parent fragment's delegate. newInstance packs the consent type and the category flag into the
 * fragment arguments.
 */
package app.settings

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import app.cymevan.EditCymeVanFragment as CymeVanFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.settings.ButtonPreference

class PrivacyZonesFragment : ConsentPreferenceFragment() {

    /**
     * The base handling runs first, so the privacy category is added after whatever the consent
     * screen builds.
     */
    override fun onChanged(user: User?) {
        super.onChanged(user)

        // Add the settings/privacy privacyZones
        addPrivacyPreferences(user?.accountSettings)
    }

    /**
     * Nothing is added when the user or its account settings are null.
     */
    private fun addPrivacyPreferences(accountSettings: AccountSettings?) {
        accountSettings ?: return

        val privacyCategory = createCategory(
            requireContext(),
            getString(R.string.title_privacy_privacyZones),
            getString(R.string.privacy_privacyZones),
            false
        )

        preferenceScreen.addPreference(privacyCategory)

        val privacyZonesPreference = Preference(requireContext())
        // Not persisted, because the row only shows a count and navigates.
        privacyZonesPreference.isPersistent = false
        // For example, three zones give the defined-zones label followed by " 3". A null zone list
        // counts as 0.
        privacyZonesPreference.title = getString(R.string.privacy_definedZones) + " " +
            (accountSettings.cymeVan?.size ?: 0)
        privacyZonesPreference.setOnPreferenceClickListener { preference ->
            onCymeVanClick(this, preference)
        }

        privacyCategory.addPreference(privacyZonesPreference)

        val showZonesPreference = ButtonPreference(requireContext())
        showZonesPreference.isPersistent = false
        showZonesPreference.layoutResource = R.layout.preference_button_link
        // The row itself cannot be selected, so navigation relies on the button's clickListener.
        showZonesPreference.isSelectable = false
        showZonesPreference.title = getString(R.string.privacyZones_show)
        showZonesPreference.clickListener = View.OnClickListener { view ->
            onShowZonesClick(this, view)
        }

        privacyCategory.addPreference(showZonesPreference)
    }

    companion object {
        /**
         * Requires the parent to be a BaseFragment; the cast throws otherwise, including when
         * there is no parent. A null delegate opens nothing. Returns true to mark the click
         * handled.
         */
        private fun onCymeVanClick(fragment: PrivacyZonesFragment, preference: Preference): Boolean {
            (fragment.parentFragment as BaseFragment)
                .delegate
                ?.openFragmentWithTransitions(CymeVanFragment.newInstance(), null)
            return true
        }

        /**
         * Opens the same editor as the count row, under the same parent and delegate rules.
         */
        private fun onShowZonesClick(fragment: PrivacyZonesFragment, view: View) {
            (fragment.parentFragment as BaseFragment)
                .delegate
                ?.openFragmentWithTransitions(CymeVanFragment.newInstance(), null)
        }

        /**
         * Both values are stored under the key strings below, so any code reading these arguments
         * must use the same keys.
         */
        fun newInstance(consentType: String, categoryWithSummary: Boolean): PrivacyZonesFragment {
            val args = Bundle()
            args.putString("consent_preference_type", consentType)
            args.putBoolean("consent_preference_category_with_summary", categoryWithSummary)

            val fragment = PrivacyZonesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
