/*
 * Runs a WorkManager job that syncs a set of repositories in ordered batches and reports progress
 * and the final outcome as WorkManager Data bundles. The constructor picks which repository types
 * to sync. doWork then runs these steps in order: publish an empty progress bundle, apply the
 * periodic rate limit, wait for RepositoryManager initialization, and check the login when a
 * queried repository needs it. After that it runs each batch as parallel async jobs. The jobs
 * share currentRepositories, repositoryResults and the local syncError, all guarded by one Mutex,
 * and a NetworkError or SyncCancelledError stops later batches. The extension functions at the
 * bottom store repository type lists, per-repository results and errors in Data as strings, so
 * other code can read back the bundles this worker writes.
 */
package com.zendelix.sdk.api.sync.workmanager.sync

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.CommunityUserApiException
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.NetworkError
import com.zendelix.sdk.api.sync.engine.StartAbortedError
import com.zendelix.sdk.api.sync.engine.SyncCancelledError
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.engine.asSyncError
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.TimestampUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.resids.ResourceIds
import app.resids.StringResources

/**
 * Holds per-run state that the async children of a batch read and write concurrently on
 * Dispatchers.IO threads, so each access to the mutable collections and to syncError goes through
 * mutex.
 */
internal class SyncWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    companion object {
        internal const val EXTRA_START_MILLIS = "start_millis"

        internal const val EXTRA_END_MILLIS = "end_millis"

        internal const val EXTRA_QUERIED_REPOSITORY_TYPES = "queried_repository_types"

        internal const val EXTRA_CURRENT_REPOSITORY_TYPES = "current_repository_types"

        /**
         * putRepositoryResults writes one key per repository, formed as this prefix, an underscore
         * and the type's identifier, and getRepositoryResults scans for the same pattern.
         */
        internal const val EXTRA_REPOSITORY_RESULTS_PREFIX = "repository_results"

