/*
 * Registers a preference change listener through OfflineSettings and checks the defaults: offline
 * mode off, offline map rectangle on. It then turns offline mode on twice and checks that the mode
 * is on and that the listener heard a single change under the offline_mode_enabled key. The
 * listener is unregistered at the end.
 */
package app.offline

import android.app.Application
import android.content.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineSettingsTest {

    @Test
    fun offlineModeToggleIsStoredOnceAndAnnounced() {
        val context = RuntimeEnvironment.getApplication()
        val changed = mutableListOf<String?>()
        // Records every changed key in order, so a repeated announcement would show as a second
        // entry.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> changed += key }
        OfflineSettings.registerListener(context, listener)

        assertFalse(OfflineSettings.isOfflineModeEnabled(context))
        assertTrue(OfflineSettings.isOfflineMapRectangleEnabled(context))
        OfflineSettings(context).setOfflineModeEnabled(true)
        // Setting the same value again must not announce a second change, so only one key is
        // expected below.
        OfflineSettings(context).setOfflineModeEnabled(true)

        assertTrue(OfflineSettings.isOfflineModeEnabled(context))
        assertEquals(listOf("offline_mode_enabled"), changed)
        OfflineSettings.unregisterListener(context, listener)
    }
}
