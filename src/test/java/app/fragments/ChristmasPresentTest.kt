/*
 * Shows ChristmasPresentDialog ten times through the activity's parentDelegate host and checks
 * each time that its image is visible and that it removes itself after the looper idles. Before
 * the first show, shouldShow is false while isPresentAllowed is true. After the tenth show the
 * present is no longer allowed, so each show in the loop counts toward that limit.
 */
package app.fragments

import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.zendelix.gozo.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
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

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ChristmasPresentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun thePresentSlidesInAndIsOfferedOnlyUntilItWasShownTenTimes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(ChristmasPresentDialog.shouldShow(activity))

        repeat(10) {
            assertTrue(ChristmasPresentDialog.isPresentAllowed(activity))
            val host = activity.parentDelegate!!
            host.showDialog(ChristmasPresentDialog.create(), ChristmasPresentDialog::class.java.name)
            // Runs the show transaction at once, so the dialog can be found by its tag before its
            // animation runs.
            host.childFragmentManager.executePendingTransactions()
            val dialog = host.childFragmentManager.findFragmentByTag(ChristmasPresentDialog::class.java.name) as ChristmasPresentDialog
            assertEquals(View.VISIBLE, dialog.requireView().findViewById<ImageView>(R.id.image_christmas_present).visibility)
            // It dismisses itself once its animation has run.
            shadowOf(Looper.getMainLooper()).idle()
            // Being removed or already detached both pass, since one idle may leave the dialog at
            // either stage.
            assertTrue(dialog.isRemoving || !dialog.isAdded)
        }
        // The eleventh check fails with no further show needed: the ten shows above used up the
        // allowance.
        assertFalse(ChristmasPresentDialog.isPresentAllowed(activity))
    }
}
