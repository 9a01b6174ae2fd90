package app.fragments

import org.junit.Assert.assertTrue
import com.zendelix.showcase.signInAsPayingDemoUser
import android.os.Looper
import android.view.View
import app.action2.ActionRequest
import app.action2.KnowledgePageSliderDialogFragment
import com.zendelix.gozo.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.map.MapFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ReachabilityGateTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theReachabilityMapItemShowsItsPaywallPageToAUserWithoutProAndItsPageToAProUser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment

        map.onAdditionalFabItemClick(R.id.map_reachability, View(activity))
        var page: KnowledgePageSliderDialogFragment? = null
        repeat(50) { if (page == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(50); page = activity.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentByTag("dialog_knowledge_pages") } as KnowledgePageSliderDialogFragment? } }

        val configs = page!!.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")
        assertEquals(listOf("reachability"), configs!!.map { it.target })
        assertFalse(activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is ReachabilityFragment)
        page!!.dismiss()

        signInAsPayingDemoUser((RuntimeEnvironment.getApplication() as StandInServerApplication), 1)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val mapAgain = again.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        mapAgain.onAdditionalFabItemClick(R.id.map_reachability, View(again))
        var screen: ReachabilityFragment? = null
        repeat(50) { if (screen == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(50); screen = again.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? ReachabilityFragment } }
        assertTrue(screen!!.requireView().findViewById<View>(R.id.reachability_active).isShown)
    }
}
