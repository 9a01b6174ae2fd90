/*
 * Binds TeamActivity editing to the teamActivities repository, with the foreign repository cast to
 * null, so only TEAM_ACTIVITIES broadcasts are filtered. Both filter arrays start with the two
 * sync-manager reset actions, followed by update and delete filters for the given ooiId.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity

class TeamActivitySyncStore constructor(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<TeamActivity>(
    application,
    RepositoryManager.instance(application).teamActivities,
    null as ForeignContentRepository<TeamActivity>?,
    ooiId,
    initialArgs,
    if (ooiId != null) {
        arrayOf<IntentFilter>(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, ooiId),
        )
    } else {
        // For a null ooiId, the update and delete filters take "*" instead of an id.
        arrayOf<IntentFilter>(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
        )
    }
) {

    // Passes a builder from data.newBuilder() to block and returns its build() result, so block
    // must make its edits through that builder.
    override fun applyChanges(data: TeamActivity, block: (OoiDetailedBuilder<*, *>) -> Unit): TeamActivity {
        val builder = data.newBuilder()
        block(builder)

        return with(builder) {
            build()
        }
    }
}
