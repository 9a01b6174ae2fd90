package com.zendelix.showcase.content.audioguide.player

import android.view.View
import android.widget.CompoundButton
import app.fragments.AudioGuideFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.answerPermissionRequest
import com.zendelix.showcase.audioGuideScreenBesideTheFalls
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.screenShown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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
        val (activity, screen, service) = audioGuideScreenBesideTheFalls(app)
        val options = activity.findViewById<View>(R.id.button_additional_map_options)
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
