package com.zendelix.sdk

import android.content.Context
import android.util.Log
import com.zendelix.sdk.api.CanceledException
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.api.util.StreamUtils
import kotlin.jvm.JvmStatic
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * A custom [OARequestDelegate] that caches network responses in [ApiCache].
 *
 * Falls back to non-cached loading when the caching policy is
 * [CachingOptions.Policy.DONT_CACHE], or when a request is sent without the `apiCacheKey`
 * parameter and the [CachingOptions.tag] parameter is `null`.
 */
class ApiCacheRequestDelegate(context: Context) : OARequestDelegate {

    private var oa: OAX? = null
    private val apiCache = ApiCache.getInstance(context)

    @Throws(CanceledException::class, IOException::class)
    override fun request(
        requestHandler: RequestHandler,
        request: Request,
        cachingOptions: CachingOptions,
    ): Response? {
        // DONT_CACHE bypasses the ApiCache entirely, neither reading nor writing it.
        if (cachingOptions.policy == CachingOptions.Policy.DONT_CACHE) {
            return requestHandler.request(request, cachingOptions)
        }

        // The cache key comes from the URL parameter, else from the caching options' tag:
        val requestCacheKey = request.url.queryParameter(API_CACHE_KEY_PARAMETER)
            ?: cachingOptions.tag
            ?: return requestHandler.request(request, cachingOptions)

        // Computed separately because the key may instead have come from the tag.
        val hasParameter = request.url.queryParameter(API_CACHE_KEY_PARAMETER) != null
        val policyName = cachingOptions.policy.name
        "Request has cacheKey: $requestCacheKey (parameter? $hasParameter), Policy=$policyName"

        // Get rid of our cache key from the network request
        val networkRequest = dropApiCacheKey(request)

        val downstreamCachingOptions = cachingOptions.newBuilder()
            // Tell downstream that we used their tag parameter if applicable:
            .tag(null)
            .build()
        // The ApiCache is read before any network access so the entry can serve hits and stale
        // fallbacks.
        val apiCacheEntry = apiCache[requestCacheKey]
        val apiCacheData = apiCacheEntry?.let {
            createCacheResponseFromStream(request, it.stream)
        }
        // 0 means no entry or an asset entry, which never passes the freshness check below.
        val apiCacheEntryLastModified = apiCacheEntry?.run { lastModified } ?: 0L

        if (downstreamCachingOptions.policy == CachingOptions.Policy.USE_CACHED_VALUE) {
            // WARN: No Network Update by definition of the cache policy (CachingOptions.Policy.USE_CACHED_VALUE)

            if (apiCacheData == null) {
                val downstreamPolicyName = downstreamCachingOptions.policy.name
                "Cache miss for $requestCacheKey, Policy=$downstreamPolicyName"

                // On a miss with USE_CACHED_VALUE only the HTTP cache is consulted, never the
                // network; a failure there yields null instead of an exception.
                return try {
                    requestHandler.request(
                        networkRequest,
                        CachingOptions.builder().policy(CachingOptions.Policy.USE_CACHED_VALUE).build()
                    )?.also { httpCacheResponse ->
                        if (httpCacheResponse.body != null) {
                            // Store a copy of the loaded data in ApiCache, leaving the response body unread:
                            apiCache.set(
                                requestCacheKey,
                                httpCacheResponse.peekBody(Long.MAX_VALUE).byteStream()
                            )
                        }
                    }
                } catch (e: IOException) {
                    null
                }
            } else {
                val downstreamPolicyName = downstreamCachingOptions.policy.name
                "Cache hit for $requestCacheKey, Policy=$downstreamPolicyName"
                return apiCacheData
            }
        }

        // No update needed as long as the cached entry is not older than maxStale
        val ageInSeconds = (System.currentTimeMillis() - apiCacheEntryLastModified) / 1000
        // Example: an entry written 90 s ago with maxStale 120 is returned without a request; at
        // 130 s it falls through.
        if (apiCacheData != null && apiCacheEntryLastModified > 0 && ageInSeconds <= downstreamCachingOptions.maxStale) {
            "Using cacheData for $requestCacheKey as it's not stale, ageInSeconds=$ageInSeconds"
            return apiCacheData
        }

        if (downstreamCachingOptions.policy == CachingOptions.Policy.UPDATE_BACKGROUND &&
            downstreamCachingOptions.allowStaleDataBeforeFailing
        ) {
            // Return stale data right away and refresh it in the background:
            val downstreamPolicy = downstreamCachingOptions.policy
            "Checking httpCache for $requestCacheKey... as policy is $downstreamPolicy and allowStaleDataBeforeFailing=true"
            // Stale ApiCache data wins; the HTTP cache is asked only when the ApiCache has
            // nothing.
            val httpCacheResponse = apiCacheData ?: try {
                requestHandler.request(
                    networkRequest,
                    CachingOptions.builder().policy(CachingOptions.Policy.USE_CACHED_VALUE).build()
                )
            } catch (ex: IOException) {
                // No data in http cache
                null
            }
            httpCacheResponse?.apply {
                val downstreamPolicyName = downstreamCachingOptions.policy.name
                "Found cacheData in httpCache for $requestCacheKey, Policy=$downstreamPolicyName"

                // Without an attached OAX no background refresh happens, but the stale response is
                // still returned.
                oa?.also { oa ->
                    oa.util()
                        .after(oa.util().inputStream(networkRequest, downstreamCachingOptions)) { updatedData ->
                            // Write inputStream to apiCache after successful load:
                            apiCache.set(requestCacheKey, updatedData)
                            Log.d(
                                ApiCacheRequestDelegate::class.java.name,
                                "Background update for $requestCacheKey, Policy=${downstreamCachingOptions.policy.name}"
                            )
                        }
                        .async(null)
                }
                // The update is done in the background:
                return@request this
            }
        }

        // Load from the network
        try {
            val networkResponse = requestHandler.request(networkRequest, downstreamCachingOptions)

            if (networkResponse != null) {
                // peekBody lets the cache consume a copy while the caller still gets an unread
                // body.
                if (networkResponse.body != null) {
                    // Store a copy of the loaded data in ApiCache, leaving the response body unread:
                    val result = apiCache.set(requestCacheKey, networkResponse.peekBody(Long.MAX_VALUE).byteStream())
                    if (result)
                        "Update for $requestCacheKey, Policy=${downstreamCachingOptions.policy.name}"
                }
                return networkResponse
            }
        } catch (e: IOException) {
            "Update for $requestCacheKey, Policy=${downstreamCachingOptions.policy.name}, failed with Exception: "
            e.printStackTrace()
        }

        // Reached on an IOException or a null network response; apiCacheData may itself be null.
        if (downstreamCachingOptions.allowStaleDataBeforeFailing) {
            val policyName = downstreamCachingOptions.policy.name
            "Update for $requestCacheKey failed, using the stale cache data, Policy=$policyName"
            return apiCacheData
        } else {
            // Return null, as the API call _did_ fail
            val policyName = downstreamCachingOptions.policy.name
            "Update for $requestCacheKey" + "failed and no cached data found, Policy=$policyName"
            return null
        }
    }

