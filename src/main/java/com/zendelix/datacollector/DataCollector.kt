/*
 * Turns GPS fixes into running recording statistics and pushes them to the registered
 * RouteStateListener objects. load asks for GPS updates on the main looper and starts a
 * once-a-second watchdog that reports a lost or regained signal and re-emits the statistics; close
 * stops both. startRecording, pauseRecording, stopRecording and restore move the RecordingState,
 * and setState mirrors each change into config.tracking and tells the listeners. While recording,
 * each fix is folded by accumulate into a new copy of the immutable DataCollectorBundle, and
 * emitData then recomputes the time-based fields and sends the result out.
 */
package com.zendelix.datacollector

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import location.LocationState
import location.TrackRecorderStates.RecordingState
import location.TrackRecorderStates.RouteStateListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Collects GPS fixes and computes the recording statistics ([DataCollectorBundle]) while a
 * recording is started. Fixes are listened to from [load] until [close].
 */
class DataCollector(private val context: Context, private val config: LocationState) : LocationListener {
    /**
     * A copy-on-write list lets a listener add or remove listeners while a forEach dispatch is
     * still walking its snapshot.
     */
    private val listeners = CopyOnWriteArrayList<RouteStateListener>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when the service is not a LocationManager; every use goes through a safe call, so no
     * updates are requested and the provider reads as disabled.
     */
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    /**
     * The previous fix of the current stretch. It is cleared on a fresh start and on pause, so
     * distance is never drawn across a pause.
     */
    private var lastLocation: Location? = null
    /**
     * Altitude baseline for ascent and descent. It only moves once the change reaches
     * ALTITUDE_THRESHOLD; NaN means there is no baseline yet.
     */
    private var lastAltitude = Double.NaN
    /**
     * Wall-clock start of the recording; recorded time is now minus this value and includes
     * pauses.
     */
    private var startTimestamp = 0L
    /**
     * Time of the latest fix, or of the last start; the watchdog measures the GPS timeout from
     * here.
     */
    private var lastFixTime = 0L
    /**
     * The signal state last reported by the watchdog, so that it only notifies listeners when the
     * state flips.
     */
    private var gpsMissing = false

    var state: RecordingState = RecordingState.STOPPED
        private set
    var dataBundle = DataCollectorBundle()
        private set
    val isRecording: Boolean get() = state == RecordingState.STARTED

    /**
     * Runs every 1000 ms until close removes it. Example: recording with the last fix 16 000 ms
     * ago, which exceeds 15 000 ms, so missing becomes true; if the last report was false,
     * listeners get (true, provider enabled).
     */
    private val gpsWatch = object : Runnable {
        override fun run() {
            val missing = state == RecordingState.STARTED && System.currentTimeMillis() - lastFixTime > GPS_TIMEOUT_MS
            if (missing != gpsMissing) {
                gpsMissing = missing
                val enabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
                listeners.forEach { it.onGPSSignalStateChanged(missing, enabled) }
            }
            // Emitting while paused lets listeners watch the paused time grow even though no fixes
            // are counted.
            if (state != RecordingState.STOPPED) emitData()
            handler.postDelayed(this, 1000)
        }
    }

    fun addListener(listener: RouteStateListener) {
        // Ignoring duplicates means a listener added twice still gets each event once.
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: RouteStateListener) {
        listeners.remove(listener)
    }

    @SuppressLint("MissingPermission")
    fun load() {
        try {
            // Asks for at most one fix per 1000 ms with no minimum distance, delivered on the main
            // looper. A refused request leaves the collector running without fixes.
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // without location permission no fixes arrive; the recording screen asks for it first
        } catch (e: IllegalArgumentException) {
            // device without GPS provider
        }
        // The watchdog starts even when the request failed, so a recording still reports the
        // missing signal once the timeout passes.
        handler.post(gpsWatch)
    }

    fun close() {
        locationManager?.removeUpdates(this)
        handler.removeCallbacks(gpsWatch)
    }

    /**
     * From STOPPED the statistics start afresh; from PAUSED the pause length is added. Example:
     * paused at t=10 000 and resumed at t=40 000 adds 30 000 ms. coerceAtLeast(0) keeps a clock
     * that jumped back from lowering the total.
     */
    fun startRecording() {
        val now = System.currentTimeMillis()
        when (state) {
            RecordingState.STARTED -> return
            RecordingState.STOPPED -> {
                dataBundle = DataCollectorBundle()
                lastLocation = null
                lastAltitude = Double.NaN
                startTimestamp = now
            }
            RecordingState.PAUSED -> dataBundle = dataBundle.copy(
                pausedMilliseconds = dataBundle.pausedMilliseconds + (now - dataBundle.lastPauseTimestamp).coerceAtLeast(0)
            )
        }
        // Gives the GPS a full timeout from the start before the watchdog reports it missing.
        lastFixTime = now
        setState(RecordingState.STARTED)
    }

