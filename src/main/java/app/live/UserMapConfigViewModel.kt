/*
 * Combines the user profile stream and a map configuration request into one stream of LocationFix
 * values, with the single instance created through the companion holder. Each user emission
 * decides whether to reload the configuration by comparing the membership level and last-modified
 * timestamp with values kept in SharedPreferences. Each non-null configuration is paired with the
 * current user, emitted, and handed to offline migration; if the level changed, the migration
 * callback stores the new level, clears the map layer selection and emits again. A null
 * configuration schedules one delayed reload on the main looper. The userLoaded flag must be set
 * before any configuration load, or the load throws.
 */
package app.live

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.display.SingletonHolder
import app.map2.LocationFix
import app.map2.MapLayerPreferences
import app.ui.fragments.Logger2
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.offline.OfflineUtils

class UserMapConfigViewModel private constructor(application: Application) : CompositeLiveData<LocationFix>(application) {
    private val userLiveData: UserProfileLoader = UserProfileLoader.getInstance(application)
    private val configLiveData = ConfigLiveData()

    private val cacheSettings: UserCacheSettings = UserCacheSettings(application)

    /**
     * Set just before the first configuration request and never cleared here; both load methods
     * and the configuration source throw while it is false.
     */
    private var userLoaded: Boolean = false

    /**
     * Runs retries on the main thread; every retry scheduling and every successful load first
     * removes earlier callbacks, so at most one retry is pending.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Counts the 5-second retries; it only grows here, so after ten of them every retry waits 15
     * seconds.
     */
    private var retryCount = 0

    companion object : SingletonHolder<UserMapConfigViewModel, Application>(::UserMapConfigViewModel)

    /**
     * Inner class so the loads can check the outer userLoaded flag and reach the outer request
     * helper; its null emissions drive the retry path.
     */
    inner class ConfigLiveData : MutableLiveData<MapConfiguration>() {
        /**
         * Forced reload used for level or timestamp changes, developer-forced reloads and retries:
         * maxStale -1 with the UPDATE policy, unlike the default in loadConfiguration.
         */
        fun reloadConfiguration(userProLevel: Int) {
            if (!userLoaded) {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }
            val cachingOptions: CachingOptions = CachingOptions.builder()
                .maxStale(-1)
                .policy(CachingOptions.Policy.UPDATE)
                .build()

            Logger2.d("MapConfigurationLiveData", "reloadConfiguration: userProLevel $userProLevel")

            loadConfiguration(cachingOptions, userProLevel)
        }

        /**
         * The default options accept a cached configuration up to maxStale 86400 and update it in
         * the background; only the first unchanged-user load in the user callback relies on them.
         */
        fun loadConfiguration(
            cachingOptions: CachingOptions = CachingOptions.builder()
                .maxStale(86400)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build(),
            userProLevel: Int
        ) {
            if (!userLoaded) {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }

            Logger2.d("MapConfigurationLiveData", "loadConfiguration: userProLevel?$userProLevel")

            // always cancel pending requests
            this@UserMapConfigViewModel.oax().cancel()

            // request config
            val request = this@UserMapConfigViewModel.oax().projectX().mapConfiguration(cachingOptions)
            // A null result emits null so the config source still fires and schedules a retry.
            request.async { config ->
                Logger2.d("MapConfigurationLiveData", "loadConfiguration async-callback: userProLevel?$userProLevel, config!=null?${config != null}")
                if (config != null) {
                    value = config
                } else {
                    // No configuration loaded: emit null so a retry is scheduled
                    value = null
                }
            }
        }

    }

