/*
 * Opens a tour page by link and taps its GPX export menu item twice. As a guest, the tap must
 * bring up the login dialog without starting an export. After signing in, it must start a share
 * chooser. The file written to the cache's gpx folder is checked for its XML header, the tour name
 * and four track points.
 */
package app.shell

import app.live.UserProfileLoader
import com.zendelix.sdk.signInWithSyncedProfile
import android.content.Intent
import app.fragments.OoiDetailsFragment
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.tapPageMenuItem
import com.zendelix.gozo.R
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
        // The page counts as ready only once its detailed tour has loaded.
        idleUntil(100) { page = allFragments(activity.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().firstOrNull(); page?.detailed != null }
        assertTrue(tapPageMenuItem(page!!, R.id.ooi_menu_export_gpx))
        idleUntil(100) { allFragments(activity.supportFragmentManager).any { it.tag == "tag_login_dialog" } }
        // No GpxExportTask fragment exists, so the export did not start for the guest.
        assertTrue(allFragments(activity.supportFragmentManager).none { it is GpxExportTask })

        // Dismissing every dialog fragment clears the login prompt before signing in.
        allFragments(activity.supportFragmentManager).filterIsInstance<androidx.fragment.app.DialogFragment>().forEach { it.dismiss() }
        signInWithSyncedProfile(app)
        // Waits until UserProfileLoader holds the signed-in profile before tapping again.
        idleUntil { UserProfileLoader.getInstance(app).value != null }
        assertTrue(tapPageMenuItem(page!!, R.id.ooi_menu_export_gpx))
        var shared: Intent? = null
        // shared keeps the first chooser found; other started activities are consumed and skipped.
        idleUntil(100) { shared = shared ?: shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }; shared != null }

        assertNotNull(shared)
        // The file is named after the tour title and sits in a gpx folder in the cache.
        val gpx = File(File(activity.cacheDir, "gpx"), "Lake Loop.gpx").readText()
        assertTrue(gpx, gpx.startsWith("<?xml") && gpx.contains("<name>Lake Loop</name>"))
        // Four trkpt elements mean the exported track has four points.
        assertEquals(4, Regex("<trkpt ").findAll(gpx).count())
    }
}
