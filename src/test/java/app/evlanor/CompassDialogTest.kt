package app.evlanor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.answerPermissionRequest
import com.zendelix.showcase.feedGpsFixes
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.saveScreenshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompassDialogTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theCompassSheetAsksForLocationThenShowsThePositionInItsGridsAndSharesIt() {
        val application = RuntimeEnvironment.getApplication() as StandInServerApplication
        val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).apply { setLocationEnabled(true); setProviderEnabled(LocationManager.GPS_PROVIDER, true) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        var ready: MapBoxFragment.MapInteraction? = null
        map.runWithMapBox { ready = it }
        idleUntil(100) { ready != null }

        // The start asks for notifications; the user answers (a device lets an app ask for one set at a time).
        answerPermissionRequest(activity, allow = false)
        map.requireView().findViewById<View>(R.id.button_compass).performClick()
        idleUntil(100) { allFragments(activity.supportFragmentManager).any { it is CompassDialog && it.view != null } }
        val compass = allFragments(activity.supportFragmentManager).filterIsInstance<CompassDialog>().single()
        compass.onOrientationChanged(90, 0f, 0f, 3)
        assertEquals(-90f, compass.requireView().findViewById<View>(R.id.compass_rotate_layout).rotation)
        assertEquals("E", compass.requireView().findViewById<TextView>(R.id.compass_degree_label).text.toString())

        // The sheet asks for the location; the user allows the request the device shows (the map's, when the map asked
        // first as the splash closed: the location then starts for the sheet too), then the device gives its fixes.
        answerPermissionRequest(activity, allow = true)
        feedGpsFixes(application, System.currentTimeMillis(), 0..0)
        val coordinates = compass.requireView().findViewById<TextView>(R.id.location_coordinates)
        idleUntil { coordinates.text.contains("CH1903+") }
        assertTrue(coordinates.text.toString(), listOf("UTM 32T 652049 5207105", "CH1903+", "BNG").all { coordinates.text.contains(it) })
        // The address of the place the device is at (the stand-in names the nearest of its places) shows above them.
        val address = compass.requireView().findViewById<TextView>(R.id.location_address)
        idleUntil { address.isShown }
        assertEquals("Waymark Cross", address.text.toString().trim())
        saveScreenshot((compass.requireView() as android.view.ViewGroup).getChildAt(0), "compass")

        compass.requireView().findViewById<View>(R.id.location_btn_share).performClick()
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("UTM 32T 652049 5207105"))
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Waymark Cross\n"))
    }
}
