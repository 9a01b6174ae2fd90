/*
 * Opens a content list with the ids 1002, 9999 and 1001 and checks that its snippet list shows two
 * titles in the given id order, with the unknown id left out.
 */
package app.fragments

import android.os.Looper
import app.gallery2.SnippetListFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class OoiListFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aContentListShowsItsItemsInTheGivenOrderAndDropsUnknownIds() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 9999 sits between two known ids, so dropping it must leave 1002 before 1001.
        activity.openFragmentWithTransitions(OoiListFragment.newInstance("Sights", SnippetListFragment.newBuilder().setIds(listOf("1002", "9999", "1001"))), null)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as OoiListFragment
        // The snippet list is a child of the OoiListFragment, so it is found through its child
        // fragment manager.
        val list = shown.childFragmentManager.findFragmentById(R.id.fragment_container) as SnippetListFragment
        // Waits until the list holds items, which arrive after the fragment is shown.
        idleUntil(50) { !list.items.isNullOrEmpty() }

        assertEquals(listOf("Waterfall Viewpoint", "Chapel on the Hill"), list.items.map { it.title })
    }
}
