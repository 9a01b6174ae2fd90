/*
 * Opens a tour's page and checks that its quick facts show one review. The test then opens its
 * current information and checks that the nearby webcams section lists the webcam in the tour's
 * area. The entry is opened by clicking the nearest clickable ancestor of its label, and the
 * webcam texts are then searched in the conditions fragment.
 */
package app.avalanche

import android.os.Looper
import android.view.View
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class CurrentInformationTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aToursCurrentInformationListsTheWebcamsInItsArea() {
        // The Lake Loop lies in the nature reserve, so its page offers its current information.
        val activity = mainActivityOpening("zendelix://tour/2001")
        val page = detailsPageOnceLoaded(activity)!!
        // Its quick facts count its one stored review.
        assertTrue(viewShowing(page.requireView().findViewById(R.id.ooi_details_quick_facts), "(1)") != null)
        val currentInfo = activity.getString(R.string.currentInfos)
        idleUntil(50) { viewShowing(page.requireView(), currentInfo) != null }
        // The label itself may not be clickable, so the test climbs to the first ancestor with a
        // click listener. first throws if there is none.
        generateSequence(viewShowing(page.requireView(), currentInfo)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Its nearby webcams: the lakeside webcam inside the tour's area.
        val shown = { text: String -> page.childFragmentManager.fragments.filterIsInstance<OoiConditionsFragment>().firstOrNull()?.view?.let { viewShowing(it, text) }?.takeIf { it.isShown } }
        idleUntil(100) { shown("Lakeside Webcam") != null }
        assertTrue(shown(activity.getString(R.string.nearbyWebcams)) != null)
        assertTrue(shown("Lakeside Webcam") != null)
    }
}
