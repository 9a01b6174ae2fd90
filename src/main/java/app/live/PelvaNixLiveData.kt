/*
 * Publishes the first message from a location-history fetch for one buddy. It fetches again
 * whenever a sync reset, safe reset, or beacon update or delete broadcast for beaconId arrives.
 * refreshData only requests a sync of the beacon repository; the value itself is set only in
 * onIntentReceived.
 */
package app.live

import android.app.Application
import android.content.Intent
import android.content.IntentFilter

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage

/**
 * Provides a [LiveData] object with the first position of a buddy's [PelvaNixMessage].
 *
 * @property beaconId The beacon id to observe.
 * @property buddyId The buddy id to observe.
 */
class PelvaNixLiveData(
    application: Application,
    val beaconId: String,
    val buddyId: String
) : BroadcastLiveData<PelvaNixMessage>(
    application,
    arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId)
    )
) {

    /**
     * Holds the latest fetch so the next broadcast can cancel it.
     */
    private var pendingRequest: BaseRequest<List<PelvaNixMessage>>? = null

    override fun refreshData() {
        RepositoryManager.instance(application).requestSync(Repository.Type.BUDDY_BEACON)
    }

    override fun onIntentReceived(intent: Intent) {
        // Cancels any fetch still in flight before starting a new one, so only one is held at a
        // time.
        pendingRequest?.cancel()

        pendingRequest = oax.pelvaNix().fetchLocationHistory(listOf(buddyId))
        // A null or empty result sets the value to null.
        pendingRequest?.async { messages ->
            value = messages?.firstOrNull()
        }
    }

}
