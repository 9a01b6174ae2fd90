/*
 * Sends a WearInitPayload on the init path and parses any reply back into the same type; null
 * reply bytes give a null response.
 */
package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.WearInitPayload

class InitWearRequest(payload: WearInitPayload) : WearRequest<WearInitPayload>(INIT_REQUEST,
        payload)
{
    override fun createResponse(bytes: ByteArray?): WearInitPayload?
    {
        if (bytes == null)
        {
            return null
        }
        return WearInitPayload.fromBytes(bytes)
    }

    companion object
    {
        const val INIT_REQUEST = "/init_request"
    }
}
