package app.fragments

import android.os.Looper
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.myPageOfSignedInDemoUser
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
class SocialFollowingTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theFollowingCountOnMyPageOpensTheFollowingListOfTheUser() {
        val app = RuntimeEnvironment.getApplication()
        val page = myPageOfSignedInDemoUser(app)
        val activity = page.requireActivity()

        page.requireView().findViewById<android.view.View>(R.id.layout_following).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val following = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

        assertTrue(following is SocialFollowingFragment)
        assertEquals(1, following!!.requireArguments().getInt("current_tab_index"))
        assertEquals(UserProfileRepository.userProfileDefaultLocalId(), following.requireArguments().getString("ooi_id"))
        assertTrue(following.childFragmentManager.findFragmentByTag("following_fragment") != null)
    }
}
