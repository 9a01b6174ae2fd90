/*
 * Signs in with a synced profile and creates a basket that is not synced yet. It checks that My
 * Page's waiting-to-sync snackbar sits above the bottom bar, both at first and after returning
 * from My lists, and that taps still reach the bar. The snackbar's action then opens the pending
 * sync screen. Its sync button must close the screen and add to the unique sync work known to
 * WorkManager.
 */
package app.fragments

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.work.WorkManager
import com.google.android.material.navigation.NavigationBarView
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.fullyInitializedRepositories
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.screenRect
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.tapView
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
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PendingSyncTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun thePendingScreenOffersSyncNowAndClosesWhenTheSyncIsRequested() {
        val app = RuntimeEnvironment.getApplication()
        signInWithSyncedProfile(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A finger on a bottom bar item, through the whole window as on a device (a view over the bar takes the tap).
        val bar = activity.findViewById<NavigationBarView>(R.id.bottom_navigation_view)
        fun tapBarItem(title: String) {
            // Finds the menu item by title, then the bar's view with that item's id, and takes its
            // screen rectangle; first() fails if no item has the title.
            val item = screenRect(bar.findViewById((0 until bar.menu.size()).map { bar.menu.getItem(it) }.first { it.title == title }.itemId))
            // The tap goes to the decor view at the item's center, so whatever view lies on top at
            // that point receives it.
            tapView(activity.window.decorView, item.exactCenterX(), item.exactCenterY())
        }
        tapBarItem("My page")
        screenShown<MyPageFragment>(activity)!!
        // A list the user made that is not synced yet (once the syncs of the start are over).
        val repositories = fullyInitializedRepositories(app)
        // Waits for a status that is present and not running; a null status keeps the wait going.
        idleUntil { repositories.syncManager.syncStatusLiveData.value?.isRunning == false }
        repositories.baskets.create(repositories.baskets.newItem(Bundle().apply { putString(BasketsRepository.ARG_TITLE, "Walks") }))!!.sync()

        // My Page tells of it in a snackbar above the bottom bar, which leaves the bar's items to the finger.
        val snackbarText = { activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
        fun snackbarAboveTheBar(screenshot: String) {
            // Only the end of the text is fixed, so whatever comes before it does not matter.
            idleUntil(100) { snackbarText()?.text?.endsWith("waiting to sync") == true }
            assertTrue(snackbarText()!!.text.toString(), snackbarText()!!.text.endsWith("waiting to sync"))
            // Climbs from the text view to the enclosing SnackbarLayout, whose rectangle is
            // compared with the bar's.
            val snackbar = generateSequence(snackbarText() as View) { it.parent as? View }.first { it is com.google.android.material.snackbar.Snackbar.SnackbarLayout }
            // translationY of 0 means the bar has finished sliding in, so its rectangle is final.
            idleUntil(20) { screenRect(snackbar).bottom <= screenRect(bar).top && bar.translationY == 0f }
            saveScreenshot(activity.window.decorView, screenshot)
            // The message prints both rectangles when the snackbar reaches into the bar.
            assertTrue("snackbar ${screenRect(snackbar)} above the bar ${screenRect(bar)}", screenRect(snackbar).bottom <= screenRect(bar).top)
            // Tapping Discover while the snackbar shows proves the bar still takes the tap.
            tapBarItem("Discover")
            assertEquals("Discover", bar.menu.findItem(bar.selectedItemId).title)
            assertFalse(activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is MyPageFragment)
            tapBarItem("My page")
            screenShown<MyPageFragment>(activity)!!
            // Back on My Page the snackbar must show again before the next step.
            idleUntil(100) { snackbarText()?.isShown == true }
        }
        snackbarAboveTheBar("my-page-pending")
        // The same once the bar slides back in: My lists hides the bar, and Back returns to My page.
        clickOnceShown(screenShown<MyPageFragment>(activity)!!, app.getString(R.string.collections))
        screenShown<MyListsFragment>(activity)!!
        // The bar's top at or below the window's height means it has slid fully off the screen.
        idleUntil { screenRect(bar).top >= activity.window.decorView.height }
        pressBack(activity)
        screenShown<MyPageFragment>(activity)!!
        // Same checks, now with the bar back after My lists, under a second screenshot name.
        snackbarAboveTheBar("my-page-pending-after-my-lists")

        // Its View action opens the pending screen.
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // The action must open the pending sync screen in the main container.
        val screen = screenShown<PendingSyncFragment>(activity)!!
        val button = { screen.view?.findViewById<Button>(R.id.button_synchronize) }
        // Waits for the sync button to become visible.
        idleUntil(100) { button()?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, button()!!.visibility)

        // Counts the work infos under the unique sync name, so a new sync request shows as a
        // larger count.
        val syncs = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync_manager_work_name").get().size }
        val before = syncs()
        button()!!.performClick()
        // Half a second lets the screen close and the work be enqueued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The screen counts as closed once the fragment manager no longer holds that fragment.
        assertFalse(activity.supportFragmentManager.fragments.contains(screen))
        assertTrue(syncs() > before)
    }
}
