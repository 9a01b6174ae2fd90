package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds the current context and hands it to registered listeners as soon as it is set.
 */
class ContextHolder() {
    @Volatile
    private var context: Context? = null
    /**
     * Copy-on-write lets setContext iterate while listeners are added or removed; adding a
     * listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<ContextListener>()

    fun addListener(listener: ContextListener) {
        // A listener added after setContext gets the current context at once.
        context?.let {
            listener.onContextAvailable(it)
        }
        listeners.add(listener)
    }

    fun clearContext() = run { context = null }

    fun getContext(): Context? = context

    fun removeListener(listener: ContextListener) {
        listeners.remove(listener)
    }

    fun setContext(context: Context) {
        this.context = context
        for (listener in listeners) {
            listener.onContextAvailable(context)
        }
    }
}
