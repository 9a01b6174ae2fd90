/*
 * Runs map snapshots one at a time through a single shared MapSnapshotter. enqueueSnapshot adds a
 * request to a locked list and posts a message to a main-looper handler, and each message runs one
 * processPendingRequests pass. A pass expires started requests older than 30 seconds and starts a
 * waiting one only when none is running. Completion or failure removes the request and schedules
 * the next pass after 10 ms or 1 s.
 */
package wear

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter
import java.util.LinkedList

/**
 * A queue for map snapshots that ensures only one snapshot is generated at a time.
 */
@SuppressLint("StaticFieldLeak")
object SnapshotQueue {
    private var snapshotter: MapSnapshotter? = null
    private val pendingRequests = LinkedList<SnapshotRequest>()
    /**
     * Set on the first enqueue to the application context and reused by every later pass.
     */
    private var appContext: Context? = null

    /**
     * Every message triggers a pass, whatever its code; nothing runs until a request has set
     * appContext.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper()) { message ->
        appContext?.let { processPendingRequests(it) }
        true
    }

    private class SnapshotRequest(
            val style: String,
            val bounds: LatLngBounds,
            val width: Int,
            val height: Int,
            val callback: MapSnapshotter.SnapshotReadyCallback,
            val errorCallback: MapSnapshotter.ErrorHandler
    ) {
        /**
         * A value of 0 means not yet started; startSnapshot sets it to System.nanoTime().
         */
        var startTimeNanos: Long = 0
    }

    fun enqueueSnapshot(style: String, bounds: LatLngBounds, width: Int, height: Int, context: Context, callback: MapSnapshotter.SnapshotReadyCallback, errorCallback: MapSnapshotter.ErrorHandler) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
        val request = SnapshotRequest(style, bounds, width, height, callback, errorCallback)
        synchronized(pendingRequests) {
            pendingRequests.add(request)
        }
        timeoutHandler.sendEmptyMessage(42)
    }

    private fun processPendingRequests(context: Context) {
        synchronized(pendingRequests) {
            // Check for timeout
            var requestInProgress = false
            var nextRequest: SnapshotRequest? = null
            val requestIterator = pendingRequests.iterator()
            // For unstarted entries the loop keeps overwriting nextRequest, so the last waiting
            // entry in the list, the one queued most recently, starts next.
            while (requestIterator.hasNext()) {
                val next = requestIterator.next()
                if (next.startTimeNanos > 0) {
                    // 30 * 1000000000L ns is 30 s. An expired request gets the error "timeout",
                    // and the shared snapshotter is cancelled and dropped, so the next start
                    // builds a new one.
                    if (System.nanoTime() - next.startTimeNanos > 30 * 1000000000L) {
                        next.errorCallback.onError("timeout")
                        snapshotter?.cancel()
                        snapshotter = null
                        requestIterator.remove()
                        continue
                    }
                    requestInProgress = true
                } else {
                    nextRequest = next
                }
            }

            if (!requestInProgress && nextRequest != null) {
                startSnapshot(nextRequest, context)
            }
        }
    }

    private fun startSnapshot(request: SnapshotRequest, context: Context) {
        var snapshotter = snapshotter
        // The first request, or the first one after a timeout, sets the snapshotter's size; later
        // requests change only its region and style.
        if (snapshotter == null) {
            val options = MapSnapshotter.Options(request.width, request.height)
            options.withRegion(request.bounds)
            options.withLogo(false)
            options.withStyleBuilder(Style.Builder().fromUri(request.style))
            snapshotter = MapSnapshotter(context, options)
            this.snapshotter = snapshotter
        } else {
            snapshotter.setRegion(request.bounds)
            snapshotter.setStyleUrl(request.style)
        }
        request.startTimeNanos = System.nanoTime()
        snapshotter.start({ mapSnapshot -> completeRequest(request, mapSnapshot) }, { s -> failRequest(request, s) })

        // 30100 ms falls just past the 30 s limit, so this follow-up pass finds the request
        // expired if it has not finished yet.
        timeoutHandler.sendEmptyMessageDelayed(42, 30100)
    }

    private fun completeRequest(request: SnapshotRequest, snapshot: MapSnapshot) {
        // The caller's callback runs before the request is removed, so the request still counts as
        // in progress during the callback.
        request.callback.onSnapshotReady(snapshot)
        synchronized(pendingRequests) {
            pendingRequests.remove(request)
        }
        timeoutHandler.sendEmptyMessageDelayed(42, 10)
    }

    private fun failRequest(request: SnapshotRequest, error: String) {
        request.errorCallback.onError(error)
        synchronized(pendingRequests) {
            pendingRequests.remove(request)
        }
        timeoutHandler.sendEmptyMessageDelayed(42, 1000)
    }
}
