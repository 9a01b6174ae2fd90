/*
 * Signs in a user with a synced profile, opens the app through a track-statistics deep link that
 * asks to share, and waits for the statistics screen to have a view. It then fires the toolbar's
 * share action, presses the dialog's share button once it is enabled, and checks what came out: a
 * non-empty JPEG in the cache's share folder, a closed dialog, no toast, and a chooser wrapping a
 * send intent with the image and the link. Each wait polls with idleUntil for the condition that
 * is then asserted.
 */
package app.fragments

import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.framework.views.CardTextView
import com.zendelix.showcase.mainActivityOpening
import android.content.Intent
import android.net.Uri
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserStatsLinkTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun theTrackStatsShareLinkOpensTheSignedInUsersStatisticsAndTheirShareButtonSharesTheImageWithTheLink() {
        signInWithSyncedProfile(app)
        val activity = mainActivityOpening("gozo://trackstats#share=1")
        var stats: UserStatsFragment? = null
        // stats is assigned inside the wait, so the fragment found on the last poll is kept. The
        // wait ends only once that fragment has a view, which the requireView calls below need.
        idleUntil(50) { stats = allFragments(activity.supportFragmentManager).filterIsInstance<UserStatsFragment>().firstOrNull(); stats?.view != null }

        val switch = stats!!.requireView().findViewById<CardTextView>(R.id.map_list_switch)
        assertTrue(switch.textView.text.isNotEmpty())

        // The toolbar's share button: the image of the statistics is shared with their link.
        val dialog = { allFragments(activity.supportFragmentManager).filterIsInstance<ShareTrackStatsImageDialog>().firstOrNull() }
        // This runs the share menu item's action directly by its id, without the toolbar menu
        // having to be drawn or tapped.
        stats!!.toolbar!!.menu.performIdentifierAction(R.id.share, 0)
        // This is a lambda, so each call searches again. It gives null until the dialog and its
        // view exist, and then finds the button by its text.
        val share = { dialog()?.view?.let { com.zendelix.showcase.viewShowing(it, app.getString(R.string.share)) } as Button? }
        idleUntil { share()?.isEnabled == true }
        share()!!.performClick()
        // The picture is written for the share sheet and the dialog closes without "Error unknown".
        val file = java.io.File(java.io.File(app.cacheDir, "share"), "share.jpg")
        // File.length returns 0 when the file is absent, so the check below covers both that the
        // file exists and that it was written.
        idleUntil { dialog() == null }
        assertTrue(dialog() == null && file.length() > 0)
        // Null means no toast was shown at all during the test, so an error toast would fail here.
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The share sheet offers the picture with the statistics' link (the newest activity started).
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in EXTRA_INTENT. The assertions below inspect
        // that inner intent.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        // The image is passed as a content URI under this authority, not as a file path.
        assertEquals("com.zendelix.gozo.files", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        assertEquals("https://example.invalid/share/trackstats/100", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
