package app.callbacks

import androidx.core.util.Consumer

/**
 * Components that can provide trim memory updates
 */
interface TrimMemoryListeners {

    /**
     * Add [listener] to receive trim memory updates
     */
    fun addOnTrimMemoryListener(listener: Consumer<Int>)

    /**
     * Remove [listener]
     */
    fun removeOnTrimMemoryListener(listener: Consumer<Int>)
}
