package app.callbacks

import android.content.res.Configuration
import util.ValueCallback

/**
 * Components that can provide configuration changed updates
 */
interface ConfigurationListeners {

    /**
     * Add [listener] to receive configuration changed updates
     */
    fun addOnConfigurationChangedListener(listener: ValueCallback<Configuration>)

    /**
     * Remove [listener]
     */
    fun removeOnConfigurationChangedListener(listener: ValueCallback<Configuration>)
}
