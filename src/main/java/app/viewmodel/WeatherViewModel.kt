/*
 * Serves two kinds of weather data: geocoded points for locations and a forecast for an id. Point
 * sources pile up in weatherSources, while only one forecast source is kept and tied to lastId.
 * onCleared cancels the view model's own OAX instance and unregisters every source it created.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.toLocation
import app.geo.TileSyncGeocoder
import app.live.BroadcastLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast
import geo2.GeoPoint
import geo2.SuggestionSearch
import geo2.ValidatingLocationFilter

class WeatherViewModel(application: Application) : AndroidViewModel(application) {

    private val api = OAX(application)
    private var forecastSource: BroadcastLiveData<WeatherForecast?>? = null
    private var lastId: String? = null
    private val weatherSources = mutableListOf<BroadcastLiveData<GeoPoint?>>()

    /**
     * Suggestion search over TileSyncGeocoder, with results passed through
     * ValidatingLocationFilter; every point source shares it.
     */
    private val geocoder = SuggestionSearch.builder()
        .withGeocoder(TileSyncGeocoder(application))
        .withFilter(ValidatingLocationFilter())

    override fun onCleared() {
        super.onCleared()
        api.cancel()
        forecastSource?.unregister()
        weatherSources.forEach { it.unregister() }
        weatherSources.clear()
    }

    fun loadWeatherAt(location: ApiLocation): LiveData<GeoPoint?> {
        // Each call creates and registers a new source that stays registered until onCleared.
        return object : BroadcastLiveData<GeoPoint?>(getApplication<Application>(), null) {
            override fun refreshData() {
                // Each refresh first calls cancel on this source's oax. It then runs the
                // geocoder's suggest inside util().block and writes the async result to value.
                oax.cancel()
                oax.util()
                    .block { geocoder.suggest(location.toLocation()) }
                    .async { value = it }
            }
        }.also {
            weatherSources.add(it)
            it.register()
        }
    }

    fun loadForecast(id: String): LiveData<WeatherForecast?> {
        val source = forecastSource
        // The same id reuses the cached source; a new id unregisters the old one and replaces it.
        if (source != null && id == lastId) return source

        // lastId is updated only here, so reloadForecast and refreshForecast always act on the
        // most recently requested id.
        source?.unregister()
        lastId = id

        return WeatherForecastLoader(id, getApplication<Application>()).also {
            forecastSource = it
            it.register()
        }
    }

    fun reloadForecast() {
        forecastSource?.refreshData()
    }

    fun refreshForecast() {
        forecastSource?.refresh()
    }
}
