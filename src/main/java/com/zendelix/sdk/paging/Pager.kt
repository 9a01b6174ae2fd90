package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.TransformRequest
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.utils.LruMemoryCache
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

/**
 * Pager class tries to handle initial requesting of id lists and their subsequent
 * resolving into list of objects. The pager uses internally an [LruMemoryCache] instance
 * to provide correct object and paging behaviour. The cache has a maximum size.
 * [equals()] and [hashCode()] are not implemented in this class.
 *
 * @param T the type of data objects
 */

public class Pager<T : Identifiable>
private constructor(
    private val dataProvider: DataProvider<T>,
    private val dataRequestBlockSize: Int,
    private val cache: LruMemoryCache<String, T>,
    private var currentPage: Int,
    private val idContainer: IdContainer,
) {

    /**
     * Constructs a new Pager instance
     * @param idRequestBlockSize the max. number of ids to request within a single id request block (defaults to SNIPPET)
     * @param dataRequestBlockSize the max. number of ooi to request within a single ooi request block (defaults to SNIPPET)
     * @param pageSize the number of ids to load in each page
     *
     */
    @JvmOverloads
    public constructor(
        pageSize: Int,
        maxCount: Int?,
        idRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        dataRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
        pagerDataProvider: DataProvider<T>,
        pagerIdProvider: IdProvider<*>,
    ) : this(
        dataProvider = pagerDataProvider,
        dataRequestBlockSize = dataRequestBlockSize,
        cache = LruMemoryCache<String, T>(min(dataRequestBlockSize * 5, pageSize * 5)),
        currentPage = -1,
        idContainer = IdContainer(
            pageSize = pageSize,
            maxCount = maxCount,
            idRequestBlockSize = max(idRequestBlockSize, dataRequestBlockSize),
            idProvider = pagerIdProvider
        )
    ) {
        println("Pager - PageCount = $pageCount")
    }

    /// `true` if the last id request for a page returned no ids
    public var isEmpty: Boolean = false
        private set

    /**
     * A totalCount of -1 marks an id source of unknown length. In that case paging continues until
     * an id page comes back empty.
     */
    private val isLazy: Boolean
        get() = idContainer.totalCount == -1

    private fun makePageRequest(isNextPage: Boolean): BaseRequest<List<T?>>? {
        // currentPage is changed only after the data arrives, so a request that fails or is never
        // enqueued leaves the position where it was.
        val page = if (isNextPage) currentPage + 1 else currentPage - 1
        println("Pager - making request for page $page")
        // The id request for a page runs first. Its size decides whether any data request is made
        // at all.
        return idContainer.provideRequest(page).chain { pageIds ->
            if (pageIds.isEmpty()) {
                println("Pager - id request for page finished with EMPTY result")
                // An empty id page ends the chain with an empty list and leaves currentPage
                // unchanged.
                isEmpty = true
                RequestFactory.createResultRequest(emptyList())
            } else {
                println("Pager - idRequest for page finished with ${pageIds.size} elements")
                isEmpty = false
                val (loadedElements, dataRequest) = preparePageRequest(page, pageIds, isNextPage)
                if (dataRequest != null) {
                    println("Pager - Prepared request: waiting for async callback ...")
                    dataRequest.transform { result ->
                        // Success -> replace the nulls in loadedElements with the values from the result list
                        currentPage = page
                        replaceNulls(loadedElements, pageIds, result)
                    }
                } else {
                    currentPage = page
                    RequestFactory.createResultRequest(loadedElements.toList())
                }
            }
        }
    }

    /**
     * Returns the page slots with cached elements in place and nulls where ids are missing, plus a
     * data request, or null for the request when every id of the page is already cached.
     */
    private fun preparePageRequest(pageIndex: Int, pageIds: List<String>, isNextPage: Boolean):
            Pair<List<T?>, BaseRequest<List<T>>?> {
        // Check cache
        val cachedPairs = pageIds.map { it to cache.get(it) }
        // Calculate ids that are missing in the cache
        val ids = cachedPairs.mapNotNull { if (it.second == null) it.first else null }
        val requestIds = ids.toMutableList()
        if (requestIds.isEmpty()) {
            // Because no id is missing here, dropping nulls removes nothing and the list keeps the
            // page order.
            return cachedPairs.mapNotNull { it.second } to null
        }
        // Request data for these ids
        println("Pager - loading ${requestIds.size} missing elements for page")
        // Only forward paging prefetches. Ids of the following pages are appended until the block
        // reaches dataRequestBlockSize, and this stops at the last page or at the first page whose
        // ids are not yet known to the id container.
        if (isNextPage) { // Collect items from coming pages and add them to this request block
            var nextPageIndex = pageIndex + 1
            while (requestIds.size < dataRequestBlockSize) {
                // In lazy mode pageCount is -1, so this check is false and no ids from later pages
                // are added.
                if (nextPageIndex < pageCount) {
                    idContainer.getPageIds(nextPageIndex)?.let { nextPageIds ->
                        nextPageIds.forEach {
                            // This caps the block exactly at dataRequestBlockSize even when a page
                            // only partly fits. For example, with a block size of 10, 4 missing
                            // ids and pages of 5, one full page and one id of the next page are
                            // added.
                            if (requestIds.size < dataRequestBlockSize) {
                                requestIds.add(it)
                            } else {
                                // This only skips to the next id. Further ids are not added
                                // because the size check above still fails for them.
                                return@forEach
                            }
                        }
                    } ?: break
                } else {
                    break
                }
                nextPageIndex++
            }
        }
        println("Pager - filled ooi request block with ids from next pages -> new size is ${requestIds.size}")
        val loadedElements = cachedPairs.map { it.second }
        val request = dataProvider.provideRequest(requestIds)
        return loadedElements to request
    }

    /**
     * Each returned element whose id belongs to the page fills the null slot at the position of its
     * id in the page. Elements fetched ahead for later pages are
     * skipped here and only go into the cache.
     */
    private fun replaceNulls(elements: List<T?>, pageIds: List<String>, newElements: List<T>): List<T?> {
        val result = elements.toMutableList()
        for (newElement in newElements) {
            if (newElement.id in pageIds) {
                val index = pageIds.indexOf(newElement.id)
                if (index != -1 && result[index] == null) {
                    result[index] = newElement
                }
            }
        }
        // Every fetched element is cached, including those from following pages, so a later next()
        // can serve them without a data request.
        newElements.forEach {
            cache.put(it.id, it)
        }
        return result.toList()
    }

    /// arbitrary data related to this Pager instance
    public val contextData: Map<String, Any>
        get() = idContainer.contextData

    /// an optional list of filter suggestions associated with this pager
    public val filterSuggestions: List<FilterSuggestion>?
        get() = (idContainer.contextData[SearchIdListAnswer.CONTEXT_DATA_KEY_FILTER_SUGGESTIONS] as? Array<FilterSuggestion>)?.let { listOf(*it) }

    public val pageCount: Int
        get() {
            return if (!isLazy) {
                val total = idContainer.totalCount
                val pageSize = idContainer.pageSize
                println("Pager - getPageCount(): is not lazy -> totalCount=$total, mPageSize=$pageSize")
                // This rounds up: 45 ids with a page size of 20 give 3 pages. A totalCount of 0
                // gives 0 pages.
                var pageCount = total / pageSize
                if (total % pageSize != 0) {
                    pageCount++
                }
                pageCount
            } else {
                -1
            }
        }

    public val totalCount: Int
        get() {
            return idContainer.totalCount
        }

    /// the GetQuery used for the id requests, if available
    public val usedQuery: GetQuery?
        get() {
            return idContainer.contextData[SearchIdListAnswer.CONTEXT_DATA_KEY_USED_QUERY] as? GetQuery
        }

    /// returns `true` if this pager instance contains a `next` page
    public fun hasNext(): Boolean {
        // In lazy mode there is always a next page. The end is only found when isEmpty becomes
        // true.
        return isLazy || currentPage + 1 < pageCount
    }

    /// returns `true` if this pager instance contains a `previous` page
    public fun hasPrevious(): Boolean {
        // This is false on page 0 and before the first load.
        return currentPage - 1 >= 0
    }

    /**
     * Returns a request that, when enqueued, delivers the next page, or null if there is none.
     * If the request block isn't filled by the missing elements of the next page, ids of
     * the following pages are added to the data request as well.
     *
     * If you are unsure if there are any more pages, check [hasNext] first.
     */
    public fun next(): BaseRequest<List<T?>>? {
        return if (hasNext()) {
            makePageRequest(true)
        } else null
    }

    /**
     * Returns a request that, when enqueued, delivers the previous page, or null if there is none.
     *
     * If you are unsure if there are any more pages, check [hasPrevious] first.
     */
    public fun previous(): BaseRequest<List<T?>>? {
        return if (hasPrevious()) {
            makePageRequest(false)
        } else null
    }

    /**
     * An interface to represent a method that resolves a given list of ids into a list of elements.
     *
     * @param T: the type of elements in this pager which should be derived from [Identifiable]
     */
    public fun interface DataProvider<T> {

        /// returns a `BaseRequest` that returns a list of elements for the given `List` of ids
        public fun provideRequest(ids: List<String>): BaseRequest<List<T>>
    }

    /**
     * An interface to represent a method which returns a list of ids for a given page.
     */
    public fun interface IdProvider<T : IdListResponse> {

        /// returns a `BaseRequest` that, when enqueued, delivers a list of Ids starting at `startIndex` with a maximum number of `count` elements
        /// @param count the maximum count of ids to request
        /// @param startIndex the first element index within the underlying id list
        public fun provideRequest(count: Int, startIndex: Int): BaseRequest<T>
    }

    public companion object {
        /**
         * Creates an [IdProvider] which provides an id list wrapped into a simple response object.
         *
         * This is a convenience method to create an [IdProvider] Instance from
         * a plain list of ids.
         *
         * @param idList the plain list of ids to be wrapped within an [IdProvider] instance
         *
         */
        @JvmStatic
        public fun createIdProvider(idList: List<String>): IdProvider<IdListResponse.Simple> {
            // Page size and start index are ignored. Every page request returns the whole list.
            return IdProvider<IdListResponse.Simple> { _, _ -> RequestFactory.createResultRequest(IdListResponse.Simple.create(idList)) }
        }

        /**
         * Creates an [IdProvider] instance which returns the result of the [idRequest] wrapped into
         * an id response instance.
         * This is a convenience method to create an [IdProvider] Instance from
         * a request returning an id list.
         *
         * @param idRequest A request which returns a list of ids as its result.
         *
         */
        @JvmStatic
        public fun createIdProvider(idRequest: BaseRequest<List<String>>): IdProvider<IdListResponse.Simple> {
            // Count and start index are ignored, so the same idRequest is returned again for every
            // page.
            return IdProvider<IdListResponse.Simple> { _, _ ->
                idRequest.transform { idList ->
                    IdListResponse.Simple.create(idList)
                }
            }
        }

        /**
         * Creates a copy of another pager for a different element type.
         * Cached elements are transformed by the caller-supplied [Converter].
         */
        @JvmStatic
        public fun <V : Identifiable, T : Identifiable> copy(other: Pager<V>, converter: Converter<V, T>): Pager<T> {
            val dataProvider = DataProvider<T> { ids ->
                val request = other.dataProvider.provideRequest(ids)
                object : TransformRequest<List<V>, List<T>>(request) {
                    override fun to(result: List<V>): List<T> {
                        // Elements the converter maps to null are dropped, so a data result can
                        // have fewer elements than ids. The matching page slots then stay null.
                        return result.mapNotNull { converter.convert(it) }
                    }
                }
            }
            val dataRequestBlockSize = other.dataRequestBlockSize
            // Copy cached elements
            val otherCacheSnapshot = other.cache.snapshot()
            // The copy keeps the capacity of the source cache, not a size recomputed from the
            // block and page sizes.
            val newCache = LruMemoryCache<String, T>(other.cache.maxSize())
            otherCacheSnapshot.forEach {
                // Cached entries that convert to null are not carried over and will be requested
                // again.
                val element = it.value?.let { value -> converter.convert(value) }
                if (element != null) {
                    newCache.put(it.key, element)
                }
            }
            val currentPage = other.currentPage
            // Both pagers share this id container, so id pages loaded by one are visible to the
            // other.
            val idContainer = other.idContainer // Just pass it on
            return Pager(dataProvider, dataRequestBlockSize, newCache, currentPage, idContainer)
        }

        /**
         * Creates a copy of another pager.
         */
        @JvmStatic
        public fun <T : Identifiable> copy(other: Pager<out T>): Pager<T> {
            val dataProvider = DataProvider<T> { ids -> other.dataProvider.provideRequest(ids).transform { it } }
            val dataRequestBlockSize = other.dataRequestBlockSize
            // Copy cached elements
            val otherCacheSnapshot = other.cache.snapshot()
            val newCache = LruMemoryCache<String, T>(other.cache.maxSize())
            otherCacheSnapshot.forEach { newCache.put(it.key, it.value) }
            val currentPage = other.currentPage
            val idContainer = other.idContainer // Just pass it on
            return Pager(dataProvider, dataRequestBlockSize, newCache, currentPage, idContainer)
        }

    }

    /**
     * Converter interface for [copy] method.
     */
    public interface Converter<T, V> {
        public fun convert(element: T): V?
    }

}
