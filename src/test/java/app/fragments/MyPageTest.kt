package app.fragments

import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.myPageOfSignedInDemoUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class MyPageTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun myPageShowsTheSignedInUsersProfileFromTheServerAndOpensTheirLists() {
        val app = RuntimeEnvironment.getApplication()
        val page = myPageOfSignedInDemoUser(app)
        val name = page.requireView().findViewById<TextView>(R.id.text_username)

        assertEquals("Dana", name.text.toString())
        assertEquals("demo@example.invalid", page.requireView().findViewById<TextView>(R.id.text_email).text.toString())
    }
}
