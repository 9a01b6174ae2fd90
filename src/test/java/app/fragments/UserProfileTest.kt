package app.fragments

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.screenShown
import dialog.AlertDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class UserProfileTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun anotherUsersProfileShowsItsMenuAndBlocksThem() {
        signInWithSyncedProfile(app)
        val profile = screenShown<UserProfileFragment>(mainActivityOpening("zendelix://user/200"))!!
        idleUntil { profile.requireView().findViewById<TextView>(R.id.text_name).text.isNotEmpty() }
        assertEquals("Alex Alpine", profile.requireView().findViewById<TextView>(R.id.text_name).text.toString())

        val menu = profile.toolbar!!.menu
        assertTrue(menu.findItem(R.id.item_share).isVisible)
        assertEquals(app.getString(R.string.user_block), menu.findItem(R.id.item_ugc_block).title.toString())
        menu.performIdentifierAction(R.id.item_ugc_block, 0)
        val confirm = { profile.childFragmentManager.findFragmentByTag("block_user_dialog_tag") as AlertDialogFragment? }
        idleUntil { confirm()?.dialog?.isShowing == true }
        (confirm()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The block goes out with the app's next sync, which the test asks for as a user does.
        val sync = OAX(app).communityX().synchronization()
        idleUntilSynced(app, Repository.Type.SOCIAL_BLOCKING) { "200" in sync.loadBlockingIds().sync()!!.ids }
        assertTrue("200" in sync.loadBlockingIds().sync()!!.ids)
    }
}