    init {
        // Reload order: a changed level wins, then a changed timestamp, then the developer force
        // flag; if none applies, only the very first emission loads, and later unchanged emissions
        // do nothing.
        addSource(userLiveData) { user ->
            val cachedProLevel = cacheSettings.getProLevel()
            val cachedModifiedAt = cacheSettings.getLastModifiedAt()
            val currentUserModifiedAt = user?.meta?.timestamp?.lastModifiedAt
            val currentUserLevel = user?.membership?.level ?: -1
            Logger2.d("UserMapsLiveData",
                "UserLiveData callback: proLevel:$currentUserLevel, lastModifiedAt:$currentUserModifiedAt")
            // On a fresh install getProLevel returns Int.MIN_VALUE, so a user at level 2, or a
            // missing user at -1, both differ and force a reload.
            if (cachedProLevel != currentUserLevel) {
                // trigger a pro level switch if the user pro level has actually changed
                // as the cache is now invalid
                Logger2.d("UserMapsLiveData",
                    "UserLiveData callback: user proLevel changed: current:$currentUserLevel, lastKnownl=$cachedProLevel")
                // Must be set before the call, since reloadConfiguration throws while userLoaded
                // is false.
                userLoaded = true
                configLiveData.reloadConfiguration(currentUserLevel)
            } else if (cachedModifiedAt != currentUserModifiedAt) {
                // trigger a reload if the user level is the same but the last data modification has changed
                Logger2.d("UserMapsLiveData",
                    "UserLiveData callback: user lastModifiedAt changed: current:$currentUserModifiedAt, lastKnown=$cachedModifiedAt")
                userLoaded = true
                configLiveData.reloadConfiguration(currentUserLevel)
            } else {
                val appConfig = OAApplication.getAppConfig(application)
                if (appConfig?.forceConfigurationReload() == true) {
                    Logger2.d("UserMapsLiveData",
                        "UserLiveData callback: Force reload via developer settings with user level:$currentUserLevel")
                    userLoaded = true
                    configLiveData.reloadConfiguration(currentUserLevel)
                } else {
                    if (!userLoaded) {
                        Logger2.d("UserMapsLiveData", "UserLiveData callback: !userLoaded")
                        userLoaded = true
                        configLiveData.loadConfiguration(userProLevel = currentUserLevel)
                    }
                }
            }
        }

        // Observe changes to the map configuration
        addSource(configLiveData) { configuration ->
            if (!userLoaded) {
                throw IllegalStateException("loadConfiguration was called although user was not loaded")
            }

            Logger2.d("UserMapsLiveData", "Configuration callback")

            if (configuration != null) {
                // A successful load cancels any retry still waiting on the handler.
                mainHandler.removeCallbacksAndMessages(null)
                Logger2.d("UserMapsLiveData", "Configuration callback: userLoaded and configuration!=nil")
                val userFix = LocationFix(userLiveData.value, configuration)
                value = userFix
                val lastModifiedAt: String? = userLiveData.value?.meta?.timestamp?.lastModifiedAt
                // Storing the timestamp here means the next user emission with the same
                // lastModifiedAt does not reload again.
                cacheSettings.setLastModifiedAt(lastModifiedAt)
                // perform user level migrations if needed
                val cachedProLevel = cacheSettings.getProLevel()
                // The cached level is read before migration so the callback can tell whether this
                // load followed a level change; the level is saved only inside that callback, so
                // until it runs each user emission still sees a changed level.
                val currentUserLevel = userLiveData.value?.membership?.level ?: -1
                // inform the observer to update after this configuration is applied
                OfflineUtils.migrateIfNeeded(application, userFix, cachedProLevel, currentUserLevel) { fix2 ->
                    if (cachedProLevel != currentUserLevel) {
                        // update cache with current user level for the next migration
                        cacheSettings.setProLevel(currentUserLevel)
                        MapLayerPreferences.create(application).clearSelection()
                        value = userFix
                        Logger2.d("MapConfigurationLiveData",
                            "async-callback: userLevelChanged: currentUserLevel:$currentUserLevel, lastKnownUserLevel=$cachedProLevel")
                    }
                }
            } else {
                Logger2.e("UserMapsLiveData", "Configuration callback: failed to load mapConfiguration: nil")
                // Example: online with retryCount 3, the count becomes 4 and the retry runs after
                // 5000 ms; offline, or once the count has reached 10, it waits 15000 ms without
                // counting.
                val delay = if (ConnectivityHelper.isNetworkAvailable(application) && retryCount < 10) {
                    // retry sooner while online, at most 10 times
                    retryCount++
                    5000L
                } else 15000L
                mainHandler.removeCallbacksAndMessages(null)
                mainHandler.postDelayed({
                    // The level is read when the retry fires, so a level change during the wait is
                    // used.
                    val currentUserLevel = userLiveData.value?.membership?.level ?: -1
                    configLiveData.reloadConfiguration(currentUserLevel)
                }, delay)
            }
        }
    }

    /**
     * Clearing makes getProLevel return Int.MIN_VALUE again, so the next user emission differs
     * from it and reloads.
     */
    fun clearCache() {
        cacheSettings.clear()
    }

    /**
     * Small SharedPreferences store of the last applied pro level and user timestamp; writes use
     * apply, so they reach disk asynchronously.
     */
    class UserCacheSettings(context: Context) {
        companion object {
            private const val PREFS = "user_cache_settings"

            private const val user_pro_level = "user_pro_level"
            private const val lastModifiedAt = "user_last_modified_at"
        }

        private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun clear() {
            prefs.edit().clear().apply()
        }

        fun getLastModifiedAt(): String?  {
            return prefs.getString(lastModifiedAt, null)
        }

        fun getProLevel(): Int  {
            // Int.MIN_VALUE marks a level never stored, distinct from the -1 used for a user
            // without membership.
            return prefs.getInt(user_pro_level, Int.MIN_VALUE)
        }

        fun setLastModifiedAt(modifiedAt: String?) {
            prefs.edit().putString(lastModifiedAt, modifiedAt).apply()
        }

        fun setProLevel(level: Int) {
            prefs.edit().putInt(user_pro_level, level).apply()
        }
    }
}
