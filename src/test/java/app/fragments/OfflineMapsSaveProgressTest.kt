/*
 * Checks that the offline mode page shows the in-progress save text while the save service runs,
 * and drops it once the service gets the intent behind its notification's only action. The test
 * signs in, waits for the user's map configuration, and opens the page from the speed dial. It
 * then starts the service directly and replays the cancel action's saved intent as a second start
 * command to that same service.
 */
package app.fragments

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.live.UserMapConfigViewModel
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.offline.SaveOfflineService
import com.zendelix.showcase.offlineModeFromSpeedDial
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.signInAsPayingDemoUser
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The offline maps page tells of a map save while it runs, and no longer once it is cancelled. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfflineMapsSaveProgressTest {
    private val app get() = RuntimeEnvironment.getApplication() as StandInServerApplication

    /**
     * Runs after the test, whether it passed or failed, and stops the server the application
     * holds.
     */
    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aRunningSaveIsShownUntilItIsCancelledFromItsNotification() {
        signInAsPayingDemoUser(app, 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Advances the main looper by three seconds so the activity's posted start-up work runs
        // before the config is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The save is started only after the view model yields a config for this app.
        idleUntil { UserMapConfigViewModel.getInstance(app).value?.configFor(app) != null }
        offlineModeFromSpeedDial(activity)
        screenShown<OfflineModeFragment>(activity)!!
        // A lambda rather than a value, so each call searches the current view tree again; it
        // gives null while no view shows the in-progress text.
        val saving = { viewShowing(activity.window.decorView, app.getString(R.string.map_save_offline_in_progress)) }
        // Start id 1, with a box from 47.52 to 47.58 north and 10.24 to 10.32 east, since
        // LatLngBounds.from takes north, east, south, west.
        val service = Robolectric.buildService(SaveOfflineService::class.java, Intent(app, SaveOfflineService::class.java)
            .putExtra("lat_lng_bounds", LatLngBounds.from(47.58, 10.32, 47.52, 10.24))).create().startCommand(0, 1)
        // The wait also ends if the service stops itself, so a save that ends before its text
        // appears is caught by the assert below.
        idleUntil(300) { saving() != null || shadowOf(service.get()).isStoppedBySelf }
        assertTrue(saving() != null)
        // The Cancel action of the download's notification, as the user taps it.
        val cancel = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(900).actions.single().actionIntent
        // Delivers the pending intent's saved intent to the same running service as start id 2,
        // which is how the cancel reaches the save without a real tap.
        service.withIntent(shadowOf(cancel).savedIntent).startCommand(0, 2)
        idleUntil(100) { saving() == null }
        assertNull(saving())
        // Destroyed only after the assert, so the text's removal follows from the cancel command
        // alone.
        service.destroy()
    }
}
