package app.navigation

import android.app.NotificationManager
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.fragments.TrackRecorderFragment2
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.recordingFromTourMenu
import com.zendelix.showcase.saveScreenshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class, qualifiers = "w411dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        // The navigation card at the top shows the next crossing with the remaining distance and time beside it, each on one
        // line, and is as tall as that content; no map button lies over another or under the card.
        val card = activity.findViewById<ViewGroup>(R.id.navigation_view)
        idleUntil { card.isShown && card.alpha == 1f }
        saveScreenshot(activity.window.decorView, "navigating")
        val crossing = rectOf(card.findViewById(R.id.route_course_crossing_view))
        for (id in listOf(R.id.remaining_distance, R.id.remaining_time)) {
            val text = card.findViewById<TextView>(id)
            assertEquals(text.text.toString(), 1, text.lineCount)
            assertTrue(text.text.toString(), rectOf(text).left >= crossing.right)
        }
        assertEquals(card.getChildAt(0).height + card.paddingTop + card.paddingBottom, card.height)
        val buttons = listOf(R.id.button_compass, R.id.button_location, R.id.button_additional_map_options, R.id.button_map_layer_filter_options, R.id.button_map_layer_selection)
            .map { activity.findViewById<View>(it) }
        assertTrue(buttons.all { it.isShown })
        val rects = buttons.map { rectOf(it) } + rectOf(card)
        rects.forEachIndexed { i, a -> rects.drop(i + 1).forEach { b -> assertFalse("$a over $b", Rect.intersects(a, b)) } }
    }

    private fun rectOf(view: View) = Rect().also { view.getGlobalVisibleRect(it) }
}
