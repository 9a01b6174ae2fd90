/*
 * Tests saving a map area offline from the speed dial's offline mode. A free user gets a
 * knowledge-page slider whose pages include the "save_offline" target, and no OfflineModeFragment.
 * After a paying user signs in, a new activity opens the area picker, the OfflineEvents fragment,
 * through an intent the activity starts for itself, which deliverStartedActivity hands back.
 * Without a network the picker's download only shows a toast. With a network, SaveOfflineService
 * is run by hand, SaveOfflineDialog reports progress until it goes away, and the Mapbox offline
 * database and the offline-map repository each end with exactly one entry.
 */
package com.zendelix.showcase.offline

import com.zendelix.showcase.signInAsPayingDemoUser
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import app.action2.ActionRequest
import app.action2.KnowledgePageSliderDialogFragment
import app.fragments.OfflineModeFragment
import app.offline.SaveOfflineDialog
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.offlineModeFromSpeedDial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** A map area chosen in the full-screen area picker is downloaded for offline use (Pro only). */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SaveOfflineAreaTest {

    /**
     * The server belongs to the application built for each test, so it is stopped after every
     * test.
     */
    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    /** Hands the activity the intent it started for itself, as a device does for a single-top activity. */
    private fun deliverStartedActivity(controller: ActivityController<MainActivity>) {
        // Taking the intent also removes it from the shadow's queue of started activities.
        val intent = shadowOf(controller.get()).nextStartedActivity!!
        controller.newIntent(intent)
        // One second of looper time lets the work posted by onNewIntent run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun aFreeUserIsOfferedProAndAProUserDownloadsTheAreaChosenInThePicker() {
        // Set up before any sign-in, so this activity sees a free user.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        offlineModeFromSpeedDial(activity)
        val shown = allFragments(activity.supportFragmentManager)
        assertTrue(shown.none { it is OfflineModeFragment })
        val pages = shown.filterIsInstance<KnowledgePageSliderDialogFragment>()
            .flatMap { it.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!.map { c -> c.target } }
        assertTrue(pages.toString(), "save_offline" in pages)
        // Dismisses every dialog, so none stays in the way of the screens that follow.
        allFragments(activity.supportFragmentManager).filterIsInstance<DialogFragment>().forEach { it.dismiss() }

        val app = RuntimeEnvironment.getApplication() as StandInServerApplication
        signInAsPayingDemoUser(app, 1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val again = controller.get()
        // Lets the work posted by sign-in and activity setup run before the speed dial is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Opens offline mode, taps the new-map button and delivers the resulting intent. It
        // returns the picker only once it is shown and its map_size text is filled, so callers can
        // tap download straight away.
        fun openAreaPicker(): OfflineEvents {
            offlineModeFromSpeedDial(again)
            val offlineMode = allFragments(again.supportFragmentManager).filterIsInstance<OfflineModeFragment>().single()
            val newMap = offlineMode.requireView().findViewById<View>(R.id.button_new_offline_map)
            idleUntil(50) { newMap.isShown }
            newMap.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The tap starts MainActivity with a new intent, and the picker appears only after
            // that intent is delivered.
            deliverStartedActivity(controller)
            var picker: OfflineEvents? = null
            // picker is assigned inside the wait, so the fragment found on the last try is the one
            // returned.
            idleUntil(50) { picker = allFragments(again.supportFragmentManager).filterIsInstance<OfflineEvents>().firstOrNull(); picker?.view?.isShown == true }
            idleUntil(20) { picker!!.requireView().findViewById<android.widget.TextView>(R.id.map_size).text.isNotEmpty() }
            return picker!!
        }

        // Without a network, the picker's download button only says so and closes the picker; no download starts.
        val offlinePicker = openAreaPicker()
        val connectivityManager = app.getSystemService(android.net.ConnectivityManager::class.java)
        // Kept so the network can be restored once this step is done.
        val network = connectivityManager.activeNetworkInfo
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        // Drains earlier services, so the check below sees only what the tap started.
        while (shadowOf(app).nextStartedService != null) Unit
        offlinePicker.requireView().findViewById<View>(R.id.btn_download).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.alert_offline_text), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // generateSequence takes started services until the queue is empty, and none of them may
        // be SaveOfflineService.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component?.className == SaveOfflineService::class.java.name })
        shadowOf(connectivityManager).setActiveNetworkInfo(network)

        // The area picker is open over the map; its download button starts the download of the area.
        val picker = openAreaPicker()
        val pickerView = picker.requireView()
        // Runs only when the "screenshot" system property is set; a path such as "out/shot.png"
        // becomes "out/shot-area-picker.png".
        System.getProperty("screenshot")?.let { save(picker.requireDialog().window!!.decorView, it.replace(".png", "-area-picker.png")) }
        pickerView.findViewById<View>(R.id.btn_download).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val download = shadowOf(app).nextStartedService!!
        assertEquals(SaveOfflineService::class.java.name, download.component?.className)
        val service = Robolectric.buildService(SaveOfflineService::class.java, download).create().startCommand(0, 1)
        // Delivers the intent started along with the download, after which exactly one
        // SaveOfflineDialog is expected.
        deliverStartedActivity(controller)
        val dialog = allFragments(again.supportFragmentManager).filterIsInstance<SaveOfflineDialog>().single()
        val percents = mutableSetOf<String>()
        // Every text the progress view shows during the wait is kept, so a 100 percent reading can
        // still be checked after the dialog has removed itself.
        idleUntil(300) { dialog.percentView?.text?.let { percents += it.toString() }; !dialog.isAdded }
        service.destroy()

        // The region is stored whole in the map's offline database, and the offline map with it.
        var regions: Array<OfflineRegion>? = null
        // The callback arrives on the main looper, hence the idle before regions is read.
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(list: Array<OfflineRegion>?) { regions = list }
            override fun onError(error: String) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, regions!!.size)
        var complete = false
        // Status also arrives by callback; complete stays false if onError is called instead.
        regions!!.single().getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: com.mapbox.mapboxsdk.offline.OfflineRegionStatus?) { complete = status?.isComplete == true }
            override fun onError(error: String?) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(complete)
        assertTrue(percents.toString(), percents.any { it.startsWith("100") })
        assertTrue(allFragments(again.supportFragmentManager).none { it is SaveOfflineDialog })
        assertEquals(1, RepositoryManager.instance(app).offlineMaps.loadOfflineMaps().sync()!!.size)
    }

    /**
     * Draws root into a PNG file at path, creating its parent directories as needed.
     */
    private fun save(root: View, path: String) {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never measured
        // still yields a 1×1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(path).apply { absoluteFile.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
