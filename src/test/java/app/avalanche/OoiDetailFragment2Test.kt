package app.avalanche

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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

    private fun shown(view: View): List<View> =
        if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun theDirectionsButtonOfATourOpensItsRoadBook() {
        val activity = mainActivityOpening("zendelix://tour/2001")
        val page = detailsPageOnceLoaded(activity)!!

        var button = shown(page.requireView()).first { it is TextView && it.text == activity.getString(R.string.directions) }
        while (!button.hasOnClickListeners()) button = button.parent as View
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val subPage = page.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module)!!
        val texts = shown(subPage.requireView()).mapNotNull { (it as? TextView)?.text?.toString() }
        assertTrue(texts.toString(), texts.contains("Keep the lake on your right."))
    }
}