    fun pauseRecording() {
        if (state != RecordingState.STARTED) return
        // Dropping lastLocation means the first fix after resuming is not joined by a distance to
        // the last fix before the pause.
        dataBundle = dataBundle.copy(lastPauseTimestamp = System.currentTimeMillis())
        lastLocation = null
        setState(RecordingState.PAUSED)
    }

    fun stopRecording() {
        if (state == RecordingState.STOPPED) return
        // The final emit must run before the state changes, because emitData does nothing once
        // stopped.
        emitData()
        setState(RecordingState.STOPPED)
    }

    /** Continues a recording from saved statistics and locations, e.g. after the process died. */
    fun restore(data: DataCollectorBundle, locations: List<Location>, state: RecordingState) {
        val now = System.currentTimeMillis()
        // A paused state saved without a pause time is treated as paused from now.
        dataBundle = if (state == RecordingState.PAUSED && data.lastPauseTimestamp == 0L) data.copy(lastPauseTimestamp = now) else data
        // Back-dating the start continues the clock. Example: a saved recordedMilliseconds of 600
        // 000 puts the start 600 000 ms ago, so the next emit reports about 600 000 ms.
        startTimestamp = now - data.recordedMilliseconds
        lastLocation = null
        lastAltitude = data.currentAltitude
        // With no saved distance and at least two locations, the statistics are rebuilt by
        // replaying every location; otherwise only the last location is kept, so the next live fix
        // continues the track.
        if (data.totalDistance == 0.0 && locations.size > 1) {
            locations.forEach { accumulate(it) }
        } else {
            lastLocation = locations.lastOrNull()
        }
        setState(state)
    }

    private fun setState(newState: RecordingState) {
        val previous = state
        state = newState
        // tracking is true only while STARTED and is written even when the state is unchanged;
        // listeners hear only real changes.
        config.tracking = newState == RecordingState.STARTED
        if (previous != newState) listeners.forEach { it.onStateChanged(previous, newState) }
    }

    private fun emitData() {
        if (state == RecordingState.STOPPED) return
        val now = System.currentTimeMillis()
        val recorded = (now - startTimestamp).coerceAtLeast(0)
        // paused includes a pause still under way. The stored bundle keeps only finished pauses,
        // so startRecording can add the current one exactly once.
        val paused = dataBundle.pausedMilliseconds + if (state == RecordingState.PAUSED) now - dataBundle.lastPauseTimestamp else 0
        // At least 1 ms avoids dividing by zero. Example: 1200 m with 900 000 ms recorded and 300
        // 000 ms paused gives 600 000 ms tracked and an average of 1200 * 1000 / 600 000 = 2 m/s.
        val tracked = (recorded - paused).coerceAtLeast(1)
        dataBundle = dataBundle.copy(recordedMilliseconds = recorded, totalAverageSpeed = dataBundle.totalDistance * 1000 / tracked)
        val data = dataBundle.copy(pausedMilliseconds = paused)
        listeners.forEach { it.onDataUpdated(data) }
    }

