/*
 * Delivers each setValue at most once. setValue raises the pending flag, and the wrapping observer
 * atomically clears it before forwarding, so only the first wrapper to run passes the value on.
 */
package app.live

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.ui.fragments.Logger2
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [MutableLiveData] whose value is only published to the first added observer.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // This only logs a warning, and the extra observer is still registered below.
        if (hasActiveObservers()) {
            Logger2.warning(
                "SingleLiveEvent",
                "Multiple observers registered but only one will be notified of changes.")
        }
        super.observe(owner, Observer<T>{ t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}
