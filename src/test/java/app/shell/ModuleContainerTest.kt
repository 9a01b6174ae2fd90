/*
 * Opens ModuleContainerFragment twice in MainActivity, once with an intent argument and once
 * without. With the intent, that intent is started and the fragment removes itself. Without it,
 * nothing is started and the fragment still removes itself.
 */
package app.shell

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ModuleContainerTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aModuleIntentIsStartedAndTheContainerClosesItselfWithoutOneItJustCloses() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clears activities started during setup, so nextStartedActivity returns only what the
        // container starts.
        shadowOf(activity).clearNextStartedActivities()
        val module = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/help"))
        // As MenuManager builds it for a web link that another app resolves.
        activity.openFragmentWithTransitions(ModuleContainerFragment().apply { arguments = Bundle().apply { putParcelable("intent", module) } }, null)
        // Two passes let a transaction queued while the first pass ran also complete before the
        // checks.
        repeat(2) { activity.supportFragmentManager.executePendingTransactions() }

        // The started intent equals the one put under the "intent" argument.
        assertEquals(module, shadowOf(activity).nextStartedActivity)
        // Only the top-level fragments are searched, and no container remains among them.
        assertFalse(activity.supportFragmentManager.fragments.any { it is ModuleContainerFragment })

        activity.openFragmentWithTransitions(ModuleContainerFragment(), null)
        repeat(2) { activity.supportFragmentManager.executePendingTransactions() }
        // Without the argument, no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.supportFragmentManager.fragments.any { it is ModuleContainerFragment })
    }
}
