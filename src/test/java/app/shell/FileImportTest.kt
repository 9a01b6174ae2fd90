/*
 * Signs in, writes a three-point GPX track to the cache, and launches MainActivity to view it as
 * if another app had opened the file. It polls until a detail page appears, checks the stored
 * route's title and geometry, and waits for the page to load the tour. It then sends a plain text
 * file through newIntent and expects the file-not-loaded toast. Polling alternates main-looper
 * idling with real sleeps.
 */
package app.shell

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.fragments.OoiDetailsFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class FileImportTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aGpxFileOpenedFromAnotherAppBecomesATourShownOnItsPage() {
        // The login finishes first, since the imported route is later loaded from the user's own
        // routes.
        OAX(app).communityX().user().login("demo@example.invalid", "demo-pass").sync()
        val file = File(app.cacheDir, "ridge.gpx").apply {
            writeText("""<?xml version="1.0"?><gpx version="1.1"><trk><name>Ridge walk</name><trkseg>
                <trkpt lat="47.2500" lon="10.5000"/><trkpt lat="47.2550" lon="10.5100"/><trkpt lat="47.2600" lon="10.5200"/></trkseg></trk></gpx>""")
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup()
        val activity = controller.get()

        var page: OoiDetailsFragment? = null
        // All 100 rounds run even after the page is found: sleeping stops once the page exists,
        // but idling continues.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            page = allFragments(activity.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().firstOrNull()
            if (page == null) Thread.sleep(50)
        }
        // page!! fails the test if no detail page appeared within the rounds.
        val args = page!!.requireArguments()
        assertEquals("Ridge walk", args.getString(OoiDetailsFragment.ARG_TITLE))
        // The id argument names the stored route, which is loaded from the repository and waited
        // for.
        val tour = RepositoryManager.instance(app).routes.load(args.getString(OoiDetailsFragment.ARG_ID)!!).sync()!!
        val line = tour.geoJson.joinedCoordinates()
        assertEquals(3, line.size)
        // Three track points become three coordinates, and the last trkpt's lon of 10.5200 is the
        // last longitude.
        assertEquals(10.52, line.last().longitude, 1e-9)
        // No import dialog is left once the page is shown.
        assertTrue(allFragments(activity.supportFragmentManager).none { it is FileImportDialogFragment })
        // The page loads the imported tour from the signed-in user's own routes and shows it.
        repeat(100) { if (page!!.detailed == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(50) } }
        assertEquals("Ridge walk", page!!.detailed!!.title)

        // A file that is not GPX, opened next from another app, is refused with the not-loaded message.
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("shopping list: bread, milk") }
        // A file delivered to the running activity through newIntent must be refused as well.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(notes)))
        // Each round sleeps only while no toast has appeared, and always idles the looper.
        repeat(100) {
            if (ShadowToast.getTextOfLatestToast() == null) Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertEquals(app.getString(R.string.error_file_not_loaded), ShadowToast.getTextOfLatestToast())
    }
}
