/*
 * Wires gastronomy editing into OoiEditLiveData by passing it the own and foreign basket
 * repositories from RepositoryManager, the optional id and arguments, and broadcast filters picked
 * by filtersFor. filtersFor sits in the companion because it runs while the superclass constructor
 * arguments are evaluated, before any instance exists.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class BasketDetailLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<Basket>(
    application,
    RepositoryManager.instance(application).baskets,
    RepositoryManager.instance(application).foreignBaskets,
    ooiId,
    initialArgs,
    filtersFor(ooiId)
) {

    /**
     * The builder from data.newBuilder() goes to block through also, and the same builder is
     * returned, so build applies the block's edits.
     */
    override fun applyChanges(data: Basket, block: (OoiDetailedBuilder<*, *>) -> Unit): Basket {
        return data.newBuilder().also(block).build()
    }

    companion object {
        // Listens to the given basket (own and foreign) or to all own baskets when no id is set
        private fun filtersFor(ooiId: String?) = if (ooiId != null) {
            // With an id there are six filters: both sync manager reset actions plus update and
            // delete for that id in BASKETS and FOREIGN_BASKETS.
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId)
            )
        } else {
            // Without an id there are four filters: the same resets plus update and delete on
            // BASKETS with "*" as the id, and FOREIGN_BASKETS is left out.
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, "*")
            )
        }
    }

}
