package com.zendelix.showcase

import android.content.Intent
import android.os.Looper
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ProgressShareDialogTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aShareLinkOpensThePageAndSendsTheItemsLinkFromTheServerAndAnUnknownItemIsRefused() {
        // A site link with #share=1 opens the item's page, which asks the server for the item's share link and hands it on.
        val activity = mainActivityOpening("https://www.zendelix.com/route/2001#share=1")
        val started = mutableListOf<Intent>()
        idleUntil(100) { shadowOf(activity).nextStartedActivity?.let { started += it }; started.any { it.action == Intent.ACTION_CHOOSER } }
        @Suppress("DEPRECATION")
        val send = started.first { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://example.invalid/share/tour/2001", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Lake Loop", send.getStringExtra(Intent.EXTRA_SUBJECT))

        // An item the server does not know gets no link; the dialog closes with a message.
        val dialog = ProgressShareDialog.newInstance("9999", "Lake Loop")
        dialog.show(activity.supportFragmentManager, "share")
        shadowOf(Looper.getMainLooper()).idle()
        idleUntil(100) { !dialog.isAdded }
        assertEquals(activity.getString(R.string.no_server_connect), ShadowToast.getTextOfLatestToast())
    }
}
