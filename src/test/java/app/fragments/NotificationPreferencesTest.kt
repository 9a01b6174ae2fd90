/*
 * Opens the notification consents screen from My Page's toolbar menu and switches the e-mail
 * offers consent on. That choice is followed through the profile held by UserProfileLoader, a
 * community sync, and a push consent that needs confirmation. Last, the user leaves the screen,
 * after which the profile sync must bring the value to the server. Preferences are found by key on
 * the screen's notifications fragment. The local value is read from the single consent attribute
 * of the loaded profile. The server is checked only after the loader has stopped pending.
 */
package app.fragments

import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.preference.SwitchPreferenceCompat
import androidx.work.WorkManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.workmanager.sync.SyncManager
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.standInProfile
import app.live.UserProfileLoader
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import androidx.appcompat.widget.Toolbar
import com.zendelix.gozo.R
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.pressBack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class NotificationPreferencesTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun myPagesMenuOpensTheUsersNotificationConsentsAndSwitchingOneIsStoredAsTheirChoice() {
        val app = RuntimeEnvironment.getApplication()
        val myPage = myPageOfSignedInDemoUser(app)
        val fragments = myPage.parentFragmentManager
        myPage.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.item_my_page_notifications, 0)
        // The preferences screen replaces My Page in the main container asynchronously, and a
        // further second of looper time lets its inner fragment settle.
        idleUntil { fragments.findFragmentById(R.id.main_fragment_container) is NotificationPreferencesFragment }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val screen = fragments.findFragmentById(R.id.main_fragment_container) as NotificationPreferencesFragment
        val consents = screen.notificationsFragment!!
        fun switch(key: String) = consents.findPreference<SwitchPreferenceCompat>(key)
        // The consent switches appear once loaded, so the test waits for the offers switch before
        // reading its title.
        idleUntil(100) { switch("consent.notif.email.productOffers") != null }

        assertEquals("Offers by e-mail", switch("consent.notif.email.productOffers")!!.title)
        assertNotNull(switch("consent.notif.email.exclusiveNews"))

        switch("consent.notif.email.productOffers")!!.performClick()
        // Each single throws unless the profile holds exactly one consent attribute with one
        // section and exactly one setting with the offers key.
        fun stored() = UserProfileLoader.getInstance(app).value!!.consentAttributes.single().sections.single().options
            .flatMap { it.settings }.single { it.key == "consent.notif.email.productOffers" }
        idleUntil(100) { stored().value }
        assertTrue(stored().value && stored().userHasChosen)
        // A sync of the user's data meanwhile (which reloads the profile) keeps the unsaved choice.
        val running = mutableListOf<Boolean>()
        SyncManager.getInstance(app).syncStatusLiveData.observeForever { running += it?.isRunning == true }
        RepositoryManager.instance(app).requestCommunitySync()
        // Treats the sync as done only once a running status has been seen, the latest status is
        // not running, and all work under the sync manager's unique name has finished.
        idleUntil(300) { true in running && !running.last() && WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync_manager_work_name").get().all { it.state.isFinished } }
        assertTrue(stored().value)

        // A setting with a confirmation message asks first and stays off until confirmed.
        switch("consent.notif.push.productOffers")!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(switch("consent.notif.push.productOffers")!!.isChecked)
        // Looked up in the consents fragment's child manager first, then in its parent's.
        val dialog = consents.childFragmentManager.findFragmentByTag("dialog_change_to_on_message") ?: consents.parentFragmentManager.findFragmentByTag("dialog_change_to_on_message")
        assertNotNull(dialog)

        // Left, the screen saves the choice to the profile, whose sync brings it to the server.
        (dialog as DialogFragment).dismiss()
        pressBack(myPage.requireActivity())
        idleUntil { fragments.findFragmentById(R.id.main_fragment_container) !is NotificationPreferencesFragment }
        // The active session's token selects whose profile the server returns.
        val token = OAX(app).communityX().user().activeSession!!.token
        // Reads the server's profile JSON, finds every object with a key field, expects exactly
        // one for the offers consent and returns its boolean value.
        fun onServer() = ObjectMapper().readTree(standInProfile(app, token)).findParents("key")
            .single { it.path("key").asText() == "consent.notif.email.productOffers" }.path("value").asBoolean()
        idleUntil { !UserProfileLoader.getInstance(app).isPending } // saved before a sync is asked for
        idleUntilSynced(app, Repository.Type.USER_PROFILE) { onServer() }
        // The failure message carries the local value next to the failed server check.
        assertTrue("profile here: " + stored().value, onServer())
        assertTrue(stored().value)
    }
}
