/*
 * Offers the wearable integration surface with every operation inert. No callback is ever invoked,
 * every query answers null or false, and sends, syncs and shares do nothing. Callers therefore
 * always see no watch, no wear app and no reachability.
 */
package app.shell

import android.content.Context
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler

object WearableBridge {
    fun requestPermissions(fragment: Fragment, callback: (Boolean) -> Unit) {
    }

    fun attachTo(fragment: Fragment) {
    }

    fun requestCallback(fragment: Fragment, callback: (Boolean) -> Unit) {
    }

    fun connect(context: Context) {
    }

    fun getNodeId(): String? = null
    fun getDeviceName(): String? = null
    fun canSync(context: Context): Boolean = false
    fun syncIds(context: Context, ids: List<String>) {}
    /**
     * Returns false at once, although the suspend signature is kept.
     */
    suspend fun isWatchPaired(context: Context): Boolean = false
    fun isAvailable(context: Context) = false
    fun sendRequest(context: Context, requestPackage: DataPackage, requestHandler: RequestHandler) {}
    fun shareTrack(track: Track, context: Context) {}
    fun hasWearApp(context: Context) = false
    suspend fun isWearConnected(context: Context) = false

    fun isReachable(context: Context): Boolean {
        return false
    }
}
