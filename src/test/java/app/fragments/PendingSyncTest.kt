package app.fragments

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.work.WorkManager
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class PendingSyncTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun thePendingScreenOffersSyncNowAndClosesWhenTheSyncIsRequested() {
        val app = RuntimeEnvironment.getApplication()
        OAX(app).communityX().user().login("demo@example.invalid", "demo-pass").sync()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = PendingSyncFragment.newInstance()
        activity.openFragmentWithTransitions(screen, null)
        val button = { screen.view?.findViewById<Button>(R.id.button_synchronize) }
        idleUntil(100) { button()?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, button()!!.visibility)

        val syncs = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync_manager_work_name").get().size }
        val before = syncs()
        button()!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(activity.supportFragmentManager.fragments.contains(screen))
        assertTrue(syncs() > before)
    }
}
