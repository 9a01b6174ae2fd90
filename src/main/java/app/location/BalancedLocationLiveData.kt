/*
 * Supplies one shared location source whose request asks for an update about every 3000 ms, never
 * faster than every 1000 ms.
 */
package app.location

import android.content.Context
import app.display.SingletonHolder
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest as LocationRequest

/**
 * BalancedLocationLiveData - requests updates approximately every three seconds, at most every second.
 */
class BalancedLocationLiveData private constructor(context: Context) : LocationLiveData(context.applicationContext) {
    companion object : SingletonHolder<BalancedLocationLiveData, Context>(::BalancedLocationLiveData)
    /**
     * Priority is fixed at 0 here, not chosen by isHighAccuracy.
     */
    override fun createRequest() = LocationRequest.Builder(3000).setPriority(0).setFastestInterval(1000).build()
}
