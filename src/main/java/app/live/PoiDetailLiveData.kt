/*
 * Provides editable detail data for a single POI. It builds on OoiEditLiveData, with the POI
 * repository and the foreign POI repository as its two sources, and applies an edit by running a
 * block on a builder made from the POI.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle

import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Poi

class PoiDetailLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<Poi>(
    application, RepositoryManager.instance(application).pois,
    RepositoryManager.instance(application).foreignPois, ooiId, initialArgs,

    if (ooiId != null) arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, ooiId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, ooiId),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId)
    ) else arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, "*")
    )
) {

    /**
     * block must make all its changes on the builder before it returns, because build() is called
     * right after it. The Poi returned is whatever that build produces.
     */
    override fun applyChanges(data: Poi, block: (OoiDetailedBuilder<*, *>) -> Unit): Poi {
        val builder = data.newBuilder()

        block(builder)

        return builder.build()
    }

}
