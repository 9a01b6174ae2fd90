/*
 * Keeps the inputs of a public transport travel time search (start location, departure date and
 * time, search mode) and loads the answer for a destination as LiveData. loadTravelTime reuses its
 * last BroadcastLiveData while date, mode and location still equal the ones it was built with, and
 * otherwise unregisters it and registers a new one. The new source reads location, departureTime
 * and searchMode when its refreshData runs, not when it is created.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import app.units.format.FormatterFactory
import com.zendelix.sdk.api.routing.TravelTimeQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.routing.TravelTimeAnswer
import com.zendelix.sdk.objects.routing.TravelTimeProfile
import com.zendelix.sdk.objects.routing.TravelTimeSearchMode
import java.util.Calendar

public class TravelTimeViewModel(application: Application) : AndroidViewModel(application) {

    private var requestCache: BroadcastLiveData<TravelTimeAnswer>? = null
    /**
     * Snapshot of the inputs the cached request was built with; requestDate holds a clone, so
     * later setter calls on departureTime make the two differ.
     */
    private var requestDate: Calendar? = null
    private var requestLocation: ApiLocation? = null
    private var lastSearchMode: TravelTimeSearchMode = TravelTimeSearchMode.DEPARTURE

    var location: ApiLocation? = null
    private var departureTime: Calendar? = Calendar.getInstance()
    val departureTimeResult: Calendar get() {
        if (departureTime == null) {
            departureTime = Calendar.getInstance()
        }
        return departureTime ?: Calendar.getInstance()
    }

    var searchMode: TravelTimeSearchMode = TravelTimeSearchMode.DEPARTURE
    var filter: String? = null

    val hasLocation: Boolean
        get() = location != null

    fun setDepartureDate(date: Calendar) {
        if (departureTime == null) {
            departureTime = Calendar.getInstance()
        }

        departureTime?.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH))
        departureTime?.set(Calendar.MONTH, date.get(Calendar.MONTH))
        departureTime?.set(Calendar.YEAR, date.get(Calendar.YEAR))
    }

    fun setDepartureTime(hour: Int, minute: Int) {
        departureTime?.set(Calendar.HOUR_OF_DAY, hour)
        departureTime?.set(Calendar.MINUTE, minute)
    }

    fun loadTravelTime(destination: OoiSnippet): LiveData<TravelTimeAnswer> {
        // Reuse the running request as long as its parameters did not change
        val requestCache = requestCache
        // Calendar equality compares the instant and calendar settings, so for example moving the
        // departure by one minute makes requestDate differ and forces a new request.
        if (requestCache != null
            && requestDate == departureTime
            && lastSearchMode == searchMode
            && requestLocation == location
        ) {
            return requestCache
        } else {
            requestCache?.unregister()
        }

        return object : BroadcastLiveData<TravelTimeAnswer>(getApplication()) {
            override fun refreshData() {
                // Without a location no request is made and the value stays unset.
                val location = location ?: return
                val application: Application = getApplication()
                oax.traveltime()
                    .loadTravelTime(
                        destination,
                        TravelTimeQuery.builder()
                            .from(location)
                            .startDate(
                                FormatterFactory.createWithUnits(application)
                                    .createDateFormatter().dateFromMillis(departureTime?.timeInMillis ?: 0L)
                                    .isoTimestamp()
                            )
                            .mode(searchMode)
                            .profile(TravelTimeProfile.PUBLIC_TRANSPORT)
                            .build()
                    )
                    .async {
                        value = it
                    }
            }
        }.also {
            it.register()
            this.requestCache = it
            // departureTime is changed in place by the setters, so keeping the same object here
            // would make the date check always match.
            this.requestDate = departureTime?.clone() as Calendar?
            this.lastSearchMode = searchMode
            this.requestLocation = location
        }
    }

    /**
     * Calls refreshData on the cached request, which in this class issues the travel time request
     * again with the current inputs.
     */
    fun cancel() {
        requestCache?.refreshData()
    }
}
