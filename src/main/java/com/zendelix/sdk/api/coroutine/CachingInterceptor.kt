/*
 * Applies per-request caching policies to OkHttp calls. Each request's tag may carry caching
 * options, and intercept rewrites the request's cache control according to the chosen policy
 * before passing it down the chain. Requests without options, or marked no-cache, go through
 * unchanged. Update callbacks run later on the main dispatcher. The background policy may also
 * start a second, silent request on the IO dispatcher, built from the request's operation tag. The
 * companion removes one URL's cached entry and holds the staleness checks the policies share.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.CanceledException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Requires also a [okhttp3.Cache] to be set on the httpClient
 */
internal class CachingInterceptor : Interceptor {

    companion object {

        /**
         * Walks the client's cache URL iterator and removes only the first entry whose URL string
         * equals the request's. When the client has no cache, nothing happens.
         */
        fun removeCachedResponse(httpClient: OkHttpClient, request: Request) {
            try {
                val url = request.url.toString()
                httpClient.cache?.urls()?.run {
                    while (hasNext()) {
                        if (next() == url) {
                            remove()
                            break
                        }
                    }
                }
            } catch (e: IOException) {
                // An I/O failure while reading or removing cache entries is only printed and is
                // not passed on to the caller.
                e.printStackTrace()
            }
        }

        /**
         * A response counts as stale when any Warning header contains both "110" and "stale". With
         * no Warning headers the result is false.
         */
        private fun isStaleResponse(response: Response): Boolean {
            return response.headers("Warning").any { warning -> warning.contains("110") && warning.contains("stale") }
        }

        /**
         * Gives whole seconds since the response was received, truncated: 1999 ms gives 1.
         */
        private fun getAgeInSeconds(staleResponse: Response): Long {
            return (System.currentTimeMillis() - staleResponse.receivedResponseAtMillis) / 1000
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // The untyped tag is expected to hold the operation or null. It is used only to build a
        // background update.
        @Suppress("UNCHECKED_CAST")
        val operation = request.tag() as RequestOperation<Any?>?
        val cachingOptions = if (request.cacheControl.noCache) null else request.tag(CachingOptions::class.java)
        val response: Response

        if (cachingOptions != null) {
            response = when (cachingOptions.policy) {
                CachingOptions.Policy.UPDATE -> {
                    if (OABase.LOG_HTTP_CACHING) println("Found cachingOption with UPDATE policy for request with url ${request.url}")
                    // A value of -1 means unset, and the request keeps its own cache control. Any
                    // other value lets the cache serve a response up to that many seconds past
                    // freshness.
                    when (cachingOptions.maxStale) {
                        -1 -> {
                            // No maxStale set -> normal caching
                            if (OABase.LOG_HTTP_CACHING) println("cachingOption has no maxStale for request with url ${request.url}")
                        }
                        else -> {
                            if (OABase.LOG_HTTP_CACHING) println("cachingOption has maxStale for request with url ${request.url}")
                            request = request.newBuilder()
                                .cacheControl(CacheControl.Builder().maxStale(cachingOptions.maxStale, TimeUnit.SECONDS).build())
                                .build()
                        }
                    }

                    chain.proceed(request).also {
                        if (!cachingOptions.allowStaleDataBeforeFailing) {
                            // Example: with maxStale 60 and a stale response received 90 s ago, 90
                            // > 60, so the response is closed to free its body and the call fails.
                            // With maxStale -1, any stale response meets this test.
                            if (isStaleResponse(it) && getAgeInSeconds(it) > cachingOptions.maxStale) {
                                it.close()
                                throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                            }
                        }

                        // Notify about the result of the network request
                        if (cachingOptions.updateCallback != null && it.isSuccessful && it.networkResponse != null) {
                            // A network response exists only when the network was contacted. Its
                            // 304 means the cached copy was revalidated, and any other successful
                            // code means fresh data.
                            notifyUpdateCallback(
                                updateCallback = cachingOptions.updateCallback,
                                updateResult = if (it.networkResponse?.code == 304) {
                                    CachingOptions.UpdateResult.NOT_MODIFIED
                                } else {
                                    CachingOptions.UpdateResult.UPDATED
                                },
                                request = request
                            )
                        }
                    }
                }

                CachingOptions.Policy.UPDATE_BACKGROUND -> {
                    if (OABase.LOG_HTTP_CACHING) println("Found cachingOption with UPDATE_BACKGROUND policy for request with url ${request.url}")
                    // FORCE_CACHE answers from the cache only. When nothing is cached, OkHttp
                    // returns an unsuccessful 504 response, which the next check treats as a cache
                    // miss.
                    val cachedResponse = chain.proceed(
                        request.newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build()
                    )

                    when {
                        !cachedResponse.isSuccessful -> {
                            // Use normal cache behaviour if no response found in cache
                            if (OABase.LOG_HTTP_CACHING) println("No cached response found for request with url ${request.url}")
                            chain.proceed(request).also {
                                if (it.isSuccessful && cachingOptions.updateCallback != null) {
                                    notifyUpdateCallback(
                                        cachingOptions.updateCallback,
                                        CachingOptions.UpdateResult.UPDATED,
                                        request
                                    )
                                }
                            }
                        }
                        // This is the same age test as UPDATE. A stale entry older than maxStale
                        // seconds either fails the call or is still returned while a refresh runs
                        // in the background.
                        isStaleResponse(cachedResponse) && getAgeInSeconds(cachedResponse) > cachingOptions.maxStale -> {
                            if (!cachingOptions.allowStaleDataBeforeFailing) {
                                cachedResponse.close()
                                throw IOException(
                            """
                            Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing
                            """.trimIndent() )
                            } else {
                                // Cached response is stale -> update request in background
                                if (OABase.LOG_HTTP_CACHING) println("Cached response is stale -> requires background update for request with url ${request.url}")
                                // Without an operation tag no refresh can be built, so the stale
                                // entry is returned on its own.
                                if (operation != null) makeSilentUpdateRequest(operation)
                            }
                            cachedResponse
                        }
                        else -> {
                            // Use cached response
                            if (OABase.LOG_HTTP_CACHING) println("Cached response is not stale -> no background update needed for request with url ${request.url}")
                            cachedResponse
                        }
                    }
                }

                // There is no network fallback here, so a cache miss comes back as the
                // unsuccessful response itself rather than as an exception.
                CachingOptions.Policy.USE_CACHED_VALUE -> {
                    // Only use the cached response
                    val cachedResponse = chain.proceed(
                        request.newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build()
                    )
                    cachedResponse
                }

                // FORCE_NETWORK skips reading from the cache, so the answer always comes from the
                // server.
                CachingOptions.Policy.DONT_CACHE -> {
                    // This will fetch the resource from the network
                    val nocacheResponse = chain.proceed(
                        request.newBuilder()
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .build()
                    )
                    nocacheResponse
                }
            }
        } else {
            // No caching options set -> perform request normally
            response = chain.proceed(request)
        }

        return response
    }

    private fun notifyUpdateCallback(updateCallback: CachingOptions.UpdateCallback?, updateResult: CachingOptions.UpdateResult, request: Request) {
        if (updateCallback != null) {
            // The callback runs later on the main dispatcher, so it may fire after intercept has
            // already returned the response.
            GlobalScope.launch(Dispatchers.Main) {
                updateCallback.onUpdate(updateResult, request)
            }
        }
    }

    private fun <T> makeSilentUpdateRequest(requestOperation: RequestOperation<T>) {
        // The copy keeps the client, delegate, request and parser. Its options become UPDATE with
        // maxStale -1, and the other option fields are carried over by newBuilder.
        val silentUpdateOperation = RequestOperation(
            requestOperation.httpClient,
            requestOperation.requestDelegate,
            requestOperation.request,
            requestOperation.cachingOptions.newBuilder()
                .maxStale(-1) // Accept all stale responses on update
                .policy(CachingOptions.Policy.UPDATE) // Switch to normal update
                .build(),
            requestOperation.objectParser
        )
        // The caller does not wait for the refresh. ApiException, IOException and
        // CanceledException from it are only logged, and only when caching logs are on.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    silentUpdateOperation.execute()
                    println("Background update successful for request: ${silentUpdateOperation.request.url}")
                } catch (e: ApiException) {
                    if (OABase.LOG_HTTP_CACHING) println("Background update failed for request: ${requestOperation.request.url}: ${e.message}")
                } catch (e: IOException) {
                    if (OABase.LOG_HTTP_CACHING) println("Background update failed for request: ${requestOperation.request.url}: ${e.message}")
                } catch (e: CanceledException) {
                    if (OABase.LOG_HTTP_CACHING) println("Background update failed for request: ${requestOperation.request.url}: ${e.message}")
                }
            }
        }
    }
}
