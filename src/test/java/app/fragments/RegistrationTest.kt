/*
 * Starts MainActivity with a community registration deep link and checks that the main container's
 * WebLoginFragment received a register page URL with forceEmail=true. It then calls
 * Navigator.showRegistration from that fragment and expects exactly one ForceLoginDialogFragment.
 * That dialog's child WebLoginFragment must load the same register path without forceEmail. In
 * both cases the URL is read from the fragment's "url" argument, not from a WebView.
 */
package app.fragments

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.auth.ForceLoginDialogFragment
import app.menu.Navigator
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class RegistrationTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theRegistrationLinkOpensTheEmailSignUpPageAndTheForcedRegistrationTheFullOne() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://community/registration"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        // One second of looper time lets the deep link be handled and the fragment transaction be
        // committed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val shown = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        assertTrue(shown is WebLoginFragment)
        val url = Uri.parse(shown!!.requireArguments().getString("url"))
        assertTrue(url.path!!.endsWith("/community/register.html"))
        assertEquals("true", url.getQueryParameter("forceEmail"))

        // The registration shown this way appears in a dialog rather than in the main container,
        // so it is searched for through allFragments.
        Navigator.showRegistration(shown, null)
        shadowOf(Looper.getMainLooper()).idle()
        val forced = allFragments(activity.supportFragmentManager).filterIsInstance<ForceLoginDialogFragment>().single()
        val page = Uri.parse(forced.childFragmentManager.fragments.filterIsInstance<WebLoginFragment>().single().requireArguments().getString("url"))
        assertTrue(page.path!!.endsWith("/community/register.html"))
        // getQueryParameter returns null when the parameter is absent, and that absence is what
        // separates the full page from the email-only one.
        assertEquals(null, page.getQueryParameter("forceEmail"))
    }
}
