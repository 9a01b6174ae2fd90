package app.fragments

import android.widget.TextView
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class UserProfileEditTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theEditProfileLinkOpensTheSignedInUsersProfileForEditing() {
        val app = RuntimeEnvironment.getApplication()
        signInWithSyncedProfile(app)
        val activity = mainActivityOpening("zendelix://community/editprofile")
        val shown = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        idleUntil { shown() is UserProfileEditFragment && shown()!!.view?.findViewById<TextView>(R.id.first_name)?.text?.isNotEmpty() == true }

        assertTrue(shown() is UserProfileEditFragment)
        assertEquals("Dana", shown()!!.requireView().findViewById<TextView>(R.id.first_name).text.toString())
        assertEquals("Demo", shown()!!.requireView().findViewById<TextView>(R.id.last_name).text.toString())
    }
}
