/*
 * Runs one HTTP request and parses its body into T, either directly through the OkHttpClient or
 * through a RequestDelegate that receives a RequestHandler calling back into the same request
 * method. execute picks the path, parses the body and maps failures to SDK exceptions, while
 * cancel may be called from another thread to stop the call in flight.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.CanceledException
import com.zendelix.sdk.api.CommunityUserApiException
import com.zendelix.sdk.api.ParseResultException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InputStream

class RequestOperation<T>(
    internal val httpClient: OkHttpClient,
    internal val requestDelegate: RequestDelegate?,
    internal val request: Request,
    internal val cachingOptions: CachingOptions,
    internal val objectParser: ObjectParser<T>,
) {

    /**
     * Set by cancel and checked before starting and again after the call returns, so a cancel that
     * lands while execute is blocked still ends in CanceledException.
     */
    private var canceled: Boolean = false
    private var call: Call? = null

    fun cancel() {
        canceled = true
        call?.cancel()
    }

    fun execute(): T {
        if (canceled) throw CanceledException()

        var stream: InputStream? = null
        try {
            // If the delegate is absent, returns null or gives a response without a body, the
            // request is sent directly instead.
            stream = requestDelegate?.request(createRequestHandler(), request, cachingOptions)?.body?.byteStream()
                ?: request(request, cachingOptions).body?.byteStream()
            val result = objectParser.parse(stream)
            // A body that parses to null is removed from the HTTP cache so a later attempt fetches
            // it anew; a null stream skips this and goes straight to ParseResultException.
            if (result == null && stream != null) {
                println("RequestOperation: failed to parse response of $request")
                CachingInterceptor.removeCachedResponse(httpClient, request)
            }
            return result ?: throw ParseResultException()
        } catch (e: UnsuccessfulResponseException) {
            closeStream(stream)
            // The server answered with an error: callers tell such answers from failed connections
            // by ApiException (a refused session as CommunityUserApiException).
            throw if (e.code == 401) CommunityUserApiException(e.message) else ApiException(e.message, e)
        } catch (e: IOException) {
            e.printStackTrace()
            closeStream(stream)
            throw e
        } catch (e: ApiException) {
            e.printStackTrace()
            closeStream(stream)
            throw e
        } catch (e: CanceledException) {
            e.printStackTrace()
            closeStream(stream)
            throw e
        }
    }

    @Throws(CanceledException::class, IOException::class)
    private fun request(request: Request, cachingOptions: CachingOptions): Response {
        // Tags the request with this operation and its CachingOptions so interceptors can read
        // both from the request.
        val callRequest = request.newBuilder()
            .tag(this)
            .tag(CachingOptions::class.java, cachingOptions)
            .build()

        val httpCall = httpClient.newCall(callRequest)
        call = httpCall
        val httpResponse = httpCall.execute()
        if (canceled) {
            throw CanceledException("Request was cancelled")
        }
        if (!httpResponse.isSuccessful) {
            httpResponse.close()
            throw UnsuccessfulResponseException(httpResponse.code, httpResponse.toString())
        }
        return httpResponse
    }

    private fun createRequestHandler(): RequestHandler {
        return object : RequestHandler {
            @Throws(CanceledException::class, IOException::class)
            override fun request(request: Request, cachingOptions: CachingOptions) = this@RequestOperation.request(request, cachingOptions)
        }
    }

    /** A non-2xx answer; an IOException so that cache delegates still fall back to stale data. */
    private class UnsuccessfulResponseException(val code: Int, message: String) : IOException(message)

    private fun closeStream(stream: InputStream?) {
        if (stream != null) {
            try {
                stream.close()
            } catch (inner: IOException) {
                inner.printStackTrace()
            }
        }
    }

}
