package app.fragments

import android.os.Looper
import com.zendelix.gozo.R
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.screenShown
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class SocialFollowingTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theFollowingScreenFromMyPageOpensTheUserSearchFromItsMenu() {
        val app = RuntimeEnvironment.getApplication()
        val page = myPageOfSignedInDemoUser(app)
        val activity = page.requireActivity()

        page.requireView().findViewById<android.view.View>(R.id.layout_following).performClick()
        val following = screenShown<SocialFollowingFragment>(activity)!!
        assertNotNull(following.childFragmentManager.findFragmentByTag("following_fragment"))
        val search = following.toolbar!!.menu.findItem(R.id.item_social_following_search)
        assertTrue(search.isVisible)
        following.toolbar!!.menu.performIdentifierAction(R.id.item_social_following_search, 0)
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(screenShown<UserSearchFragment>(activity))
    }
}
