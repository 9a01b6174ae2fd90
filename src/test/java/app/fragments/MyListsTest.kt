/*
 * Walks a Pro user through lists of their own. The user bookmarks from a tour page and names a new
 * list in the sheet's dialog, which must then be stored locally. The test then checks the list's
 * card and navigation in My lists. Last, it creates a second list with a description in the list
 * editor and waits until the server holds it. Dialogs and screens appear asynchronously, so each
 * step waits on a condition read from fragments looked up by tag or type. The profile is made Pro
 * before the tour page opens.
 */
package app.fragments

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.action2.BasketBookmarkDialog
import app.action2.OoiAction
import app.ui.fragments.DividerFragment
import com.google.android.material.textfield.TextInputLayout
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.tapPageMenuItem
import com.zendelix.showcase.viewShowing
import dialog.AlertDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class MyListsTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aListTypedByNameFromATourIsStoredAndShownInMyLists() {
        signInWithSyncedProfile(app)
        // Lists of one's own are for Pro users: the test's own call makes the signed-in user Pro on the device.
        val profiles = RepositoryManager.instance(app).userProfile
        // Loads the locally stored profile by its default local id; the next line rebuilds it with
        // a membership of level 1, business level 0 and Pro set, and waits for that update to
        // finish.
        val me = profiles.load(UserProfileRepository.userProfileDefaultLocalId()).sync()!!
        profiles.update(me.newBuilder().membership(Membership.builder().level(1).businessLevel(0).isProUser(true).build()).build())!!.sync()

        val tour = detailsPageOnceLoaded(mainActivityOpening("zendelix://tour/2001"))!!
        // The user taps the tour page's Bookmark item.
        assertTrue(tapPageMenuItem(tour, R.id.ooi_menu_bookmark))
        // A lambda rather than a value, so each wait re-reads the bookmark sheet, which is found
        // under the bookmark action's name among the tour's child fragments.
        val sheet = { tour.childFragmentManager.findFragmentByTag(OoiAction.BOOKMARK.name) as BasketBookmarkDialog? }
        idleUntil { sheet()?.createListButton?.isActivated == true }
        sheet()!!.createListButton.performClick()
        val nameDialog = { sheet()?.childFragmentManager?.findFragmentByTag("create_list_dialog") as AlertDialogFragment? }
        idleUntil { nameDialog()?.dialog?.isShowing == true }
        val dialog = nameDialog()!!.dialog as AlertDialog
        // The dialog's positive button is disabled while no name has been typed; this is checked
        // before the name is set.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        dialog.findViewById<TextInputLayout>(R.id.input_layout)!!.editText!!.setText("Weekend Ideas")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val baskets = RepositoryManager.instance(app).baskets
        // Queries all baskets with an empty query and picks the one titled Weekend Ideas, or null
        // while it is not yet stored.
        val stored = { baskets.loadBaskets(BasketsRepositoryQuery.builder().build()).sync()!!.firstOrNull { it.title == "Weekend Ideas" } }
        idleUntil { stored() != null }
        assertNotNull(stored())

        val myPage = myPageOfSignedInDemoUser(app)
        clickOnceShown(myPage, app.getString(R.string.collections))
        val lists = screenShown<MyListsFragment>(myPage.requireActivity())!!
        idleUntil { viewShowing(lists.requireView(), "Weekend Ideas") != null }
        // The divider under the user's lists lies below them, not over their first row.
        val divider = { lists.childFragmentManager.fragments.filterIsInstance<DividerFragment>().firstOrNull()?.view }
        idleUntil { divider()?.isLaidOut == true }
        // The divider's top may equal the bottom of the fragment tagged first_fragment but must
        // not lie above it.
        assertTrue(divider()!!.top >= lists.childFragmentManager.findFragmentByTag("first_fragment")!!.requireView().bottom)
        // Its card holds no gallery block of 324dp (empty for a list without entries).
        assertNull(lists.requireView().findViewById<View>(R.id.gallery_container))
        // Opening the list from My lists shows its entry, the tour; back leads to My lists again.
        generateSequence(viewShowing(lists.requireView(), "Weekend Ideas")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        val list = screenShown<OoiDetailsFragment>(myPage.requireActivity())!!
        idleUntil { viewShowing(list.requireView(), "Lake Loop") != null }
        assertNotNull(viewShowing(list.requireView(), "Lake Loop"))
        // Goes back through the details fragment's own navigation handler, then expects My lists
        // on screen again.
        list.handleNavigationBack()
        val myLists = screenShown<MyListsFragment>(myPage.requireActivity())!!

        // My lists' create menu opens the list editor; the list named and described there reaches the server.
        idleUntil { myLists.toolbar?.menu?.findItem(R.id.item_create_basket) != null }
        myLists.toolbar!!.menu.performIdentifierAction(R.id.item_create_basket, 0)
        val editor = screenShown<BasketEditFragment>(myPage.requireActivity())!!
        idleUntil { editor.view?.findViewById<View>(R.id.edit_title)?.visibility == View.VISIBLE }
        editor.requireView().findViewById<FloatingLabelLayout>(R.id.edit_title).editText!!.setText("Lake Days")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the user moves on to the next field
        editor.requireView().findViewById<EditText>(R.id.edit_text_long).setText("Swims after the walk")
        editor.requireView().findViewById<Button>(R.id.button_left).performClick()
        val sync = OAX(app).communityX().synchronization()
        // Fetches every basket id the server lists, loads those baskets and keeps the ones titled
        // Lake Days; an empty result means the editor's save has not reached the server yet.
        fun onServer() = sync.loadBaskets(sync.loadBasketIds().sync()!!.ids).sync().orEmpty().filter { it.title == "Lake Days" }
        idleUntilSynced(app, Repository.Type.BASKETS) { onServer().isNotEmpty() }
        // Compared as a set, so several copies with the same description still pass, while any
        // copy with another or no long text fails.
        assertEquals(setOf("Swims after the walk"), onServer().map { it.texts?.long }.toSet())
    }
}
