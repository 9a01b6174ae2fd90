/*
 * Drives a tour's offline download end to end against the application's server. A guest's download
 * menu item does nothing. A Pro user's starts SaveOfflineService, which the test builds and runs
 * itself from the captured intent, then follows through its notification and OfflineMapsLiveData.
 * The download is then found in the My Page lists, removed from the account there, downloaded
 * again and removed from the tour's page. Both removals are confirmed through confirmAlertTagged,
 * and the remaining maps are read from both the account synchronization and the local offline-map
 * repository.
 */
package com.zendelix.showcase.offline

import app.live.UserProfileLoader
import app.action2.OoiAction
import org.junit.Assert.assertTrue
import com.zendelix.showcase.signInAsPayingDemoUser
import android.app.NotificationManager
import android.content.Intent
import app.fragments.MapListDestination
import app.fragments.MyPageFragment
import app.gallery2.SnippetListFragment
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.pickFromRowActionMode
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import android.os.Looper
import com.zendelix.gozo.R
import app.live.OfflineMapsLiveData
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import org.robolectric.Robolectric
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.tapPageMenuItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class DownloadOfflineTest {

    /**
     * The server belongs to the application built for each test, so it is stopped after every
     * test.
     */
    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    /** Confirms the alert tagged [tag] as a user taps its positive button; the map may show its offer of offline mode beside it. */
    private fun confirmAlertTagged(activity: androidx.fragment.app.FragmentActivity, tag: String) {
        // A lambda rather than a value, so each call looks the dialog fragment up again; matching
        // on the tag skips any other dialog shown at the same time.
        val alert = { allFragments(activity.supportFragmentManager).filterIsInstance<dialog.AlertDialogFragment>().firstOrNull { it.tag == tag } }
        // The fragment can be added before its dialog exists, so the click waits for the dialog
        // itself.
        idleUntil(20) { alert()?.dialog != null }
        (alert()!!.dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Advances the main looper 500 ms so the work posted by the click runs before the caller
        // checks its effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun aGuestIsNotOfferedTheDownloadAndAProUserDownloadsATourFromItsMenuAndRemovesItAgain() {
        val activity = mainActivityOpening("gozo://tour/2001")
        val page = loadedDetailsPage(activity)
        val tour = page!!.detailed!!
        // Drains the services started while the page loaded, so the assertNull below sees only
        // what the guest's tap started.
        while (shadowOf(activity.application).nextStartedService != null) Unit
        // For a guest the menu tap reports false and, as the next line checks, starts no service.
        assertFalse(tapPageMenuItem(page, R.id.ooi_menu_download))
        assertNull(shadowOf(activity.application).nextStartedService)

        signInAsPayingDemoUser((RuntimeEnvironment.getApplication() as StandInServerApplication), 1)
        // The profile loads asynchronously after sign-in; the second page is opened only once it
        // reports a Pro membership.
        idleUntil { UserProfileLoader.getInstance(activity.application).value?.membership?.isProUser == true }
        val again = mainActivityOpening("gozo://tour/2001")
        val pageAgain = loadedDetailsPage(again)!!
        assertTrue(tapPageMenuItem(pageAgain, R.id.ooi_menu_download))
        // peek leaves the intent queued so the next line can take it.
        idleUntil { shadowOf(again.application).peekNextStartedService() != null }
        val download = shadowOf(again.application).nextStartedService!!
        assertEquals(SaveOfflineService::class.java.name, download.component?.className)
        // Robolectric starts no service on its own, so the captured intent is handed to a service
        // controller; startCommand(0, 1) passes flags 0 and start id 1.
        val service = Robolectric.buildService(SaveOfflineService::class.java, download).create().startCommand(0, 1)
        // The download's end is told by its notification: downloaded, or not available.
        val notifications = shadowOf(again.getSystemService(NotificationManager::class.java))
        // Waits for the notification with id 1000, whose title then tells a finished download from
        // the other outcome.
        idleUntil(300) { notifications.getNotification(1000) != null }
        assertEquals(again.getString(R.string.alert_map_downloaded_text), shadowOf(notifications.getNotification(1000)).contentTitle)
        assertTrue(OfflineMapsLiveData.isDownloaded(again, "2001"))
        // The service stopped itself at its end; the system then destroys it (Robolectric leaves that to the test).
        idleUntil { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()

        // My Page › My downloads › Contents lists the tour's map; My tours › My downloads lists the tour, and removing it from
        // the account there (once its map reached the account) removes that map from the device, the store and, after a
        // sync, the account, and from the list.
        val app = RuntimeEnvironment.getApplication() as StandInServerApplication
        // Opens My Page in a fresh activity, taps the entry labelled by [entry] and selects the
        // second tab (index 1) of the map list. It returns the visible SnippetListFragment once
        // that fragment shows the tour's title, paired with the activity so that later dialogs can
        // be found in it.
        fun myDownloads(entry: Int) = mainActivityOpening("zendelix://mypage").let { myPage ->
            clickOnceShown(screenShown<MyPageFragment>(myPage)!!, app.getString(entry))
            allFragments(myPage.supportFragmentManager).filterIsInstance<MapListDestination>().single().requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select().also { shadowOf(Looper.getMainLooper()).idle() }
            // Several list fragments can be attached with only one not hidden; single fails unless
            // exactly one is visible.
            allFragments(myPage.supportFragmentManager).filterIsInstance<SnippetListFragment>().single { !it.isHidden }.also { list ->
                idleUntil(100) { list.view?.let { viewShowing(it, tour.title) } != null }
            } to myPage
        }
        assertTrue(viewShowing(myDownloads(R.string.my_downloads).first.requireView(), tour.title) != null)
        val account = OAX(app).communityX().synchronization()
        // Ids from the account and from the local offline-map store, concatenated; the list is
        // empty only when neither store still holds the map.
        val stored = { account.loadOfflineMapIds().sync()!!.ids + RepositoryManager.instance(app).offlineMaps.loadOfflineMaps().sync()!!.map { it.id } }
        // Removing from the account needs the map to be there first, so this waits until a sync
        // has put its id on the account.
        idleUntilSynced(app, Repository.Type.OFFLINE_MAPS) { account.loadOfflineMapIds().sync()!!.ids.isNotEmpty() }
        val (tours, myPage) = myDownloads(R.string.myTours)
        pickFromRowActionMode(tours, tour.title, R.id.item_remove_from_account)
        confirmAlertTagged(myPage, "remove_from_account")
        // The removal reaches the account only through a sync, so the wait goes through
        // idleUntilSynced for OFFLINE_MAPS rather than a plain idle.
        idleUntilSynced(app, Repository.Type.OFFLINE_MAPS, 600) { stored().isEmpty() }
        // The list drops the row by itself once the stores have changed.
        idleUntil(50) { viewShowing(tours.requireView(), tour.title) == null }
        assertEquals(listOf<String>(), stored())
        assertFalse(OfflineMapsLiveData.isDownloaded(again, "2001"))
        assertNull(viewShowing(tours.requireView(), tour.title))

        // Downloaded again, and removed from its page.
        assertTrue(tapPageMenuItem(pageAgain, R.id.ooi_menu_download))
        idleUntil(20) { shadowOf(again.application).peekNextStartedService() != null }
        // This run is not followed through a notification; the wait on OfflineMapsLiveData below
        // marks its end, and the service is not destroyed.
        Robolectric.buildService(SaveOfflineService::class.java, shadowOf(again.application).nextStartedService).create().startCommand(0, 1)
        idleUntil(300) { OfflineMapsLiveData.isDownloaded(again, "2001") }
        assertTrue(OfflineMapsLiveData.isDownloaded(again, "2001"))
        // On a tour that is already downloaded, the same menu item opens an alert tagged with
        // OoiAction.REQUEST_DOWNLOAD's name, and confirming it removes the map, as the wait below
        // checks.
        assertTrue(tapPageMenuItem(pageAgain, R.id.ooi_menu_download))
        confirmAlertTagged(again, OoiAction.REQUEST_DOWNLOAD.name)
        idleUntil(300) { !OfflineMapsLiveData.isDownloaded(again, "2001") }
        assertFalse(OfflineMapsLiveData.isDownloaded(again, "2001"))
    }
}