    private fun accumulate(location: Location) {
        val previous = lastLocation
        var b = dataBundle
        // Uses the fix's own speed if it has one, else distance over elapsed time, else 0.
        // Example: 25 m in 5000 ms gives 25 * 1000 / 5000 = 5 m/s.
        val speed = if (location.hasSpeed()) location.speed.toDouble()
        else if (previous != null && location.time > previous.time) location.distanceTo(previous) * 1000.0 / (location.time - previous.time) else 0.0
        if (previous != null) {
            val distance = location.distanceTo(previous).toDouble()
            val dt = (location.time - previous.time).coerceAtLeast(0)
            // Only intervals at 0.5 m/s or more count as moving time, and averageSpeed divides
            // distance by that time, so standing still does not lower it. Acceleration is the
            // speed change per second.
            val moving = speed >= MOVING_SPEED
            val moved = b.movedMilliseconds + if (moving) dt else 0
            b = b.copy(
                totalDistance = b.totalDistance + distance,
                movedMilliseconds = moved,
                averageSpeed = if (moved > 0) (b.totalDistance + distance) * 1000 / moved else 0.0,
                acceleration = if (dt > 0) (speed - b.currentSpeed) * 1000 / dt else 0.0,
            )
        }
        if (location.hasAltitude()) {
            val altitude = location.altitude
            if (!lastAltitude.isNaN() && previous != null) {
                val diff = altitude - lastAltitude
                val dt = (location.time - previous.time).coerceAtLeast(1)
                val stepDiff = if (previous.hasAltitude()) altitude - previous.altitude else diff
                // Climb is per minute, measured against the previous fix and not the baseline.
                // Example: 2 m in 4000 ms gives 2 * 60 000 / 4000 = 30 m/min.
                b = b.copy(climbRate = stepDiff * 60000 / dt)
                // small changes are GPS noise; they are collected until they exceed the threshold
                if (kotlin.math.abs(diff) >= ALTITUDE_THRESHOLD) {
                    // Example: baseline 100 m, then fixes at 101, 102 and 103.5 m. Only 103.5
                    // reaches the 3 m threshold, so ascent grows by 3.5 m and the baseline becomes
                    // 103.5. Descent is kept positive by subtracting the negative difference.
                    b = if (diff > 0) b.copy(totalAscent = b.totalAscent + diff) else b.copy(totalDescent = b.totalDescent - diff)
                    lastAltitude = altitude
                }
            } else {
                // With no previous fix, as after a pause, the baseline restarts here, so height
                // changed during a pause is not counted as ascent.
                lastAltitude = altitude
            }
            // Minimum and maximum take the first altitude because a fresh bundle holds NaN.
            b = b.copy(
                currentAltitude = altitude,
                minAltitude = if (b.minAltitude.isNaN()) altitude else minOf(b.minAltitude, altitude),
                maxAltitude = if (b.maxAltitude.isNaN()) altitude else maxOf(b.maxAltitude, altitude),
            )
        }
        // Accuracy is -1 without a value. Signal strength is 3 up to 10 m, 2 up to 30 m, 1 beyond
        // that and 0 without accuracy. Bearing keeps its old value when the fix has none.
        dataBundle = b.copy(
            latitude = location.latitude,
            longitude = location.longitude,
            currentSpeed = speed,
            maxSpeed = maxOf(b.maxSpeed, speed),
            bearing = if (location.hasBearing()) location.bearing.toDouble() else b.bearing,
            gpsAccuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0,
            gpsSignalStrength = if (!location.hasAccuracy()) 0 else if (location.accuracy <= 10) 3 else if (location.accuracy <= 30) 2 else 1,
        )
        lastLocation = location
    }

    override fun onLocationChanged(location: Location) {
        // Every fix is published and refreshes lastFixTime even when not recording, so the
        // watchdog sees a signal while paused.
        config.lastLocation?.postValue(location)
        lastFixTime = System.currentTimeMillis()
        if (state != RecordingState.STARTED) return
        // A fresh bundle starts with isLowSpeed set to true, so the first fix at or above 2 m/s
        // reports the crossing to false.
        val wasLowSpeed = dataBundle.isLowSpeed
        accumulate(location)
        val lowSpeed = dataBundle.currentSpeed < LOW_SPEED
        dataBundle = dataBundle.copy(isLowSpeed = lowSpeed)
        // Listeners get the raw fix first, then the statistics, then any crossing of the speed
        // threshold.
        listeners.forEach { it.onLocationsUpdated(listOf(location)) }
        emitData()
        if (lowSpeed != wasLowSpeed) listeners.forEach { it.onTrackingThresholdCrossed(lowSpeed) }
    }

    /** Feeds a position as if it came from the GPS, e.g. simulated positions in debug builds. */
    fun onChanged(location: Location) = onLocationChanged(location)

    override fun onProviderEnabled(provider: String) {
        // Enabling keeps the current missing state, while disabling always reports the signal as
        // missing.
        listeners.forEach { it.onGPSSignalStateChanged(gpsMissing, true) }
    }

    override fun onProviderDisabled(provider: String) {
        listeners.forEach { it.onGPSSignalStateChanged(true, false) }
    }

    private companion object {
        /**
         * Units: the timeout is in ms, both speeds are in m/s and the altitude threshold is in
         * metres.
         */
        const val GPS_TIMEOUT_MS = 15_000L
        const val MOVING_SPEED = 0.5
        const val LOW_SPEED = 2.0
        const val ALTITUDE_THRESHOLD = 3.0
    }
}
