/*
 * Supplies one shared location source whose request asks for an update about every 1000 ms, never
 * faster than every 500 ms.
 */
package app.location

import android.content.Context
import app.display.SingletonHolder
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest as LocationRequest

/**
 * HighAccuracyLocationLiveData - requests updates approximately every second, at most every half second.
 */
class HighAccuracyLocationLiveData private constructor(context: Context) : LocationLiveData(context.applicationContext) {
    companion object : SingletonHolder<HighAccuracyLocationLiveData, Context>(::HighAccuracyLocationLiveData)
    /**
     * Unlike the adaptive source, priority is fixed at 0 rather than taken from isHighAccuracy.
     */
    override fun createRequest() = LocationRequest.Builder(1000).setPriority(0).setFastestInterval(500).build()
}
