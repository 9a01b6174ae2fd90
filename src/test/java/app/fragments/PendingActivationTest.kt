/*
 * Shows the pending activation page, taps its resend button, and expects the success toast with
 * the button still enabled. It then delivers the activated_user link to the running activity and
 * expects My Page in the main container.
 */
package app.fragments

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class PendingActivationTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theActivationMailIsSentAgainAndTheActivationLinkOpensMyPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A lambda, so each call reads whichever fragment holds the main container at that moment.
        val shown = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        activity.openFragmentWithTransitions(PendingActivationFragment.newInstance("new@example.invalid"), null)
        shadowOf(Looper.getMainLooper()).idle()

        val resend = (shown() as PendingActivationFragment).resendButton
        resend.performClick()
        // Waits for any toast, then checks that its text is the success string.
        idleUntil(100) { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast())
        // The button stays enabled after a resend, so it can be used again.
        assertTrue(resend.isEnabled)

        // Sent through onNewIntent, the way a link reaching the running activity would arrive.
        activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://activated_user")))
        shadowOf(Looper.getMainLooper()).idle()
        // The link replaces the pending activation page with My Page.
        assertTrue(shown() is MyPageFragment)
    }
}
