/*
 * Checks that My Page's activity and account cards come back after a sign-out and a new sign-in.
 * It waits for two buttons' texts to show and signs out through the confirmation dialog. It then
 * waits for the login button, signs in again, and waits for both the sign-out button and the
 * texts.
 */
package app.fragments

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.viewShowing
import org.junit.After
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
class MyPageSignInAgainTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun afterSigningOutAndInAgainMyPageShowsTheActivityAndAccountCardsAgain() {
        val app = RuntimeEnvironment.getApplication()
        // The root view captured here is read again after signing in, so the test expects the
        // page's view to stay in place rather than be replaced.
        val page = myPageOfSignedInDemoUser(app).requireView()
        // The My activity card's Recently viewed and the My account card's Support, once shown.
        val buttons = listOf(R.string.basket_recently_viewed, R.string.pro_support_title).map { app.getString(it) }
        fun shown() = buttons.all { viewShowing(page, it)?.isShown == true }
        idleUntil { shown() }
        assertTrue(shown())

        // The user signs out on My Page and then signs in again.
        val signOut = page.findViewById<View>(R.id.button_sign_out)
        signOut.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = page.findViewById<View>(R.id.button_signup_or_login)
        idleUntil { login.isShown }
        signInWithSyncedProfile(app)
        idleUntil { signOut.isShown && shown() }

        assertTrue(signOut.isShown)
        // On failure the message lists the button texts that are not shown.
        assertTrue(buttons.filter { viewShowing(page, it)?.isShown != true }.toString(), shown())
    }
}
