/*
 * Declares forecast lookups by ApiLocation or by an ooiId string, each with a nullable
 * CachingOptions overload, returning a WeatherForecast in a BaseRequest.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast

interface WeatherModule : BaseModule {

    fun loadForecast(location: ApiLocation): BaseRequest<WeatherForecast>

    fun loadForecast(ooiId: String): BaseRequest<WeatherForecast>

    fun loadForecast(location: ApiLocation, cachingOptions: CachingOptions?): BaseRequest<WeatherForecast>

    fun loadForecast(ooiId: String, cachingOptions: CachingOptions?): BaseRequest<WeatherForecast>

    /**
     * Only the ooiId lookup has a DataSource counterpart; forecasts by ApiLocation have none.
     */
    interface DataSource {

        fun loadForecast(defaultDataSource: DataSource?, ooiId: String, cachingOptions: CachingOptions?): BaseRequest<WeatherForecast>
    }
}
