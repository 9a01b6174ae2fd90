/*
 * Schedules background synchronization through WorkManager and keeps the last sync timestamps in
 * private shared preferences. Callers enqueue one-time SyncWorker requests with sync(). setup()
 * keeps a 12-hour periodic request in place. reset() cancels the one-time chain, re-arms the
 * periodic work and clears the stored timestamps. Both kinds of request share WORK_TAG and write
 * input under the companion's keys, and SyncWorkerInputMerger reads the request timestamp back.
 * The companion also defines the stages that fix the order in which repository types are
 * synchronized.
 */
package com.zendelix.sdk.api.sync.workmanager.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.display.SingletonHolder
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.logging.Logger
import java.util.concurrent.TimeUnit

/**
 * The manager to control the synchronization.
 *
 * @see getSyncStatusLiveData
 * @see sync
 *
 * @see RepositoryManager
 */
public class SyncManager private constructor(context: Context) {

    /**
     * Keeps the application context rather than the caller's, so a long-held instance does not pin
     * an activity or other short-lived context.
     */
    private val context = context.applicationContext

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @get:JvmName("getSyncStatusLiveData")
    public val syncStatusLiveData: SyncStatusLiveData by lazy {
        SyncStatusLiveData(this.context)
    }

    /**
     * Looked up again on every read and may be null, so logging goes through a safe call.
     */
    public val syncLogger: Logger? get() = RepositoryManager.instance(context).syncLogger

    /**
     * Cancels only the one-time sync chain; the following setup() also replaces the periodic
     * request, restarting its 12-hour delay.
     */
    private fun cancelSync() {
        WorkManager.getInstance(context)
            .cancelUniqueWork(UNIQUE_WORK_NAME)

        setup()
    }

    /**
     * Returns null when nothing was stored yet or after reset() cleared the preferences.
     */
    internal fun loadLastCompleteSyncTimestamp(): String? {
        return preferences.getString(PREFERENCES_KEY_LAST_COMPLETE_SYNC_TIMESTAMP, null)
    }

    internal fun loadLastPeriodicSyncTimestamp(): String? {
        return preferences.getString(PREFERENCES_KEY_LAST_PERIODIC_SYNC_TIMESTAMP, null)
    }

    /**
     * Cancel a running synchronization, schedule the periodic sync again and clear the stored sync timestamps.
     */
    public fun reset() {
        cancelSync()

        // clear() removes every key in this preferences file, so both timestamps read as null
        // afterwards; apply() writes to disk asynchronously, but reads through this
        // SharedPreferences object see the change at once.
        preferences.edit()
            .clear()
            .apply()
    }

