/*
 * Binds Condition editing to the conditions repository and its foreign counterpart, and picks the
 * broadcast filters handed to OoiEditLiveData by whether an id is given. With an id there are six
 * filters: the two sync-manager reset actions, plus update and delete filters for both CONDITIONS
 * and FOREIGN_CONDITIONS scoped to that id.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class ConditionSyncStore constructor(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<Condition>(
    application,
    RepositoryManager.instance(application).conditions,
    RepositoryManager.instance(application).foreignConditions,
    ooiId,
    initialArgs,
    if (ooiId != null) {
        arrayOf<IntentFilter>(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
        )
    } else {
        // Without an id only four filters are built: the two reset actions and CONDITIONS update
        // and delete with "*" in place of the id, so no foreign-condition filters are included.
        arrayOf<IntentFilter>(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*"),
        )
    }
) {

    // Applies block to a new builder made from data and returns the Condition that builder builds.
    override fun applyChanges(data: Condition, block: (OoiDetailedBuilder<*, *>) -> Unit): Condition {
        val builder = data.newBuilder()
        block(builder)

        return with(builder) {
            build()
        }
    }
}
