package com.zendelix.showcase.content.audioguide.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.CompoundButton
import app.fragments.AudioGuideFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.answerPermissionRequest
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.screenShown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class AudioGuideScreenLeftTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    /** How many listeners the running guide's player calls on each change. */
    private fun sessionListeners() =
        ReflectionHelpers.callInstanceMethod<Int>(ReflectionHelpers.getField<Any>(AudioGuidePlayer.getInstance(app).exoPlayer!!, "listeners"), "size")

    @Test
    fun theAudioGuideScreenLeftWhileTheGuideRunsNoLongerFollowsItsPlayer() {
        // The guide is started on the Audio guide screen (map options, its onboarding's Let's go, the switch).
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setLocationEnabled(true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.2715; longitude = 10.5391; accuracy = 5f; time = System.currentTimeMillis() })
        }
        val service = Robolectric.buildService(AudioGuideService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioGuideService::class.java), service.onBind(Intent()))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        answerPermissionRequest(activity, allow = false) // the notifications, asked at the start
        val options = activity.findViewById<View>(R.id.button_additional_map_options)
        idleUntil(100) { options.isShown }
        options.performClick()
        var onboarding: androidx.fragment.app.Fragment? = null
        idleUntil { onboarding = allFragments(activity.supportFragmentManager).firstOrNull { it.tag == "dialog_audioguide_onboarding" }; onboarding?.view != null }
        clickOnceShown(onboarding!!, activity.getString(R.string.lets_go))
        val screen = screenShown<AudioGuideFragment>(activity)!!
        while (shadowOf(app).nextStartedService != null) Unit
        screen.requireView().findViewById<CompoundButton>(R.id.offline_mode_active).performClick()
        answerPermissionRequest(activity, allow = true)
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        idleUntil { service.isAudioGuidePlaying }
        assertTrue(service.isAudioGuidePlaying)

        // Back to the map and into the screen again while the guide runs: the screen's control follows the guide's
        // player; back again, and the player is left as it was before.
        pressBack(activity)
        idleUntil { screen.view == null && options.isShown }
        val listeners = sessionListeners()
        options.performClick()
        val again = screenShown<AudioGuideFragment>(activity)!!
        assertTrue(again !== screen && again.requireView().findViewById<CompoundButton>(R.id.offline_mode_active).isChecked)
        assertEquals(listeners + 1, sessionListeners())
        pressBack(activity)
        idleUntil { again.view == null && options.isShown }
        assertTrue(service.isAudioGuidePlaying && again.view == null)
        assertEquals(listeners, sessionListeners())
    }
}
