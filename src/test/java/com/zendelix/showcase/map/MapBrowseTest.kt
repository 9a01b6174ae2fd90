package com.zendelix.showcase.map

import android.view.View
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class MapBrowseTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theMapLoadsTheServersStyleAndItsLockButtonTogglesFullscreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        var ready: MapBoxFragment.MapInteraction? = null
        map.runWithMapBox { ready = it }
        // The map configuration comes from the server on another thread.
        idleUntil(100) { ready != null }
        assertNotNull(ready)
        val mapBox = map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
        assertEquals("summer", mapBox.mapStyle.baseMap?.name)

        val lock = map.requireView().findViewById<View>(R.id.button_map_lock)
        lock.performClick()
        assertTrue(map.isMapLocked && map.isFullscreen)
        lock.performClick()
        assertFalse(map.isMapLocked || map.isFullscreen)

        // A free user's map options button holds the audio guide alone; its tap shows the guide's onboarding page, no crash.
        val options = map.requireView().findViewById<View>(R.id.button_additional_map_options)
        idleUntil(50) { options.isShown }
        options.performClick()
        val onboarding = { allFragments(activity.supportFragmentManager).firstOrNull { it.tag == "dialog_audioguide_onboarding" } }
        val text = "Stories about the places along your way, played as you pass them."
        idleUntil(50) { onboarding()?.view?.let { viewShowing(it, text) } != null }
        assertTrue(onboarding()!!.view!!.isShown && viewShowing(onboarding()!!.requireView(), text) != null)
    }
}
