/*
 * Opens the onboarding fragment through its login instance twice in one activity. With a wrong
 * password it expects an alert dialog and nothing loaded in the web view. With the right password
 * it expects the web view to load the onboarding page with the active session's token as a query
 * parameter.
 */
package app.fragments

import android.net.Uri
import android.webkit.WebView
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import dialog.AlertDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class OnboardingTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun afterTheSignUpTheOnboardingPageOpensWithTheNewSessionAndAWrongPasswordShowsTheError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Looked up on every call, since the second openFragmentWithTransitions puts a new
        // fragment in the main container.
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!! }
        // lastLoadedUrl stays null while the web view has loaded nothing, which the wrong password
        // case relies on.
        val loaded = { shadowOf(page().requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl }

        activity.openFragmentWithTransitions(OnboardingFragment.newLoginInstance("demo@example.invalid", "wrong", false, null), null)
        idleUntil(100) { allFragments(activity.supportFragmentManager).any { it is AlertDialogFragment } }
        assertTrue(allFragments(activity.supportFragmentManager).any { it is AlertDialogFragment })
        // Checked after the dialog is there, so the failed login has already been handled.
        assertNull(loaded())

        activity.openFragmentWithTransitions(OnboardingFragment.newLoginInstance("demo@example.invalid", "demo-pass", false, null), null)
        idleUntil(100) { loaded() != null }
        val url = Uri.parse(loaded())
        assertEquals("/alpportal/en/mypage/onboarding.html", url.path)
        // The token in the URL must equal the token of the session the login left active.
        assertEquals(OAX(activity).communityX().user().activeSession!!.token, url.getQueryParameter("token"))
    }
}
