package app.location

import android.content.Context
import app.display.SingletonHolder
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest as LocationRequest

/**
 * AdaptiveLocationLiveData - requests updates approximately every two minutes, at most every second. The [priority]
 * depends on [isHighAccuracy].
 */
class AdaptiveLocationLiveData private constructor(context: Context) : LocationLiveData(context.applicationContext) {
    companion object : SingletonHolder<AdaptiveLocationLiveData, Context>(::AdaptiveLocationLiveData)
    /**
     * Fixed when the instance is built; later changes to highAccuracy do not change it.
     */
    val priority = if (isHighAccuracy()) 1 else 2
    /**
     * Interval 120000 ms, two minutes, with a 1000 ms floor.
     */
    override fun createRequest() = LocationRequest.Builder(120000).setPriority(priority).setFastestInterval(1000).build()
}
