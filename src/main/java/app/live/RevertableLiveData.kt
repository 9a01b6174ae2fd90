/*
 * Adds one-level undo to BroadcastLiveData. saveAndSet publishes a new value and keeps the value
 * from before the first pending change. restore puts that kept value back. discardSaved and reset
 * drop it, and pending marks an edit in progress.
 */
package app.live

import android.app.Application
import android.content.IntentFilter

abstract class RevertableLiveData<T>(
    application: Application,
    intentFilters: Array<IntentFilter>?
) : BroadcastLiveData<T>(application, intentFilters) {

    private var pending = false
    private var savedValue: T? = null

    open fun reset() {
        savedValue = null
        pending = false
    }

    val isPending: Boolean
        get() = pending

    val savedValueForUndo: T?
        get() = savedValue

    val hasSavedValue: Boolean
        get() = savedValue != null

    fun discardSaved() {
        pending = false
        savedValue = null
    }

    fun restore() {
        savedValue?.let { value = it }
        savedValue = null
        pending = false
    }

    // Only the value before the first pending change is kept, so restore() returns to it
    open fun saveAndSet(newData: T) {
        pending = true
        // If value was null at the first change, savedValue stays null. A later saveAndSet then
        // saves whatever is current at that point.
        if (savedValue == null) {
            savedValue = value
        }
        value = newData
    }

}
