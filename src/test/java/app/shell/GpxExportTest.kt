package app.shell

import android.content.Intent
import app.action2.OoiAction
import app.fragments.OoiDetailsFragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class GpxExportTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aGuestIsAskedToLogInAndASignedInUserSharesTheTourAsAGpxFile() {
        val activity = mainActivityOpening("gozo://tour/2001")
        var page: OoiDetailsFragment? = null
        idleUntil(100) { page = allFragments(activity.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().firstOrNull(); page?.detailed != null }
        val tour = page!!.detailed!!

        assertTrue(OoiAction.EXPORT_GPX.isAvailable(activity, tour))
        OoiAction.EXPORT_GPX.execute(page!!, tour, null)
        idleUntil(100) { allFragments(activity.supportFragmentManager).any { it.tag == "tag_login_dialog" } }
        assertTrue(allFragments(activity.supportFragmentManager).none { it is GpxExportTask })

        OAX(app).communityX().user().login("demo@example.invalid", "demo-pass").sync()
        GpxExportTask.newInstance(tour).show(activity.supportFragmentManager, "gpx")
        var shared: Intent? = null
        idleUntil(100) { shared = shared ?: shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }; shared != null }

        assertNotNull(shared)
        val gpx = File(File(activity.cacheDir, "gpx"), "Lake Loop.gpx").readText()
        assertTrue(gpx, gpx.startsWith("<?xml") && gpx.contains("<name>Lake Loop</name>"))
        assertEquals(4, Regex("<trkpt ").findAll(gpx).count())
    }
}
