package app.fragments

import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import app.settings.ProfileDeletedScreen
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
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

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ProfileDeletedTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theDeletionPageOfTheSignedInUserLeadsToTheExitInterviewOnceTheProfileIsDeleted() {
        val users = OAX(RuntimeEnvironment.getApplication()).communityX().user()
        val token = users.login("demo@example.invalid", "demo-pass").sync()!!.token
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = users.getProfileDeletionUrl().sync()!!
        assertEquals(token, Uri.parse(url).getQueryParameter("token"))
        assertTrue(Uri.parse(url).path!!.endsWith("/100/profile-edit.html"))

        activity.openFragmentWithTransitions(ProfileDeletedFragment.newInstance(url, null), null)
        shadowOf(Looper.getMainLooper()).idle()
        var deleted: Boolean? = null
        activity.supportFragmentManager.setFragmentResultListener("profile_deletion_module_fragment_profile_deleted", activity) { _, b -> deleted = b.getBoolean("profile_deleted") }
        val page = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!
        val webView = page.requireView().findViewById<WebView>(R.id.web_view)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://example.invalid/mypage/profile-deleted.html"))
        shadowOf(Looper.getMainLooper()).idle()

        val exit = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)!!
        assertTrue(exit is ProfileDeletedScreen)
        val exitUrl = Uri.parse(shadowOf(exit.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals("/alpportal/en/mypage/exit-interview.html", exitUrl.path)
        assertEquals(token, exitUrl.getQueryParameter("token"))
        assertEquals(true, deleted)
    }
}