        internal const val EXTRA_SYNC_ERROR = "sync_error"
    }

    private val syncManager: SyncManager = SyncManager.getInstance(appContext)

    /**
     * Serializes updates from sibling async jobs so the progress bundle is built from a consistent
     * snapshot of currentRepositories, repositoryResults and syncError.
     */
    private val mutex = Mutex()

    /**
     * Assigned exactly once, in init, and never changed afterwards; every bundle writes it under
     * EXTRA_QUERIED_REPOSITORY_TYPES.
     */
    private val queriedRepositories: Set<Repository.Type>

    /**
     * A missing input string, or one that SyncTrigger.from maps to null, falls back to AUTOMATIC.
     */
    private val syncTrigger: SyncTrigger =
        SyncTrigger.from(inputData.getString("sync_trigger")) ?: SyncTrigger.AUTOMATIC

    /**
     * Controls two things: whether isPeriodicSyncAllowed gates the run, and whether a complete run
     * also stores the last periodic sync timestamp.
     */
    private val periodicSync: Boolean =
        inputData.getBoolean("periodic_sync", false)

    /**
     * Overwritten at the start of doWork, so every bundle of a run carries the time that run
     * began.
     */
    private var startMillis: Long = System.currentTimeMillis()

    /**
     * Repositories of the running batch that have not finished yet; jobs remove themselves on
     * completion, and the set is cleared after each batch.
     */
    private val currentRepositories: MutableSet<Repository.Type> = mutableSetOf()

    /**
     * Key presence means the repository was handled in this run; a null value means it synced
     * without error.
     */
    private val repositoryResults: MutableMap<Repository.Type, SyncError?> = mutableMapOf()

    /**
     * getRepositoryTypes drops unknown identifiers, so input naming only unknown types yields an
     * empty list and falls into the sync-all branch, just like a missing key does.
     */
    init {
        val repositoryTypes = inputData.getRepositoryTypes(EXTRA_QUERIED_REPOSITORY_TYPES)
        when {
            repositoryTypes.isNullOrEmpty() -> {
                syncManager.syncLogger?.d(SyncWorker::class.java.simpleName, "has no queried repositories, syncing all...")
                queriedRepositories = SyncManager.getDefaultSyncRepositoryTypesOrdered().toSet()
            }
            else -> {
                syncManager.syncLogger?.d(SyncWorker::class.java.simpleName, "has queried repositories: $repositoryTypes")
                queriedRepositories = repositoryTypes.toSet()
            }
        }
    }

    /**
     * Every progress and result bundle goes through here, and queriedRepositories always comes
     * from the field. The end time is written only when endMillis is passed, so progress bundles
     * carry no end time, while the failure and success results set both.
     */
    private fun createDataBundle(
        startMillis: Long,
        endMillis: Long? = null,
        syncError: SyncError? = null,
        currentRepositories: Set<Repository.Type>,
        repositoryResults: Map<Repository.Type, SyncError?>
    ): Data =
        // put startMillis
        Data.Builder().putLong(EXTRA_START_MILLIS, startMillis)
        // put endMillis
        .apply { endMillis?.also { putLong(EXTRA_END_MILLIS, it) } }
        // put queried repositories
        .putRepositoryTypes(EXTRA_QUERIED_REPOSITORY_TYPES, queriedRepositories.toList())
        // put current repositories
        .putRepositoryTypes(EXTRA_CURRENT_REPOSITORY_TYPES, currentRepositories.toList())
        // put sync results
        .putRepositoryResults(EXTRA_REPOSITORY_RESULTS_PREFIX, repositoryResults)
        // put sync error
        .putSyncError(EXTRA_SYNC_ERROR, syncError)
        .build()

    /**
     * The channel id comes from a string resource, so that channel has to exist before the worker
     * runs in the foreground; the notification is ongoing so the user cannot dismiss it during the
     * sync.
     */
    private fun createNotification(): Notification {
        val progressTitle = applicationContext.getString(StringResources.syncNotificationTitle)
        val channelId = applicationContext.getString(StringResources.syncNotificationChannelId)

        return NotificationCompat.Builder(applicationContext, channelId)
            .setContentTitle(progressTitle)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
    }

    /**
     * Returns true when either timestamp was never stored. Otherwise the complete-sync check runs
     * first: with a complete sync 5 hours ago and a periodic sync 30 minutes ago, the first branch
     * passes (5h is not under 4h) and the second returns false (30 min is under 1h).
     */
    private fun isPeriodicSyncAllowed(): Boolean {
        val lastCompleteSync = syncManager.loadLastCompleteSyncTimestamp()
        val lastPeriodicSync = syncManager.loadLastPeriodicSyncTimestamp()

        if (lastCompleteSync == null || lastPeriodicSync == null) return true

        return when {

            // Check last complete sync
            System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(lastCompleteSync) < TimeUnit.HOURS.toMillis(4) ->
                false.also {
                    syncManager.syncLogger?.e(
                        SyncWorker::class.java.simpleName,
                        "isPeriodicSyncAllowed(): returning false as the last complete sync was already done during the last 4 hours ($lastCompleteSync)"
                    )
                }

            // Check last periodic sync
            System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(lastPeriodicSync) < TimeUnit.HOURS.toMillis(1) ->
                false.also {
                    syncManager.syncLogger?.e(
                        SyncWorker::class.java.simpleName,
                        "isPeriodicSyncAllowed(): returning false as the last periodic sync was already tried during the last hour ($lastPeriodicSync)"
                    )
                }

            // Allowed to sync
            else -> true
        }
    }

    /**
     * Returns null when the run may go on. A CommunityUserApiException from auto login becomes its
     * own SyncError through asSyncError, and any other failure or a null session becomes a
     * NetworkError.
     */
    private suspend fun validateToken(): SyncError? {
        // Check if user is logged in
        val oax = OAX(applicationContext)
        val loginResult = oax.communityX().user().autoLogin(true).asyncResult()
        syncManager.syncLogger?.d(SyncWorker::class.java.simpleName, "Auto login. Result: " + if (loginResult.isSuccess) "Success" else "Failure: ${loginResult.exceptionOrNull()}")

        // Abort if the user is not logged in
        if (loginResult.exceptionOrNull() is CommunityUserApiException) {
            syncManager.syncLogger?.e(SyncWorker::class.java.simpleName, "Sync failed: user not logged in")
            return (loginResult.exceptionOrNull() as CommunityUserApiException).asSyncError()
        }

        val session = loginResult.getOrNull()
        if (loginResult.isFailure || session == null) {
            syncManager.syncLogger?.e(SyncWorker::class.java.simpleName, "Sync failed. Login-Result: $loginResult")
            return NetworkError()
        }

        // Keep the active logon organization in line with the session, if enabled
        if (applicationContext.resources.getBoolean(ResourceIds.cmsLogonOrganizationEnabled)) {
            val setting = RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION
            val manager = RepositoryManager.instance(applicationContext)

            // When nothing is stored yet, the session's organization is stored. When the stored
            // value equals the session's, nothing happens. When it differs, the server is asked to
            // switch to the stored organization, and if that call fails the stored setting is
            // reset to the session's organization.
            when (val activeOrganization = manager.get(setting)) {
                null ->
                    manager.set(setting, session.logonOrgId)
                session.logonOrgId ->
                    Unit
                else -> {
                    val logonOrg = oax.cms().communityAddon().setLogonOrganization(activeOrganization).asyncResult()
                    when {
                        logonOrg.isSuccess -> Unit
                        // Restore old setting if error
                        else -> manager.set(setting, session.logonOrgId)
                    }
                }
            }
        }

        return null
    }

    /**
     * Turns the callback API into a suspend call: true resumes with null and false with a
     * StartAbortedError. The listener must call onResult exactly once, because a second resume on
     * the same continuation throws and a missing call leaves the worker suspended.
     */
    private suspend fun waitForInitialization(): SyncError? = suspendCoroutine { continuation ->
        RepositoryManager
            .instance(applicationContext)
            .waitFullyInitialized(
                object : ResultListener<Boolean> {
                    override fun onResult(result: Boolean) {
                        continuation.resume(
                            when (result) {
                                true -> null
                                else -> StartAbortedError("waitForInitialization() callback returned false")
                            }
                        )
                    }
                }
            )
    }

    /**
     * All work, including the blocking repository syncs, runs on the IO dispatcher. A
     * CancellationException anywhere inside is caught below and turned into a failure result
     * instead of being rethrown.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Resets the shared state under the lock and publishes an initial progress bundle with
            // no end time, no current repositories and no results.
            mutex.withLock {
                startMillis = System.currentTimeMillis()
                currentRepositories.clear()
                repositoryResults.clear()
                createDataBundle(
                    startMillis = startMillis,
                    currentRepositories = currentRepositories,
                    repositoryResults = repositoryResults
                )
            }.apply { setProgress(this) }

            // Do NOT sync if periodic sync is currently not allowed
            val repositoryManager = RepositoryManager.instance(applicationContext)

            // The rate limit applies only to periodic runs; other runs skip it even when a sync
            // happened moments ago.
            if (periodicSync && !isPeriodicSyncAllowed()) {
                repositoryManager.onSyncDidFinish()
                syncManager.syncLogger?.e(javaClass.simpleName, "Sync failed: periodic sync is currently not allowed")
                return@withContext Result.failure(
                    createDataBundle(
                        startMillis = startMillis,
                        endMillis = System.currentTimeMillis(),
                        syncError = StartAbortedError("Periodic syn not allowed currently"),
                        currentRepositories = currentRepositories,
                        repositoryResults = repositoryResults
                    )
                )
            }

            // Wait until RepositoryManager is fully initialized before continuing
            waitForInitialization()?.also { syncError ->
                repositoryManager.onSyncDidFinish()
                // Do NOT continue if not fully initialized
                return@withContext Result.failure(
                    createDataBundle(
                        startMillis = startMillis,
                        endMillis = System.currentTimeMillis(),
                        syncError = StartAbortedError("Error/timeout waiting for initialization of RepositoryManager"),
                        currentRepositories = currentRepositories,
                        repositoryResults = repositoryResults
                    )
                )
            }

            // Check token validity if necessary
            val requiresLogin = queriedRepositories.any { SyncManager.getRepositoryRequiresUserLogin(it) }
            // Login is checked only when at least one queried repository type needs a user login.
            if (requiresLogin) {
                // The SyncError from validateToken goes into the failure bundle unchanged.
                validateToken()?.also { syncError ->
                    repositoryManager.onSyncDidFinish()
                    return@withContext Result.failure(
                        createDataBundle(
                            startMillis = startMillis,
                            endMillis = System.currentTimeMillis(),
                            syncError = syncError,
                            currentRepositories = currentRepositories,
                            repositoryResults = repositoryResults
                        )
                    )
                }
            }

            // Do sync
            syncManager.syncLogger?.d(javaClass.simpleName, "Performing new sync. Trigger: ${syncTrigger.mRawValue}, isForcedSync: ${syncTrigger.isForcedSync}")
            syncManager.syncLogger?.d(
                javaClass.simpleName,
                "Repositories to sync: ${queriedRepositories.joinToString { it.identifier }}" + "}"
            )

            // Collect sync-error
            var syncError: SyncError? = null

            // Iterate through the batches
            for (batch in SyncManager.buildRepositoryTypeOrder(queriedRepositories.toList())) {
                // Register the repositories which will currently be synced and update the UI
                mutex.withLock {
                    // The whole batch is registered before any job starts, so the published
                    // progress shows all of its repositories as in flight.
                    currentRepositories.addAll(batch)
                    createDataBundle(
                        startMillis = startMillis,
                        currentRepositories = currentRepositories,
                        syncError = syncError,
                        repositoryResults = repositoryResults
                    )
                }
                    .apply { setProgress(this) }

                // Start each element of the batch async (phase 1: collect the jobs)
                buildList<Deferred<Unit>> {
                    // Types for which getRepositoryByType returns null get no job and no result
                    // entry, which also keeps the run from counting as complete in the check after
                    // the loop.
                    batch.forEach { Type ->
                        repositoryManager
                            .getRepositoryByType(Type)
                            ?.let { repository ->
                                add(
                                    this@withContext
                                        .async {
                                            syncManager.syncLogger?.d(javaClass.simpleName, "Syncing ${repository.type}...")

                                            // Reads the shared error under the lock. It may
                                            // already hold an error from an earlier batch or from
                                            // a sibling in this batch that finished first.
                                            var repositorySyncError: SyncError? = mutex.withLock { syncError }

                                            // Abort if
                                            // - the coroutine was cancelled
                                            // - the sync-error reflects the need to cancel batch execution
                                            // - the outer coroutine was cancelled (SyncWorker)
                                            repositorySyncError = when {
                                                // Thread.interrupted also clears the thread's
                                                // interrupt flag. When the worker is stopped, the
                                                // repository is recorded as cancelled without being
                                                // synced.
                                                Thread.interrupted() || this@SyncWorker.isStopped ->
                                                    SyncCancelledError("SyncWorker was cancelled")
                                                // When a sibling has already set a NetworkError or
                                                // SyncCancelledError, this repository is not synced
                                                // and records that same error as its own result.
                                                repositorySyncError is NetworkError || repositorySyncError is SyncCancelledError ->
                                                    repositorySyncError
                                                else ->
                                                    repository.sync(
                                                        syncTrigger,
                                                        repositoryManager.get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA)
                                                            || ConnectivityHelper.isWifiAvailable(applicationContext)
                                                    )
                                            }

                                            // A non-null error is logged as an error, and a null
                                            // result is logged as a successful sync.
                                            repositorySyncError?.also {
                                                syncManager.syncLogger?.e(
                                                    javaClass.simpleName,
                                                    "SyncError while syncing ${repository.type}: ${it.javaClass}, ${it.message}"
                                                )
                                            } ?: run {
                                                syncManager.syncLogger?.d(javaClass.simpleName, "Synced ${repository.type}...")
                                            }

                                            // Mark the repository as completed and update the UI
                                            mutex.withLock {
                                                currentRepositories.remove(repository.type)
                                                // Stored even when null, so the key's presence marks
                                                // this repository as handled.
                                                repositoryResults[repository.type] = repositorySyncError
                                                // Once set, syncError does not change. mutableMapOf
                                                // keeps insertion order, so with results {A:
                                                // StartAbortedError, B: NetworkError} it becomes B's
                                                // NetworkError. When the only errors are
                                                // StartAbortedError, syncError stays null and the
                                                // run can still end in Result.success.
                                                syncError = syncError ?: repositoryResults.values.firstOrNull {
                                                    // Take over the first reported error, ignoring StartAbortedError
                                                    it != null && it !is StartAbortedError
                                                }
                                                // Each finished job publishes its own progress, so
                                                // the UI sees repositories complete one by one
                                                // inside a batch.
                                                createDataBundle(
                                                    startMillis = startMillis,
                                                    currentRepositories = currentRepositories,
                                                    syncError = syncError,
                                                    repositoryResults = repositoryResults
                                                )
                                            }
                                                .let { setProgress(it) }
                                        }
                                )
                            }
                    }
                }
                    // Wait for all jobs to be done (phase 2: await the parallel completion)
                    .awaitAll()

                // Update the UI before starting the next batch
                mutex.withLock {
                    // All jobs have been awaited at this point, so clearing only removes entries
                    // that jobs did not remove; the error is then recomputed with the same
                    // first-error rule.
                    currentRepositories.clear()
                    syncError = syncError ?: repositoryResults.values.firstOrNull {
                        // Take over the first reported error, ignoring StartAbortedError
                        it != null && it !is StartAbortedError
                    }

                    createDataBundle(
                        startMillis = startMillis,
                        currentRepositories = currentRepositories,
                        syncError = syncError,
                        repositoryResults = repositoryResults
                    )
                }
                    .apply { setProgress(this) }

                syncManager.syncLogger?.d(javaClass.simpleName, "Batch sync of [${batch.joinToString(",")}] finished")

                // Abort if
                // - the sync-error reflects the need to cancel batch execution
                when (syncError) {
                    is NetworkError, is SyncCancelledError -> {
                        // Only these two error types stop the remaining batches; any other
                        // repository error lets later batches run, and that error is still
                        // returned at the end.
                        syncManager.syncLogger?.d(javaClass.simpleName, "Stopping sync, entering break because of ${syncError?.javaClass}, ${syncError?.message}")
                        break
                    }
                    else -> {}
                }

                // Continue with the next sync batch
            }

            syncManager.syncLogger?.d(javaClass.simpleName, "Finished all sync batches")

            // A run counts as complete only with no error and a result for every default type. A
            // run over a subset that leaves out any default type never updates the timestamps that
            // isPeriodicSyncAllowed reads.
            if (syncError == null && repositoryResults.keys.containsAll(SyncManager.getDefaultSyncRepositoryTypesOrdered())) {
                val iso8601Timestamp = TimestampUtils.iso8601Timestamp()
                syncManager.storeLastCompleteSyncTimestamp(iso8601Timestamp)
                if (periodicSync) {
                    // The periodic timestamp is written together with the complete one and only
                    // for periodic runs, so the one-hour check compares against the last complete
                    // periodic run.
                    syncManager.storeLastPeriodicSyncTimestamp(iso8601Timestamp)
                }
            }

            // Called on the normal path too, before the result is built, just as on each early
            // return and in the cancellation handler.
            repositoryManager.onSyncDidFinish()

            return@withContext when {
                // Return a failure result so WorkManager is able to handle sync errors
                syncError != null -> Result.failure(
                    createDataBundle(
                        startMillis = startMillis,
                        endMillis = System.currentTimeMillis(),
                        syncError = syncError,
                        currentRepositories = currentRepositories,
                        repositoryResults = repositoryResults
                    )
                ).apply {
                    syncManager.syncLogger?.d(this@withContext.javaClass.simpleName, "Returning Result.failure with $syncError")
                }

                else -> Result.success(
                    createDataBundle(
                        startMillis = startMillis,
                        endMillis = System.currentTimeMillis(),
                        currentRepositories = currentRepositories,
                        repositoryResults = repositoryResults
                    )
                ).apply {
                    syncManager.syncLogger?.d(this@withContext.javaClass.simpleName, "Returning Result.success for sync of [${queriedRepositories.joinToString(",")}]")
                }
            }
        } catch (e: CancellationException) {
            // Reached when the coroutine is cancelled, for example when WorkManager stops the
            // worker. Catching the exception lets the handler cancel in-flight syncs and return
            // partial results.
            syncManager.syncLogger?.d(javaClass.simpleName, "Catched CancellationException: returning Result.failure with ${SyncCancelledError()}")
            // The handler runs under the lock so it sees a consistent currentRepositories set;
            // only repositories still in flight get cancelSync.
            mutex.withLock {
                val syncError = SyncCancelledError("SyncWorker CancellationException: ${e.message}")

                val repositoryManager = RepositoryManager.instance(applicationContext)
                currentRepositories
                    .forEach {
                        repositoryManager
                            .getRepositoryByType(it)?.cancelSync()
                    }

                currentRepositories.clear()
                repositoryManager.onSyncDidFinish()

                queriedRepositories
                    // Mark every queried repository without a result as cancelled
                    .filter { it !in repositoryResults.keys }
                    .forEach { repositoryType ->
                        repositoryResults[repositoryType] = syncError
                    }

                // The bundle has an empty current set, and every queried repository has a result:
                // its own result, or the cancellation error when it had none.
                createDataBundle(
                    startMillis = startMillis,
                    endMillis = System.currentTimeMillis(),
                    syncError = syncError,
                    currentRepositories = currentRepositories,
                    repositoryResults = repositoryResults
                )
            }.let { Result.failure(it) }
        }
    }

    /**
     * The notification id is fixed, so every run of this worker reuses the same foreground
     * notification.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = ForegroundInfo(61120, createNotification())
}

fun Data.getSyncError(key: String): SyncError? {
    return SyncError.fromJsonString(getString(key))
}

/**
 * A null error stores a null string under the key, so any value already set for that key is
 * overwritten.
 */
