package app.fragments

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import dialog.DatePickerFragment
import dialog.TimePickerFragment
import java.util.Calendar
import org.robolectric.Shadows.shadowOf
import android.widget.EditText
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.viewShowing
import org.junit.Assert.assertNotNull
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
class TeamActivitiesTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aJointTripCreatedFromATourInItsEditorReachesTheServer() {
        signInWithSyncedProfile(app)
        val activity = mainActivityOpening("zendelix://tour/2001")
        val tour = detailsPageOnceLoaded(activity)!!
        // The item is looked up on the tour page's own toolbar, and the assertion checks that it
        // is offered before the action is run.
        val joint = tour.toolbar!!.menu.findItem(R.id.ooi_menu_team_activity)
        assertTrue(joint.isVisible)
        tour.toolbar!!.menu.performIdentifierAction(joint.itemId, 0)
        val editor = screenShown<TeamActivityEditFragment>(activity)!!
        editor.requireView().findViewById<EditText>(R.id.ooi_title).setText("Lake Loop on Sunday")
        // Tomorrow at ten, through the date picker and then the time picker it opens.
        editor.requireView().findViewById<View>(R.id.date).performClick()
        // Adding one day with Calendar rolls over months and years, so 31 December becomes 1
        // January of the next year. Calendar months are zero-based like the picker's, so the
        // fields pass straight through.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        idleUntil { editor.childFragmentManager.findFragmentByTag(DatePickerFragment::class.java.name) != null }
        (editor.childFragmentManager.findFragmentByTag(DatePickerFragment::class.java.name) as DialogFragment).dialog.let { it as DatePickerDialog }.apply {
            updateDate(tomorrow[Calendar.YEAR], tomorrow[Calendar.MONTH], tomorrow[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idleUntil { editor.childFragmentManager.findFragmentByTag(TimePickerFragment::class.java.name) != null }
        (editor.childFragmentManager.findFragmentByTag(TimePickerFragment::class.java.name) as DialogFragment).dialog.let { it as TimePickerDialog }.apply {
            updateTime(10, 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs the main looper's queued tasks from both pickers before saving, so the editor holds
        // the chosen date and time when button_left is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        editor.requireView().findViewById<Button>(R.id.button_left).performClick()

        // The new trip goes out with the sync the app asks for itself once it is saved.
        val sync = OAX(app).communityX().synchronization()
        // Loads all of the user's joint trip ids from the server, loads those trips and keeps the
        // ones with the test's title. orEmpty turns a null load into no match, so the wait keeps
        // polling.
        fun mine() = sync.loadTeamActivities(sync.loadTeamActivityIds().sync()!!.ids).sync().orEmpty().filter { it.title == "Lake Loop on Sunday" }
        idleUntil { mine().isNotEmpty() }
        // single fails if the title reached the server more than once; the trip's target must be
        // the tour opened by the deep link.
        assertEquals("2001", mine().single().targetContent.id)

        // My Page › Joint trips lists it among the user's own.
        val myPage = mainActivityOpening("zendelix://mypage").supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MyPageFragment
        idleUntil { myPage.view != null }
        clickOnceShown(myPage, app.getString(R.string.community_teamActivities))
        val trips = screenShown<TeamActivitiesFragment>(myPage.requireActivity())!!
        // A lambda rather than a value, because the created_fragment child and its row are looked
        // up afresh on each poll; it yields null until the titled row is shown.
        val created = { trips.childFragmentManager.findFragmentByTag("created_fragment")?.view?.let { viewShowing(it, "Lake Loop on Sunday") } }
        idleUntil { created() != null }
        assertNotNull(created())
    }
}
