package app.fragments

import android.view.ViewGroup
import android.webkit.WebView
import com.zendelix.showcase.signInAsPayingDemoUser
import android.os.Looper
import app.action2.ActionRequest
import app.action2.KnowledgePageSliderDialogFragment
import app.action2.OoiAction
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class Flight3DTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theFlyoverOfATourAsksAGuestToBecomeAMemberAndLoadsItsPageForAMember() {
        val activity = mainActivityOpening("gozo://tour/2001")
        val page = loadedDetailsPage(activity)
        val tour = page!!.detailed!!

        assertFalse(OoiAction.FLIGHT_3D.isAvailable(activity, tour))
        OoiAction.FLIGHT_3D.execute(page!!, tour, null)
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(20) } }

        val paywall = allFragments(activity.supportFragmentManager).filterIsInstance<KnowledgePageSliderDialogFragment>().single()
        @Suppress("DEPRECATION")
        val configs = paywall.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!
        assertEquals("flight_3d", configs.single().target)
        assertTrue(allFragments(activity.supportFragmentManager).none { it is OoiWebFragment })
        allFragments(activity.supportFragmentManager).filterIsInstance<androidx.fragment.app.DialogFragment>().forEach { it.dismiss() }

        signInAsPayingDemoUser((RuntimeEnvironment.getApplication() as StandInServerApplication))
        val again = mainActivityOpening("gozo://tour/2001")
        val pageAgain = loadedDetailsPage(again)!!
        OoiAction.FLIGHT_3D.execute(pageAgain, pageAgain.detailed!!, null)
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(20) } }
        val web = allFragments(again.supportFragmentManager).filterIsInstance<OoiWebFragment>().single()
        val url = shadowOf(webView(web.requireView())!!).lastLoadedUrl
        assertTrue(url, url!!.contains("2001"))
    }

    private fun webView(v: android.view.View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }
}
