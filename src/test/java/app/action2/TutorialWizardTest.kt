/*
 * Checks that the first start shows the tutorial wizard from server pages in a set order, with the
 * last page offering Pro. The test moves from the first page to the second and reads each title.
 * After the wizard is dismissed and the startup flow runs again, no wizard is found. The wizard is
 * looked up by tag anywhere in the fragment tree, since it can be nested in child fragment
 * managers.
 */
package app.action2

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class TutorialWizardTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    /**
     * Depth-first search by tag: the manager itself first, then each added fragment's child
     * manager. It returns null when no fragment in the tree has the tag.
     */
    private fun find(fm: FragmentManager, tag: String): Fragment? =
        fm.findFragmentByTag(tag) ?: fm.fragments.filter { it.isAdded }.firstNotNullOfOrNull { find(it.childFragmentManager, tag) }

    @Test
    fun theFirstStartShowsTheWizardPagesFromTheServerOnceEndingOnTheProOffer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idles one second past the splash duration so the wizard has been shown before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))

        val wizard = find(activity.supportFragmentManager, "tag_tutorial_wizard_dialog") as KnowledgePageSliderDialogFragment
        val pages = wizard.knowledgePageConfigs
        assertEquals(listOf("wizard_maps", "wizard_page2", "wizard_page5"), pages.map { it.target })
        assertEquals(ActionRequest.Action.BECOME_PRO, pages.last().action)

        val pager = wizard.requireView().findViewById<ViewPager>(R.id.knowledge_page_view_pager)
        // Finds the page fragment whose target matches the pager's current position and reads its
        // title. single throws if no page or more than one page has that target.
        fun pageTitle(): CharSequence? = (wizard.childFragmentManager.fragments.filterIsInstance<ActionRequest>()
            .single { it.config.target == pages[pager.currentItem].target }).requireView()
            .findViewById<TextView>(R.id.knowledge_page_title).text
        // Titles come from the server, so the test waits up to 60 steps for a non-empty one.
        idleUntil(60) { pageTitle()?.isNotEmpty() == true }
        assertEquals("Maps for every trail", pageTitle())

        // Next is pressed on the first page's own view, and the test waits for the pager to show
        // the second title.
        wizard.childFragmentManager.fragments.filterIsInstance<ActionRequest>().first { it.config.target == "wizard_maps" }
            .requireView().findViewById<View>(R.id.knowledge_page_next).performClick()
        idleUntil(60) { pageTitle() == "Plan your own routes" }
        assertEquals("Plan your own routes", pageTitle())

        // The last page offers Pro on a button with words.
        val offer = wizard.childFragmentManager.fragments.filterIsInstance<ActionRequest>().first { it.config.target == pages.last().target }
        assertTrue(offer.requireView().findViewById<TextView>(R.id.knowledge_page_action).text.isNotBlank())

        // A second startup after dismissal must not show the wizard again.
        wizard.dismiss()
        activity.runStartupFlow()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(find(activity.supportFragmentManager, "tag_tutorial_wizard_dialog"))
    }
}
