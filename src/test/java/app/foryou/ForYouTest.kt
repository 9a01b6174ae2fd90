/*
 * Signs a demo user in through the SDK, then opens the for_you deep link. It checks that the main
 * container holds a ForYouFragment and that its view, once loaded, shows "Lake Loop" and "2
 * results".
 */
package app.foryou

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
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
class ForYouTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    /**
     * Walks the tree depth first and collects the text of each TextView leaf. A ViewGroup adds
     * only its children's texts, other leaves add nothing, and visibility is not checked.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun theForYouLinkShowsTheToursRecommendedToTheSignedInUser() {
        // The login runs through sync() before the activity is opened, so the page starts with the
        // user signed in.
        OAX(RuntimeEnvironment.getApplication()).communityX().user().login("demo@example.invalid", "demo-pass").sync()
        val activity = mainActivityOpening("zendelix://for_you")
        val page = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        assertTrue(page is ForYouFragment)
        // The recommendations arrive after the page is shown, so this waits until "Lake Loop"
        // appears among its texts.
        idleUntil { "Lake Loop" in texts(page!!.requireView()) }

        assertTrue(texts(page!!.requireView()).containsAll(listOf("Lake Loop", "2 results")))
    }
}
