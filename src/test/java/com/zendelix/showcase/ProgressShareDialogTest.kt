package com.zendelix.showcase

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ProgressShareDialogTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aLinkWithShareOpensTheItemAndSendsItsLinkFromTheServer() {
        val activity = mainActivityOpening("zendelix://tour/2001#share=1")
        detailsPageOnceLoaded(activity)
        // The link comes from the server on another thread; the chooser opens once it is there.
        var chooser: Intent? = null
        repeat(100) {
            if (chooser == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
                chooser = shadowOf(activity).nextStartedActivity
            }
        }
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://example.invalid/share/tour/2001", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Lake Loop", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
