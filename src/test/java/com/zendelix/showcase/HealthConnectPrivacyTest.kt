/*
 * Opens HealthConnectPrivacyActivity with the permissions-rationale intent. It checks that the
 * activity shows a WebViewFragment2 whose url argument points at app-privacy.html on the local
 * server, and that the WebView loaded exactly that url. Popping the back stack to the Privacy
 * entry must finish the activity. A recreated activity must hold one fragment in the main
 * container, not two.
 */
package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import app.fragments.WebViewFragment2
import com.zendelix.gozo.R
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
class HealthConnectPrivacyTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theHealthConnectRationaleShowsTheProjectsPrivacyPageAndPoppingTheBackStackClosesIt() {
        val rationale = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")
        val activity = Robolectric.buildActivity(HealthConnectPrivacyActivity::class.java, rationale).setup().get()
        // A second of idling lets the fragment transaction and the WebView's load run before
        // anything is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val page = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as WebViewFragment2
        val url = Uri.parse(page.requireArguments().getString("url"))
        assertEquals("127.0.0.1", url.host)
        assertTrue(url.path!!.endsWith("app-privacy.html"))
        assertEquals(url.toString(), shadowOf(page.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        // popBackStackTo is the activity's own method; with the Privacy page popped, the activity
        // is expected to be finishing.
        activity.popBackStackTo("Privacy")
        assertTrue(activity.isFinishing)

        // Turning the device recreates the screen: it shows the restored page alone, not a second one over it.
        val turned = Robolectric.buildActivity(HealthConnectPrivacyActivity::class.java, rationale).setup().recreate().get()
        // recreate() goes through saved-state restoration, so the count below shows whether the
        // activity adds a page on top of the restored one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, turned.supportFragmentManager.fragments.count { it.id == R.id.main_fragment_container })
    }
}
