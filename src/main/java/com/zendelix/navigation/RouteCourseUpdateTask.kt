/*
 * Runs one route-matching step off the main thread. The matcher matches the given location in
 * doInBackground, and the result is wrapped with the route plus the recording state and data
 * bundle captured at construction. onPostExecute then hands it to the callback on the main thread
 * and logs the elapsed time.
 */
package com.zendelix.navigation

import android.location.Location
import android.os.AsyncTask
import android.util.Log
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.RouteMatcher
import location.TrackRecorderStates

class RouteCourseUpdateTask(
    private val routeMatcher: RouteMatcher,
    private val state: TrackRecorderStates.RecordingState,
    private val dataCollectorBundle: DataCollectorBundle,
    private val callback: (RouteCourse) -> Unit
) : AsyncTask<Location, Void, RouteCourse>() {

    private var startMillis = 0L

    override fun onPreExecute() {
        super.onPreExecute()
        // Taken on the main thread, so the logged duration covers matching plus the handoff back.
        startMillis = System.currentTimeMillis()
    }

    override fun doInBackground(vararg locations: Location?): RouteCourse {
        val location = locations.firstOrNull() ?: throw IllegalArgumentException("Invalid argument: task must be started with a plumb")
        val locationMatch = routeMatcher.match(location)
        return RouteCourse(
            routeMatcher.route,
            locationMatch,
            state,
            dataCollectorBundle
        )
    }

    override fun onPostExecute(result: RouteCourse) {
        super.onPostExecute(result)
        callback(result)

        val endMillis = System.currentTimeMillis()
        Log.d("RouteCourseUpdateTask", "Updating route course in background took ${endMillis - startMillis} millis")
    }

}
