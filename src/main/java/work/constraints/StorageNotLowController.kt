/*
 * Covers work that requires storage-not-low. A tracked value of false makes isSatisfiedBy true, so
 * track emits ConstraintsNotMet with id 9.
 */
package work.constraints

import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

/**
 * A [ConstraintController] for the storage-not-low constraint.
 */
internal class StorageNotLowController(tracker: ConstraintTracker<Boolean>) :
    ConstraintController<Boolean>(tracker) {

    override val constraintId: Int = 9

    override fun appliesTo(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresStorageNotLow()
    }

    override fun isSatisfiedBy(value: Boolean): Boolean {
        return !value
    }
}
