/*
 * Runs one long scenario across My Page's downloads list, the offline mode page and an offline
 * map's details page, checking each change in both the local offline maps repository and the
 * account's synchronization API. Maps are made by running the save service to its end through
 * download. regionCount reads the Mapbox offline region count to tell whether map data is on the
 * device. The steps build on each other: the first map is renamed twice, its data is removed and
 * downloaded again, and then it is deleted, while a second map is removed from the account. map is
 * reloaded after each rename so later lookups by title use its current name.
 */
package app.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.live.UserMapConfigViewModel
import app.gallery2.SnippetListFragment
import com.google.android.material.textfield.TextInputLayout
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.confirmAlert
import com.zendelix.showcase.pickFromRowActionMode
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.offlineModeFromSpeedDial
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.offline.SaveOfflineService
import com.zendelix.showcase.signInAsPayingDemoUser
import com.zendelix.showcase.viewShowing
import dialog.AlertDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The offline maps page lists a map saved for offline use, its page shows it, updates it and deletes it from the account (after a sync it stays gone). */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfflineMapsScreenTest {
    /**
     * Read again on each access, so it is the application Robolectric built for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as StandInServerApplication

    /**
     * Runs after the test, pass or fail, and stops the application's server.
     */
    @After
    fun stopServer() = app.server.stop()

    /** Runs the download that [intent] asks the save service for, to its end. */
    private fun download(intent: Intent) {
        // Each call builds a fresh service, so start id 1 serves every download.
        val service = Robolectric.buildService(SaveOfflineService::class.java, intent).create().startCommand(0, 1)
        // The service stopping itself is taken as the end of the download.
        idleUntil(300) { shadowOf(service.get()).isStoppedBySelf }
        // Destroyed once it has stopped, before the next download builds another service.
        service.destroy()
    }

    /**
     * Gives the number of Mapbox offline regions on the device: 0 if the listing comes back null,
     * and -1 if the error callback or no callback runs.
     */
    private fun regionCount(): Int {
        // The -1 stays when listing fails, so a failed listing cannot pass an assertEquals against
        // 0 or 1.
        var count = -1
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(regions: Array<OfflineRegion>?) { count = regions?.size ?: 0 }
            override fun onError(error: String) {}
        })
        // Idling the main looper lets the listing's callback run before count is read.
        shadowOf(Looper.getMainLooper()).idle()
        return count
    }


    @Test
    fun aSavedMapIsListedItsPageShowsItAndItIsUpdatedAndDeleted() {
        signInAsPayingDemoUser(app, 1)
        // Opened with the offline maps intent, so this activity holds the OfflineDownloadFragment
        // list looked up further down.
        val activity = Robolectric.buildActivity(MainActivity::class.java, IntentFactory.createOfflineMapsIntent(app)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // An area saved as the area picker saves it, from a map whose configuration has loaded (the download fails without it).
        idleUntil { UserMapConfigViewModel.getInstance(app).value?.configFor(app) != null }
        // First map: the box 47.52 to 47.58 north by 10.24 to 10.32 east, passed as north, east,
        // south, west.
        download(Intent(app, SaveOfflineService::class.java).putExtra("lat_lng_bounds", LatLngBounds.from(47.58, 10.32, 47.52, 10.24)))
        // single() fails unless the repository holds exactly one offline map at this point.
        var map = RepositoryManager.instance(app).offlineMaps.loadOfflineMaps().sync()!!.single()

        // My Page › My downloads: renamed through the list's rename menu, the map keeps its new name after the next sync.
        val myPage = mainActivityOpening("zendelix://mypage")
        clickOnceShown(screenShown<MyPageFragment>(myPage)!!, app.getString(R.string.my_downloads))
        // The first SnippetListFragment among all fragments of the My Page activity is taken as
        // the downloads list.
        val downloads = allFragments(myPage.supportFragmentManager).filterIsInstance<SnippetListFragment>().first()
        idleUntil(100) { downloads.view?.let { viewShowing(it, map.title) } != null }
        pickFromRowActionMode(downloads, map.title, R.id.item_rename)
        // Half a second on the main looper lets the rename dialog appear; single() fails if no
        // alert dialog, or more than one, is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        allFragments(myPage.supportFragmentManager).filterIsInstance<AlertDialogFragment>().single().dialog!!
            .findViewById<TextInputLayout>(R.id.input_layout).editText!!.setText("Allgäu ridge")
        confirmAlert(myPage)
        // Reads offline maps from the account side of synchronization, apart from the local
        // RepositoryManager, so each change can be checked on both sides.
        val account = OAX(app).communityX().synchronization()
        // Waits on an offline maps sync until the account's copy of the map carries the new title.
        idleUntilSynced(app, Repository.Type.OFFLINE_MAPS) { account.loadOfflineMaps(listOf(map.id)).sync()!!.single().title == "Allgäu ridge" }
        idleUntil(50) { viewShowing(downloads.requireView(), "Allgäu ridge") != null }
        // Reloaded so that later lookups by title use the renamed map.
        map = RepositoryManager.instance(app).offlineMaps.loadOfflineMaps().sync()!!.single()
        // The local title comes first and the account title second; both must be the new name.
        assertEquals(listOf("Allgäu ridge", "Allgäu ridge"), listOf(map.title, account.loadOfflineMaps(listOf(map.id)).sync()!!.single().title))
        assertTrue(viewShowing(downloads.requireView(), "Allgäu ridge") != null)
        // A second map removed from the account there through the list's menu stays gone after the next sync.
        download(Intent(app, SaveOfflineService::class.java).putExtra("lat_lng_bounds", LatLngBounds.from(47.48, 10.32, 47.42, 10.24)))
        // Second map: the box 47.42 to 47.48 north with the same longitudes, 0.04 degrees south of
        // the first; picked as the only map whose id differs from map.
        val second = RepositoryManager.instance(app).offlineMaps.loadOfflineMaps().sync()!!.single { it.id != map.id }
        idleUntil(100) { viewShowing(downloads.requireView(), second.title) != null }
        pickFromRowActionMode(downloads, second.title, R.id.item_remove_from_account)
        confirmAlert(myPage)
        // The removal counts as synced once the account's id list no longer holds the second map.
        idleUntilSynced(app, Repository.Type.OFFLINE_MAPS) { second.id !in account.loadOfflineMapIds().sync()!!.ids }
        // Two more seconds let the local repository and the list catch up with the sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Account ids followed by local ids, so listOf(map.id, map.id) means each side holds the
        // first map and nothing else.
        assertEquals(listOf(map.id, map.id), account.loadOfflineMapIds().sync()!!.ids + RepositoryManager.instance(app).offlineMaps.loadOfflineMaps().sync()!!.map { it.id })
        assertNull(viewShowing(downloads.requireView(), second.title))

        // The list opened by this activity's own intent, not the one inside My Page.
        val list = allFragments(activity.supportFragmentManager).filterIsInstance<OfflineDownloadFragment>().single()
        idleUntil(100) { viewShowing(list.requireView(), map.title) != null }
        // Runs only when the screenshot system property is set, writing to its path with
        // -offline-list inserted before .png.
        System.getProperty("screenshot")?.let { save(activity.window.decorView.rootView, it.replace(".png", "-offline-list.png")) }
        // The Offline maps page from the map's speed dial shows the map's row in its maps block, clear of the offline content block.
        offlineModeFromSpeedDial(activity)
        val offlineMode = screenShown<OfflineModeFragment>(activity)!!
        val row = { viewShowing(offlineMode.requireView(), map.title) }
        // A width above 0 means the row has been laid out, so its rectangle can be compared.
        idleUntil(100) { (row()?.width ?: 0) > 0 }
        saveScreenshot(activity.window.decorView, "offline-mode")
        val content = offlineMode.childFragmentManager.findFragmentByTag("offline_content_fragment")!!.requireView()
        // Global visible rectangles of the row and of the content fragment's view, both in screen
        // coordinates.
        val (rowRect, contentRect) = listOf(row()!!, content).map { Rect().apply { it.getGlobalVisibleRect(this) } }
        // The message prints both rectangles when the row is hidden, empty or overlapping the
        // content block.
        assertTrue("$rowRect $contentRect", row()!!.isShown && !rowRect.isEmpty && !Rect.intersects(rowRect, contentRect))
        // Climbs from the matched text view to the nearest ancestor with a click listener and
        // clicks that, since the text view itself may have none.
        generateSequence(row()) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idleUntil(50) { allFragments(activity.supportFragmentManager).any { it is OfflineMapDetailsFragment && it.view != null } }
        val details = allFragments(activity.supportFragmentManager).filterIsInstance<OfflineMapDetailsFragment>().single().requireView()
        idleUntil(50) { details.findViewById<TextView>(R.id.text_map_title).text == map.title }
        // Only the part of the area string before its first brace is compared, so no real area
        // value is needed.
        assertTrue(details.findViewById<TextView>(R.id.text_area).text.startsWith(activity.getString(R.string.area_with_placeholder).substringBefore("{")))
        assertTrue(details.findViewById<View>(R.id.button_remove_from_device).isShown)

        // Renamed from its own page through its toolbar's rename item: the page shows the new name, and the account has it after the sync.
        details.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.item_rename, 0)
        // Half a second lets the rename dialog appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        allFragments(activity.supportFragmentManager).filterIsInstance<AlertDialogFragment>().single().dialog!!
            .findViewById<TextInputLayout>(R.id.input_layout).editText!!.setText("Lake ridge")
        // Confirmed on the first activity this time, where the details page lives.
        confirmAlert(activity)
        idleUntilSynced(app, Repository.Type.OFFLINE_MAPS) { account.loadOfflineMaps(listOf(map.id)).sync()!!.single().title == "Lake ridge" }
        idleUntil(50) { details.findViewById<TextView>(R.id.text_map_title).text == "Lake ridge" }
        // Reloaded again so later title lookups use the second new name.
        map = RepositoryManager.instance(app).offlineMaps.loadOfflineMaps().sync()!!.single()
        assertEquals(listOf("Lake ridge", "Lake ridge"), listOf(map.title, details.findViewById<TextView>(R.id.text_map_title).text.toString()))

        // Update: removed from the device, then downloaded again into the same offline map.
        details.findViewById<View>(R.id.button_remove_from_device).performClick()
        confirmAlert(activity)
        // 0 regions after the removal: the map's data is off the device, while its entry stays in
        // the repository, as checked after the reload.
        assertEquals(0, regionCount())
        val reload = details.findViewById<View>(R.id.button_reload_data)
        idleUntil(50) { reload.isShown }
        // Drains Robolectric's record of started services, so the next entry read is the one the
        // reload button starts.
        while (shadowOf(app).nextStartedService != null) Unit
        reload.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The reload's intent must carry this map's id under offline_map_id, so the download
        // refills the same map instead of adding one.
        download(shadowOf(app).nextStartedService!!.also { assertEquals(map.id, it.getStringExtra("offline_map_id")) })
        assertEquals(1, regionCount())
        // Still one map with the same id after the download, so no second map was made.
        assertEquals(listOf(map.id), RepositoryManager.instance(app).offlineMaps.loadOfflineMaps().sync()!!.map { it.id })

        // Delete from the account: gone from the device, and its page closes.
        details.findViewById<View>(R.id.button_delete_from_account).performClick()
        confirmAlert(activity)
        // The details page must leave the fragment manager once the delete is confirmed.
        idleUntil(100) { allFragments(activity.supportFragmentManager).none { it is OfflineMapDetailsFragment } }
        assertTrue(allFragments(activity.supportFragmentManager).none { it is OfflineMapDetailsFragment })
        assertEquals(0, regionCount())
        // After the next sync the map is gone from the list and from the account.
        val sync = OAX(app).communityX().synchronization()
        idleUntilSynced(app, Repository.Type.OFFLINE_MAPS) { map.id !in sync.loadOfflineMapIds().sync()!!.ids }
        // Checked on the offline mode page, whose row goes once the sync reaches it.
        idleUntil(50) { viewShowing(offlineMode.requireView(), map.title) == null }
        assertNull(viewShowing(offlineMode.requireView(), map.title))
        // An empty list means both the account ids and the local ids are empty.
        assertEquals(listOf<String>(), sync.loadOfflineMapIds().sync()!!.ids + RepositoryManager.instance(app).offlineMaps.loadOfflineMaps().sync()!!.map { it.id })
    }

    /**
     * Each side is clamped to at least 1 so a root with width or height 0 still yields a bitmap,
     * since createBitmap rejects sizes of 0.
     */
    private fun save(root: View, path: String) {
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates the parent folders first; the quality of 100 has no effect on PNG, which is
        // lossless.
        File(path).apply { absoluteFile.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
