/*
 * Sends a StringPayload on the TTS config path and wraps any reply bytes directly in a new
 * StringPayload without parsing; null bytes give null.
 */
package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.StringPayload

class TTSConfigRequest(payload: StringPayload) : WearRequest<StringPayload>(TTS_CONFIG_REQUEST,
        payload)
{
    override fun createResponse(bytes: ByteArray?): StringPayload?
    {
        return if (bytes == null)
        {
            null
        }
        else StringPayload(bytes)
    }

    companion object
    {
        const val TTS_CONFIG_REQUEST = "/tts_config_request"
    }
}
