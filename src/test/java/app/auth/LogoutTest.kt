package app.auth

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.fragments.MyPageFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class LogoutTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun signingOutOnMyPageEndsTheSessionAndShowsTheLogin() {
        val app = RuntimeEnvironment.getApplication()
        val users = OAX(app).communityX().user()
        signInWithSyncedProfile(app)
        val activity = mainActivityOpening("zendelix://mypage")
        val page = (activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MyPageFragment).requireView()
        val signOut = page.findViewById<View>(R.id.button_sign_out)
        idleUntil { signOut.isShown }

        signOut.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = page.findViewById<View>(R.id.button_signup_or_login)
        idleUntil { login.isShown }

        assertNull(users.activeSession)
        assertTrue(login.isShown)
        assertFalse(signOut.isShown)
    }
}
