package com.zendelix.showcase

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import app.fragments.WebViewFragment2
import app.menu.RemoteMenuFragment
import app.shell.ModuleContainerFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class ProjectMenuEntryTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aProjectMenuEntryFromTheServerOpensItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // single() fails the test unless exactly one RemoteMenuFragment is attached to the
        // activity.
        val remoteMenu = activity.supportFragmentManager.fragments.filterIsInstance<RemoteMenuFragment>().single()
        val entries = remoteMenu.requireView().findViewById<ViewGroup>(R.id.menu_container)
        // The menus come from the server on another thread.
        idleUntil(50) { entries.childCount != 0 }

        // Entries are matched by their shown text, and first() throws if no "Help" row has been
        // added.
        entries.children.filterIsInstance<TextView>().first { it.text == "Help" }.performClick()
        // Runs the click's queued main-thread work, so the fragment transaction is done before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle()

        val shown = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        assertTrue(shown is WebViewFragment2)
        // The web view fragment gets the entry's link as its "url" argument.
        assertEquals("https://example.invalid/help", shown!!.requireArguments().getString("url"))

        // With a browser installed the same entry hands its link to the browser (through the module container,
        // which closes itself), and the main thread comes back.
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        // Registers an activity that takes https VIEW intents in the default category, so
        // resolving the entry's link finds a browser.
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        entries.children.filterIsInstance<TextView>().first { it.text == "Help" }.performClick()
        // Advances the clock two seconds rather than only draining due tasks, so delayed posts
        // such as the container closing itself get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(Uri.parse("https://example.invalid/help"), shadowOf(activity).nextStartedActivity.data)
        // Checks only that the module container is no longer the shown fragment.
        assertFalse(activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is ModuleContainerFragment)
    }
}