fun Data.Builder.putSyncError(key: String, syncError: SyncError?): Data.Builder {
    return putString(key, syncError?.asJsonString())
}

/**
 * Returns null when the key is missing. Otherwise it splits on commas and drops every identifier
 * that Repository.Type.fromIdentifier does not recognize.
 */
fun Data.getRepositoryTypes(key: String): List<Repository.Type>? {
    val repositoryTypes = getString(key) ?: return null

    return repositoryTypes.split(",")
        .mapNotNull { Repository.Type.fromIdentifier(it) }
}

/**
 * Joins identifiers with commas, so an identifier that contains a comma would not survive the
 * split in getRepositoryTypes.
 */
fun Data.Builder.putRepositoryTypes(key: String, types: List<Repository.Type>): Data.Builder {
    return putString(key, types.joinToString(separator = ",") { it.identifier })
}

/**
 * Scans every key in the Data that starts with the prefix and an underscore, strips that text to
 * get the identifier, and drops keys whose identifier does not map to a type.
 */
fun Data.getRepositoryResults(keyPrefix: String): Map<Repository.Type, SyncError?> {
    return keyValueMap.keys.filter { it.startsWith(keyPrefix + "_") }
        .mapNotNull { key ->
            Repository.Type.fromIdentifier(key.replace(keyPrefix + "_", ""))?.let { type ->
                Pair(type, SyncError.fromJsonString(getString(key)))
            }
        }
        .toMap()
}

/**
 * Writes one string per map entry under the prefix and an underscore plus the identifier; a null
 * error writes a null value, so the key still marks that repository as handled.
 */
fun Data.Builder.putRepositoryResults(keyPrefix: String, errors: Map<Repository.Type, SyncError?>): Data.Builder {
    for ((key, value) in errors) {
        val newKey = "${keyPrefix}_${key.identifier}"
        putString(newKey, value?.asJsonString())
    }
    return this
}
