/*
 * Binds SocialGroup editing to the socialGroups repository with no foreign repository, so its
 * filters cover only SOCIAL_GROUPS. Both branches include the two sync-manager reset actions, and
 * the update and delete filters are scoped to ooiId when one is given.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup

class SocialGroupSyncStore constructor(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<SocialGroup>(
    application,
    RepositoryManager.instance(application).socialGroups,
    null as ForeignContentRepository<SocialGroup>?,
    ooiId,
    initialArgs,
    if (ooiId != null) {
        arrayOf<IntentFilter>(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, ooiId),
        )
    } else {
        // With a null ooiId, "*" takes the id position in the update and delete filters, giving
        // four filters in total, the same count as the id branch.
        arrayOf<IntentFilter>(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
        )
    }
) {

    // Returns data rebuilt after block has edited the builder from data.newBuilder().
    override fun applyChanges(data: SocialGroup, block: (OoiDetailedBuilder<*, *>) -> Unit): SocialGroup {
        val builder = data.newBuilder()
        block(builder)

        return with(builder) {
            build()
        }
    }
}
