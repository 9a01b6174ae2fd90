/*
 * Binds Track editing to the tracks and foreignTracks repositories, and every constructor argument
 * after application is optional. Unlike the sibling stores, the filter array is a parameter whose
 * default comes from buildFilters(ooiId), so a caller may pass its own filters instead. A default
 * ooiId of null therefore yields the "*" filter set.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Track

class TrackSyncStore constructor(
    application: Application,
    ooiId: String? = null,
    initialArgs: Bundle? = null,
    intentFilters: Array<IntentFilter> = buildFilters(ooiId)
) : OoiEditLiveData<Track>(
    application,
    RepositoryManager.instance(application).tracks,
    RepositoryManager.instance(application).foreignTracks,
    ooiId,
    initialArgs,
    intentFilters
) {

    override fun applyChanges(data: Track, block: (OoiDetailedBuilder<*, *>) -> Unit): Track {
        val builder = data.newBuilder()
        block(builder)

        return with(builder) {
            build()
        }
    }

    companion object {
        /**
         * Returns six filters for a known id, adding TRACKS and FOREIGN_TRACKS update and delete
         * filters to the reset actions, or four for a null id, using "*" and no foreign-track
         * filters.
         */
        private fun buildFilters(ooiId: String?): Array<IntentFilter> {
            return if (ooiId != null) {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId),
                )
            } else {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*"),
                )
            }
        }
    }

}
