package app.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import app.live.OfflineMapsLiveData
import app.models.OfflineMapOverlay
import app.offline.OfflineData
import app.settings.Upgrade
import app.settings.VersionState
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.OAApplication

internal class VersionEventViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * If the app updates across this version, the device's language
         * setting will be reset to the system default language.
         */
        private const val RESET_LANGUAGE_AFTER_VERSION = 3795604

        /**
         * If the app updates across this version, the user is logged out.
         */
        private const val LOGOUT_AFTER_VERSION = 849126
    }

    /**
     * Helper class to store the device's language setting.
     */
    private class LanguagePreferences(context: Context) {
        val systemLanguage = context.getString(R.string.app__system_language_code)
        private val preferences: SharedPreferences =
            context.getSharedPreferences("device_language_settings", Context.MODE_PRIVATE)

        /**
         * Falls back to the system language when nothing is stored, so an untouched device never
         * counts as changed.
         */
        var deviceLanguage: String
            get() = preferences.getString("device_language", systemLanguage) ?: systemLanguage
            set(newLanguage) = preferences.edit().putString("device_language", newLanguage).apply()
    }

    private val oaClient = OAX(application)
    private val versionObserver = VersionObserver()

    /**
     * No-op observer registered on [OfflineMapsLiveData].
     */
    private class VersionObserver : Observer<OfflineMapOverlay?> {
        override fun onChanged(value: OfflineMapOverlay?) {
            // We don't care about offline maps changes.
        }
    }

    /**
     * Crossing means previous <= constant and current > constant. Example: 849126 to 849127
     * crosses LOGOUT_AFTER_VERSION; 849127 to 849200 doesn't.
     */
    fun crossesMinorVersion(versionEvent: VersionState): Boolean {
        return versionEvent is Upgrade
                && versionEvent.previousVersion <= LOGOUT_AFTER_VERSION
                && versionEvent.currentVersion > LOGOUT_AFTER_VERSION
    }

    fun crossesMajorVersion(versionEvent: VersionState): Boolean {
        return versionEvent is Upgrade
                && versionEvent.previousVersion <= RESET_LANGUAGE_AFTER_VERSION
                && versionEvent.currentVersion > RESET_LANGUAGE_AFTER_VERSION
    }

    /**
     * Return true if the device's language needs to be reset.
     */
    fun needsLanguageReset(versionEvent: VersionState): Boolean {
        val languagePreferences = LanguagePreferences(getApplication())
        // True on any stored language differing from the system one, even without an upgrade.
        return (languagePreferences.deviceLanguage != languagePreferences.systemLanguage)
                || (versionEvent is Upgrade
                    && versionEvent.previousVersion <= RESET_LANGUAGE_AFTER_VERSION
                    && versionEvent.currentVersion > RESET_LANGUAGE_AFTER_VERSION)
    }

    /**
     * Return true if the event is an upgrade.
     */
    fun isVersionEvent(versionEvent: VersionState): Boolean {
        return versionEvent is Upgrade
    }

    /**
     * Check if a version change requires an action, e.g. a data reset.
     */
    fun handleVersionEvent(versionEvent: VersionState) {

        // The branches are exclusive in this order: logout wins over language reset, which wins
        // over a forced community sync.
        if (crossesMinorVersion(versionEvent)) {
            RepositoryManager.instance(getApplication()).logoutUser().async(null)
        } else if (needsLanguageReset(versionEvent)) {
            // Local data is cleared in the block first; the language is reset only after it
            // completes.
            oaClient.util().block {
                clearLocalData()
            } // When this has finished, we can reset the language preference.
            .async {
                resetDeviceLanguage()
            }
        } else if (isVersionEvent(versionEvent)) {
            RepositoryManager.instance(getApplication()).requestCommunitySync(SyncTrigger.FORCED)
        }

        // Checked independently of the branches above, so the app state reset can accompany any of
        // them.
        if (crossesMajorVersion(versionEvent)) {
            OAApplication.getAppState(getApplication())?.reset()
        }
    }

    private fun clearLocalData() {
        OfflineData.clear(getApplication())
    }

    private fun resetDeviceLanguage() {
        val languagePreferences = LanguagePreferences(getApplication())
        languagePreferences.deviceLanguage = languagePreferences.systemLanguage
    }

    override fun onCleared() {
        super.onCleared()
        oaClient.cancel()

        // Stop observing the offline maps.
        OfflineMapsLiveData.getInstance(getApplication<Application>()).apply {
            removeObserver(versionObserver)
            unregister()
        }
    }

    init {
        // The no-op observer keeps the offline maps data active for the life of this view model.
        OfflineMapsLiveData.getInstance(application).apply {
            register()
            observeForever(versionObserver)
        }
    }
}
