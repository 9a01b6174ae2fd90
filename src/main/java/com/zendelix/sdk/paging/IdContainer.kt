package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.TransformRequest
import kotlin.math.max
import kotlin.math.min

/**
 * Caches id lists per page so every page is fetched at most once; one id request may fill several
 * pages when idRequestBlockSize exceeds pageSize.
 */
internal class IdContainer(
    val pageSize: Int,
    private val maxCount: Int?,
    private val idRequestBlockSize: Int,
    private val idProvider: Pager.IdProvider<*>
) {

    /**
     * Keyed by page index; a present entry, even an empty list, means the page is already loaded.
     */
    private val allPageIds: MutableMap<Int, List<String>> = mutableMapOf()
    internal val _contextData: MutableMap<String, Any> = mutableMapOf()
    val contextData: Map<String, Any>
        get() = _contextData

    /**
     * Total count of all elements, -1 until the first result has been applied
     */
    var totalCount: Int = -1
        private set

    internal fun applyResult(idListResponse: IdListResponse) {
        println("Pager - IdProvider: inserting ${idListResponse.ids.size} ids, pageSize=$pageSize")

        // Group the result ids by their appropriate page numbers
        val idsByPage: MutableMap<Int, MutableList<String>> = mutableMapOf()
        // Absolute position startIndex + idIndex decides the page, e.g. startIndex 40, pageSize
        // 20: ids go to pages 2, 3, and so on.
        idListResponse.ids.forEachIndexed { idIndex, id ->
            val pageIndex = (idListResponse.startIndex + idIndex) / pageSize
            println("Id at index $idIndex has pageIndex $pageIndex")
            idsByPage.getOrPut(pageIndex) { mutableListOf() }.add(id)
        }
        val knownTotal = maxCount?.takeIf { it > 0 }?.let {
            min(it, idListResponse.totalCount)
        } ?: idListResponse.totalCount
        idsByPage.forEach { (pageIndex, ids) ->
            // Only a full page, or the last page of the data, counts as loaded.
            if (ids.size >= pageSize || pageIndex * pageSize + ids.size >= knownTotal) {
                allPageIds[pageIndex] = ids
            }
        }

        // Without this an empty first result would leave page 0 missing and be requested again on
        // every call.
        if (idListResponse.ids.isEmpty() && idListResponse.startIndex == 0) {
            // Make sure the result of an empty result with offset 0 is cached
            allPageIds[0] = mutableListOf()
        }

        // A positive maxCount caps the reported total, e.g. maxCount 50 and server total 120 give
        // 50; zero or negative maxCount is ignored.
        totalCount = maxCount?.takeIf { it > 0 }?.let {
            min(it, idListResponse.totalCount)
        } ?: idListResponse.totalCount
    }

    private fun <T : IdListResponse> transform(
        pageIndex: Int,
        request: BaseRequest<T>
    ): BaseRequest<List<String>> = object : TransformRequest<T, List<String>>(request) {
        override fun to(result: T): List<String>? {
            // Applying the whole result stores every page it covers, not only pageIndex, so later
            // pages come from the cache.
            applyResult(result)
            result.contextData?.let {
                _contextData.putAll(it)
            }

            return getPageIds(pageIndex)
        }
    }

    fun getPageIds(pageIndex: Int): List<String>? = allPageIds[pageIndex]

    fun provideRequest(pageIndex: Int): BaseRequest<List<String>> {
        return getPageIds(pageIndex)?.let {
            // Already requested and stored in the container
            RequestFactory.createResultRequest(it)
        } ?: run {
            // Not yet requested
            val startIndex = pageIndex * pageSize
            // Requests at least one full page, more when the block size is larger.
            var idRequestLimit = max(pageSize, idRequestBlockSize)

            // Reduce the amount of IDs to request if an exact number of total IDs (maxCount) is given
            maxCount?.takeIf { it > 0 }?.let {
                // Trims the request so it never reaches past maxCount, e.g. maxCount 50, page 2 of
                // size 20, limit 30: 40 + 30 > 50, so 10 ids are asked for.
                if ((pageIndex * pageSize) + idRequestLimit > it) {
                    idRequestLimit = it - (pageIndex * pageSize)
                }
            }

            transform(pageIndex, idProvider.provideRequest(idRequestLimit, startIndex))
        }
    }

}
