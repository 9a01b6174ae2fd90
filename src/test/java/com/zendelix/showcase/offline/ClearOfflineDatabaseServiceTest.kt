/*
 * Checks ClearOfflineDatabaseService through the local broadcasts it sends. A normal start removes
 * every offline map region and reports the start at once, and it reports a finish that is not
 * cancelled only after the minimum time. A cancel, whether alone or during a running clear,
 * reports a cancelled finish. Both tests record the broadcasts they hear in one list.
 */
package com.zendelix.showcase.offline

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClearOfflineDatabaseServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Filled by the receiver from listen(); the assertions compare it with the expected order of
     * events.
     */
    private val events = mutableListOf<String>()

    private fun listen() = LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Keeps the action's last segment and, when the cancel flag is sent, appends it: a
            // cancelled finish is recorded as CLEAR_DATABASE_FINISHED:true.
            events += intent.action!!.substringAfterLast('.') + (if (intent.hasExtra("clear_database_cancelled")) ":" + intent.getBooleanExtra("clear_database_cancelled", false) else "")
        }
    }, IntentFilter("com.zendelix.offline.CLEAR_DATABASE_STARTED").apply { addAction("com.zendelix.offline.CLEAR_DATABASE_FINISHED") })

    private fun regionCount(): Int {
        // Stays -1 if the listing does not call back during the idle below or reports an error.
        var count = -1
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(regions: Array<OfflineRegion>?) { count = regions?.size ?: 0 }
            override fun onError(error: String) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        return count
    }

    @Test
    fun clearingTheOfflineDatabaseRemovesEveryRegionAndReportsTheEnd() {
        // Mapbox must be set up before OfflineManager is used.
        Mapbox.getInstance(context)
        listen()
        val definition = OfflineTilePyramidRegionDefinition("https://example.invalid/styles/summer.json",
            LatLngBounds.from(47.6, 10.3, 47.5, 10.2), 10.0, 12.0, 1f)
        // One region with empty metadata is created so that there is something to clear; idling
        // the looper lets the creation finish.
        OfflineManager.getInstance(context).createOfflineRegion(definition, ByteArray(0), object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(region: OfflineRegion) {}
            override fun onError(error: String) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, regionCount())

        // startCommand calls onStartCommand with flags 0 and start id 1.
        val service = Robolectric.buildService(ClearOfflineDatabaseService::class.java, Intent(context, ClearOfflineDatabaseService::class.java)).create().startCommand(0, 1)
        // The regions are gone right after the start, well before the finish is reported.
        assertEquals(0, regionCount())
        assertEquals(listOf("CLEAR_DATABASE_STARTED"), events)
        // Success is reported no sooner than the minimum time of 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf("CLEAR_DATABASE_STARTED", "CLEAR_DATABASE_FINISHED:false"), events)
        // Once destroyed, the service's static running flag must read false.
        service.destroy()
        assertFalse(ClearOfflineDatabaseService.isServiceRunning())
    }

    @Test
    fun theNotificationsCancelActionEndsTheClearAsCancelled() {
        Mapbox.getInstance(context)
        listen()
        // A cancel sent to a service that was not clearing reports only a cancelled finish, with
        // no start before it.
        Robolectric.buildService(ClearOfflineDatabaseService::class.java,
            Intent(context, ClearOfflineDatabaseService::class.java).putExtra("action_cancel", true)).create().startCommand(0, 1)
        assertEquals(listOf("CLEAR_DATABASE_FINISHED:true"), events)

        // A cancel that comes while the reset still runs ends that clear as cancelled; no success is reported after it.
        events.clear()
        val running = Robolectric.buildService(ClearOfflineDatabaseService::class.java).create().get()
        // Start ids 2 and 3: the clear begins, then the cancel arrives before the looper runs any
        // of its delayed work.
        running.onStartCommand(Intent(context, ClearOfflineDatabaseService::class.java), 0, 2)
        running.onStartCommand(Intent(context, ClearOfflineDatabaseService::class.java).putExtra("action_cancel", true), 0, 3)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf("CLEAR_DATABASE_STARTED", "CLEAR_DATABASE_FINISHED:true"), events)
    }
}
