package app.fragments

import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.myPageOfSignedInDemoUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class UserProfileTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun myPageOpensTheSignedInUsersPublicProfile() {
        val app = RuntimeEnvironment.getApplication()
        val page = myPageOfSignedInDemoUser(app)
        val activity = page.requireActivity()

        page.requireView().findViewById<android.view.View>(R.id.layout_username).performClick()
        val profile = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        idleUntil { profile()?.view?.findViewById<TextView>(R.id.text_name)?.text?.isNotEmpty() == true }

        assertTrue(profile() is UserProfileFragment)
        assertEquals("Dana Demo", profile()!!.requireView().findViewById<TextView>(R.id.text_name).text.toString())
    }
}
