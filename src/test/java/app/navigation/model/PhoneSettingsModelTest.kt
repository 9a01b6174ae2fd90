package app.navigation.model

import app.navigation.AnnouncementLevel
import com.google.android.gms.wearable.MessageEvent
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import com.zendelix.showcase.wear.WearListenerService
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.requests.TTSConfigRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** From the program's start: the watch's settings request, received by the app's listener service, switches the phone's voice announcements. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class PhoneSettingsModelTest {

    /**
     * A getter, so the application is looked up on each use rather than held from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    /**
     * The request id is both the event's id and the one packed into the data package; the payload
     * is the given text as bytes.
     */
    private fun fromWatch(id: Int, text: String) = object : MessageEvent {
        override fun getRequestId() = id
        override fun getPath() = TTSConfigRequest.TTS_CONFIG_REQUEST
        override fun getSourceNodeId() = "watch-1"
        // path here is the event's own getPath, so the package carries the TTS config request
        // path.
        override fun getData() = DataPackage("watch-1", path, id, text.toByteArray()).toBytes()
    }

    @Test
    fun theWatchSwitchesThePhonesVoiceAnnouncements() {
        // setup() takes the activity through creation, start and resume before the service is set
        // up.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.setupService(WearListenerService::class.java)

        // Anything but "1" mutes the announcements; "1" turns them on again.
        service.onMessageReceived(fromWatch(7, "yes"))
        assertEquals(AnnouncementLevel.NONE, TrackRecorderPreferences(app).navigationTtsMode)
        service.onMessageReceived(fromWatch(8, "1"))
        // "1" selects MORE specifically, not just any level other than NONE.
        assertEquals(AnnouncementLevel.MORE, TrackRecorderPreferences(app).navigationTtsMode)
    }
}
