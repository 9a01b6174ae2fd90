package com.zendelix.showcase

import android.content.Intent
import android.os.Looper
import com.zendelix.gozo.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ProgressShareDialogTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun sharingAnItemSendsItsLinkFromTheServerAndAnUnknownItemIsRefused() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The link comes from the server on another thread; the dialog closes once it is there.
        fun share(id: String) {
            val dialog = ProgressShareDialog.newInstance(id, "Lake Loop")
            dialog.show(activity.supportFragmentManager, "share")
            shadowOf(Looper.getMainLooper()).idle()
            repeat(100) {
                if (dialog.isAdded) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(50) }
            }
        }

        share("9999")
        assertEquals(activity.getString(R.string.no_server_connect), ShadowToast.getTextOfLatestToast())

        share("2001")
        val chooser = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://example.invalid/share/tour/2001", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Lake Loop", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
