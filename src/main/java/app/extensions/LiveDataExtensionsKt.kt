@file:JvmName("LiveDataExtensionsKt")

package app.extensions

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observe the given [LiveData], forwarding changes to [observer] at most once every [delayMillis].
 * The latest value is delivered, and only if the lifecycle is still at least in the state
 * it had when the first of these changes arrived.
 */
fun <T> LiveData<T>.observeWithDelay(lifecycleOwner: LifecycleOwner, delayMillis: Long, observer: Observer<T>) {
    // A zero delay skips the throttling wrapper and registers the caller's observer directly, so
    // every change is delivered immediately.
    if (delayMillis == 0L) {
        observe(lifecycleOwner, observer)
    } else {
        observe(lifecycleOwner, object : Observer<T> {

            private var pending = false
            // Posting to the main looper keeps delivery on the thread LiveData observers normally
            // run on.
            private val handler = Handler(Looper.getMainLooper())

            override fun onChanged(value: T) {

                // Changes arriving while a delivery is already scheduled are dropped; the
                // scheduled delivery reads the LiveData's value at fire time, so it still carries
                // the latest one.
                if (!pending) {
                    pending = true
                    // Captured now so the delayed check compares against the lifecycle state at
                    // the first change of this window.
                    val state = lifecycleOwner.lifecycle.currentState

                    handler.postDelayed({
                        // Cleared before the lifecycle check so a skipped delivery does not block
                        // the next change from scheduling one.
                        pending = false
                        /* Don't trigger if lowered below the state observed when the change arrived */
                        if (lifecycleOwner.lifecycle.currentState.isAtLeast(state)) {
                            // The LiveData value is nullable in its declared type; the cast
                            // forwards it as T even when it is null.
                            @Suppress("UNCHECKED_CAST")
                            observer.onChanged(this@observeWithDelay.value as T)
                        }

                    }, delayMillis)
                }
            }
        })
    }
}

/**
 * Observe the given LiveData once (i.e. like a SingleEvent) until the first change to the
 * data is received. After that the observer is removed.
 */
fun <T> LiveData<T>.observeOnce(lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
    observe(lifecycleOwner, object : Observer<T> {
        override fun onChanged(value: T) {
            // The value is forwarded before unregistering, so the wrapper fires exactly once;
            // removing itself inside onChanged is permitted by LiveData.
            observer.onChanged(value)
            /* Unregister, once per instance only */
            removeObserver(this)
        }
    })
}

/**
 * Observe the given LiveData once (i.e. like a SingleEvent) until the first change to the
 * data is received. After that the observer is removed.
 */
fun <T> LiveData<T>.observeForeverOnce(observer: Observer<T>) {
    // Observes without a lifecycle, so the wrapper stays registered until the first change
    // arrives.
    observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            observer.onChanged(value)
            /* Unregister, once per instance only */
            removeObserver(this)
        }
    })
}
