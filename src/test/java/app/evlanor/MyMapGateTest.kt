/*
 * Sends the speed dial's My Map item as a local broadcast to a freshly built main activity, twice.
 * The first time, with no paying user, no MyMapFragment appears, and a knowledge-page slider
 * dialog lists "my_map" among its targets. The second time, after a paying demo user signs in and
 * a second activity is built, MyMapFragment shows and no slider does. Then a tour is put on My Map
 * from its page's menu and taken off again, with the item's title flipping between the add and
 * remove strings. The main looper is advanced by fixed spans after each launch and broadcast, so
 * later reads see the fragments those steps added.
 */
package app.evlanor

import com.zendelix.showcase.signInAsPayingDemoUser
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.action2.ActionRequest
import app.action2.KnowledgePageSliderDialogFragment
import app.ui.fragments.SpeedDialFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.tapPageMenuItem
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import org.junit.After
import org.junit.Assert.assertEquals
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
class MyMapGateTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun myMapFromTheSpeedDialShowsItsPaywallToAUserWithoutProAndMyMapToAProUser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Three seconds of simulated looper time let the start-up's posted work run before the
        // broadcast is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        // The intent is built for the My Map menu id, as the speed dial's receiver would get it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(SpeedDialFragment.SpeedDialItemReceiver.createIntent(R.id.map_my_map))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val shown = allFragments(activity.supportFragmentManager)
        assertTrue(shown.none { it is MyMapFragment })
        // Reads each slider dialog's "knowledge_page_configs" argument and collects the target of
        // every config it holds.
        val pages = shown.filterIsInstance<KnowledgePageSliderDialogFragment>()
            .flatMap { it.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!.map { c -> c.target } }
        assertTrue(pages.toString(), pages.containsAll(listOf("my_map")))
        // Every dialog of the first activity is dismissed before the paying user's run.
        allFragments(activity.supportFragmentManager).filterIsInstance<androidx.fragment.app.DialogFragment>().forEach { it.dismiss() }

        signInAsPayingDemoUser((RuntimeEnvironment.getApplication() as StandInServerApplication), 1)
        // A second activity is built after the sign-in, and the same broadcast is sent to it.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        LocalBroadcastManager.getInstance(again).sendBroadcast(SpeedDialFragment.SpeedDialItemReceiver.createIntent(R.id.map_my_map))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val behind = allFragments(again.supportFragmentManager)
        assertTrue(behind.toString(), behind.any { it is MyMapFragment } && behind.none { it is KnowledgePageSliderDialogFragment })

        // A tour's page puts the tour on My Map from its menu, and its item then offers to take it off again, and back.
        val page = detailsPageOnceLoaded(mainActivityOpening("zendelix://tour/2001"))!!
        // Re-reads the menu item's title on each call, since the title changes after a tap; it
        // yields null if the item is missing.
        val label = { page.toolbar!!.menu.findItem(R.id.ooi_menu_add_to_my_map)?.title?.toString() }
        assertEquals(again.getString(R.string.to_mymap), label())
        assertTrue(tapPageMenuItem(page, R.id.ooi_menu_add_to_my_map))
        // Waits until the first tap has turned the add title into the remove title.
        idleUntil { label() == again.getString(R.string.from_mymap) }
        assertEquals(again.getString(R.string.from_mymap), label())
        // Once My Map holds the tour (the page's next tap asks it), a second tap takes it off.
        idleUntil { RepositoryManager.instance(again).baskets.isContainedIn(BasketsRepository.BasketId.MY_MAP.localId, "2001") }
        // The second tap is made only after the baskets repository holds tour 2001 in My Map, and
        // should turn the title back.
        assertTrue(tapPageMenuItem(page, R.id.ooi_menu_add_to_my_map))
        idleUntil { label() == again.getString(R.string.to_mymap) }
        assertEquals(again.getString(R.string.to_mymap), label())
    }
}
