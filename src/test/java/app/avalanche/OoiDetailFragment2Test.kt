package app.avalanche

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.action2.OoiAction
import com.zendelix.gozo.R
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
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
class OoiDetailFragment2Test {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    @Test
    fun theDetailsSubPageOfALoadedTourShowsItsDirections() {
        val activity = mainActivityOpening("zendelix://tour/2001")
        val page = detailsPageOnceLoaded(activity)

        OoiAction.OPEN_DETAILS.execute(page!!, page!!.detailed!!, null)
        shadowOf(Looper.getMainLooper()).idle()

        val subPage = page!!.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module)
        assertTrue(subPage is OoiDetailFragment2)
        assertTrue(texts(subPage!!.requireView()).contains("Keep the lake on your right."))
    }
}
