/*
 * Extends BaseApi with typed access to the oa as OAX and with requests that return the raw
 * response stream instead of parsed JSON. The stream path builds one ApiRequest whose
 * StreamObjectParser wraps the body stream unread. RequestFactory.createSingleResultRequest then
 * turns that ApiRequest into a BaseRequest<InputStream>.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.utils.CollectionUtils
import kotlin.jvm.JvmStatic
import okhttp3.Request
import java.io.InputStream

/**
 * A base api class that adds [getOAX] on top of the exposed [getOA].
 */
@Suppress("CanBeParameter")
abstract class BaseApiX(
    oa: OAX,
    configuration: Configuration
) : BaseApi(oa, configuration) {

    /**
     * The cast always holds, since the constructor accepts only an OAX and oa is a final val set
     * from it.
     */
    fun getOAX(): OAX {
        return getOA() as OAX
    }

    fun createHttpStreamRequest(
        request: Request,
        cachingOptions: CachingOptions?
    ): BaseRequest<InputStream> = Companion.createHttpStreamRequest(this, request, cachingOptions ?: defaultCachingOptions)

    companion object {

        // Static, so code holding any BaseApi can build a stream request. A null cachingOptions
        // falls back to that api's defaultCachingOptions.
        @JvmStatic
        fun createHttpStreamRequest(
            baseApi: BaseApi,
            request: Request,
            cachingOptions: CachingOptions?
        ): BaseRequest<InputStream> = RequestFactory.createSingleResultRequest(ApiRequest(
            baseApi = baseApi,
            httpClient = baseApi.httpClient,
            requests = listOf(request),
            requestDelegate = baseApi.configuration.requestDelegate,
            cachingOptions = cachingOptions ?: baseApi.defaultCachingOptions,
            objectParser = StreamObjectParser(),
        ))
    }

    class StreamObjectParser : ObjectParser<StreamWrapper> {
        /**
         * Hands the stream over unread, leaving reading it to the consumer; a null stream gives
         * null.
         */
        override fun parse(stream: InputStream?): StreamWrapper? = stream?.let { StreamWrapper(it) }
    }

    /**
     * Exposes the one stream as a single-element list with no error.
     */
    class StreamWrapper(private val inputStream: InputStream) : ApiResponse<InputStream> {
        override fun exceptionOrNull(): Throwable? = null
        override fun getOrNull(): List<InputStream> = CollectionUtils.wrap(inputStream)
    }
}
