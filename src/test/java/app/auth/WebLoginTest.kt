/*
 * Drives the web login page opened from the start screen. A portal sign-in yields a token, and the
 * app is handed the logon link. Answering the page's two script calls gives the app the
 * credentials. The session must then carry that token, the login dialog must be gone, and My Page
 * must be open in the main container.
 */
package app.auth

import android.os.Looper
import android.webkit.WebView
import app.fragments.MyPageFragment
import app.fragments.WebLoginFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.portalSignIn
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
class WebLoginTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aWebLoginFromTheDrawerSignsInClosesTheLoginDialogAndOpensMyPage() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.loginButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fun loginDialogs() = allFragments(activity.supportFragmentManager).filterIsInstance<ForceLoginDialogFragment>()
        // The login dialog holds exactly one web login page, and its web view is driven directly.
        val page = loginDialogs().single().childFragmentManager.fragments.filterIsInstance<WebLoginFragment>().single()
        val webView = page.requireView().findViewById<WebView>(R.id.web_view)

        // The user signs in on the portal's page, which hands the session back in its logon link; the app's script then
        // reads the credentials from the page.
        val token = portalSignIn(shadowOf(webView).lastLoadedUrl, "demo@example.invalid", "demo-pass")
        // Returning true means the app handles the logon link itself instead of loading it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "zendelix://logon_user?token=$token&next=skipOnboarding"))
        // Each value is a JSON string literal, the form evaluateJavascript hands back: the email
        // first, then the password.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"demo@example.invalid\"")
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"demo-pass\"")
        val users = OAX(app).communityX().user()
        // Waits both for a session and for the login dialog to close, since these happen
        // separately.
        idleUntil { users.activeSession != null && loginDialogs().isEmpty() }

        assertEquals(token, users.activeSession?.token)
        assertTrue(loginDialogs().isEmpty())
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is MyPageFragment)
    }
}
