/*
 * Checks that the login dialog opened from the main screen survives an activity recreation, as on
 * a device turn. After recreate, exactly one login dialog must exist. It must hold exactly one web
 * login page, whose view is the dialog's first child and contains the web view.
 */
package app.auth

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import app.fragments.WebLoginFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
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
class LoginDialogTurnTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun turningTheDeviceWithTheLoginDialogOpenKeepsItsLoginPage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // One second of idling lets the start screen settle before the login button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.get().loginButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // recreate destroys and rebuilds the activity, so fragments are restored from saved state.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = allFragments(controller.get().supportFragmentManager).filterIsInstance<ForceLoginDialogFragment>().single()
        val page = dialog.childFragmentManager.fragments.filterIsInstance<WebLoginFragment>().single()
        // The restored page's view must be the dialog's first child, so the page is attached
        // rather than only present in the fragment manager.
        assertSame(page.requireView(), (dialog.requireView() as ViewGroup).getChildAt(0))
        assertNotNull(dialog.requireView().findViewById<WebView>(R.id.web_view))
    }
}
