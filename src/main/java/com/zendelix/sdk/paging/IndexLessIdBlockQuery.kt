package com.zendelix.sdk.paging

/**
 * Used by [Pager] paged requests with
 * [Pager.Listener.onRequestMore]. The derived class holds the
 * current query parameters such as `search term`, `bbox`, `type`, ...
 */
public interface IndexLessIdBlockQuery<T> {

    /**
     * Optional page size; further blocks continue after the last seen id instead of a numeric
     * start index.
     */
    public val count: Int?

    /**
     * For internal use only!
     */
    public fun newBlockQuery(count: Int, lastId: String?): T

}
