package app.evlanor

import android.view.View
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class CompassDialogTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theCompassButtonOpensTheSheetWhichTurnsWithTheBearing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        var ready: MapBoxFragment.MapInteraction? = null
        map.runWithMapBox { ready = it }
        idleUntil(100) { ready != null }

        map.requireView().findViewById<View>(R.id.button_compass).performClick()
        idleUntil(100) { allFragments(activity.supportFragmentManager).any { it is CompassDialog && it.view != null } }

        val compass = allFragments(activity.supportFragmentManager).filterIsInstance<CompassDialog>().single()
        compass.onOrientationChanged(90, 0f, 0f, 3)
        assertEquals(-90f, compass.requireView().findViewById<View>(R.id.compass_rotate_layout).rotation)
        assertEquals("E", compass.requireView().findViewById<TextView>(R.id.compass_degree_label).text.toString())
    }
}
