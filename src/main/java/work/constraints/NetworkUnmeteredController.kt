/*
 * Covers work that needs an unmetered network, and on API 30 (R) or later also
 * TEMPORARILY_UNMETERED. It blocks the work with id 7 while disconnected or metered.
 */
package work.constraints

import android.os.Build
import androidx.work.NetworkType
import androidx.work.impl.constraints.NetworkState
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

/**
 * A [ConstraintController] that checks for [NetworkType.UNMETERED] or
 * [NetworkType.TEMPORARILY_UNMETERED] constraint.
 */
internal class NetworkUnmeteredController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(tracker) {

    override val constraintId: Int = 7

    override fun appliesTo(workSpec: WorkSpec): Boolean {
        val networkType = workSpec.constraints.requiredNetworkType
        // && binds tighter than ||, so this reads as UNMETERED || (API ≥ R &&
        // TEMPORARILY_UNMETERED). On older API levels, TEMPORARILY_UNMETERED work is not covered.
        return networkType == NetworkType.UNMETERED ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) &&
            networkType == NetworkType.TEMPORARILY_UNMETERED
    }

    override fun isSatisfiedBy(value: NetworkState): Boolean {
        return !value.isConnected || value.isMetered
    }
}
