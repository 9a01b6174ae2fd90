package app.callbacks

import util.ValueCallback

/**
 * Components that can provide trim memory updates
 */
interface TrimMemoryListeners {

    /**
     * Add [listener] to receive trim memory updates
     */
    fun addOnTrimMemoryListener(listener: ValueCallback<Int>)

    /**
     * Remove [listener]
     */
    fun removeOnTrimMemoryListener(listener: ValueCallback<Int>)
}
