/*
 * Checks that the emergency numbers loaded for the device follow the mobile network's country, and
 * that a country code with no numbers of its own gets the entry named International.
 */
package com.zendelix.showcase.api.viewmodel

import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmergencyNumberLoaderTest {

    private val application = RuntimeEnvironment.getApplication()

    /**
     * Each call sets the network country on Robolectric's shadow TelephonyManager and then builds
     * a fresh loader, so every lookup reads the code given here; the result is nullable, hence the
     * safe calls in the test.
     */
    private fun numberFor(networkCountry: String): EmergencyCallViewModel.EmergencyNumber? {
        shadowOf(application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
            .setNetworkCountryIso(networkCountry)
        return EmergencyNumberLoader.loadNumber(EmergencyNumberLoader(application))
    }

    @Test
    fun theNetworkCountrysNumbersAreChosenElseTheInternationalOnes() {
        assertEquals("144", numberFor("at")?.medical)
        assertEquals("133", numberFor("at")?.police)
        assertEquals("International", numberFor("zz")?.name)
        assertEquals("112", numberFor("zz")?.emergency)
    }
}
