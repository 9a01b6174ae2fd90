/*
 * Keeps the current navigation route and route course in step with the track recorder by
 * overriding the recorder and route listener callbacks inherited from TrackRecorderModel. A route
 * change stores the feature collection and its joined coordinates, bumps routeVersion, and then
 * notifies observers of the model. Course updates, recording state and data bundles are only
 * stored, and the GPS, threshold and location callbacks do nothing.
 */
package app.navigation.model

import android.location.Location
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import location.TrackRecorderStates

abstract class RouteNavigationModel(
    modelId: String
) : TrackRecorderModel(modelId) {

    // Incremented on every route change, including removal of the route
    var routeVersion = 0
        private set

    private var route: GeoJsonFeatureCollection? = null

    private var routeCoordinates: List<ApiLocation>? = null

    var routeCourse: RouteCourse? = null
        private set

    override fun onRouteChanged(
        oldRoute: GeoJson?,
        newRoute: GeoJson?,
        destinationReached: Boolean
    ) {
        when (newRoute) {
            // A null route or any GeoJson that is not a feature collection clears all three cached
            // values, including the course, so no stale course outlives its route.
            null, !is GeoJsonFeatureCollection -> {
                route = null
                routeCoordinates = null
                routeCourse = null
                routeVersion++
            }
            else -> {
                // This branch leaves routeCourse unchanged, so the previous course stays until the
                // next onRouteCourseUpdated call replaces it.
                routeVersion++
                route = newRoute
                routeCoordinates = newRoute.joinedCoordinates()
            }
        }

        // Runs in both branches after routeVersion has changed, so observers can compare versions
        // to tell whether the route itself changed.
        notifyModelChanged()
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        // Does not call notifyModelChanged, so observers see the new course only at the next model
        // notification.
        this.routeCourse = routeCourse
    }

    override fun onGPSSignalStateChanged(
        gpsSignalMissing: Boolean,
        gpsEnabled: Boolean
    ) {
    }

    override fun onTrackingThresholdCrossed(
        isLowSpeed: Boolean
    ) {
    }

    override fun onStateChanged(
        previous: TrackRecorderStates.RecordingState,
        current: TrackRecorderStates.RecordingState
    ) {
        state = current
    }

    override fun onLocationsUpdated(
        locations: List<Location>
    ) {
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        dataBundle = data
    }
}
