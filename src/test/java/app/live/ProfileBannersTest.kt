package app.live

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.fragments.MyPageFragment
import app.fragments.WebViewFragment2
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ProfileBannersTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun myPageShowsTheUsersBannerAndItsButtonOpensThePageWithTheSession() {
        val app = RuntimeEnvironment.getApplication()
        // The token returned here is the one expected in the opened page's url.
        val token = signInWithSyncedProfile(app)
        val activity = mainActivityOpening("zendelix://mypage")
        // The cast fails the test unless the my page fills the main container.
        val page = (activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MyPageFragment).requireView()
        idleUntil { page.findViewById<TextView>(R.id.incentive_banner_title)?.isShown == true }

        assertEquals("Your first tour", page.findViewById<TextView>(R.id.incentive_banner_title).text.toString())
        page.findViewById<View>(R.id.incentive_banner_button).performClick()
        // Idling the main looper runs the work the click queued, so the new fragment is in place
        // before the container is read.
        shadowOf(Looper.getMainLooper()).idle()
        val web = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        assertTrue(web is WebViewFragment2)
        // The page's address comes from the fragment's arguments under the "url" key; parsing it
        // lets path and token be checked apart.
        val url = Uri.parse(web!!.requireArguments().getString("url"))
        assertEquals("/badges/first-tour", url.path)
        assertEquals(token, url.getQueryParameter("token"))
    }
}
