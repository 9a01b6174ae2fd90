package app.action2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class AvalancheReportsListTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    private fun titles(view: View): List<CharSequence> = when {
        view is TextView && view.id == R.id.snippet_title -> listOf(view.text)
        view is ViewGroup -> (0 until view.childCount).flatMap { titles(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theAvalancheReportsLinkListsTheReportsOfTheRegions() {
        val activity = mainActivityOpening("https://www.zendelix.com/avalanches/")
        val root = activity.window.decorView
        idleUntil(100) { titles(root).any { it.contains("Lake Valley South") } }

        val shown = allFragments(activity.supportFragmentManager).map { it.javaClass.simpleName }
        assertTrue("${titles(root)} in $shown", titles(root).any { it.contains("Lake Valley South") })
    }
}
