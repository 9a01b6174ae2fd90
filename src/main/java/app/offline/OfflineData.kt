package app.offline

import android.content.Context
import com.zendelix.sdk.OAX

/** Content kept on the device for reading offline. */
object OfflineData {

    /** Drops the cached server responses (HTTP and API caches), so content is fetched again, e.g. in a new language. */
    @JvmStatic
    fun clear(context: Context) = OAX(context).clearCache()
}
