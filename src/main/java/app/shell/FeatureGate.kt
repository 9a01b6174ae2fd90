/*
 * Provides a per-Context singleton through SingletonHolder; isAvailable always answers false and
 * fetchToken answers the listener with null straight away.
 */
package app.shell

import android.content.Context
import app.display.SingletonHolder
import com.zendelix.sdk.ResultListener
import kotlin.jvm.JvmStatic

class FeatureGate private constructor(
        protected val context: Context,
) {
    companion object factory : SingletonHolder<FeatureGate, Context>(::FeatureGate) {
        @JvmStatic
        fun isAvailable(context: Context): Boolean = false
    }

    fun fetchToken(listener: ResultListener<String>) {
        listener.onResult(null)
    }

    fun release() {
    }
}
