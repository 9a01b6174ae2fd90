package app.fragments

import android.os.Looper
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.action2.KnowledgePageSliderDialogFragment
import app.ui.fragments.SpeedDialFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import org.junit.After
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
class MapSearchMapEventsTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theSpeedDials3dItemReachesTheMapSearchPageWhichAsksAFreeUserForMembership() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        var ready: MapBoxFragment.MapInteraction? = null
        map.runWithMapBox { ready = it }
        idleUntil(100) { ready != null }
        assertTrue(allFragments(activity.supportFragmentManager).any { it is MapSearchFragment && it.isResumed })

        // The speed dial reports its items by local broadcast, as a tap on its 3D item does.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(SpeedDialFragment.SpeedDialItemReceiver.createIntent(R.id.map_3d_mode))
        idleUntil(50) { allFragments(activity.supportFragmentManager).any { it is KnowledgePageSliderDialogFragment } }

        assertTrue(allFragments(activity.supportFragmentManager).any { it is KnowledgePageSliderDialogFragment })
    }
}
