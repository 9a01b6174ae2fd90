/*
 * Drives the settings screen under Robolectric: it builds MainActivity, opens the privacy entry
 * from the drawer's settings and checks that the page's WebView loaded the privacy URL that OAX's
 * project module reports. It then clicks the two switches in turn and reads the stored choices
 * back through Analytics2, so each click must change only its own setting.
 */
package app.fragments

import android.webkit.WebView
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.open
import com.zendelix.showcase.settingsFromDrawer
import settings.SettingsFragment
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

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class PrivacySettingsTest {

    /**
     * Runs after each test and stops the server held by StandInServerApplication, so it does not
     * outlive the test.
     */
    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theSettingsPrivacyEntryShowsThePolicyAndItsSwitchesStoreAnalyticsAndErrorReportChoices() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The expected URL comes from the SDK rather than being written out, so the assertion
        // follows whatever PRIVACY page the project module names.
        val url = OAX(app).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRIVACY)
        val screen = settingsFromDrawer(activity).open(SettingsFragment.KEY_PRIVACY_POLICY) as PrivacySettingsFragment2
        val view = screen.requireView()
        assertEquals(url, shadowOf(view.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        val privacy = view.findViewById<MaterialSwitch>(R.id.privacy_switch)
        val errors = view.findViewById<MaterialSwitch>(R.id.error_report_switch)
        // Both switches must start checked, because each click below is expected to turn its own
        // setting off.
        assertTrue(privacy.isChecked && errors.isChecked)
        privacy.performClick()
        // Turning privacy off must leave error reporting on, which shows the two choices are
        // stored apart.
        assertFalse(Analytics2.isPrivacyEnabled(app))
        assertTrue(Analytics2.isErrorReportingEnabled(app))
        errors.performClick()
        assertFalse(Analytics2.isErrorReportingEnabled(app))
    }
}
