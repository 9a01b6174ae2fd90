/*
 * Opens MainActivity under StandInServerApplication, shows the review fragment under a tag, and
 * logs the fragment's creation and destruction through fragment lifecycle callbacks. The log and a
 * final tag lookup check two things: the fragment is added without a dialog window, and it removes
 * itself once the review request finishes. The application's server is stopped after each test.
 */
package app.review

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ReviewRequestTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theReviewRequestRunsWithoutAWindowAndEndsWhenPlayAnswers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val seen = mutableListOf<String>()
        // The false flag limits the callbacks to this manager's own fragments, so child fragments
        // are not logged.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                // showsDialog is read at creation, and the expected entry "created, window: false"
                // needs it to be false.
                if (f is ReviewDialogFragment) seen += "created, window: ${f.showsDialog}"
            }
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is ReviewDialogFragment) seen += "destroyed"
            }
        }, false)
        ReviewDialogHelper.showWithTag(activity, "review")
        // Play's review service is not on this host: the request fails and the fragment removes itself.
        idleUntil(50) { !(activity.supportFragmentManager.findFragmentByTag("review") != null || seen.size < 2) }
        // Exactly these two entries, in this order, mean the fragment was created once and
        // destroyed once.
        assertEquals(listOf("created, window: false", "destroyed"), seen)
        assertNull(activity.supportFragmentManager.findFragmentByTag("review"))

        // A null activity is passed last; any exception thrown here fails the test.
        ReviewDialogHelper.showWithTag(null, "review")
    }
}
