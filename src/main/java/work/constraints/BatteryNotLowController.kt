/*
 * Covers work that requires battery-not-low. A tracked value of false makes isSatisfiedBy true, so
 * track emits ConstraintsNotMet with id 5.
 */
package work.constraints

import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

/**
 * A [ConstraintController] for the battery-not-low constraint.
 */
internal class BatteryNotLowController(tracker: ConstraintTracker<Boolean>) :
    ConstraintController<Boolean>(tracker) {

    override val constraintId: Int = 5

    override fun appliesTo(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresBatteryNotLow()
    }

    override fun isSatisfiedBy(value: Boolean): Boolean {
        return !value
    }
}
