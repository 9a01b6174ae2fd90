/*
 * Keeps a shared copy of the host app's route navigation for the skyline screen. Two coroutines
 * collect route updates and course changes from NavigationFlows and post each value to the main
 * thread. There, a new route replaces the navigator and the destination, and a status event is
 * emitted. Callers subscribe to getStatusChangedObservable and then query isNavigating,
 * getCurrentNavigator and getCurrentNaviObject again.
 */
package com.zendelix.skyline.dummys

import android.os.Handler
import android.os.Looper
import app.geodata.Item
import app.geodata.Point2
import com.zendelix.navigation.NavigationFlows
import com.zendelix.sdk.objects.geojson.GeoJson
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import rx.Observable
import rx.subjects.PublishSubject

/** Follows the host app's route navigation (see [NavigationFlows]) for the skyline screen. */
class NavigatorController private constructor() {
    private val statusChanged = PublishSubject.create<Void>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var navigator: DummyRouteNavigator? = null
    private var finish: Point2? = null

    init {
        GlobalScope.launch {
            // Posting to the main looper keeps route and course changes in arrival order on one
            // thread, and only that thread writes navigator and finish.
            launch { NavigationFlows.routeUpdateFlow.collect { mainHandler.post { setRoute(it.newRoute) } } }
            // A course that arrives while there is no route is dropped, because navigator is still
            // null.
            launch { NavigationFlows.routeCourseFlow.collect { course -> mainHandler.post { navigator?.routeCourse = course } } }
        }
    }

    private fun setRoute(route: GeoJson?) {
        val points = route?.joinedCoordinates().orEmpty().map { c -> Point2().apply { latitude = c.latitude; longitude = c.longitude } }
        // A null or empty route ends the navigation: navigator and finish both become null.
        navigator = if (points.isEmpty()) null else DummyRouteNavigator(points)
        finish = points.lastOrNull()
        // The subject carries Void, so null is the only value it can emit; subscribers react to
        // the event itself.
        statusChanged.onNext(null)
    }

    fun isNavigating(): Boolean = navigator != null

    fun getCurrentNavigator(): INavigator? = navigator

    /** The destination of the navigation. */
    fun getCurrentNaviObject(): Item? = finish

    fun getStatusChangedObservable(): Observable<Void> = statusChanged

    companion object {
        private val shared by lazy { NavigatorController() }

        @JvmStatic
        fun getInstance(): NavigatorController = shared
    }
}
