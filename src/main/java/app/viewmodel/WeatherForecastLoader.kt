/*
 * Publishes the weather forecast for one id, which may be null. refreshData uses the API's default
 * caching and refresh forces the UPDATE caching policy; both store the delivered forecast as
 * value.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.weather.WeatherForecast

class WeatherForecastLoader(
    private val id: String,
    application: Application,
) : BroadcastLiveData<WeatherForecast?>(application, null) {

    override fun refreshData() {
        oax.weather().loadForecast(id).async(::deliverReport)
    }

    /**
     * WeatherViewModel reaches this through refreshForecast, while its reloadForecast goes through
     * refreshData.
     */
    override fun refresh() {
        oax.weather().loadForecast(
            id, CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        ).async(::deliverRefreshedReport)
    }

    private fun deliverReport(report: WeatherForecast?) {
        value = report
    }

    private fun deliverRefreshedReport(report: WeatherForecast?) {
        value = report
    }
}
