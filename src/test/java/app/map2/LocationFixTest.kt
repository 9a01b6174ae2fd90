package app.map2

import android.app.Application
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.MapConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationFixTest {

    private val config = ObjectMappers.getSharedMapper().readValue("""{"maps":[]}""", MapConfiguration::class.java)

    private fun user(level: Int, pro: Boolean): User =
        User.builder().membership(Membership.builder().level(level).businessLevel(0).isProUser(pro).build()).build()

    @Test
    fun proLockedLayersOpenOnlyToTheMembershipTheyName() {
        val users = listOf(null, user(0, false), user(1, true), user(2, true))
        // pro feature 0: everyone; 1: Pro and Pro+; 2: Pro+ only (true: the layer picker lets the user choose it)
        assertEquals(listOf(true, true, true, true), users.map { LocationFix(it, config).isProLocked(0) })
        assertEquals(listOf(false, false, true, true), users.map { LocationFix(it, config).isProLocked(1) })
        assertEquals(listOf(false, false, false, true), users.map { LocationFix(it, config).isProLocked(2) })
        // A paid feature stays locked without a subscription to it, even for Pro+.
        assertEquals(false, LocationFix(user(2, true), config).isLocked(0, "satellite"))
    }
}
