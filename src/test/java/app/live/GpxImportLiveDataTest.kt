package app.live

import android.app.Application
import android.net.Uri
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.ToursRepository.GPXImport.Error
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.pointAtStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GpxImportLiveDataTest {

    private val server = ContentServer()
    private val app = RuntimeEnvironment.getApplication()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    private fun importError(name: String, content: String): Error? {
        // Each call writes a new file under the given name and imports it by its file Uri.
        val import = GpxImportLiveData(app, Uri.fromFile(File(app.cacheDir, name).apply { writeText(content) }), false)
        import.register()
        idleUntil(100) { import.isValueSet() }
        // A null error means the import succeeded.
        return import.value!!.error
    }

    @Test
    fun anEmptyFileOrAGuestIsRefusedAndASignedInUserGetsTheTour() {
        pointAtStandIn(app, server)
        val walk = """<gpx><trk><trkseg><trkpt lat="47.25" lon="10.50"/><trkpt lat="47.26" lon="10.51"/></trkseg></trk></gpx>"""

        // No one is signed in yet, so the empty file's INVALID_FILE wins over the missing login.
        assertEquals(Error.INVALID_FILE, importError("empty.gpx", ""))
        assertEquals(Error.NOT_LOGGED_IN, importError("walk.gpx", walk))

        // A new file name is used below so the signed-in import gets its own file.
        OAX(app).communityX().user().login("demo@example.invalid", "demo-pass").sync()
        assertEquals(null, importError("walk2.gpx", walk))
    }
}
