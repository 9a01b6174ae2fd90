/*
 * Wraps a provider whose id-list responses also carry the objects, so one source serves both roles
 * that Pager needs. Each id request caches the returned objects by id, and the data request
 * answers only from that cache, so ids never seen in an earlier id response yield nothing.
 */
package com.zendelix.sdk.paging

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.BaseAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.transform

class IdDataProvider<T : Identifiable>(private val idDataListResponseProvider: Pager.IdProvider<IdDataListResponse<T>>) : Pager.IdProvider<IdListResponse>,
    Pager.DataProvider<T> {

    private val cachedObjects = mutableMapOf<String, T>()

    interface IdDataListResponse<T : Identifiable> : IdListResponse {
        /**
         * The data of the response. May be null
         */
        val data: List<T>?

        val errors: List<BaseAnswer.Error>
    }

    override fun provideRequest(count: Int, startIndex: Int): BaseRequest<IdListResponse> {
        return idDataListResponseProvider.provideRequest(count, startIndex).transform { result ->
            result.data?.forEach { cachedObjects[it.id] = it }
            result
        }
    }

    override fun provideRequest(ids: List<String>): BaseRequest<List<T>> {
        if (ids.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }
        // Keeps the order of ids but silently drops uncached ids, so the list can be shorter than
        // the input.
        return RequestFactory.createResultRequest(mutableListOf<T>().apply {
            ids.forEach {
                cachedObjects[it]?.let { add(it) }
            }
        })
    }

}
