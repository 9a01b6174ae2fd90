/*
 * Covers work whose required network type is CONNECTED.
 */
package work.constraints

import androidx.work.NetworkType
import androidx.work.impl.constraints.NetworkState
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

/**
 * A [ConstraintController] that checks for [NetworkType.CONNECTED] constraint.
 */
internal class NetworkConnectedController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(tracker) {

    override val constraintId: Int = 7

    override fun appliesTo(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiredNetworkType == NetworkType.CONNECTED
    }

    /**
     * This is true, meaning the work is blocked with id 7, when the network is disconnected or not
     * validated. So a connected but unvalidated network still holds the work back.
     */
    override fun isSatisfiedBy(value: NetworkState): Boolean {
        return !value.isConnected || !value.isValidated
    }
}