    override fun setOA(oa: OAX?) {
        this.oa = oa
    }

    companion object {
        internal const val API_CACHE_KEY_PARAMETER = "apiCacheKey"

        @JvmStatic
        fun injectApiCacheKey(request: Request, apiCacheKey: String): Request {
            return request.newBuilder()
                .url(
                    request.url.newBuilder()
                        .addQueryParameter(API_CACHE_KEY_PARAMETER, apiCacheKey)
                        .build()
                )
                .build()
        }

        private fun createCacheResponseFromStream(request: Request, stream: InputStream): Response? {
            val contentType = try {
                // Content sniffing needs a stream supporting mark/reset; when nothing is
                // recognised, JSON is assumed.
                URLConnection.guessContentTypeFromStream(stream)
            } catch (ex: IOException) {
                ex.printStackTrace()
                null
            } ?: "application/json"

            return try {
                val cacheResponse = Response.Builder()
                    .addHeader("Content-Type", contentType)
                    .request(request)
                    .code(200)
                    .protocol(Protocol.HTTP_1_1)
                    .message("ApiCache response")
                    .body(StreamUtils.getBytesFromStream(stream).toResponseBody(contentType.toMediaTypeOrNull()))
                    .build()

                // OkHttp rejects a cacheResponse that has a body, hence the body-less copy.
                cacheResponse.newBuilder()
                    // Mark the response as coming from the cache; the cache response itself must not carry a body:
                    .cacheResponse(cacheResponse.newBuilder().body(null).build())
                    .build()
            } catch (ex: IOException) {
                ex.printStackTrace()
                null
            }
        }

        private fun dropApiCacheKey(request: Request): Request {
            return request.newBuilder()
                .url(
                    request.url.newBuilder()
                        .removeAllQueryParameters(API_CACHE_KEY_PARAMETER)
                        .build()
                )
                .build()
        }
    }
}
