package app.models

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

/**
 * A paged result together with a [Pager]
 */
class PagedResult<T : Identifiable>(

    /**
     * The [Pager] that can be used to retrieve more items
     */
    val pager: Pager<T>,
    /**
     * The whole collection of items received so far
     */
    val allElements: List<T>,
    /**
     * The items received in the latest response.
     */
    val currentPage: List<T>?
)