    /**
     * Set up the periodic synchronization of the [SyncManager].
     */
    public fun setup() {
        // Cancelling and then enqueueing with REPLACE means each call restarts the schedule: the
        // first periodic run comes 12 hours after the latest setup() call, then one every 12
        // hours.
        WorkManager.getInstance(context)
            .cancelUniqueWork(UNIQUE_PERIODIC_WORK_NAME)

        val periodicRequest = PeriodicWorkRequest.Builder(
            SyncWorker::class.java,
            12L,
            TimeUnit.HOURS,
        )
            .setInitialDelay(12L, TimeUnit.HOURS)
            .setInputData(
                Data.Builder()
                    .putString(KEY_SYNC_TRIGGER, SyncTrigger.AUTOMATIC.mRawValue)
                    .putBoolean(KEY_PERIODIC_SYNC, true)
                    .build()
            )
            .addTag(WORK_TAG)
            .build()

        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicRequest
            )
    }

    /**
     * A null timestamp removes the key, because SharedPreferences treats putString with null like
     * remove().
     */
    internal fun storeLastCompleteSyncTimestamp(timestamp: String?) {
        preferences.edit()
            .putString(PREFERENCES_KEY_LAST_COMPLETE_SYNC_TIMESTAMP, timestamp)
            .apply()
    }

    internal fun storeLastPeriodicSyncTimestamp(timestamp: String?) {
        preferences.edit()
            .putString(PREFERENCES_KEY_LAST_PERIODIC_SYNC_TIMESTAMP, timestamp)
            .apply()
    }

    /**
     * Start a synchronization of the given [type].
     *
     * @param syncTrigger the trigger for this synchronization.
     * @param type the [Repository.Type] to synchronize.
     */
    public fun sync(syncTrigger: SyncTrigger, type: Repository.Type) {
        sync(syncTrigger, listOf(type))
    }

    /**
     * Start a synchronization of the given [types].
     *
     * @param syncTrigger the trigger for this synchronization.
     * @param types The [Repository.Type]s to include.
     */
    public fun sync(syncTrigger: SyncTrigger, types: List<Repository.Type> = emptyList()) {
        syncLogger?.d(SyncManager::class.java.simpleName, "Sync requested (trigger: $syncTrigger) with types ${types.joinToString()}")

        // Runs expedited while quota allows and as ordinary work otherwise, instead of failing.
        // The request timestamp lets SyncWorkerInputMerger pick the newest bundle, and an empty
        // types list, the default, is passed on unchanged.
        val workerRequest = OneTimeWorkRequestBuilder<SyncWorker>()
            .addTag(WORK_TAG)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setInputMerger(SyncWorkerInputMerger::class.java)
            .setInputData(
                Data.Builder().putRepositoryTypes("queried_repository_types", types)
                    .putLong(KEY_REQUEST_AT_TIMESTAMP, System.currentTimeMillis())
                    .putString(KEY_SYNC_TRIGGER, syncTrigger.mRawValue)
                    .build()
            )
            .build()

        // APPEND_OR_REPLACE queues this request behind any sync already in the unique chain, so
        // one-time syncs run one after another. If that chain failed or was cancelled, a new chain
        // replaces it. An appended request also receives its predecessors' outputs as inputs,
        // which SyncWorkerInputMerger filters.
        WorkManager.getInstance(context)
            .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, workerRequest)
            .enqueue()
    }

    public companion object : SingletonHolder<SyncManager, Context>(::SyncManager) {

        /**
         * Shared by one-time and periodic requests, so SyncStatusLiveData, observing this tag,
         * sees both.
         */
        public const val WORK_TAG: String = "sync_manager_work_tag"
        /**
         * Separate unique names let cancelling or replacing one chain leave the other untouched.
         */
        private const val UNIQUE_WORK_NAME = "sync_manager_work_name"
        private const val UNIQUE_PERIODIC_WORK_NAME = "sync_manager_periodic_work_name"

        private const val PREFERENCES_NAME = "sync_manager_preferences"
        private const val PREFERENCES_KEY_LAST_COMPLETE_SYNC_TIMESTAMP = "last_complete_sync"
        private const val PREFERENCES_KEY_LAST_PERIODIC_SYNC_TIMESTAMP = "last_periodic_sync"

        public const val KEY_REQUEST_AT_TIMESTAMP: String = "request_at_timestamp"
        public const val KEY_SYNC_TRIGGER: String = "sync_trigger"
        public const val KEY_PERIODIC_SYNC: String = "periodic_sync"

        private val DEFAULT_PERIODIC_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(12L)

        public const val FOREGROUND_SERVICE_ID: Int = 0xEEC0

        /**
         * Each inner list is one stage. USER_PROFILE sits in both the first and the last stage, so
         * buildRepositoryTypeOrder places a requested profile in two stages.
         */
        private fun getRepositoryTypesOrdered(): List<List<Repository.Type>> {
            return mutableListOf<List<Repository.Type>>().apply {
                val userRepositoryTypes = listOf(
                    Repository.Type.USER_PROFILE,

                    Repository.Type.PURCHASES,
                    Repository.Type.BUDDY_BEACON
                )

                add(userRepositoryTypes)

                val media = listOf(
                    Repository.Type.IMAGES,
                    Repository.Type.FOREIGN_IMAGES
                )

                add(media)

                val lists = listOf(
                    Repository.Type.POIS,
                    Repository.Type.FOREIGN_POIS,

                    Repository.Type.GASTRONOMIES,
                    Repository.Type.FOREIGN_GASTRONOMIES,

                    Repository.Type.ROUTES,
                    Repository.Type.FOREIGN_ROUTES,

                    Repository.Type.TRACKS,
                    Repository.Type.FOREIGN_TRACKS,

                    Repository.Type.CHALLENGES,

                    Repository.Type.FACILITIES,
                    Repository.Type.FOREIGN_FACILITIES,
                )

                add(lists)

                val plans = listOf(
                    Repository.Type.PLANS,
                    Repository.Type.FOREIGN_PLANS
                )

                add(plans)

                val others = listOf(
                    Repository.Type.SOCIAL_FOLLOWING,
                    Repository.Type.SOCIAL_FOLLOWERS,

                    Repository.Type.SOCIAL_BLOCKING,
                    Repository.Type.SOCIAL_BLOCKERS,

                    Repository.Type.CONDITIONS,
                    Repository.Type.FOREIGN_CONDITIONS,

                    Repository.Type.TASKS,
                    Repository.Type.FOREIGN_TASKS,

                    Repository.Type.COMMENTS,

                    Repository.Type.BASKETS,
                    Repository.Type.FOREIGN_BASKETS,
                    Repository.Type.STARRED_BASKETS,

                    Repository.Type.MY_MAP,

                    Repository.Type.SOCIAL_GROUPS,
                    Repository.Type.TEAM_ACTIVITIES,

                    Repository.Type.OFFLINE,
                    Repository.Type.OFFLINE_MAPS,
                )

                add(others)

                val finalize = listOf(
                    Repository.Type.USER_PROFILE
                )

                add(finalize)
            }
        }

        /**
         * Keeps the stage order and, inside each stage, the stage's own order rather than the
         * order of requestedTypes. Empty stages are dropped, duplicates in the request add
         * nothing, and types found in no stage vanish. Example: [OFFLINE, IMAGES, USER_PROFILE]
         * yields [[USER_PROFILE], [IMAGES], [OFFLINE], [USER_PROFILE]], and an empty request
         * yields an empty list.
         */
        public fun buildRepositoryTypeOrder(requestedTypes: List<Repository.Type>): List<List<Repository.Type>> {
            return getRepositoryTypesOrdered()
                .map { types ->
                    types.filterTo(ArrayList()) { type ->
                        type in requestedTypes
                    }
                }
                .filter { types -> types.isNotEmpty() }
        }

        @InternalOASdkApi
        @JvmStatic
        public fun getDefaultSyncRepositoryTypesOrdered(): List<Repository.Type> {
            // A flat list whose order differs from the stages above: PLANS comes before TRACKS
            // here.
            return listOf(
                Repository.Type.USER_PROFILE,
                Repository.Type.PURCHASES,
                Repository.Type.BUDDY_BEACON,
                Repository.Type.IMAGES,
                Repository.Type.FOREIGN_IMAGES,
                Repository.Type.POIS,
                Repository.Type.FOREIGN_POIS,
                Repository.Type.GASTRONOMIES,
                Repository.Type.FOREIGN_GASTRONOMIES,
                Repository.Type.ROUTES,
                Repository.Type.FOREIGN_ROUTES,
                Repository.Type.PLANS,
                Repository.Type.FOREIGN_PLANS,
                Repository.Type.TRACKS,
                Repository.Type.FOREIGN_TRACKS,
                Repository.Type.CHALLENGES,
                Repository.Type.FACILITIES,
                Repository.Type.FOREIGN_FACILITIES,
                Repository.Type.SOCIAL_FOLLOWING,
                Repository.Type.SOCIAL_FOLLOWERS,
                Repository.Type.SOCIAL_BLOCKING,
                Repository.Type.SOCIAL_BLOCKERS,
                Repository.Type.CONDITIONS,
                Repository.Type.FOREIGN_CONDITIONS,
                Repository.Type.TASKS,
                Repository.Type.FOREIGN_TASKS,
                Repository.Type.COMMENTS,
                Repository.Type.BASKETS,
                Repository.Type.FOREIGN_BASKETS,
                Repository.Type.STARRED_BASKETS,
                Repository.Type.MY_MAP,
                Repository.Type.SOCIAL_GROUPS,
                Repository.Type.TEAM_ACTIVITIES,
                Repository.Type.OFFLINE,
                Repository.Type.OFFLINE_MAPS,
            )
        }

        /**
         * Only OFFLINE is exempt; every other type, OFFLINE_MAPS included, returns true.
         */
        public fun getRepositoryRequiresUserLogin(type: Repository.Type): Boolean {
            return type != Repository.Type.OFFLINE
        }

    }

}
