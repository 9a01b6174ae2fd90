/*
 * Hands a bound TrackRecorderService to a callback once: on connection it delivers the service,
 * then unbinds itself through the shared reference and clears it. A disconnect reports null only
 * if no service was delivered before.
 */
package com.zendelix.showcase.trackrecorder

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import kotlin.jvm.internal.Ref

class TrackRecorderConnection(
    private val callback: (trackRecorderService: TrackRecorderService?) -> Unit,
    private val ref: Ref.ObjectRef<ServiceConnection?>,
    private val context: Context,
) : ServiceConnection {
    /**
     * Set after delivery so that a later disconnect does not send a second, null result.
     */
    private var connected = false

    override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        val binder = service as TrackRecorderService.LocalBinder
        callback.invoke(binder.getService())
        connected = true
        ref.element?.let { context.unbindService(it) }
        ref.element = null
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        if (!connected) {
            callback.invoke(null)
        }
    }
}
