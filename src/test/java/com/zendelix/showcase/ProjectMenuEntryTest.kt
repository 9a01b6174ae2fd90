package com.zendelix.showcase

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import app.fragments.WebViewFragment2
import app.menu.RemoteMenuFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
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
class ProjectMenuEntryTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aProjectMenuEntryFromTheServerOpensItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val remoteMenu = activity.supportFragmentManager.fragments.filterIsInstance<RemoteMenuFragment>().single()
        val entries = remoteMenu.requireView().findViewById<ViewGroup>(R.id.menu_container)
        // The menus come from the server on another thread.
        idleUntil(50) { entries.childCount != 0 }

        entries.children.filterIsInstance<TextView>().first { it.text == "Help" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val shown = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        assertTrue(shown is WebViewFragment2)
        assertEquals("https://example.invalid/help", shown!!.requireArguments().getString("url"))
    }
}
