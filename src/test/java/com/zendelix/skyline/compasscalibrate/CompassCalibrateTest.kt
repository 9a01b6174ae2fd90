/*
 * Starts CompassCalibrateActivity under a plain Application and checks that its progress bar
 * starts at 0 and that a click on the background view finishes it. It also checks that recreating
 * the activity leaves exactly one CompassCalibrateFragment.
 */
package com.zendelix.skyline.compasscalibrate

import android.app.Application
import android.view.View
import android.widget.ProgressBar
import com.zendelix.gozo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CompassCalibrateTest {

    @Test
    fun compassCalibrationNeedsNoPurchaseStartsEmptyAndATapOutsideClosesIt() {
        val activity = Robolectric.buildActivity(CompassCalibrateActivity::class.java).setup().get()

        assertEquals(0, activity.findViewById<ProgressBar>(R.id.progress_bar).progress)
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.background).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRecreatedCalibrationScreenHoldsOneCalibration() {
        val controller = Robolectric.buildActivity(CompassCalibrateActivity::class.java).setup()
        controller.recreate()
        // A count of 1 means the restored fragment is not joined by a second one after recreate.
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is CompassCalibrateFragment })
    }
}
