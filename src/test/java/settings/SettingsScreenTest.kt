/*
 * Robolectric test that starts MainActivity under the StandInServerApplication, opens the settings
 * screen from the drawer and checks its entries. It checks that the server-override switch is on,
 * that "Other" is selected and that the custom URL points at 127.0.0.1. It types 30 into the
 * map-view FPS entry, clicks the support-debug switch, and expects both the summary and the app
 * config's max FPS to read 30. It then switches the distance unit system from DEFAULT to IMPERIAL
 * and expects the app's distance formatter to produce miles.
 */
package settings

import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.SwitchPreferenceCompat
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.settingsFromDrawer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class SettingsScreenTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theDrawersSettingsShowTheStandInAsApiServerAndTheirDistanceUnitsFormatDistances() {
        val app = RuntimeEnvironment.getApplication() as StandInServerApplication
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val settings = settingsFromDrawer(activity)

        // The developer entries show the server the app was pointed at: this stand-in.
        assertTrue(settings.findPreference<SwitchPreferenceCompat>(app.getString(R.string.serverOverrideEnabledKey))!!.isChecked)
        assertEquals("Other", settings.findPreference<ListPreference>(app.getString(R.string.serverOverrideKey))!!.summary)
        val server = settings.findPreference<EditTextPreference>(app.getString(R.string.customServerUrlKey))!!
        // Only the loopback prefix is checked, because the port that follows the colon is not
        // fixed in this test.
        assertTrue(server.summary.toString().startsWith("127.0.0.1:"))
        val fps = settings.findPreference<EditTextPreference>(app.getString(R.string.preference_key_app_developer_custom_map_view_fps))!!
        fps.text = "30"
        // performClick goes through the preference's normal click path, so the switch toggles and
        // its listeners run before the FPS checks below.
        settings.findPreference<SwitchPreferenceCompat>(app.getString(R.string.preference_key_app_general_activate_support_debug))!!.performClick()
        assertEquals("30", fps.summary)
        assertEquals(30, (activity.application as OAApplication).appConfig.getMaxFps())

        val distance = settings.findPreference<ListPreference>(app.getString(R.string.preference_key_app_general_distance_unit_system))!!
        // value is the stored key, such as DEFAULT, while entry below gives the label shown for
        // the selected value, such as Imperial.
        assertEquals("DEFAULT", distance.value)
        distance.value = "IMPERIAL"
        assertEquals("Imperial", distance.entry)

        // Distances are now formatted in miles (the tour pages' quick facts, which would show them, are in no layout yet).
        val length = FormatterFactory.create(activity).createDistanceFormatter().formatWholeDistance(6200)
        assertTrue(length, length.endsWith(" mi"))
    }
}
