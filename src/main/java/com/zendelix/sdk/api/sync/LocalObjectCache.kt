/*
 * Stores OOI snippets and detailed objects in a Couchbase store, keyed by display option plus
 * backend id. It returns them only while each stored timestamp equals the inherited
 * timestampMapping entry. cache runs everything in one batch: it updates or adds each object,
 * trims the store to 1000 objects, and periodically compacts it. load reads rows by the same keys
 * and deserializes them into the class that matches the display option. If the store fails to
 * open, or the policy is DONT_CACHE, load returns an empty list and cache does nothing.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import com.zendelix.sdk.TimestampObjectCache
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.store.CouchbaseStore
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils
import java.util.concurrent.TimeUnit

internal class LocalObjectCache(context: Context) : TimestampObjectCache() {

    private val couchbaseStore: CouchbaseStore?
    private val dbJson: DbJson

    init {
        // Any failure to open the store is swallowed, and the null store turns this cache into a
        // no-op.
        couchbaseStore = try {
            CouchbaseStore(context, DB_LOCAL_OBJECT_CACHE_DATA_SOURCE)
        } catch (error: Exception) {
            null
        }

        dbJson = DbJson()
    }

    private fun cacheId(
        backendId: String,
        displayOption: DisplayOption
    ): String {
        // Combining both parts lets the same backend id be stored once for each display option.
        // For backend id 42, the key is the option's rawValue followed by "-42".
        return displayOption.rawValue + "-" + backendId
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> safeCast(from: Any): T? {
        return try {
            from as? T
        } catch (e: ClassCastException) {
            null
        }
    }

    companion object {
        private const val CACHE_MAX_OBJECT_COUNT = 1000

        private const val DB_LOCAL_OBJECT_CACHE_DATA_SOURCE = "local_object_cache_data_source"
        private const val KEY_LAST_COMPACT_DB = "last_compact_db"
    }

    override fun <T : OoiSnippet> load(
        ids: List<String>,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ): List<T> {
        if (couchbaseStore == null || cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE) {
            return emptyList()
        }

        val cacheIdList = mutableListOf<String>()
        // Re-keys the inherited backend-id timestamps by cache key, so that each row can be
        // matched through its localId below.
        val timestampMapping = mutableMapOf<String, String?>()
        ids.forEach { backendId ->
            val objectId = cacheId(backendId, displayOption)
            cacheIdList.add(objectId)
            timestampMapping[objectId] = this.timestampMapping[backendId]
        }

        return couchbaseStore.getObjectsByLocalIds(cacheIdList, false).let { rows ->
            if (rows.isEmpty()) {
                return emptyList()
            }

            val entities = mutableListOf<T>()
            rows.forEach { row ->
                // Only return the object if the current timestamp mapping is equal to the row timestamp
                if (row.timestamp == timestampMapping[row.localId]) {
                    when (displayOption) {
                        DisplayOption.VERBOSE -> safeCast<T>(dbJson.fromJson(row.json, OoiDetailed::class.java, true))
                        DisplayOption.SNIPPET -> safeCast<T>(dbJson.fromJson(row.json, OoiSnippet::class.java, true))
                    }
                } else {
                    null
                }?.run {
                    entities.add(this)
                }
            }

            return entities
        }
    }

    /**
     * Synchronized, so two cache calls on this instance cannot interleave their writes and
     * compaction bookkeeping.
     */
    @Synchronized
    override fun <T : OoiSnippet> cache(
        objects: List<T>?,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ) {
        if (couchbaseStore == null
            || objects == null
            || cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE
        ) {
            return
        }

        couchbaseStore.inBatch {
            objects.forEach { entity ->
                val backendId = entity.getBackendId() ?: return@forEach
                val objectId = cacheId(backendId, displayOption)
                val snippet = dbJson.asJson(entity)
                val json = dbJson.asJson(entity)
                // The timestamp comes from the inherited mapping first, then from the object's
                // lastModifiedAt, and finally from the current time.
                val timestamp = timestampMapping[backendId]
                    ?: entity.meta?.timestamp?.lastModifiedAt
                    ?: TimestampUtils.iso8601Timestamp()

                // When updateObject returns false, the object is added as a new row under the same
                // key.
                if (!couchbaseStore.updateObject(objectId, snippet!!, json, timestamp)) {
                    couchbaseStore.addObject(
                        backendId,
                        objectId,
                        null,
                        snippet,
                        json,
                        timestamp
                    )
                }
            }

            // After so many insert operations we should clean up to avoid
            // growing database size
            couchbaseStore.trimToObjectCount(CACHE_MAX_OBJECT_COUNT, false)

            val lastCompacted = couchbaseStore.getTimestamp(KEY_LAST_COMPACT_DB)
                ?.let(TimestampUtils::millisFromIso8601Timestamp)
                ?: 0L
            // The first call only records the time. A later call compacts once more than five days
            // have passed: a stamp six days old triggers compactDb and a new stamp, while one four
            // days old does nothing.
            if (lastCompacted > 0 && System.currentTimeMillis() - lastCompacted > TimeUnit.DAYS.toMillis(5)) {
                couchbaseStore.compactDb()
                couchbaseStore.putTimestamp(KEY_LAST_COMPACT_DB, TimestampUtils.iso8601Timestamp())
            } else if (lastCompacted == 0L) {
                couchbaseStore.putTimestamp(KEY_LAST_COMPACT_DB, TimestampUtils.iso8601Timestamp())
            }
        }
    }

}
