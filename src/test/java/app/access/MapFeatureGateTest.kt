/*
 * Runs under Robolectric with a plain Application. It checks UserAccessGate against four users:
 * none, free, Pro and Pro+, built only from membership level and pro flag with business level 0.
 * Only the level-2 pro user gets 3D map access. Both pro users get offline access, and the null
 * user gets neither.
 */
package app.access

import android.app.Application
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.verbose.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapFeatureGateTest {

    private fun user(level: Int, pro: Boolean): User =
        User.builder().membership(Membership.builder().level(level).businessLevel(0).isProUser(pro).build()).build()

    @Test
    fun the3dMapNeedsProPlusAndOfflineMapsNeedPro() {
        val free = user(0, false)
        val pro = user(1, true)
        val proPlus = user(2, true)
        // signed out, free, Pro, Pro+
        assertEquals(listOf(false, false, false, true), listOf(null, free, pro, proPlus).map { UserAccessGate.hasMap3dAccess(it) })
        // Each list is compared by position, so the order must match the user list above.
        assertEquals(listOf(false, false, true, true), listOf(null, free, pro, proPlus).map { UserAccessGate.hasOfflineAccess(it) })
    }
}
