package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.logging.Logger
import okhttp3.Request

/**
 * Simple functional way to easily mutate the module with a new configuration
 *
 * The given headers are joined with existing ones, the given query parameters set on every
 * request, and the caching options replaced if given.
 *
 * Example:
 *
 * ```
 *     module
 *         .mutate(headers = mapOf("X-My-Header" to "my-value"))
 * ```
 */
@JvmOverloads
fun <T : BaseModule> T.mutate(
    headers: Map<String, String>? = null,
    params: Map<String, String>? = null,
    newCachingOptions: CachingOptions? = null,
    clearDataSources: Boolean = false,
    block: (Configuration.Builder.() -> Unit)? = null,
): T {
    return mutate {
        val requestDelegate: RequestDelegate? = configuration.requestDelegate
        val logger: Logger = configuration.logger

        // The existing delegate is wrapped, so repeated mutate calls stack and each layer modifies
        // the request in turn.
        this.requestDelegate(object : WrapRequestDelegate(requestDelegate, logger) {
            override fun modifyRequest(
                request: Request,
                cachingOptions: CachingOptions,
            ): Pair<Request, CachingOptions> {
                val newRequestBuilder = request.newBuilder()

                headers?.entries?.forEach { (headerName, headerValue) ->
                    // This gets customValue from the original request header; a non-blank one is kept
                    // and joined with the new value.
                    val customValue = request.header(headerName)?.takeIf { it.isNotBlank() }

                    newRequestBuilder.header(
                        headerName,
                        if (customValue != null) {
                            // Example: existing "a" and new "b" become the single header "a,b".
                            listOf(customValue, headerValue).joinToString(separator = ",")
                        } else {
                            headerValue
                        }
                    )
                }

                val newUrlBuilder = request.url.newBuilder()

                // setQueryParameter replaces every existing value for the key rather than
                // appending one.
                params?.entries?.forEach { (key, value) ->
                    newUrlBuilder.setQueryParameter(key, value)
                }

                // A null newCachingOptions keeps the caller's options unchanged.
                return Pair(
                    newRequestBuilder.url(newUrlBuilder.build()).build(),
                    newCachingOptions ?: cachingOptions
                )
            }
        })

        // Data sources are cleared before block runs, so block can still set new ones.
        if (clearDataSources) {
            contentsDataSource(null)
                .communityDataSource(null)
                .contentReachDataSource(null)
                .nearbyDataSource(null)
                .weatherDataSource(null)
                .adsCampaignDataSource(null)
        }

        block?.invoke(this)
    }
}

/**
 * Replaces the module's configuration with a copy modified by [block].
 */
fun <T : BaseModule> T.mutate(
    block: Configuration.Builder.() -> Unit,
): T = apply {
    // The receiver itself is changed and returned; no new module is created.
    configuration = configuration.newBuilder().apply(block).build()
}

/**
 * The base of every SDK module: its configuration and the caching options used when a call gives none.
 */
interface BaseModule {

    var configuration: Configuration

    val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().build()
}
