/*
 * Unit check of PendingSyncFragment.filterUnsyncedObjectIds, run on a bare Application since it
 * needs only a context.
 */
package app.fragments

import android.app.Application
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository.Type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PendingSyncFilterTest {

    @Test
    fun socialOfflineAndMyMapItemsAndTheRecentlyViewedListAreNotShownAsPending() {
        val context = RuntimeEnvironment.getApplication()
        // One id per type, plus the recently viewed basket's local id under BASKETS.
        val pending = mapOf(
            Type.POIS to listOf("p1"),
            Type.BASKETS to listOf("b1", BasketsRepository.BasketId.RECENTLY_VIEWED.localId),
            Type.SOCIAL_FOLLOWING to listOf("s1"),
            Type.OFFLINE_MAPS to listOf("o1"),
            Type.MY_MAP to listOf("m1"),
        )
        // Of the five types only POIS and BASKETS remain, and BASKETS loses the recently viewed
        // id.
        assertEquals(mapOf(Type.POIS to listOf("p1"), Type.BASKETS to listOf("b1")), PendingSyncFragment.filterUnsyncedObjectIds(context, pending))
        // A null map gives null, not an empty map.
        assertNull(PendingSyncFragment.filterUnsyncedObjectIds(context, null))
    }
}
