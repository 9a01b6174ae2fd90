/*
 * Shows the settings screen as a toolbar page hosting a nested preference fragment built from the
 * app's preference resource. Taps on account entries go through openEntry, which other screens can
 * call too: the privacy policy opens directly, while language, privacy zones, notifications and
 * profile deletion first check for a signed-in user and otherwise open the login. Any other
 * preference key falls back to the default preference handling.
 */
package settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.access.UserAccessGate
import app.binding.LayoutHolder
import app.fragments.LanguageSettingsFragment
import app.fragments.NotificationPreferencesFragment
import app.fragments.PrivacySettingsFragment
import app.fragments.PrivacySettingsFragment2
import app.fragments.ProfileDeletedFragment
import app.menu.Navigator
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.showcase.framework.MapContainerFragment

/** The app's settings screen: units, language filter, map and tracking options, the account's screens and the developer servers. */
class SettingsFragment : MapContainerFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)
        setupToolbar(holder.findView(R.id.toolbar))
        // Opened without a module title (settings intent, static menu entry), the page is still named.
        if (title == null) setToolbarTitle2(getString(R.string.settings))
        // Adds the preference fragment only when none is there yet, so a recreated screen keeps
        // the one the fragment manager restored instead of stacking a second.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // Passes a copy of this fragment's arguments, so the preference root set in
            // newInstance reaches onCreatePreferences as rootKey.
            childFragmentManager.beginTransaction().add(R.id.fragment_container, Preferences().also { it.arguments = arguments?.let(::Bundle) }).commit()
        }
        markInsetsDirty(holder.view)
        return holder.view
    }

    companion object {
        const val KEY_LANGUAGE = "app_account_language_and_region"
        const val KEY_PRIVACY_ZONES = "app_account_privacy_zones"
        const val KEY_NOTIFICATIONS = "app_account_notifications"
        const val KEY_PRIVACY_POLICY = "app_account_privacy_policy"
        const val KEY_DELETE_PROFILE = "app_account_delete_profile"

        @JvmStatic
        fun newInstance(preferenceRoot: String?, title: String?) = SettingsFragment().apply {
            // The preference root picks which screen of the preference resource is shown; a null
            // root shows the top level.
            arguments = Bundle().apply { putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceRoot); putString("module_title", title) }
        }

        /**
         * Opens the screen of the account entry [key] from [origin] (the settings or My Page); the account's own screens
         * ask for a login first. Returns false for a key that is no such entry.
         */
        @JvmStatic
        fun openEntry(origin: MapContainerFragment, key: String?): Boolean {
            val context = origin.requireContext()
            // The privacy policy needs no login: it opens the project's privacy portal page in a
            // web fragment titled with the menu's privacy string.
            if (key == KEY_PRIVACY_POLICY) {
                val url = OAX(context).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRIVACY)
                origin.delegate?.openFragmentWithTransitions(PrivacySettingsFragment2().apply {
                    arguments = Bundle().apply { putString("url", url); putString("module_title", context.getString(R.string.menu_privacy)) }
                }, null)
                return true
            }
            if (key !in setOf(KEY_LANGUAGE, KEY_PRIVACY_ZONES, KEY_NOTIFICATIONS, KEY_DELETE_PROFILE)) return false
            UserAccessGate.whenUserPresent(origin) { signedIn ->
                if (!signedIn) {
                    Navigator.openLogin(origin)
                    return@whenUserPresent
                }
                when (key) {
                    KEY_LANGUAGE -> origin.delegate?.openFragmentWithTransitions(LanguageSettingsFragment.newInstance(), null)
                    KEY_PRIVACY_ZONES -> origin.delegate?.openFragmentWithTransitions(PrivacySettingsFragment.newInstance(), null)
                    KEY_NOTIFICATIONS -> origin.delegate?.openFragmentWithTransitions(NotificationPreferencesFragment.create(), null)
                    // The deletion URL arrives asynchronously, so the page opens only if a URL
                    // came back and the origin fragment is still added.
                    KEY_DELETE_PROFILE -> OAX(context).communityX().user().getProfileDeletionUrl().async { url ->
                        if (url != null && origin.isAdded) ProfileDeletedFragment.open(origin, url, null)
                    }
                }
            }
            // Returns true as soon as the key is known, before the sign-in check or the deletion
            // URL have finished.
            return true
        }
    }

    class Preferences : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }

        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            val host = parentFragment as? MapContainerFragment
            // A key openEntry does not know, or a parent that is not a map container fragment,
            // falls back to the default preference click handling.
            return (host != null && openEntry(host, preference.key)) || super.onPreferenceTreeClick(preference)
        }
    }
}
