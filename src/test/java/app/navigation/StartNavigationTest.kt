package app.navigation

import android.app.NotificationManager
import app.fragments.TrackRecorderFragment2
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.recordingFromTourMenu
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

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class StartNavigationTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun navigationAlongATourStartsTheRecorderOnItsRouteWithTheNavigationNotification() {
        val (activity, service) = recordingFromTourMenu(app, R.id.ooi_menu_start_navigation)
        // The fix is matched to the route in the background; the match posts the navigation notification.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.getNotification(10) != null }

        assertEquals("2001", service.templateId)
        assertEquals(1, allFragments(activity.supportFragmentManager).filterIsInstance<TrackRecorderFragment2>().size)
        assertNotNull(notifications.getNotification(10))
        // The device's speech engine answers that it is ready, as a device's does; the navigation has spoken its announcements.
        val speech = shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()!!)
        speech.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        assertTrue(speech.spokenTextList.toString(), speech.spokenTextList.isNotEmpty())
    }
}
