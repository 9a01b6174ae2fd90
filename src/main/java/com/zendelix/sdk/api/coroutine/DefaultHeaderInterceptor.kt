/*
 * Rewrites each outgoing request with language, user agent and authorization headers before
 * passing it on. All three values are fixed at construction.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.api.HeaderHelper
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.util.Locale

/**
 * Sets the 'Accept-Language', 'User-Agent', and 'Authorization' headers.
 */
internal class DefaultHeaderInterceptor(private val deviceLocales: List<Locale>, private val userAgent: String?, private val credentials: String?) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()

        requestBuilder.run {
            header("Accept-Language", HeaderHelper.acceptedLanguageHeaderValue(deviceLocales))
            userAgent?.also { header("User-Agent", it) }
            // The request's own Authorization header is handed to the helper. A null result leaves
            // it unchanged, and any other result replaces it.
            HeaderHelper.authorizationHeaderValue(credentials, originalRequest.header("Authorization"))
                ?.also { header("Authorization", it) }
        }

        return chain.proceed(requestBuilder.build())
    }
}
