package com.zendelix.showcase.map

import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.fennolio.AudioGuidePreferences
import app.fragments.AudioGuideFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import com.zendelix.showcase.content.audioguide.player.AudioGuideService
import com.zendelix.showcase.screenRect
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
        // runWithMapBox hands over the map interaction through this callback, and the wait below
        // polls for it.
        map.runWithMapBox { ready = it }
        // The map configuration comes from the server on another thread.
        idleUntil(100) { ready != null }
        // Fails the test if the wait ended without the map being handed over.
        assertNotNull(ready)
        val mapBox = map.childFragmentManager.findFragmentByTag("map_box_fragment") as MapBoxFragment
        assertEquals("summer", mapBox.mapStyle.baseMap?.name)

        val lock = map.requireView().findViewById<View>(R.id.button_map_lock)
        lock.performClick()
        assertTrue(map.isMapLocked && map.isFullscreen)
        // In full screen the copyright line lies at the map's bottom, in the row of MapLibre's logo, and neither covers the other.
        val mapView = activity.findViewById<ViewGroup>(R.id.root_layout).getChildAt(0) as ViewGroup
        idleUntil(50) { screenRect(mapBox.copyrightView).bottom == screenRect(mapView).bottom }
        // The logo is taken as the one shown ImageView among the map view's direct children;
        // single() fails if there are none or several.
        val logo = (0 until mapView.childCount).map { mapView.getChildAt(it) }.single { it is ImageView && it.isShown }
        assertFalse(Rect.intersects(screenRect(logo), screenRect(mapBox.copyrightView)))
        lock.performClick()
        assertFalse(map.isMapLocked || map.isFullscreen)

        // A free user's map options button holds the audio guide alone; its tap shows the guide's onboarding page, no crash.
        val options = map.requireView().findViewById<View>(R.id.button_additional_map_options)
        idleUntil(50) { options.isShown }
        options.performClick()
        // A lambda rather than a value, so each use searches all fragments again: the dialog
        // appears after the click and is gone after Let's go.
        val onboarding = { allFragments(activity.supportFragmentManager).firstOrNull { it.tag == "dialog_audioguide_onboarding" } }
        val text = "Stories about the places along your way, played as you pass them."
        idleUntil(50) { onboarding()?.view?.let { viewShowing(it, text) } != null }
        assertTrue(onboarding()!!.view!!.isShown && viewShowing(onboarding()!!.requireView(), text) != null)

        // "Let's go" opens the audio guide; its switch starts the guide's service (location allowed and on).
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(AudioGuideService::class.java).create().get()
        // Robolectric only records bindService and startService calls, so the service's binder is
        // registered for its component here and later start intents are handed to it by hand.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioGuideService::class.java), service.onBind(Intent()))
        viewShowing(onboarding()!!.requireView(), activity.getString(R.string.lets_go))!!.performClick()
        val guide = screenShown<AudioGuideFragment>(activity)!!
        assertNull(onboarding())
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager).setLocationEnabled(true)
        // Drains the started-service intents recorded so far, so the one read after the click is
        // the switch's.
        while (shadowOf(app).nextStartedService != null) Unit
        val switch = guide.requireView().findViewById<android.widget.CompoundButton>(R.id.offline_mode_active)
        switch.performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(AudioGuideService::class.java.name, started?.component?.className)
        service.onStartCommand(started, 0, 1)
        // Runs the work posted to the main thread before the preference and the switch are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(AudioGuidePreferences(app).isAudioGuideActive() && switch.isChecked)
    }

}
