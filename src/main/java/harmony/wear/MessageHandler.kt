package harmony.wear

import android.content.Context
import app.shell.FeatureGate
import com.zendelix.sdk.OAX
import wearable.WearClient

/**
 * Watch and push messages at app start. Huawei's WearEngine is not served, so watches are reached through the
 * Wearable message client: this starts it, which looks up the connected watches. The device's push token, once
 * fetched, is registered with the content server for the signed-in user.
 */
object MessageHandler {
    @JvmStatic
    fun initializeReceiver(context: Context) {
        WearClient.getInstance(context)
        FeatureGate.getInstance(context).fetchToken { token ->
            if (token != null) OAX(context).pushNotification().sendFirebaseToken(token).async(null)
        }
    }
}
