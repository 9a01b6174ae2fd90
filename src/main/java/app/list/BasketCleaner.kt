/*
 * Removes ids from the recently viewed basket without waiting for the result, then hands every
 * given id to the wearable bridge.
 */
package app.list

import android.content.Context
import app.shell.WearableBridge
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager

object BasketCleaner {

    @JvmStatic
    fun removeFromRecentlyViewed(context: Context, ids: Collection<String>) {
        val baskets = RepositoryManager.instance(context).baskets

        val localId: String = BasketsRepository.BasketId.RECENTLY_VIEWED.localId

        // Only ids the basket already holds are removed: for ids a and b with only b stored,
        // REMOVE gets just b.
        baskets.updateItems(localId,
                BasketsRepository.Utils.BasketOp.REMOVE,
                *ids.filter { baskets.isContainedIn(localId, it) }.toTypedArray())
                .async(null)

        WearableBridge.syncIds(context.applicationContext, ids.toList())
    }
}
