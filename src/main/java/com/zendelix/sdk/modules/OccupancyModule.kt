package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.occupancy.TourOccupancy
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet

/**
 * Occupancy is looked up from a TourSnippet, not a bare id, so callers need a snippet in hand
 * first.
 */
interface OccupancyModule : BaseModule {

    /**
     * Retrieves the occupancy data for the tour referenced by the provided [TourSnippet].
     *
     * @param tourSnippet A snippet of the tour for which the occupancy data should be retrieved
     * @return A request for receiving the occupancy data
     */
    fun loadOccupancy(tourSnippet: TourSnippet): BaseRequest<TourOccupancy>
}
