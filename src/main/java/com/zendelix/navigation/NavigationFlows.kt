/*
 * Publishes route-course and route-change updates to every collector in the process: producers
 * call the matching update overload, consumers collect the read-only flow views, and a collector
 * that subscribes late first receives the most recent value.
 */
package com.zendelix.navigation

import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Process-wide navigation updates; each flow replays its latest value. */
object NavigationFlows {
    data class RouteUpdate(val oldRoute: GeoJsonFeatureCollection?, val newRoute: GeoJsonFeatureCollection?, val destinationReached: Boolean)

    /**
     * With one replay slot and DROP_OLDEST, tryEmit never suspends or fails; a slow collector
     * skips ahead to the newest value.
     */
    private val routeCourses = MutableSharedFlow<RouteCourse>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val routeCourseFlow: SharedFlow<RouteCourse> get() = routeCourses.asSharedFlow()

    private val routeUpdates = MutableSharedFlow<RouteUpdate>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val routeUpdateFlow: SharedFlow<RouteUpdate> get() = routeUpdates.asSharedFlow()

    fun update(routeCourse: RouteCourse) {
        routeCourses.tryEmit(routeCourse)
    }

    fun update(routeUpdate: RouteUpdate) {
        routeUpdates.tryEmit(routeUpdate)
    }
}
