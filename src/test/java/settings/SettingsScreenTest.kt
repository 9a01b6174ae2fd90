package settings

import android.content.Intent
import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.SwitchPreferenceCompat
import app.shell.AppConfig
import com.zendelix.gozo.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.StandInServerApplication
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
class SettingsScreenTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theSettingsIntentOpensTheSettingsWhoseDebugSwitchUnlocksTheDeveloperCommands() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent("com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION")).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        val screen = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as SettingsFragment
        val prefs = screen.childFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment.Preferences
        assertEquals("DEFAULT", prefs.findPreference<ListPreference>(activity.getString(R.string.preference_key_app_general_distance_unit_system))!!.value)

        val config = (activity.application as OAApplication).mainServices
        assertFalse(config.handleQuery("#ids", null))
        prefs.findPreference<SwitchPreferenceCompat>(activity.getString(R.string.preference_key_app_general_activate_support_debug))!!.performClick()
        assertTrue(config.isDebugMode())
        assertTrue(config.handleQuery("#ids", null))
        assertTrue(config.showIds())
        assertFalse(config.handleQuery("#unknown", null))
        assertTrue(AppConfig.shouldIgnoreQuery(" #ids"))
    }
}
