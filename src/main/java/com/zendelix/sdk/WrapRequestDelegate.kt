package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.logging.Logger
import okhttp3.Request
import okhttp3.Response

/**
 * Intercepts [request] and allows modifications of the [request] and [cachingOptions].
 * The [wrappedDelegate] (if not null) receives the new request parameters.
 */
internal abstract class WrapRequestDelegate(
    /**
     * The wrapping delegate. The [request] with [cachingOptions] are passed into the
     * [wrappedDelegate].
     */
    public val wrappedDelegate: RequestDelegate?,
    private val logger: Logger,
) : RequestDelegate {

    override fun request(
        requestHandler: RequestHandler,
        request: Request,
        cachingOptions: CachingOptions,
    ): Response? {
        var newRequest = request
        var newCachingOptions = cachingOptions

        // Only GET requests are passed to modifyRequest; all other methods go through with the
        // original request and caching options.
        if (request.method == "GET") {
            val modifiedRequest = modifyRequest(request, cachingOptions)
            newRequest = modifiedRequest.first
            newCachingOptions = modifiedRequest.second

            logger.d(
                "WrapRequestDelegate",
                "intercepted request: ${request.url}, modified to ${newRequest.url}"
            )
        }

        // Copied to a local so the null check and the call see the same value.
        val delegate = wrappedDelegate
        // With a wrapped delegate the modified request is chained through it; without one it goes
        // straight to the request handler.
        return if (delegate != null) {
            delegate.request(requestHandler, newRequest, newCachingOptions)
        } else {
            requestHandler.request(newRequest, newCachingOptions)
        }
    }

    /**
     * Implement this method to modify the request according to your needs. The returned [Request]
     * and [CachingOptions] instances are used instead of the input parameters for the final
     * request.
     */
    public abstract fun modifyRequest(request: Request, cachingOptions: CachingOptions): Pair<Request, CachingOptions>

}
