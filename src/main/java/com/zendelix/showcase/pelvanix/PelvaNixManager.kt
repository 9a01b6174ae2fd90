/*
 * Turns observed location fixes into throttled beacon messages and sends them, holding a partial
 * wake lock while each send runs. onChanged filters each fix, builds a message with createMessage,
 * enqueues it, and calls sendLocation. sendLocation launches a coroutine on oax that sends through
 * the LocationQueue, notifies the sent listeners, and starts the service's stop action once stopAt
 * has passed. activate and deactivate flip isActive for state listeners, and deactivate also sends
 * one final message with no location. lastSentAt, stopAt and the listener lists are state shared
 * between these paths. A single shared instance comes from the companion's SingletonHolder.
 */
package com.zendelix.showcase.pelvanix

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import android.text.format.DateUtils.MINUTE_IN_MILLIS
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.display.SingletonHolder
import app.extensions.toApiLocation
import app.shell.AppLogger
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.utils.TimestampUtils.iso8601Timestamp
import com.zendelix.showcase.OAApplication
import kotlinx.coroutines.launch
import buddy.beacon.LocationQueue
import kotlin.math.max

class PelvaNixManager(
    context: Context,
) : Observer<Location> {

    interface BeaconSentListener {
        fun onBeaconSent(lastBeaconSentAt: Long)
    }

    interface BeaconStateListener {
        fun onActiveChanged(active: Boolean)
    }

    private val appContext = context.applicationContext

    private val listeners = mutableListOf<BeaconSentListener>()
    private val stateListeners = mutableListOf<BeaconStateListener>()

    private val oax = OAX(context)

    /**
     * Every use goes through a safe call, so a null queue turns enqueue and send into no-ops and
     * makes getIntervalMillis return 0.
     */
    private var queue: LocationQueue? = LocationQueue(oax)

    /**
     * Wall-clock time of the last accepted fix; 0 means no fix has been accepted yet, which
     * selects the first-fix path in onChanged.
     */
    private var lastSentAt: Long = 0
    private var batteryManager: BatteryManager? = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?

    var isActive: Boolean = false
        private set
    /**
     * Compared against System.currentTimeMillis() in sendLocation, so it acts as an absolute time
     * in milliseconds, whatever the setter's parameter name says.
     */
    private var stopAt: Long? = null

    fun setStopAt(intervalInMillis: Long?) {
        this.stopAt = intervalInMillis
    }

    fun getStopAt(): Long? {
        return stopAt
    }

    private fun cancelOaxRequests() {
        oax.cancel()
    }

    /**
     * The next expected time is now for the last message, otherwise now plus the larger of the
     * lifecycle minimum and 2000 ms in fast mode or 60000 ms otherwise; e.g. a minimum of 10000 ms
     * with fast mode off gives now plus 60000. A null location leaves point and accuracy null, and
     * a fix without speed reports 0.0.
     */
    fun createMessage(location: Location?, lastMessage: Boolean = false): PelvaNixMessage {
        return PelvaNixMessage.builder()
            .point(location?.toApiLocation())
            .accuracy(location?.accuracy?.toDouble())
            .deviceInfo(oax.pelvaNix().createDeviceInfo())
            .batteryPercent(batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .speed(if (location?.hasSpeed() == true) location.speed.toDouble() else 0.0)
            .messageDateTime(iso8601Timestamp(System.currentTimeMillis()))
            .expectNextDateTime(if (lastMessage) iso8601Timestamp(System.currentTimeMillis())
            else iso8601Timestamp(System.currentTimeMillis() + max(PelvaNixLifecycle(appContext).getMinIntervalMillis(),
                if ((OAApplication.getAppConfig(appContext)?.isFastBeaconInterval() == true)) MINUTE_IN_MILLIS / 30 else MINUTE_IN_MILLIS)))
            .build()
    }

    fun getIntervalMillis(): Long {
        return queue?.lastSendTime ?: 0
    }

    override fun onChanged(location: Location) {
        if (location == null) return
        val message = createMessage(location)

        if (lastSentAt == 0L) {
            // First fix: skip locations that are stale or too inaccurate
            val elapsed = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
            // Converts the fix's age from nanoseconds to milliseconds; a fix taken 90 s ago gives
            // 90000, which exceeds one minute and is skipped.
            val ageMillis = elapsed / 1000000
            // A rejected first fix leaves lastSentAt at 0, so the next fix goes through the same
            // check.
            if (ageMillis > MINUTE_IN_MILLIS || location.accuracy > 250) {
                return
            }
            queue?.enqueue(message)
            sendLocation(message)
            // Marked as sent when the send starts, not when it succeeds.
            lastSentAt = System.currentTimeMillis()
        } else {
            val enqueuedAt = System.currentTimeMillis()
            val delta = enqueuedAt - lastSentAt
            // Only a gap strictly larger than the threshold passes; with a 5000 ms minimum in fast
            // mode, a fix arriving 4000 ms after the last one is dropped and lastSentAt is left
            // unchanged.
            if (delta > max(PelvaNixLifecycle(appContext).getMinIntervalMillis(),
                    if ((OAApplication.getAppConfig(appContext)?.isFastBeaconInterval() == true)) MINUTE_IN_MILLIS / 30 else MINUTE_IN_MILLIS)
            ) {
                queue?.enqueue(message)
                sendLocation(message)
                lastSentAt = enqueuedAt
            }
        }
    }

    fun addListener(listener: BeaconSentListener) {
        // Duplicates, judged by equality, are ignored, so each listener is called once per send.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun sendLocation(message: PelvaNixMessage?, isLast: Boolean = false) {
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock: PowerManager.WakeLock =
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OAapp::BBSendingWakelock")
        // The timeout lets the lock release itself if the send hangs, which is why the release at
        // the end checks isHeld first.
        wakeLock.acquire(30000L /*30 seconds*/)

        oax.launch {
            val result = queue?.sendNewPosition(message, isLast)

            if (result != null && result.isSuccess) {
                AppLogger.log("locationQueue sending result ${result.getOrNull()}")
            } else {
                AppLogger.log("locationQueue sending error ${result?.exceptionOrNull()?.message ?: "unknown"}")
            }

            // After the final message, outstanding oax requests are cancelled.
            if (isLast) {
                cancelOaxRequests()
            }

            // Listeners are notified whether or not the send succeeded.
            dispatchLastBeacon()

            // Checked after every send, so the stop request goes out with the first send
            // completing at or after stopAt.
            stopAt?.also {
                if (it <= System.currentTimeMillis()) {
                    Intent(appContext, PelvaNixService::class.java).also { intent ->
                        intent.action = "action_beacon_stop"
                        ContextCompat.startForegroundService(appContext, intent)
                    }
                }
            }
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }

    /**
     * Only changes the flag and informs state listeners; it does not subscribe to location
     * updates.
     */
    fun activate() {
        isActive = true
        notifyStateListeners()
    }

    fun deactivate() {
        isActive = false
        notifyStateListeners()
        // The final message has no location and isLast set, so its expected next time is the send
        // time itself.
        sendLocation(null, true)
        listeners.clear()
    }

    fun removeListener(listener: BeaconSentListener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    private fun notifyStateListeners() {
        for (listener in stateListeners) {
            listener.onActiveChanged(isActive)
        }
    }

    private fun dispatchLastBeacon() {
        // Listeners receive the time of the queue's last successful send.
        val interval = getIntervalMillis()
        for (listener in listeners) {
            listener.onBeaconSent(interval)
        }
    }

    /**
     * The companion supplies the shared instance, built from a Context through the constructor
     * reference.
     */
    companion object : SingletonHolder<PelvaNixManager, Context>(::PelvaNixManager)
}
