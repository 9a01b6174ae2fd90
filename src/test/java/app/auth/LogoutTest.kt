/*
 * Signs a user out from My Page and checks that the session ends and the login button replaces the
 * sign-out button. A second part signs out while a community sync is running, then signs in as
 * another user. Their name and Pro membership must show without waiting for the first user's sync
 * to finish. The same My Page view is reused throughout, so its buttons are read from one view
 * across both users.
 */
package app.auth

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.fragments.MyPageFragment
import app.settings.MembershipFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class LogoutTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun signingOutOnMyPageEndsTheSessionAndShowsTheLoginAndASecondUserSeesTheirOwnPage() {
        val app = RuntimeEnvironment.getApplication()
        val users = OAX(app).communityX().user()
        signInWithSyncedProfile(app)
        val activity = mainActivityOpening("zendelix://mypage")
        val page = (activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MyPageFragment).requireView()
        val signOut = page.findViewById<View>(R.id.button_sign_out)
        // The sign-out button shows only once the synced profile has loaded.
        idleUntil { signOut.isShown }

        signOut.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = page.findViewById<View>(R.id.button_signup_or_login)
        idleUntil { login.isShown }

        assertNull(users.activeSession)
        assertTrue(login.isShown)
        assertFalse(signOut.isShown)

        // Signed out again while a sync runs, a second user signs in right away: their own My Page and membership show.
        (app as StandInServerApplication).server.grantMembership("sam@example.invalid", 1)
        signInWithSyncedProfile(app)
        idleUntil { signOut.isShown }
        // Starts a sync, then signs out while it runs; the next sign-in must not wait for this
        // sync.
        RepositoryManager.instance(app).requestCommunitySync()
        signOut.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { users.activeSession == null }
        OAX(app).communityX().user().login("sam@example.invalid", "sam-pass").sync()
        RepositoryManager.instance(app).requestCommunitySync()
        val name = page.findViewById<TextView>(R.id.text_username)
        // Their page shows within a few seconds (40 steps), not after the first user's sync ends.
        idleUntil(40) { signOut.isShown && name.text.contains("Sam") }
        // Idles three more seconds, then checks again. This confirms that a late result from the
        // first user's sync does not replace the second user's page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        assertTrue(signOut.isShown)
        assertTrue(name.text.toString(), name.text.contains("Sam"))
        activity.intentHandler!!.handleIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://manage_subscription")), null)
        // Assigned inside the polling lambda so the last view found can be read after the wait.
        var membership: TextView? = null
        idleUntil {
            membership = (activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? MembershipFragment)?.view?.findViewById(R.id.membership_name)
            membership?.text == "Pro"
        }
        assertEquals("Pro", membership?.text.toString())
    }
}
