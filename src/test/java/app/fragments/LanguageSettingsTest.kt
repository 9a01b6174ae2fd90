/*
 * Opens the language settings screen from the drawer and changes its unit and translation rows. It
 * then checks each change twice: in the profile loader's current profile, and in the row's shown
 * value. The rows are ListPreferences inside AccountGeneralSettingsFragment, nested in the
 * screen's child container. Each change goes through the row's change listener.
 */
package app.fragments

import androidx.preference.ListPreference
import app.live.UserProfileLoader
import app.settings.AccountGeneralSettingsFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.ooi.DistanceUnits
import com.zendelix.sdk.objects.ooi.TemperatureUnits
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.open
import com.zendelix.showcase.settingsFromDrawer
import settings.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class LanguageSettingsTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theAccountsUnitsAreShownAndAChoiceIsWrittenToTheProfile() {
        val app = RuntimeEnvironment.getApplication()
        // The returned token is not needed here.
        signInWithSyncedProfile(app, 100)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = settingsFromDrawer(activity).open(SettingsFragment.KEY_LANGUAGE) as LanguageSettingsFragment
        val account = screen.childFragmentManager.findFragmentById(R.id.fragment_container) as AccountGeneralSettingsFragment
        // Looks a row up by its key string, and gives null until the preference screen has added
        // it.
        fun row(key: Int) = account.findPreference<ListPreference>(app.getString(key))
        // Waits for the rows to be added before any is used.
        idleUntil(100) { account.findPreference<ListPreference>(app.getString(R.string.preference_key_app_general_language_filter)) != null }

        val distance = row(R.string.preference_key_app_general_distance_unit_system)!!
        // Picks the unit the row does not hold, e.g. "IMPERIAL" gives "METRIC" and any other
        // value, null included, gives "IMPERIAL".
        val other = if (distance.value == "IMPERIAL") "METRIC" else "IMPERIAL"
        // callChangeListener runs only the listener and does not store the value, so the row's new
        // value below has to come from the screen itself.
        distance.callChangeListener(other)
        // Temperature is set with the same string, read back through TemperatureUnits.from.
        row(R.string.preference_key_app_general_temperature_unit_system)!!.callChangeListener(other)
        // Reads the loader's value anew on each call, since the profile object is replaced as
        // changes arrive.
        val profile = { UserProfileLoader.getInstance(app).value }
        idleUntil(100) { profile()?.distanceUnits == DistanceUnits.from(other) }
        assertEquals(DistanceUnits.from(other), profile()!!.distanceUnits)
        assertEquals(TemperatureUnits.from(other), profile()!!.temperatureUnits)
        idleUntil(100) { row(R.string.preference_key_app_general_distance_unit_system)?.value == other }
        assertEquals(other, row(R.string.preference_key_app_general_distance_unit_system)!!.value)

        // A profile without account settings: a translation choice starts them and is saved.
        val translation = R.string.preference_key_app_general_language_filter
        // Precondition: this profile has no account settings yet.
        assertNull(profile()!!.accountSettings)
        // The listener returns true, so the choice is accepted rather than vetoed.
        assertTrue(row(translation)!!.callChangeListener("HIDE_UNTRANSLATED"))
        idleUntil(100) { profile()?.accountSettings?.translationPreference == TranslationPreference.HIDE_UNTRANSLATED }
        assertEquals(TranslationPreference.HIDE_UNTRANSLATED, profile()!!.accountSettings!!.translationPreference)
        idleUntil(100) { row(translation)?.value == "HIDE_UNTRANSLATED" }
        assertEquals("HIDE_UNTRANSLATED", row(translation)!!.value)
    }
}
