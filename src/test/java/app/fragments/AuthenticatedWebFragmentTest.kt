/*
 * Checks that the imprint portal page opened in AuthenticatedWebFragment carries a token query
 * parameter only once a user is signed in. The local open() helper opens the fragment with the
 * same portal url each time, runs the main looper, and parses the url argument that the shown
 * fragment holds. It is called once signed out and once after a synchronous login, and the two
 * results are compared.
 */
package app.fragments

import android.net.Uri
import android.os.Looper
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class AuthenticatedWebFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun anAuthenticatedPortalPageCarriesTheSessionTokenOnlyWhileSignedIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val oax = OAX(activity)
        val url = oax.projectX().portalPageUrl(ProjectModuleX.PortalPage.IMPRINT)
        fun open(): Uri {
            activity.openFragmentWithTransitions(AuthenticatedWebFragment.newInstance(url, "Imprint"), null)
            // Idling the main looper runs the pending fragment transaction, so findFragmentById
            // finds the new fragment.
            shadowOf(Looper.getMainLooper()).idle()
            val shown = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as AuthenticatedWebFragment
            // The url passed in never changes, so any token read here was added on its way into
            // the fragment's arguments.
            return Uri.parse(shown.requireArguments().getString("url"))
        }

        assertNull(open().getQueryParameter("token"))

        // The !! fails the test if the login answers null.
        val token = oax.communityX().user().login("demo@example.invalid", "demo-pass").sync()!!.token
        val signedIn = open()
        assertEquals(token, signedIn.getQueryParameter("token"))
        // Only the query differs: the signed-in url keeps the portal page's path.
        assertEquals(Uri.parse(url).path, signedIn.path)
    }
}
