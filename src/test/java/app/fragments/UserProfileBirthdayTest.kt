/*
 * Checks that a birthday chosen in a time zone west of Greenwich round-trips through the profile
 * editor. The date is picked in the date picker, shown on the date-of-birth row, preselected when
 * the picker opens again, and left unchanged by confirming it. The test switches the JVM-wide
 * default time zone and puts it back in @After, so the change does not reach later tests.
 */
package app.fragments

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import dialog.DatePickerFragment
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class UserProfileBirthdayTest {

    /**
     * Captured when the test instance is built, before the test changes the default.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun stopServer() {
        TimeZone.setDefault(zone)
        (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()
    }

    @Test
    fun aBirthdayPickedWestOfGreenwichIsPreselectedWhenThePickerOpensAgainAndConfirmingItChangesNothing() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        signInWithSyncedProfile(RuntimeEnvironment.getApplication())
        val activity = mainActivityOpening("zendelix://community/editprofile")
        val shown = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        // The editor counts as ready only once the first name has text, that is, once the
        // signed-in profile has been loaded into it.
        idleUntil { shown() is UserProfileEditFragment && shown()!!.view?.findViewById<TextView>(R.id.first_name)?.text?.isNotEmpty() == true }
        val editor = shown() as UserProfileEditFragment
        val row = editor.requireView().findViewById<SelectionButton>(R.id.date_of_birth)
        val tag = DatePickerFragment::class.java.name
        // Waits for any earlier picker fragment to be gone before clicking, so the second call
        // cannot return the first dialog. It then waits until the new fragment has created its
        // dialog.
        fun pickerOpened(): DatePickerDialog {
            idleUntil { editor.childFragmentManager.findFragmentByTag(tag) == null }
            row.performClick()
            idleUntil { (editor.childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog != null }
            return (editor.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as DatePickerDialog
        }

        // The user picks 12 May 1990 and confirms; the row then shows a birthday.
        pickerOpened().apply { updateDate(1990, Calendar.MAY, 12); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // The row's sub-text stays empty until a date is set. What it shows is kept as plain text
        // for the later comparison, not parsed.
        idleUntil { !row.subText.isNullOrEmpty() }
        val picked = row.subText?.toString()
        assertTrue(!picked.isNullOrEmpty())

        // Opened again, the picker shows that same day, and confirming it leaves the birthday as it was.
        val again = pickerOpened()
        // Calendar.MAY is the zero-based month 4, the same numbering as DatePicker's month field.
        assertEquals(listOf(1990, Calendar.MAY, 12), again.datePicker.let { listOf(it.year, it.month, it.dayOfMonth) })
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the preselected date must leave the row's text exactly as the first pick left
        // it.
        assertEquals(picked, row.subText?.toString())
    }
}
