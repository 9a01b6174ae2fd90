package app.fragments

import android.os.Looper
import app.action2.ActionRequest
import app.action2.KnowledgePageSliderDialogFragment
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.StandInServerApplication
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
class UserStatsLinkTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theTrackStatsLinkAsksAGuestToLogInInsteadOfShowingStatistics() {
        val activity = mainActivityOpening("gozo://trackstats")
        var pages: List<KnowledgePageSliderDialogFragment> = emptyList()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            pages = allFragments(activity.supportFragmentManager).filterIsInstance<KnowledgePageSliderDialogFragment>()
            if (pages.isEmpty()) Thread.sleep(50)
        }

        @Suppress("DEPRECATION")
        val config = pages.single().requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!.single()
        assertEquals("my_statistics", config.target)
        assertEquals(ActionRequest.Action.LOGIN, config.action)
        assertTrue(allFragments(activity.supportFragmentManager).none { it is UserStatsFragment })
    }
}
