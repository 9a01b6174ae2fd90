/*
 * Runs MainActivity twice in one test, first for a free user and then after a paying demo user
 * signs in, and each time opens reachability from the map's extra FAB item. Fragments appear only
 * after the looper runs, so each lookup polls with idle() up to 50 times and keeps the first hit.
 * The Pro half goes on to the switch, the hint's knowledge page and its Close button. It ends with
 * the stored ReachabilityPreferences flag, which it checks by reopening the page through back and
 * the FAB in the nested reopen helper. Native graphics mode is set for the screenshot taken of the
 * page.
 */
package app.fragments

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.action2.ActionRequest
import app.action2.KnowledgePageSliderDialogFragment
import app.shell.ReachabilityPreferences
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.signInAsPayingDemoUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * A free user gets the reachability offer page; a Pro user gets the reachability page, whose switch turns the
 * area on only once `ReachabilityLiveData` holds an area. Nothing in the code fills it (the SDK's only reachability
 * call takes an item's id, and no code names the item), so switching on shows the page's own error and the switch
 * stays off.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReachabilityGateTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    /**
     * Advances the main looper by 100 ms, then sleeps 50 ms of real time so that work off the main
     * thread can post its results before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(50) }

    @Test
    fun aFreeUserGetsTheOfferAndAProUserThePageWhoseSwitchNeedsAnArea() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idles past the splash duration, taken from the integer resource as seconds plus one
        // spare second; for a value of 2, this idles 3 s so the map fragment is in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        map.onAdditionalFabItemClick(R.id.map_reachability, View(activity))
        var page: KnowledgePageSliderDialogFragment? = null
        // The dialog is looked up by tag in each top-level fragment's child manager, since it is
        // not in the activity's own manager. Fifty rounds of idle() give up to about 5 s of looper
        // time.
        repeat(50) { if (page == null) idle().also { page = activity.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentByTag("dialog_knowledge_pages") } as KnowledgePageSliderDialogFragment? } }
        // The free user must get exactly one knowledge page, reachability, and the main container
        // must not switch to the reachability screen.
        assertEquals(listOf("reachability"), page!!.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!.map { it.target })
        assertFalse(activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is ReachabilityFragment)
        page!!.dismiss()

        signInAsPayingDemoUser((RuntimeEnvironment.getApplication() as StandInServerApplication), 1)
        // A second activity is built after sign-in, and all Pro checks run on it.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        (again.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment).onAdditionalFabItemClick(R.id.map_reachability, View(again))
        var screen: ReachabilityFragment? = null
        repeat(50) { if (screen == null) idle().also { screen = again.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? ReachabilityFragment } }
        val switch = screen!!.requireView().findViewById<SwitchCompat>(R.id.reachability_active)
        // With no area in ReachabilityLiveData, switching on ends in the general error toast and
        // leaves the switch unchecked, as asserted below.
        switch.performClick()
        idle()
        saveScreenshot(again.window.decorView.rootView, "reachability")

        assertTrue(switch.isShown)
        assertEquals("Powered by: TravelTime", screen!!.requireView().findViewById<TextView>(R.id.powered_by_traveltime).text.toString())
        assertEquals(again.getString(R.string.reachability_error_general), ShadowToast.getTextOfLatestToast())
        assertFalse(switch.isChecked)

        // The page's hint opens its own page, whose Close button closes it and leaves the user on the reachability page.
        screen!!.requireView().findViewById<View>(R.id.reachability_hint).performClick()
        var hint: KnowledgePageSliderDialogFragment? = null
        // The poll keeps looking until the dialog's action button is shown, not merely until the
        // fragment exists, because that button is clicked next.
        repeat(50) { if (hint?.view?.findViewById<View>(R.id.knowledge_page_action)?.isShown != true) idle().also { hint = allFragments(again.supportFragmentManager).filterIsInstance<KnowledgePageSliderDialogFragment>().firstOrNull() } }
        val close = hint!!.requireView().findViewById<TextView>(R.id.knowledge_page_action)
        assertEquals(again.getString(R.string.close), close.text.toString())
        close.performClick()
        idle()
        // allFragments is used so that a dialog left in any child manager would still count.
        assertTrue(allFragments(again.supportFragmentManager).none { it is KnowledgePageSliderDialogFragment })
        assertTrue(again.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is ReachabilityFragment)

        // The area was on from an earlier use: turned off on the page, it is still off on the next visit.
        val shown = { again.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? ReachabilityFragment }
        // Leaves the page with back, waits until the main container no longer holds it, opens it
        // again from the map and returns the new page's switch, which reflects the stored state.
        fun reopen(): SwitchCompat {
            pressBack(again)
            idleUntil(50) { shown() == null }
            (again.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment).onAdditionalFabItemClick(R.id.map_reachability, View(again))
            idleUntil(50) { shown() != null }
            return shown()!!.requireView().findViewById(R.id.reachability_active)
        }
        // The stored flag is set directly, so the page starts with the area on without needing an
        // area to be loaded.
        ReachabilityPreferences(again).isEnabled = true
        val wasOn = reopen()
        assertTrue(wasOn.isChecked)
        wasOn.performClick()
        idle()
        assertFalse(wasOn.isChecked)
        // Off after the click and still off after a reopen shows that the switch wrote its state
        // to the preferences, not only to the view.
        assertFalse(reopen().isChecked)
    }
}
