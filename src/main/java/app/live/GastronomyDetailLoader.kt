/*
 * Wires gastronomy editing into OoiEditLiveData, following the same pattern as the basket loader.
 * It hands the base class the own and foreign gastronomy repositories from RepositoryManager, the
 * optional id, the initial arguments and a filter set from filtersFor. filtersFor is a companion
 * function because an instance member cannot be called while the superclass constructor arguments
 * are built.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class GastronomyDetailLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<Gastronomy>(
    application,
    RepositoryManager.instance(application).gastronomies,
    RepositoryManager.instance(application).foreignGastronomies,
    ooiId,
    initialArgs,
    filtersFor(ooiId)
) {

    /**
     * also runs block on the builder from data.newBuilder() and passes that builder on, so build
     * returns a Gastronomy that includes the block's changes.
     */
    override fun applyChanges(data: Gastronomy, block: (OoiDetailedBuilder<*, *>) -> Unit): Gastronomy {
        return data.newBuilder().also(block).build()
    }

    companion object {
        // Listens to the given gastronomy (own and foreign) or to all own gastronomies when no id is set
        private fun filtersFor(ooiId: String?) = if (ooiId != null) {
            // An id gives six filters: the two reset actions, then update and delete for that id
            // in GASTRONOMIES and in FOREIGN_GASTRONOMIES.
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId)
            )
        } else {
            // No id gives four filters: the reset actions and update and delete on GASTRONOMIES
            // keyed by "*". No foreign gastronomy broadcasts are included.
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, "*")
            )
        }
    }

}
