/*
 * Exposes analytics hooks whose bodies are all empty, so every call does nothing.
 */
package app.shell

import android.app.Application
import kotlin.jvm.JvmStatic

object AnalyticsTracker {

    @JvmStatic
    fun initialize(application: Application) {
    }

    fun setActive(isActive: Boolean) {
    }

    fun trackSignUp(signUpMethod: String) {
    }

}
