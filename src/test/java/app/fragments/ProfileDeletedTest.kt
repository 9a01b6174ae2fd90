/*
 * Follows profile deletion from the settings. With a signed-in synced profile, it opens the delete
 * entry and checks that the WebView loaded the profile-edit page with the session token. It then
 * hands the WebView client the portal's profile-deleted URL, as if the page had navigated there.
 * The client must intercept that URL and the session must end. The main container must then hold
 * ProfileDeletedScreen, showing the exit-interview page with the same token.
 */
package app.fragments

import android.net.Uri
import android.webkit.WebView
import app.settings.ProfileDeletedScreen
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.open
import com.zendelix.showcase.settingsFromDrawer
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
import settings.SettingsFragment

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ProfileDeletedTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun deletingTheProfileFromTheSettingsEndsAtTheExitInterviewWithTheUserLoggedOut() {
        val app = RuntimeEnvironment.getApplication()
        val users = OAX(app).communityX().user()
        // The token returned at sign-in is kept, because both portal URLs are later expected to
        // carry it, even after sign-out.
        val token = signInWithSyncedProfile(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = settingsFromDrawer(activity).open(SettingsFragment.KEY_DELETE_PROFILE) as ProfileDeletedFragment
        val webView = page.requireView().findViewById<WebView>(R.id.web_view)
        val url = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals(token, url.getQueryParameter("token"))
        // Only the ending of the path is checked, which leaves the host and any leading segments
        // free.
        assertTrue(url.path!!.endsWith("/100/profile-edit.html"))

        // The portal's deletion page goes on to its profile-deleted page once the user confirms.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://example.invalid/mypage/profile-deleted.html"))
        // Sign-out is awaited on the looper rather than checked at once, because it is not
        // expected to be done when shouldOverrideUrlLoading returns.
        idleUntil { users.activeSession == null }

        val exit = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!
        assertTrue(exit is ProfileDeletedScreen)
        val exitUrl = Uri.parse(shadowOf(exit.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // Here the whole path is compared, including its language segment, while the token is
        // still the one captured before sign-out.
        assertEquals("/alpportal/en/mypage/exit-interview.html", exitUrl.path)
        assertEquals(token, exitUrl.getQueryParameter("token"))
        assertNull(users.activeSession)
    }
}
