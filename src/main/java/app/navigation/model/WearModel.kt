package app.navigation.model

import android.content.Context

/**
 * State the phone sends to the watch under [modelId]; subclasses encode it and report changes
 * through [notifyModelChanged], which the watch connection listens to.
 */
abstract class WearModel(val modelId: String) {

    /** Called with the model whenever its state changed and has to be sent again. */
    var onModelChanged: ((WearModel) -> Unit)? = null

    /** The encoded state, null when there is nothing to send. */
    open fun buildPayload(context: Context): ByteArray? = encodeState(context)

    open fun encodeState(context: Context): ByteArray? = null

    fun notifyModelChanged() {
        onModelChanged?.invoke(this)
    }
}
