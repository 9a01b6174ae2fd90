package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.requests.WrapAndTransformRequestDelegate.RequestTransformer
import okhttp3.Request
import okhttp3.Response

/**
 * Attaches the platform session ID headers to requests and stores the ones returned with responses.
 */
class PlatformSessionIdRequestTransformer(private val requestMatcher: RequestMatcher) : RequestTransformer {

    /**
     * The supported header is always set on matched requests; the session headers are added only
     * when both ID and expiry are stored.
     */
    private fun attachPlatformSessionIdHeaders(oa: OAX, request: Request): Request {
        // Add x-oa-ts-supported with value "true" to every request
        val builder = request.newBuilder()
            .header(SESSION_SUPPORTED_HEADER_NAME, "true")

        val url = request.url
        "Added $SESSION_SUPPORTED_HEADER_NAME header with value 'true' to $url"

        // If the session is specified, also add x-oa-ts-id and x-oa-ts-expiry, if available
        val sessionId = oa.dataStore.getValue(null, SESSION_ID_HEADER_NAME)
        val expiry = oa.dataStore.getValue(null, SESSION_EXPIRY_HEADER_NAME)

        if (sessionId != null && expiry != null) {
            builder.header(SESSION_ID_HEADER_NAME, sessionId)
            builder.header(SESSION_EXPIRY_HEADER_NAME, expiry)
        }

        return builder.build()
    }

    /**
     * Both headers must be present, so an ID is never stored without its expiry.
     */
    private fun storePlatformSessionIdHeaders(oa: OAX, response: Response) {
        val sessionId = response.header(SESSION_ID_HEADER_NAME) ?: return

        // Only store the session if x-oa-ts-expiry is present as well
        val expiry = response.header(SESSION_EXPIRY_HEADER_NAME) ?: return

        // Update the session with the new information
        oa.dataStore.setValues(
            null,
            mapOf(
                SESSION_ID_HEADER_NAME to sessionId,
                SESSION_EXPIRY_HEADER_NAME to expiry
            )
        )
    }

    override fun transform(oa: OAX, request: Request): Request =
        if (requestMatcher.match(request)) attachPlatformSessionIdHeaders(oa, request) else request

    /**
     * Matching uses the request attached to the response, so the same requests that sent the
     * headers are the ones whose answers are stored.
     */
    override fun transform(oa: OAX, response: Response): Response {
        if (requestMatcher.match(response.request)) {
            storePlatformSessionIdHeaders(oa, response)
        }
        return response
    }

    companion object {

        // Used for indicating session support for a service
        const val SESSION_SUPPORTED_HEADER_NAME = "x-oa-ts-supported"

        // Used to transmit a session ID
        const val SESSION_ID_HEADER_NAME = "x-oa-ts-id"

        // Used to transmit the expiry of a session ID
        const val SESSION_EXPIRY_HEADER_NAME = "x-oa-ts-expiry"
    }
}
