package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.location.Location
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.location.geoid.GeoidFixer
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback as LocationCallback
import com.mapbox.mapboxsdk.location.engine.LocationEngine as LocationClient
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest as LocationRequest
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult as LocationResult
import app.location2.LocationSources
import app.permissions.PermissionUtils
import java.lang.ref.WeakReference

@Suppress("MemberVisibilityCanBePrivate")
abstract class LocationLiveData(context: Context) : MutableLiveData<Location>() {
    val appContext: Context = context
    val listener: LiveDataCallback by lazy { LiveDataCallback(this) }
    val geoidHelper: GeoidFixer = GeoidFixer()

    /**
     * True only when the UI mode type is watch; this choice also selects the location client
     * below.
     */
    var highAccuracy = (appContext.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_WATCH) == Configuration.UI_MODE_TYPE_WATCH

    fun isHighAccuracy() = highAccuracy

    /** Does nothing without location permission; requests updates only while there are active observers. */
    @SuppressLint("MissingPermission")
    fun startUpdates() {
        // Without permission nothing is attached, so no updates arrive.
        if (!PermissionUtils.hasLocationPermission(appContext)) return
        locationClient.getLastLocation(listener)
        if (hasActiveObservers()) {
            // Callbacks are delivered on the main looper, so the value is set from the main
            // thread.
            locationClient.requestLocationUpdates(createRequest(), listener, Looper.getMainLooper())
            geoidHelper.start(appContext)
        }
    }

    /** Applies the geoid fix to [location] and publishes it when [isBetterLocation] accepts it against the current value. */
    fun updateLocation(location: Location?) {
        "updateLocation() called. New Location: ${location?.latitude}, ${location?.longitude}"
        geoidHelper.applyAltitudeFix(location)
        // A location rejected by isBetterLocation, or a null one, keeps the current value rather
        // than clearing it.
        value = location?.takeIf { it.isBetterLocation(value) } ?: value
    }

    override fun onActive() {
        super.onActive()
        startUpdates()
    } /** Detaches listener so we won't get any updates while the observer is not active. */

    override fun onInactive() {
        super.onInactive()
        // Detaching stops callbacks while no observer is active; startUpdates re-attaches on the
        // next onActive.
        locationClient.removeLocationUpdates(listener)
        geoidHelper.stop(appContext)
    }

    abstract fun createRequest(): LocationRequest

    class LiveDataCallback(liveData: LocationLiveData) : LocationCallback<LocationResult> {
        /**
         * Held weakly so the location client does not keep the LiveData reachable; updates are
         * dropped once it is collected.
         */
        val liveDataRef = WeakReference(liveData)
        override fun onSuccess(result: LocationResult) = Unit.also { liveDataRef.get()?.updateLocation(result.lastLocation) }
        override fun onFailure(exception: Exception) = Unit
    }

    /**
     * Initialized after highAccuracy, so the watch check has already run when the client is
     * chosen.
     */
    val locationClient: LocationClient = if (highAccuracy) LocationSources.createPrimary(context) else LocationSources.createFallback(context)
}
