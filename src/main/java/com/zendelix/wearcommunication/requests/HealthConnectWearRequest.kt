/*
 * Binds the health connect path to a request whose reply bytes are parsed into a
 * HealthConnectPayload; when no reply bytes arrive, the response is null.
 */
package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.HealthConnectPayload

class HealthConnectWearRequest(payload: HealthConnectPayload) : WearRequest<HealthConnectPayload>(
        HEALTH_CONNECT_REQUEST, payload)
{
    override fun createResponse(bytes: ByteArray?): HealthConnectPayload?
    {
        if (bytes == null)
        {
            return null
        }
        return HealthConnectPayload.fromBytes(bytes)
    }

    companion object
    {
        const val HEALTH_CONNECT_REQUEST = "/health_connect_request"
    }
}
