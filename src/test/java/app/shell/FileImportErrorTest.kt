package app.shell

import android.content.Intent
import android.net.Uri
import app.fragments.OoiDetailsFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class FileImportErrorTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aFileThatIsNotGpxShowsTheNotLoadedMessage() {
        OAX(app).communityX().user().login("demo@example.invalid", "demo-pass").sync()
        val file = File(app.cacheDir, "notes.gpx").apply { writeText("shopping list: bread, milk") }
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
        val notLoaded = app.getString(R.string.error_file_not_loaded)

        idleUntil(100) { ShadowToast.showedToast(notLoaded) || ShadowToast.showedToast(app.getString(R.string.error_unknown)) }
        assertTrue(ShadowToast.shownToastCount().toString() + " " + ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(notLoaded))
        assertTrue(allFragments(activity.supportFragmentManager).none { it is OoiDetailsFragment })
    }
}
