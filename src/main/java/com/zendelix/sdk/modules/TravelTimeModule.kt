/*
 * Declares a travel-time lookup to a destination given as an OoiSnippet, with a TravelTimeQuery
 * alongside it and a TravelTimeAnswer as the result.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.routing.TravelTimeQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.routing.TravelTimeAnswer

interface TravelTimeModule : BaseModule {

    fun loadTravelTime(destinationOoiSnippet: OoiSnippet, query: TravelTimeQuery): BaseRequest<TravelTimeAnswer>

    fun loadTravelTime(destinationOoiSnippet: OoiSnippet, query: TravelTimeQuery, cachingOptions: CachingOptions?): BaseRequest<TravelTimeAnswer>
}
