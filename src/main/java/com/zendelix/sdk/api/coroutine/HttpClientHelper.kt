/*
 * Builds and reuses OkHttpClient instances keyed by settings taken from a Configuration and a
 * cache directory. getHttpClient turns them into an HttpClientConfig value, and get looks it up in
 * a shared map, calling createHttpClient only the first time an equal value is seen. Because
 * HttpClientConfig is a data class, configurations with equal fields share one client and its disk
 * cache.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.Configuration
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/*
 * Keeps one OkHttpClient instance for each configuration.
 */
internal object HttpClientHelper {

    private const val DEFAULT_DISK_CACHE_SIZE_BYTES = 25 * 1024 * 1024L // 25MB
    /**
     * Keyed by value equality of HttpClientConfig; it is only touched inside the synchronized get,
     * and entries are never removed.
     */
    private val httpClientCache: MutableMap<HttpClientConfig, OkHttpClient> = mutableMapOf()

    @JvmStatic
    fun getHttpClient(configuration: Configuration, cacheDir: File): OkHttpClient =
        get(httpClientConfig(configuration, cacheDir))

    /**
     * Synchronized so that two threads asking for the same configuration cannot both miss and
     * build separate clients over one cache directory.
     */
    @Synchronized
    private fun get(httpClientConfig: HttpClientConfig) =
        httpClientCache[httpClientConfig]
            ?: createHttpClient(httpClientConfig).also {
                httpClientCache[httpClientConfig] = it
            }

    private fun createHttpClient(httpClientConfig: HttpClientConfig): OkHttpClient {
        return OkHttpClient.Builder().apply {
            // Disk cache
            if (httpClientConfig.cacheDir != null) {
                cache(Cache(httpClientConfig.cacheDir, httpClientConfig.cacheSize ?: DEFAULT_DISK_CACHE_SIZE_BYTES))
            }

            // Timeouts
            httpClientConfig.connectTimeout?.apply { connectTimeout(this, TimeUnit.MILLISECONDS) }
            httpClientConfig.readTimeout?.apply { readTimeout(this, TimeUnit.MILLISECONDS) }
            httpClientConfig.writeTimeout?.apply { writeTimeout(this, TimeUnit.MILLISECONDS) }

            // Custom interceptors
            addInterceptor(
                DefaultHeaderInterceptor(
                    httpClientConfig.deviceLocales,
                    httpClientConfig.userAgent,
                    httpClientConfig.credentials,
                )
            )
            addInterceptor(CachingInterceptor())
        }.build()
    }

    // Data class used to identify HttpClient configurations
    private data class HttpClientConfig(
        val writeTimeout: Long?,
        val readTimeout: Long?,
        val connectTimeout: Long?,
        val deviceLocales: List<Locale>,
        val userAgent: String?,
        val cacheDir: File?,
        val cacheSize: Long?,
        val credentials: String?
    )

    /**
     * cacheSize is always the default here, so clients differ only by the other fields, and since
     * cacheDir is non-null every client gets a disk cache.
     */
    private fun httpClientConfig(configuration: Configuration, cacheDir: File): HttpClientConfig {
        with(configuration) {
            return HttpClientConfig(
                writeTimeout = writeTimeout,
                readTimeout = readTimeout,
                connectTimeout = connectTimeout,
                deviceLocales = deviceLocales,
                userAgent = userAgent,
                cacheDir = cacheDir,
                cacheSize = DEFAULT_DISK_CACHE_SIZE_BYTES,
                credentials = credentials,
            )
        }
    }

}
