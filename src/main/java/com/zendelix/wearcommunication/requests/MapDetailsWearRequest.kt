/*
 * Sends MapDetails on the map details path; reply bytes go through MapDetails.fromBytes, which
 * resets both steps, and null bytes give null.
 */
package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.MapDetails

class MapDetailsWearRequest(payload: MapDetails) : WearRequest<MapDetails>(MAP_DETAILS_REQUEST,
        payload)
{
    override fun createResponse(bytes: ByteArray?): MapDetails?
    {
        if (bytes == null)
        {
            return null
        }
        return MapDetails.fromBytes(bytes)
    }

    companion object
    {
        const val MAP_DETAILS_REQUEST = "/map_details_request"
    }
}
