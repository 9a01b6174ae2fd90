package work.constraints

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec

/**
 * Base class for constraint controllers. Subclasses should override [isSatisfiedBy] method to
 * determine whether a tracked value puts the work under the constraint this controller manages.
 *
 * @param T The type of the value that is returned when the constraint changes.
 * @property tracker A [ConstraintTracker] for tracking the constraint.
 */
internal abstract class ConstraintController<T>(private val tracker: ConstraintTracker<T>) {

    /**
     * Represents the constraint this controller manages.
     *
     * The returned value will be used as `constraintId` parameter
     * when constructing `ConstraintsState.ConstrainedState` objects.
     *
     * Subclasses should override this property to return the appropriate constraint identifier.
     */
    abstract val constraintId: Int

    /**
     * Checks the given [value] of type [T] against this controller's condition.
     *
     * @param value The value to be checked against the controller's condition.
     * @return `true` if the value leads to a [ConstraintsState.ConstrainedState], `false` otherwise.
     */
    abstract fun isSatisfiedBy(value: T): Boolean

    /**
     * A [Flow] that emits a [ConstraintsState] each time the value tracked by
     * the associated [ConstraintTracker] changes.
     */
    fun track(): Flow<ConstraintsState> = callbackFlow {
        // Maps every tracked value to a state. isSatisfiedBy returning true yields
        // ConstrainedState carrying this controller's constraintId, and false yields
        // Unconstrained.
        val listener = object : ConstraintListener<T> {
            override fun onConstraintChanged(newValue: T) {
                val state = if (isSatisfiedBy(newValue)) {
                    ConstraintsState.ConstraintsNotMet(constraintId)
                } else {
                    ConstraintsState.ConstraintsMet
                }
                // trySend never suspends, so it can be called from the tracker's plain callback. A
                // value that cannot be buffered, or that arrives after the channel closes, is
                // dropped.
                channel.trySend(state)
            }
        }
        // Registration happens once per collection, so each collector gets its own listener on the
        // shared tracker.
        tracker.addListener(listener)
        // Suspends until the collector cancels. The listener is then removed, so the tracker stops
        // delivering into a closed channel.
        awaitClose {
            tracker.removeListener(listener)
        }
    }

    /**
     * Checks whether the controller applies to the given [workSpec] and [isSatisfiedBy]
     * holds for the current state of the tracker.
     *
     * @param workSpec The work specification to be checked against the controller's condition.
     * @return `true` if the controller applies to [workSpec] and the current state of the tracker
     *         leads to a [ConstraintsState.ConstrainedState], `false` otherwise.
     */
    fun isMet(workSpec: WorkSpec): Boolean {
        // Short-circuits, so the tracker is read only when the controller applies. The result is
        // true when the current value puts the work under this constraint.
        return appliesTo(workSpec) && isSatisfiedBy(tracker.readSystemState())
    }

    /**
     * Checks whether the controller applies to the given [workSpec].
     */
    abstract fun appliesTo(workSpec: WorkSpec): Boolean
}
