package com.zendelix.showcase.map

import com.zendelix.showcase.signInAsPayingDemoUser
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.action2.ActionRequest
import app.action2.KnowledgePageSliderDialogFragment
import com.zendelix.gozo.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class SkylineGateTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    private fun dialog(manager: FragmentManager, tag: String): Fragment? =
        manager.findFragmentByTag(tag) ?: manager.fragments.firstNotNullOfOrNull { dialog(it.childFragmentManager, tag) }

    @Test
    fun withoutASubscriptionSkylineShowsItsOfferPagesAndWithOneItStarts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        while (shadowOf(activity).nextStartedActivity != null) Unit

        map.checkSkylineAccess()
        var offer: KnowledgePageSliderDialogFragment? = null
        repeat(100) { if (offer == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(50); offer = dialog(activity.supportFragmentManager, "dialog_knowledge_pages") as? KnowledgePageSliderDialogFragment } }

        val pages = offer!!.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!
        assertEquals(listOf("skyline", "skyline_offline"), pages.map { it.target })
        assertNull(shadowOf(activity).nextStartedActivity)
        offer!!.dismiss()

        signInAsPayingDemoUser((RuntimeEnvironment.getApplication() as StandInServerApplication), 1)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val mapAgain = again.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        mapAgain.checkSkylineAccess()
        var onboarding: KnowledgePageSliderDialogFragment? = null
        repeat(50) { if (onboarding == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(50); onboarding = dialog(again.supportFragmentManager, "dialog_skyline_onboarding") as? KnowledgePageSliderDialogFragment } }
        mapAgain.onOpenRequested(onboarding!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(com.zendelix.skyline.main.VEMainActivity::class.java.name, shadowOf(again).nextStartedActivity?.component?.className)
    }
}
