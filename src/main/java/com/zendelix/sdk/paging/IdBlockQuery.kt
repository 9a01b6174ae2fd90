package com.zendelix.sdk.paging

/**
 * Used by [Pager] paged id-requests with
 * [Pager.Listener.onRequestMore]. The derived class holds the
 * current query parameters such as `search term`, `bbox`, `type`, ... and has to implement
 * [newBlockQuery] with the query parameters of the current query updated with the values
 * for [count] and `startIndex`.
 */
public interface IdBlockQuery<T> {

    /**
     * Optional page size carried by the query; the block query is rebuilt with an explicit count
     * and startIndex for each further block.
     */
    public val count: Int?

    /**
     * For internal use only!
     */
    public fun newBlockQuery(count: Int, startIndex: Int): T

}
