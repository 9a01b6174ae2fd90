package app.callbacks

import android.content.res.Configuration
import androidx.core.util.Consumer

/**
 * Components that can provide configuration changed updates
 */
interface ConfigurationListeners {

    /**
     * Add [listener] to receive configuration changed updates
     */
    fun addOnConfigurationChangedListener(listener: Consumer<Configuration>)

    /**
     * Remove [listener]
     */
    fun removeOnConfigurationChangedListener(listener: Consumer<Configuration>)
}
