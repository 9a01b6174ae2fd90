/*
 * Sends two reset_password deep links to a running MainActivity through onNewIntent and reads the
 * main container after each one. The link without a token must not open ResetPasswordFragment. The
 * link with token=t-42 must open it, and its "url" argument must end at the forgotten-password
 * action and carry the same token.
 */
package app.fragments

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.zendelix.gozo.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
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

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ResetPasswordTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theResetLinkFromTheMailOpensTheResetFormForItsTokenAndALinkWithoutTokenDoesNot() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A lambda, so each call reads the container as it is at that moment rather than once.
        val shown = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }

        activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://reset_password")))
        // idle drains the main looper so that any fragment transaction started by the intent is
        // committed before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shown() is ResetPasswordFragment)

        activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://reset_password?token=t-42")))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is ResetPasswordFragment)
        val url = Uri.parse(shown()!!.requireArguments().getString("url"))
        assertTrue(url.path!!.endsWith("/community.forgottenPasswordAction.ctrl"))
        assertEquals("t-42", url.getQueryParameter("token"))
    }
}
