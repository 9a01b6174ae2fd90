/*
 * Buffers content-reach events from the track methods in memory, then flushes them into the
 * persistent queue from a runnable posted on the main looper one second after the first buffered
 * event. Before queuing, each aspect's local id is mapped to a backend id. handleQueue later
 * converts the stored JSON back into ContentReachAspect objects and sends them to the
 * content-reach API. The pendingAspects buffer and batchAddRunnable are shared between callers and
 * the runnable and are guarded by the instance monitor. Events are queued only once
 * RepositoryManager reports full initialization; otherwise they go back into the buffer.
 */
package com.zendelix.sdk.api.sync.workmanager.queue.queues

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.workmanager.queue.AfterSyncRepositoriesInterval
import com.zendelix.sdk.api.sync.workmanager.queue.PeriodicInterval
import com.zendelix.sdk.api.sync.workmanager.queue.Queue
import com.zendelix.sdk.api.sync.workmanager.queue.QueueError
import com.zendelix.sdk.api.sync.workmanager.queue.QueueObject
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.TimestampUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

internal class ContentReachReportQueue(val oa: OAX) : Queue(
    oa.context,
    listOf(
        PeriodicInterval(TimeUnit.MINUTES.toMillis(5)),
        AfterSyncRepositoriesInterval
    )
) {

    override val type: Type
        get() = Type.CONTENT_REACH_REPORT

    override val batchSize: Int?
        get() = 100

    /**
     * rawValue becomes the aspect name sent to the backend, through convert.
     */
    internal enum class InternalAspect(val rawValue: String) {
        TEASER("teaser"),
        PAGE("page"),
        MAP_OFFLINE("mapOffline"),
        OFFLINE("offline"),
        PDF("pdf"),
        SHARE("share"),
        ADS_CAMPAIGN_CLICK("adscampaignClick"),
        APP_INSTALLED("appInstalled"),
        APP_UPDATED("appUpdated"),
        AIR_RECOMMENDATION_CLICKED("recommendationClick"),
        APP_STARTED("appStarted")
    }

    internal class InternalContentReachAspect(
        val aspect: InternalAspect,
        val type: OoiType? = null,
        val id: String? = null,
        val timestamp: String,
        val payload: ObjectNode?
    ) {
        /**
         * Either of these in a flushed batch forces a sync after queuing, even when syncAfterAdd
         * is false.
         */
        val isImportant = aspect == InternalAspect.APP_INSTALLED || aspect == InternalAspect.APP_UPDATED

        /**
         * The defaults copy this instance, so addAspectsToQueue can replace only the id with its
         * backend id; count is always 1.
         */
        fun convert(
            aspect: InternalAspect = this.aspect,
            type: OoiType? = this.type,
            id: String? = this.id,
            timestamp: String = this.timestamp,
            payload: ObjectNode? = this.payload
        ): ContentReachAspect =
            ContentReachAspect.builder()
                .name(aspect.rawValue)
                .count(1)
                .type(type)
                .id(id)
                .timestamp(timestamp)
                .payload(payload)
                .build()
    }

    /**
     * Holds aspects tracked since the last flush, or aspects put back after a failed add.
     */
    private val pendingAspects: MutableList<InternalContentReachAspect> = mutableListOf()
    /**
     * Non-null only while a flush is posted and has not yet started, which keeps each one-second
     * window to a single flush.
     */
    private var batchAddRunnable: Runnable? = null
    private val batchHandler = Handler(Looper.getMainLooper())

    override suspend fun handleQueue(objects: List<QueueObject>): QueueError? {
        // An empty batch counts as success and makes no request.
        if (objects.isEmpty()) return null

        val aspects = ObjectMappers.getSharedValidatingMapper()
            .convertValue(objects.map { it.json }, object : TypeReference<List<ContentReachAspect>>() {})

        val request = oa.contentReach().track(aspects)
        val result = request.asyncResult()

        // A null result tells the queue the batch succeeded.
        return when (result.isSuccess) {
            true -> null
            false -> when (result.exceptionOrNull()) {
                is ApiException -> {
                    // Api rejected the sync attempt, we should not re-attempt ever to sync this queue
                    QueueError.FAILED_CONTINUE_SYNC_CLEAR_QUEUE
                }
                else -> {
                    // Other failures (e.g. no connectivity) keep the queue for a later sync
                    QueueError.FAILED_CONTINUE_SYNC
                }
            }
        }
    }

    override fun syncShouldStart(): Boolean {
        return super.syncShouldStart()
    }

    /**
     * Put-back aspects are appended after any tracked since the flush, and they wait in the buffer
     * for the next flush.
     */
    @Synchronized
    private fun readdAfterFailedAdd(list: List<InternalContentReachAspect>) {
        pendingAspects.addAll(list)
    }

    @JvmOverloads
    @Synchronized
    fun track(aspect: InternalAspect, syncAfterAdd: Boolean = false) {
        track(aspect, null, null, syncAfterAdd)
    }

    @JvmOverloads
    @Synchronized
    fun track(
        aspect: InternalAspect,
        type: OoiType?,
        id: String?,
        syncAfterAdd: Boolean = false,
        payload: ObjectNode? = null
    ) {
        if (type == OoiType.IMAGE && (aspect == InternalAspect.TEASER || aspect == InternalAspect.PAGE)) {
            // Teaser and page views of images are not reported
            return
        }

        val aspectData = InternalContentReachAspect(
            aspect = aspect,
            type = type,
            id = id,
            timestamp = TimestampUtils.iso8601Timestamp(),
            payload = payload
        )

        pendingAspects.add(aspectData)

        // A flush is already scheduled and will pick this aspect up; for example, three track
        // calls within 1000 ms produce one batch.
        if (batchAddRunnable != null) {
            return
        }

        batchAddRunnable = Runnable {
            // Snapshot, clear and reset together under the lock, so a concurrent track either
            // lands in this snapshot or schedules a new flush.
            val pendingList = synchronized(this@ContentReachReportQueue) {
                batchAddRunnable = null

                pendingAspects.toList().also { pendingAspects.clear() }
            }

            // Nothing to queue if the buffer was emptied before this runnable ran.
            if (pendingList.isEmpty()) return@Runnable

            RepositoryManager.instance(oa.context).waitFullyInitialized { isInitialized ->
                if (isInitialized != true) {
                    // Initialization did not complete, so the batch is buffered again instead of
                    // dropped.
                    readdAfterFailedAdd(pendingList)
                } else {
                    oa.launch {
                        // The id lookup and the queue write run off the main thread.
                        val addSuccess = withContext(Dispatchers.IO) {
                            addAspectsToQueue(pendingList, syncAfterAdd)
                        }
                        if (!addSuccess) {
                            // A false result from addToQueue keeps the batch for a later flush.
                            readdAfterFailedAdd(pendingList)
                        }
                    }
                }
            }
        }

        batchHandler.postDelayed(batchAddRunnable!!, 1000)
    }

    private suspend fun addAspectsToQueue(list: List<InternalContentReachAspect>, syncAfterAdd: Boolean = false): Boolean {
        val mapper = ObjectMappers.getSharedValidatingMapper()

        val localIds = list.mapNotNull { it.id }

        // Only distinct non-null ids are looked up; a missing or null mapping means there is no
        // backend id yet.
        val mapping: Map<String, String?> =
            RepositoryManager.instance(oa.context).mapLocalIdsToBackendIds(localIds.distinct())

        // Aspects whose local id has no backend id yet are skipped
        val jacksonObjects = list.mapNotNull { aspect ->
            val converted = when (aspect.id) {
                // Aspects without an id need no mapping and are converted as they are.
                null -> aspect.convert()
                else -> mapping[aspect.id]?.let { aspect.convert(id = it) }
            }
            // Stored as ObjectNode so handleQueue can convert it back with the same mapper.
            converted?.let { mapper.convertValue(it, ObjectNode::class.java) }
        }

        val sync = when (syncAfterAdd) {
            true -> true
            // For example, a batch of PAGE and APP_UPDATED with syncAfterAdd false still yields
            // true.
            false -> list.any { it.isImportant }
        }

        return addToQueue(jacksonObjects, sync)
    }
}
