/*
 * Covers work that requires charging. isSatisfiedBy is true while the device is not charging, and
 * track turns that into ConstraintsNotMet with id 6.
 */
package work.constraints

import androidx.work.impl.constraints.trackers.BatteryChargingTracker
import androidx.work.impl.model.WorkSpec

/**
 * A [ConstraintController] for the charging constraint.
 */
internal class BatteryChargingController(tracker: BatteryChargingTracker) :
    ConstraintController<Boolean>(tracker) {

    override val constraintId: Int = 6

    override fun appliesTo(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresCharging()
    }

    override fun isSatisfiedBy(value: Boolean): Boolean {
        return !value
    }
}
