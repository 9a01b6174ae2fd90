/*
 * A request for a list of items that can also be paged in pages of pageSize.
 */
package com.zendelix.sdk

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

interface PageableRequest<T : Identifiable> : BaseRequest<@JvmSuppressWildcards List<T>> {

    fun pager(pageSize: Int): Pager<T>
}
