/*
 * Builds forecast requests against the weather endpoints, either by coordinates or by a numeric
 * id. Coordinate lookups go straight to an HTTP GET, which createBaseRequest pairs with
 * LocationForecastMapper and the caching options. Id lookups first ask the configured
 * weatherDataSource, passing the inner RemoteDataSource as its default. They fall back to
 * RemoteDataSource when no source is configured or the configured one yields a null result.
 */
package com.zendelix.sdk.api.weather

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.WeatherModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast
import okhttp3.Request

internal class WeatherApi(
    oa: OABase,
    configuration: Configuration,
) : BaseApi(oa, configuration), WeatherModule {

    /**
     * Built anew on each read, with maxStale 1800 and the UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(1800)
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    private val remoteDataSource = RemoteDataSource()

    override fun loadForecast(location: ApiLocation): BaseRequest<WeatherForecast> {
        return loadForecast(location, null)
    }

    override fun loadForecast(ooiId: String): BaseRequest<WeatherForecast> {
        return loadForecast(ooiId, null)
    }

    override fun loadForecast(
        location: ApiLocation,
        cachingOptions: CachingOptions?,
    ): BaseRequest<WeatherForecast> =
        RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createWeatherRequest(location),
                LocationForecastMapper(),
                cachingOptions
            )
        )

    override fun loadForecast(
        ooiId: String,
        cachingOptions: CachingOptions?,
    ): BaseRequest<WeatherForecast> {
        // The remote source is handed in so that a configured source can delegate to it, and a
        // non-null result is rewrapped as a finished request.
        return configuration.weatherDataSource
            ?.loadForecast(remoteDataSource, ooiId, cachingOptions)
            ?.chainOptional { result ->
                if (result != null) {
                    RequestFactory.createResultRequest(result)
                } else {
                    // Null is passed as defaultDataSource because RemoteDataSource is itself the
                    // last fallback.
                    remoteDataSource.loadForecast(null, ooiId, cachingOptions)
                }
            }
            ?: remoteDataSource.loadForecast(null, ooiId, cachingOptions)
    }

    private fun createWeatherRequest(location: ApiLocation): Request {
        // For latitude 48.1 and longitude 11.5 this appends weather/location?lat=48.1&lng=11.5 to
        // the base URI.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("weather")
            .appendPath("location")
            .appendQueryParameter("lat", location.latitude.toString())
            .appendQueryParameter("lng", location.longitude.toString())
        return createHttpGet(uriBuilder)
    }

    private fun createWeatherRequest(ooiId: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("weather")
            .appendPath(ooiId)
        return createHttpGet(uriBuilder)
    }

    inner class RemoteDataSource : WeatherModule.DataSource {
        override fun loadForecast(
            defaultDataSource: WeatherModule.DataSource?,
            ooiId: String,
            cachingOptions: CachingOptions?,
        ): BaseRequest<WeatherForecast> {
            // The regex must match the whole id, so "007" passes while "" and "12a" fail. On
            // failure this returns a request carrying InvalidParameterException instead of
            // throwing, and defaultDataSource is not consulted.
            return if (ooiId.matches("[0-9]+".toRegex())) RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createWeatherRequest(ooiId),
                    IdForecastMapper(),
                    cachingOptions
                )
            )
            else RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
        }
    }
}
