package app.fragments

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.action2.BasketBookmarkDialog
import app.action2.OoiAction
import com.google.android.material.textfield.TextInputLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import dialog.AlertDialogFragment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        val me = profiles.load(UserProfileRepository.userProfileDefaultLocalId()).sync()!!
        profiles.update(me.newBuilder().membership(Membership.builder().level(1).businessLevel(0).isProUser(true).build()).build())!!.sync()

        val tour = detailsPageOnceLoaded(mainActivityOpening("zendelix://tour/2001"))!!
        OoiAction.BOOKMARK.execute(tour, tour.detailed!!, null)
        val sheet = { tour.childFragmentManager.findFragmentByTag(OoiAction.BOOKMARK.name) as BasketBookmarkDialog? }
        idleUntil { sheet()?.createListButton?.isActivated == true }
        sheet()!!.createListButton.performClick()
        val nameDialog = { sheet()?.childFragmentManager?.findFragmentByTag("create_list_dialog") as AlertDialogFragment? }
        idleUntil { nameDialog()?.dialog?.isShowing == true }
        val dialog = nameDialog()!!.dialog as AlertDialog
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        dialog.findViewById<TextInputLayout>(R.id.input_layout)!!.editText!!.setText("Weekend Ideas")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val baskets = RepositoryManager.instance(app).baskets
        val stored = { baskets.loadBaskets(BasketsRepositoryQuery.builder().build()).sync()!!.firstOrNull { it.title == "Weekend Ideas" } }
        idleUntil { stored() != null }
        assertTrue(baskets.getContainingBaskets("2001").contains(stored()!!.id))

        val myPage = myPageOfSignedInDemoUser(app)
        clickOnceShown(myPage, app.getString(R.string.collections))
        val myLists = screenShown<MyListsFragment>(myPage.requireActivity())!!
        idleUntil { viewShowing(myLists.requireView(), "Weekend Ideas") != null }
        assertNotNull(viewShowing(myLists.requireView(), "Weekend Ideas"))
    }
}
