package app.fragments

import android.os.Looper
import android.view.View
import app.live.UserProfileLoader
import app.settings.DialogSettings
import app.viewmodel.ConsentViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.sdk.standInProfile
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.showcase.MainActivity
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

/**
 * Runs under Robolectric with StandInServerApplication, whose server stopSever tears down after
 * each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class GdprConsentTest {

    /**
     * Stops the server held by the test application once the test has run.
     */
    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun fromTheSecondStartTheConsentPromptAsksOnceAndStoresBothAnswers() {
        val app = RuntimeEnvironment.getApplication()
        // The installation's A/B variant is drawn at random; this one asks the two questions apart (the combined one saves at its first answer).
        app.getSharedPreferences("ab_testing", 0).edit().putString("gdpr_question_type", "separate").commit()
        // The returned token is kept to read the server's copy of the profile back in uploaded().
        val token = signInWithSyncedProfile(app, 100)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first start runs its startup dialogs (the tutorial) after the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.resources.getInteger(R.integer.splash__duration) + 1L))
        // Waits until the loaded profile has at least one consent attribute, so the checks below
        // see the synced consent data.
        idleUntil(100) { UserProfileLoader.getInstance(app).value?.consentAttributes?.isNotEmpty() == true }
        // On the first start the prompt is not yet due.
        assertFalse(ConsentViewModel.shouldShowGdprDialog(app))
        // Two more recorded starts are enough to make it due, as the next assertion checks.
        repeat(2) { DialogSettings(app).incrementAppStartCount() }
        assertTrue(ConsentViewModel.shouldShowGdprDialog(app))

        // The user starts the app again: after the splash the prompt opens.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.resources.getInteger(R.integer.splash__duration) + 1L))
        // The cast fails if another fragment occupies the main container, so the test stops here
        // if the prompt did not open.
        val prompt = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as GdprConsentFragment
        // Once shown, the prompt is no longer due, so it asks only once.
        assertFalse(ConsentViewModel.shouldShowGdprDialog(app))

        prompt.requireView().findViewById<View>(R.id.button_oa_yes_off).performClick()
        prompt.requireView().findViewById<View>(R.id.button_partner_no_off).performClick()
        // single() throws unless the profile has exactly one consent attribute with exactly one
        // section.
        fun settings() = UserProfileLoader.getInstance(app).value!!.consentAttributes.single().sections.single().options.flatMap { it.settings }
        // Waits until every setting of every option is marked as chosen.
        idleUntil(100) { settings().all { it.userHasChosen } }
        // Only chosen settings count: both productOffers keys hold true and exclusiveNews holds
        // false.
        assertEquals(mapOf("consent.notif.email.productOffers" to true, "consent.notif.push.productOffers" to true,
            "consent.notif.email.exclusiveNews" to false), settings().filter { it.userHasChosen }.associate { it.key to it.value })
        // Answering both questions removes the prompt fragment.
        assertFalse(activity.supportFragmentManager.fragments.contains(prompt))
        // The answers reach the stand-in through the app's own profile sync.
        fun uploaded() = ObjectMapper().readTree(standInProfile(app, token)).findValues("settings").flatMap { it.toList() }
            .filter { it.path("userHasChosen").asBoolean() }.associate { it.path("key").asText() to it.path("value").asBoolean() }
        // uploaded() parses the stored profile with Jackson and collects every "settings" array
        // anywhere in the tree. It keeps only entries whose userHasChosen is true, mapped from key
        // to value. The wait ends once all three answers are there.
        idleUntil(200) { uploaded().size == 3 }
        assertEquals(mapOf("consent.notif.email.productOffers" to true, "consent.notif.push.productOffers" to true,
            "consent.notif.email.exclusiveNews" to false), uploaded())
    }
}
