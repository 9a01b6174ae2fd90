package com.zendelix.showcase.content.audioguide.player

import android.view.View
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import app.audioguide.NearbyAudioGuidesFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.answerPermissionRequest
import com.zendelix.showcase.audioGuideScreenBesideTheFalls
import com.zendelix.showcase.tapView
import com.zendelix.showcase.viewShowing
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class AudioGuidesNearbyTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun besideTheFallsTheAudioGuideScreenShowsTheirGuideAcrossTheListAndATapPlaysIt() {
        // Beside the falls, the Audio guide screen (map options, its onboarding's Let's go) lists their guide as a card
        // across the list; a tap on the card plays it.
        val (activity, screen, service) = audioGuideScreenBesideTheFalls(app)
        // The app may not use the location yet: the guide's switch asks for it; "Don't allow" leaves the screen open with
        // the switch off, nothing started and a toast saying why, and "Allow" at the next switch starts the guide.
        val switch = screen.requireView().findViewById<CompoundButton>(R.id.offline_mode_active)
        while (shadowOf(app).nextStartedService != null) Unit
        switch.performClick()
        answerPermissionRequest(activity, allow = false)
        assertEquals(app.getString(R.string.location_permission_denied), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing || switch.isChecked || service.isAudioGuidePlaying)
        assertTrue(screen.isResumed && switch.isShown && shadowOf(app).nextStartedService == null)
        switch.performClick()
        answerPermissionRequest(activity, allow = true)
        val start = shadowOf(app).nextStartedService
        assertEquals("action_audio_guide_start", start?.action)
        service.onStartCommand(start, 0, 1)
        idleUntil { service.isAudioGuidePlaying && switch.isChecked }
        assertTrue(service.isAudioGuidePlaying && switch.isChecked)
        var row: View? = null
        idleUntil {
            val nearby = screen.childFragmentManager.findFragmentByTag("item_snippets_nearby_fragment") as? NearbyAudioGuidesFragment
            row = nearby?.view?.let { viewShowing(it, "Waterfall Viewpoint") }?.let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }
            row?.isShown == true && row!!.height > 0
        }
        val list = row!!.parent as RecyclerView
        assertEquals(list.width - list.paddingLeft - list.paddingRight, row!!.width)

        // A finger in the middle of the list on the card; the guide's service gets the start as on a device.
        while (shadowOf(app).nextStartedService != null) Unit
        tapView(list, list.width / 2f, row!!.top + row!!.height / 2f)
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        val player = AudioGuidePlayer.getInstance(app)
        idleUntil { player.exoPlayer?.let { it.playWhenReady && it.currentMediaItem?.mediaId == "img-1002-audio" } == true }
        assertTrue(player.exoPlayer!!.playWhenReady && player.exoPlayer!!.currentMediaItem?.mediaId == "img-1002-audio")
    }
}
