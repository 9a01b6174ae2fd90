/*
 * Keeps OoiSnippet objects in an in-memory LruMemoryCache. Each entry is keyed by display option,
 * id and the id's current value in the inherited timestampMapping, so a stored snippet is found
 * again only while that timestamp stays the same. cache stores every entry of a non-null list, and
 * load reads entries back for a list of ids.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.LruMemoryCache

internal class EphemeralObjectCache(cacheSize: Int = 100) : TimestampObjectCache() {

    private val cache = LruMemoryCache<String, OoiSnippet>(cacheSize)

    private fun cacheId(id: String, timestamp: String?, displayOption: DisplayOption): String {
        // Example: rawValue "full", id "42" and timestamp "t1" give "full-42-t1"; with no
        // timestamp the key ends in "-".
        return displayOption.rawValue + "-" + id + "-" + (timestamp ?: "")
    }

    private fun <T> safeCast(from: Any?): T? {
        @Suppress("UNCHECKED_CAST")
        return from as? T
    }

    override fun <T : OoiSnippet> cache(
        objects: List<T>?,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ) {
        if (objects == null) {
            return
        }
        objects.forEach { ooiSnippet ->
            cache[cacheId(ooiSnippet.id, timestampMapping[ooiSnippet.id], displayOption)] = ooiSnippet
        }
    }

    override fun <T : OoiSnippet> load(
        ids: List<String>,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ): List<T> {
        if (cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE) {
            return emptyList()
        }
        // Ids with no entry are dropped, so the result can be shorter than ids and does not line
        // up with it by index.
        return ids
            .mapNotNull { id ->
                safeCast<T>(cache[cacheId(id, timestampMapping[id], displayOption)])
            }
    }

}
