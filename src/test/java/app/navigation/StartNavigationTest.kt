package app.navigation

import android.os.Looper
import app.action2.ActionRequest
import app.action2.KnowledgePageSliderDialogFragment
import app.action2.OoiAction
import app.fragments.TrackRecorderFragment2
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class StartNavigationTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun navigationAlongATourIsOfferedAndAsksAGuestToLogInFirst() {
        val activity = mainActivityOpening("gozo://tour/2001")
        val page = loadedDetailsPage(activity)
        val tour = page!!.detailed!!

        assertTrue(OoiAction.START_NAVIGATION.isAvailable(activity, tour))
        OoiAction.START_NAVIGATION.execute(page!!, tour, null)
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(20) } }

        val tutorial = allFragments(activity.supportFragmentManager).filterIsInstance<KnowledgePageSliderDialogFragment>().single()
        @Suppress("DEPRECATION")
        val config = tutorial.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!.single()
        assertEquals("navigation_tutorial_page_3", config.target)
        assertEquals(ActionRequest.Action.LOGIN, config.action)
        assertTrue(allFragments(activity.supportFragmentManager).none { it is TrackRecorderFragment2 })
    }
}
