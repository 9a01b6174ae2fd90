/*
 * Edit-session LiveData for tours kept in the plans repositories, built on OoiEditLiveData with
 * the plans and foreign-plans repositories. Which broadcasts it listens for depends on whether an
 * id is given. applyChanges produces the edited tour through a builder.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Tour

class PlansTourLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<Tour>(
    application,
    RepositoryManager.instance(application).plans,
    RepositoryManager.instance(application).foreignPlans,
    ooiId,
    initialArgs,
    if (ooiId != null) {
        /**
         * With an id, it watches updates and deletes of that id in both plans and foreign plans,
         * plus the two sync-manager resets.
         */
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.PLANS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.PLANS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_PLANS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_PLANS, ooiId)
        )
    } else {
        // Without an id, any plan update or delete matches through "*", and foreign plans are not
        // watched at all.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.PLANS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.PLANS, "*")
        )
    }
) {

    // The edit block acts on the builder from data.newBuilder(). The result of build() is returned
    // in place of data.
    override fun applyChanges(data: Tour, block: OoiDetailedBuilder<*, *>.() -> Unit): Tour {
        val builder = data.newBuilder()
        builder.block()
        return builder.build()
    }

}
