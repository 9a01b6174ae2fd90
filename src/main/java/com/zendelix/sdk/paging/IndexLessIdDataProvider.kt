/*
 * Adapts a provider that pages by a start id instead of an offset to Pager's offset-based id
 * provider, and caches the returned objects for the data request. Each id response is rewritten so
 * its start index and total follow the cache size.
 */
package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.IdDataProvider.IdDataListResponse
import com.zendelix.sdk.transform

class IndexLessIdDataProvider<T : Identifiable>(
    private val indexLessIdDataListResponseProvider: IdProvider<T, IdDataListResponse<T>>
) : Pager.IdProvider<IdListResponse>,
    Pager.DataProvider<T> {

    fun interface IdProvider<T : Identifiable, V : IdDataListResponse<T>> {
        fun provideRequest(count: Int, startId: String?): BaseRequest<V>
    }

    private val cachedObjects = mutableMapOf<String, T>()

    override fun provideRequest(count: Int, startIndex: Int): BaseRequest<IdListResponse> {
        // The cache is an insertion-ordered map, so the offset picks the id at that position. If
        // the offset is past the end, the last cached id is used, and null is used when the cache
        // is empty. For example, with a, b and c cached, offset 1 gives "b" and offset 5 gives
        // "c".
        val lastCachedId = cachedObjects.toList().getOrNull(startIndex)?.first
            ?: cachedObjects.toList().lastOrNull()?.first

        return indexLessIdDataListResponseProvider.provideRequest(count, lastCachedId).transform { result ->
            val initialCount = cachedObjects.size
            result.data?.forEach { cachedObjects[it.id] = it }

            // We need to make sure that the sum of `initialCount + result.data.count + result.remaining == queryResultCount`
            // but result.data might contain already cached objects so we need to adjust the values above.
            val newTotalCount = cachedObjects.size + result.remaining

            // For example, with 10 cached, 5 returned of which 2 were already cached, and 20
            // remaining, the start index is 10 and the total is 13 + 20 = 33.
            val newResult = ContentsIdDataListAnswer(
                result.data,
                result.errors,
                newTotalCount,
                initialCount,
                result.remaining
            )

            result.contextData?.forEach { (key, value) ->
                newResult.set(key, value)
            }

            newResult
        }
    }

    override fun provideRequest(ids: List<String>): BaseRequest<List<T>> {
        if (ids.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }
        return RequestFactory.createResultRequest(mutableListOf<T>().apply {
            ids.forEach {
                cachedObjects[it]?.let { add(it) }
            }
        })
    }

}
