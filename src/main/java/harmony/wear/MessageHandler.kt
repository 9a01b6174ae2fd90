package harmony.wear

import android.content.Context
import wearable.WearClient

/**
 * Watch messages at app start. Huawei's WearEngine is not served, so watches are reached through the
 * Wearable message client: this starts it, which looks up the connected watches.
 */
object MessageHandler {
    @JvmStatic
    fun initializeReceiver(context: Context) {
        WearClient.getInstance(context)
    }
}
