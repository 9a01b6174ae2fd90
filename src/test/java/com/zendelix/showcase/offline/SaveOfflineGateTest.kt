package com.zendelix.showcase.offline

import com.zendelix.showcase.signInAsPayingDemoUser
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.action2.ActionRequest
import app.action2.KnowledgePageSliderDialogFragment
import app.ui.fragments.SpeedDialFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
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
class SaveOfflineGateTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun offlineMapsFromTheSpeedDialShowTheSaveOfflinePaywallToAUserWithoutProAndOpenForAProUser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as com.zendelix.showcase.map.MapFragment
        var ready = false
        map.runWithMapBox { ready = true }
        idleUntil(100) { ready }

        LocalBroadcastManager.getInstance(activity).sendBroadcast(SpeedDialFragment.SpeedDialItemReceiver.createIntent(R.id.map_offline_mode))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val shown = allFragments(activity.supportFragmentManager)
        assertTrue(shown.none { it is app.fragments.OfflineModeFragment })
        val pages = shown.filterIsInstance<KnowledgePageSliderDialogFragment>()
            .flatMap { it.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!.map { c -> c.target } }
        assertTrue(pages.toString(), pages.containsAll(listOf("save_offline")))
        allFragments(activity.supportFragmentManager).filterIsInstance<androidx.fragment.app.DialogFragment>().forEach { it.dismiss() }

        signInAsPayingDemoUser((RuntimeEnvironment.getApplication() as StandInServerApplication), 1)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val mapAgain = again.supportFragmentManager.findFragmentById(R.id.map_fragment) as com.zendelix.showcase.map.MapFragment
        var readyAgain = false
        mapAgain.runWithMapBox { readyAgain = true }
        idleUntil(100) { readyAgain }
        LocalBroadcastManager.getInstance(again).sendBroadcast(SpeedDialFragment.SpeedDialItemReceiver.createIntent(R.id.map_offline_mode))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(allFragments(again.supportFragmentManager).any { it is app.fragments.OfflineModeFragment })
    }
}
