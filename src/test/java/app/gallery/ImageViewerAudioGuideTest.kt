package app.gallery

import android.view.ViewGroup
import com.zendelix.sdk.idleUntil
import com.zendelix.gozo.R
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.tapHeaderImage
import com.zendelix.showcase.pressBack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ImageViewerAudioGuideTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    /** The players running in the app: each has a playback thread of its own. */
    private fun players() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name == "ExoPlayer:Playback" }

    @Test
    fun closingTheViewerOfAnImageWithAudioLeavesNoPlayerOfItRunning() {
        val activity = mainActivityOpening("zendelix://poi/1002")
        val page = detailsPageOnceLoaded(activity)
        val before = players()

        // The header image of the page opens the gallery; its image has audio, which the viewer loads into its player.
        tapHeaderImage(page!!)
        val viewer = activity.supportFragmentManager.fragments.filterIsInstance<ImageViewerFragment>().single()
        idleUntil { players() == before + 1 }
        assertTrue(viewer.requireView().findViewById<ViewGroup>(R.id.audio_guide_layout).isShown)
        assertEquals(before + 1, players())

        // Back closes the viewer and its player with it.
        pressBack(activity)
        idleUntil { players() == before }
        assertTrue(activity.supportFragmentManager.fragments.none { it is ImageViewerFragment })
        assertEquals(before, players())
    }
}
