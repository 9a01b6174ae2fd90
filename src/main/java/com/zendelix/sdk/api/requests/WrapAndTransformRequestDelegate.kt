package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OARequestDelegate
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.CanceledException
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.utils.CollectionUtils
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * A decorator for [RequestDelegate]s.
 *
 * This class wraps another [RequestDelegate] and adds functionality to transform a request before it's
 * being sent to the backend and / or transform any response that comes from the backend.
 *
 * To control the exact request or response transformation behaviour, implement or instantiate
 * a [RequestTransformer], register it (see the constructor) and override any of its methods.
 */
class WrapAndTransformRequestDelegate(
    private val wrappedRequestDelegate: RequestDelegate,
    requestTransformers: List<RequestTransformer>,
) : OARequestDelegate {

    private var oa: OAX? = null

    /**
     * Transformers run in list order for requests and in the same order for responses.
     */
    private val requestTransformers: List<RequestTransformer> = CollectionUtils.safeCopy(requestTransformers)

    @Throws(CanceledException::class, IOException::class)
    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response? {
        // Until setOA is called with a non-null OAX, transformers are skipped and requests go
        // straight to the wrapped delegate.
        oa?.let { oa ->
            var transformedRequest = request
            requestTransformers.forEach { transformer ->
                transformedRequest = transformer.transform(oa, transformedRequest)
            }

            // A null response is returned as null without running response transformers.
            return wrappedRequestDelegate.request(requestHandler, transformedRequest, cachingOptions)
                ?.let { response ->
                    var transformedResponse = response
                    requestTransformers.forEach { transformer ->
                        transformedResponse = transformer.transform(oa, transformedResponse)
                    }
                    transformedResponse
                }
        }

        return wrappedRequestDelegate.request(requestHandler, request, cachingOptions)
    }

    override fun setOA(oa: OAX?) {
        this.oa = oa

        (wrappedRequestDelegate as? OARequestDelegate)?.setOA(oa)
    }

    /**
     * Transforms requests and responses in a stand-alone fashion.
     */
    interface RequestTransformer {

        /**
         * Transforms a given request.
         */
        fun transform(oa: OAX, request: Request): Request = request

        /**
         * Transforms a given response.
         */
        fun transform(oa: OAX, response: Response): Response = response
    }

    companion object {

        private const val DEBUG_LOG_API_RESPONSES = false
    }
}
