package app.context

import android.content.Context

/**
 * Receives the context held by [ContextHolder] whenever one is available.
 */
interface ContextListener {
    /**
     * Called at registration if a context is held, and on each setContext.
     */
    fun onContextAvailable(context: Context)
}
