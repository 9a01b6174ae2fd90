/*
 * Checks the download prompt a Pro user gets for a POI. After sign-in and a tap on the download
 * menu item, the REQUEST_DOWNLOAD alert must show a visible checkbox that is ticked and agrees
 * with the fragment's isCheckboxChecked. Confirming the alert must start a service whose
 * "should_save_media" extra carries the box's state.
 */
package com.zendelix.showcase.offline

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.action2.OoiAction
import app.live.UserProfileLoader
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.loadedDetailsPage
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.signInAsPayingDemoUser
import com.zendelix.showcase.tapPageMenuItem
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
class DownloadPromptTest {

    /**
     * The server belongs to the application built for each test, so it is stopped after every
     * test.
     */
    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aProUsersDownloadPromptForAPoiWithSeveralImagesShowsTheMediaBoxTickedAndDownloadsTheMedia() {
        val app = RuntimeEnvironment.getApplication() as StandInServerApplication
        signInAsPayingDemoUser(app, 1)
        // Waits for Pro before opening the page, since a guest's tap on the same menu item reports
        // false.
        idleUntil { UserProfileLoader.getInstance(app).value?.membership?.isProUser == true }
        val activity = mainActivityOpening("zendelix://poi/1001")
        assertTrue(tapPageMenuItem(loadedDetailsPage(activity)!!, R.id.ooi_menu_download))
        // Re-queried on each call, so it finds the dialog fragment once it has been added.
        val alert = { allFragments(activity.supportFragmentManager).filterIsInstance<dialog.AlertDialogFragment>().firstOrNull { it.tag == OoiAction.REQUEST_DOWNLOAD.name } }
        // Waits for isShowing, not just for the dialog, so findViewById below sees the inflated
        // checkbox.
        idleUntil(20) { alert()?.dialog?.isShowing == true }
        val box = alert()!!.dialog!!.findViewById<CheckBox>(R.id.checkbox)
        assertEquals(View.VISIBLE, box.visibility)
        assertTrue("the media box is shown unticked", box.isChecked)
        assertEquals(box.isChecked, alert()!!.isCheckboxChecked)

        // Download with the box as shown: the download saves the media.
        while (shadowOf(app).nextStartedService != null) Unit
        (alert()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Earlier services were drained, so the first service queued now is the one the positive
        // click started.
        idleUntil(20) { shadowOf(app).peekNextStartedService() != null }
        // The default is the opposite of the box's state, so the assertion fails when the extra is
        // missing instead of passing on the default.
        assertEquals(box.isChecked, shadowOf(app).nextStartedService!!.getBooleanExtra("should_save_media", !box.isChecked))
    }
}
