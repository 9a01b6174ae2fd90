/*
 * Keeps one app-wide OfflineMapOverlay that joins offline map snippets and their id collection
 * with the user's resolved map config. OfflineMapsLoader reloads on repository and download
 * broadcasts once the repository manager is ready. It loads the offline maps and their ids, then
 * matches them with locally stored map regions, deletes stale regions, updates each map's device
 * list and builds snippets. A change to the loader, the config store or the map layer preferences
 * runs update. update emits only when both sources have values and then sends a local
 * OFFLINE_MAPS_CHANGED broadcast. Companion helpers find the instance from a Context and query the
 * current overlay.
 */
package app.live

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.display.SingletonHolder
import com.zendelix.sdk.chainCombine
import app.map2.MapLayerPreferences
import app.models.OfflineMapOverlay
import app.ui.fragments.SnippetFactory
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.map.MapRoyalty
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.offline.OfflineUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor is private; instances come from the companion SingletonHolder.
 */
class OfflineMapsLiveData private constructor(application: Application) :
    CompositeLiveData<OfflineMapOverlay>(application),
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val loader = OfflineMapsLoader(application)
    private var store: UserMapConfigViewModel = UserMapConfigViewModel.getInstance(application)

    init {
        addSource(loader) { update() }
        addSource(store) { update() }
    }

    class OfflineMapsState(val snippets: List<OoiSnippet>, val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection)

    private class OfflineMapsLoader(application: Application) : BroadcastLiveData<OfflineMapsState>(application, offlineMapsFilters()) {

        private val handler = Handler(Looper.getMainLooper())
        /**
         * Counts failed loads since the last success; scheduleRetry derives the delay from it and
         * a successful load sets it back to zero.
         */
        private var failureCount = 0

        /**
         * loading stops loads from overlapping; retryPending records broadcasts that arrived while
         * a load was running.
         */
        private val loading = AtomicBoolean(false)
        private val retryPending = AtomicBoolean(false)

        override fun refreshData() {
            // A call during a running load does nothing; onIntentReceived sets retryPending
            // instead, so one more load follows when this one finishes.
            if (!loading.get()) {
                handler.removeCallbacksAndMessages(null)

                loading.set(true)
                retryPending.set(false)

                RepositoryManager.instance(oax.context).waitFullyInitialized {
                    // it is false when the manager did not become ready; loading is cleared so the
                    // scheduled retry can start a new load.
                    if (!it) {
                        scheduleRetry()
                        loading.set(false)
                        return@waitFullyInitialized
                    }

                    val repository = RepositoryManager.instance(oax.context).offlineMaps

                    // Loads the maps, pairs them with their id collection, then runs buildState
                    // inside oax.util().block, where it may wait up to 20 seconds for the region
                    // list; the outcome is handled in the async callback.
                    repository.loadOfflineMaps().chainCombine {
                        repository.loadOfflineIdCollection(it)
                    }.chain { result ->
                        oax.util().block { buildState(result, repository) }
                    }.async { state ->
                        if (state == null) {
                            scheduleRetry()
                        } else {
                            handler.removeCallbacksAndMessages(null)
                            failureCount = 0
                        }
                        loading.set(false)
                        value = state
                        // A broadcast received during the load triggers one more refresh only
                        // after a success; after a failure the scheduled retry covers it, and
                        // refreshData clears the flag.
                        if (retryPending.get() && state != null) {
                            retryPending.set(false)
                            handler.post { refreshData() }
                        }
                    }
                }
            }
        }

        override fun onIntentReceived(intent: Intent) {
            // Wait until the current loading is finished, then reload
            if (loading.get()) {
                retryPending.set(true)
            } else {
                super.onIntentReceived(intent)
            }
        }

        /**
         * Returns null only when listing the regions fails; regions without usable offline map
         * metadata are skipped rather than failing the build.
         */
        private fun buildState(
            pair: Pair<List<OfflineMap>, OfflineMapsRepository.OfflineIdCollection>,
            repository: OfflineMapsRepository
        ): OfflineMapsState? {
            val offlineMaps = pair.first
            val offlineIds = pair.second

            val offlineManager = OfflineManager.getInstance(application)
            val offlineRegions = listRegions(offlineManager) ?: return null

            val regionIdsToDelete = mutableListOf<String>()
            val regionsForOfflineMap = mutableMapOf<String, Pair<OfflineRegion, Set<String>>>()

            for (offlineRegion in offlineRegions) {
                // Regions whose offline_map entry is missing, not an object or not convertible to
                // OfflineMap are ignored and never deleted.
                val metadata = OfflineUtils.readRegionMetadata(offlineRegion) ?: continue

                val offlineJsonMap = metadata.path("offline_map")
                if (offlineJsonMap == null || !offlineJsonMap.isObject) {
                    continue // Not contains offline map meta
                }

                val offlineMap = try {
                    ObjectMappers.getSharedValidatingMapper().convertValue(offlineJsonMap, OfflineMap::class.java)
                } catch (e: Exception) {
                    continue // Could not parse meta
                } ?: continue // Could not parse meta

                // A region whose map is no longer in the repository is deleted once lastModifiedAt
                // is over a day old, e.g. 25 hours gives 90,000,000 ms > 86,400,000 ms. Newer ones
                // are kept but get no snippet, since snippets come only from offlineMaps.
                if (offlineMaps.none { it.id == offlineMap.id }) {
                    // Though, delete the regions which are no updated in the last 24 hours
                    val last = offlineMap.meta?.timestamp?.lastModifiedAt
                    val lastModified = TimestampUtils.millisFromIso8601Timestamp(last)

                    if (System.currentTimeMillis() - lastModified > TimeUnit.DAYS.toMillis(1)) {
                        // Delete it!
                        regionIdsToDelete.add(offlineRegion.id.toString())
                    }

                    continue
                }

                val sourcesRegexNameArray = metadata.path("sources_regex")
                val sourceRegex = mutableSetOf<String>()
                for (regex in sourcesRegexNameArray) {
                    if (!regex.isTextual) {
                        continue
                    }
                    val regexStr = regex.textValue()
                    // Plain text replacement, not a regex: each two-backslash \\d+ in the stored
                    // text becomes the single-backslash \d+.
                    sourceRegex.add(regexStr.replace("\\\\d+", "\\d+"))
                }
                regionsForOfflineMap[offlineMap.id] = Pair(offlineRegion, sourceRegex)
            }

            // Delete the old regions
            OfflineUtils.deleteRegionsById(oax.context, regionIdsToDelete)

            // Device lists follow the local regions: the device id is added to maps that have a
            // region here and removed from maps that no longer do, and only maps that change are
            // sent to repository.update.
            val deviceId = oax.util().uniqueDeviceId()

            // Send out offline map updates
            offlineMaps.filter { offlineMap ->
                offlineMap.id in regionsForOfflineMap && deviceId !in offlineMap.devices
            }.map { offlineMap ->
                offlineMap.newBuilder().devices(offlineMap.devices + deviceId).build()
            }.forEach {
                repository.update(it)
            }
            // And updates where the device id is in and needs to be removed
            offlineMaps.filter { offlineMap ->
                offlineMap.id !in regionsForOfflineMap && deviceId in offlineMap.devices
            }.map { offlineMap ->
                offlineMap.newBuilder().devices(offlineMap.devices - deviceId).build()
            }.forEach {
                repository.update(it)
            }

            val snippets =
                offlineMaps.mapNotNull {
                    // Maps without a local region pass null as the region pair; mapNotNull drops
                    // maps for which SnippetFactory returns null.
                    SnippetFactory.offlineMapSnippet(oax.context, it, regionsForOfflineMap[it.id])
                }.toList()

            return OfflineMapsState(snippets, offlineIds)
        }

        /**
         * Turns the callback API into a blocking call. It returns null on error, on a 20-second
         * timeout or on interruption, and an empty array when onList gets null.
         */
        private fun listRegions(offlineManager: OfflineManager): Array<OfflineRegion>? {
            // Blocks until the regions are listed, an error is reported or the timeout expires

            var result: Array<OfflineRegion>? = null
            val latch = CountDownLatch(1)

            offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(regions: Array<OfflineRegion>?) {
                    result = regions ?: arrayOf()
                    latch.countDown()
                }

                override fun onError(error: String) {
                    latch.countDown()
                }
            })

            try {
                latch.await(20000, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return result
        }

        /**
         * Delay example: the first failure gives (1/10+1)*10000 = 10 s, the tenth (10/10+1)*10000
         * = 20 s, the twentieth 30 s; failureCount is incremented before dividing.
         */
        private fun scheduleRetry() {
            // Retry later, the delay grows by ten seconds every ten failures
            val delay = (++failureCount / 10L + 1L) * 10000L

            // Earlier posts are removed first, so only one retry is pending at a time.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                refreshData()
            }, delay)
        }

        companion object {
            /**
             * Reloads on any offline map create, update or delete, on any POI, route or track
             * update, and on download success, cancel, failure and database clearing.
             */
            private fun offlineMapsFilters(): Array<IntentFilter> {
                val offlineMaps = Repository.Type.OFFLINE_MAPS

                return arrayOf(
                    Repository.Broadcast.createUpdateIntentFilterFor(offlineMaps, "*"),
                    Repository.Broadcast.createCreateIntentFilterFor(offlineMaps, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(offlineMaps, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.ROUTES, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                    IntentFilter().apply {
                        addAction("com.zendelix.offline.DOWNLOAD_SUCCESS")
                        addAction("com.zendelix.offline.DOWNLOAD_CANCEL")
                        addAction("com.zendelix.offline.DOWNLOAD_FAIL")
                        addAction("com.zendelix.offline.CLEAR_DATABASE_FINISHED")
                    }
                )
            }
        }
    }

    override fun reload() {
        loader.refreshData()
    }

    /**
     * Returns without emitting until both the loader state and a resolved map config exist, so the
     * first overlay waits for both sources.
     */
    private fun update() {
        val state = loader.value ?: return
        val userMapConfig = store.value?.resolveMapConfig(application) ?: return

        value = OfflineMapOverlay(userMapConfig, state.snippets, state.offlineIdCollection)

        LocalBroadcastManager.getInstance(application)
            .sendBroadcast(Intent("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED"))
    }

    /**
     * Preferences are listened to only while observed, so changes made between onInactive and
     * onActive do not call update.
     */
    override fun onActive() {
        super.onActive()

        MapLayerPreferences.registerListener(application, this)
    }

    override fun onInactive() {
        super.onInactive()

        MapLayerPreferences.unregisterListener(application, this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        update()
    }

    /**
     * Each helper reads the current overlay and falls back to an empty list, false, 0 or null when
     * there is no instance or no value yet.
     */
    companion object : SingletonHolder<OfflineMapsLiveData, Application>(::OfflineMapsLiveData) {
        @JvmStatic
        fun getSnippets(context: Context, templateUrl: String, boundingBox: BoundingBox): List<OoiSnippet> {
            return findInstance(context)?.value?.findSnippetsForTemplate(templateUrl, boundingBox) ?: emptyList()
        }

        @JvmStatic
        fun getRoyalties(context: Context, templateUrl: String): List<MapRoyalty> {
            return findInstance(context)?.value?.getRoyaltiesForUrl(templateUrl) ?: emptyList()
        }

        @JvmStatic
        fun findInstance(context: Context): OfflineMapsLiveData? {
            val app = context.applicationContext as? Application ?: return null
            return getInstance(app)
        }

        @JvmStatic
        fun isDownloaded(context: Context, ooiId: String): Boolean {
            return findInstance(context)?.value?.isOoiInDownloadedMap(ooiId) ?: false
        }

        @JvmStatic
        fun getOfflineId(context: Context, ooiId: String): String? {
            return findInstance(context)?.value?.getLocalMapId(ooiId)
        }

        @JvmStatic
        fun countDownloaded(context: Context, downloadedOnly: Boolean): Int {
            return findInstance(context)?.value?.countOfflineMaps(downloadedOnly) ?: 0
        }
    }
}
