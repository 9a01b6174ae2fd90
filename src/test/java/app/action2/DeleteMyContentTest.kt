/*
 * Checks that a signed-in user can delete a POI of their own from its page, and that the deletion
 * reaches the server. The POI is created through the POI repository and synced first, and its
 * server id is read back. Another user's POI is opened to show that Delete is hidden there. The
 * user's own POI is then deleted through the toolbar and the confirmation dialog, and the server's
 * id list is polled until the id is gone.
 */
package app.action2

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import dialog.AlertDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class DeleteMyContentTest {

    /**
     * Read when the test instance is built and shared by the test and the teardown that stops the
     * server.
     */
    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun myOwnPoisPageOffersDeleteWhichRemovesItFromTheServer() {
        signInWithSyncedProfile(app)
        // A POI of the user's own, stored as the POI editor stores one, and synced.
        val pois = RepositoryManager.instance(app).pois
        // The bundle holds a title and a location, and the repository builds the new POI from it.
        // The test then waits for the sync to finish.
        val args = Bundle().apply { putString("title", "My Spot"); BundleUtils.put(this, "location", ApiLocation(47.26, 10.52)) }
        pois.create(pois.newItem(args))!!.sync()
        val sync = OAX(app).communityX().synchronization()
        // Waits until the server lists at least one POI id for the user. single then fails if the
        // user has more than one, so the id read here is the one just created.
        idleUntilSynced(app, Repository.Type.POIS) { sync.loadPoiIds().sync()!!.ids.isNotEmpty() }
        val id = sync.loadPoiIds().sync()!!.ids.single()

        // Another user's POI offers no Delete.
        assertFalse(detailsPageOnceLoaded(mainActivityOpening("zendelix://poi/1001"))!!.toolbar!!.menu.findItem(R.id.item_delete).isVisible)

        // The user's own POI page must show the stored title and a visible Delete item. Tapping
        // that item opens a confirmation dialog found by its tag.
        val page = detailsPageOnceLoaded(mainActivityOpening("zendelix://poi/$id"))!!
        assertEquals("My Spot", page.detailed!!.title)
        val delete = page.toolbar!!.menu.findItem(R.id.item_delete)
        assertTrue(delete.isVisible)
        page.toolbar!!.menu.performIdentifierAction(delete.itemId, 0)
        val confirm = { page.childFragmentManager.findFragmentByTag(OoiAction.TAG_DELETE_DIALOG) as AlertDialogFragment? }
        // The dialog is shown asynchronously, so the test waits for it to be showing before
        // pressing the positive button.
        idleUntil { confirm()?.dialog?.isShowing == true }
        (confirm()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The deletion goes out with the app's next sync, which the test asks for as a user does.
        idleUntilSynced(app, Repository.Type.POIS) { id !in sync.loadPoiIds().sync()!!.ids }
        // Once the id is gone, the user's POI list on the server must be empty.
        assertEquals(listOf<String>(), sync.loadPoiIds().sync()!!.ids)
    }
}
