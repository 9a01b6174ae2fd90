/*
 * Reproduces a category picked just before the app goes to the background. The recorder is started
 * from a trackrecorder deep link, "Cycling" is tapped in the category picker, and the activity is
 * paused and stopped, then started and resumed, through its Robolectric controller. The recorder
 * screen's view, captured before the round trip, must then show "Cycling".
 */
package com.zendelix.showcase.trackrecorder

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import app.fragments.TrackRecorderFragment2
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.recorderReadyToStart
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertTrue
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
class TrackRecorderCategoryPickerTest {

    /**
     * Read once per test instance and shared by the test and stopServer.
     */
    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    /**
     * One step of 100 ms of main-looper time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun aCategoryPickedWhileRecordingRightBeforeTheAppGoesToTheBackgroundShowsWhenTheUserComesBack() {
        // as recordingOnRecorderScreen, keeping the activity's controller to send the app to the background
        val service = recorderReadyToStart(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("gozo://trackrecorder"))).setup()
        // Twenty steps, two seconds of looper time, before the recorder fragment is looked up.
        repeat(20) { idle() }
        val screen = allFragments(controller.get().supportFragmentManager).filterIsInstance<TrackRecorderFragment2>().single().requireView()
        screen.findViewById<View>(R.id.start_button).performClick()
        idleUntil { service.isRecording() }
        // The click waits until the button has a listener, since performClick before then does
        // nothing.
        screen.findViewById<View>(R.id.selection_button_category).also { button -> idleUntil { button.hasOnClickListeners() } }.performClick()
        var picker: View? = null
        idleUntil(300) { picker = allFragments(controller.get().supportFragmentManager).filterIsInstance<TrackRecorderCategoryPickerDialogFragment>().firstOrNull()?.view; picker?.let { viewShowing(it, "Cycling") } != null }
        // The label's text view need not be clickable, so the click goes to its nearest clickable
        // ancestor, climbing while parents are Views.
        generateSequence(viewShowing(picker!!, "Cycling")) { it.parent as? View }.first { it.isClickable }.performClick()
        // the user leaves the app before the recorder service has answered the picker's binding, then comes back
        controller.pause().stop()
        // One idle step between stop and start, so work posted while the activity is stopped runs
        // in that state.
        idle()
        controller.start().resume()
        idleUntil { viewShowing(screen, "Cycling") != null }
        assertTrue(viewShowing(screen, "Cycling") != null)
    }
}
