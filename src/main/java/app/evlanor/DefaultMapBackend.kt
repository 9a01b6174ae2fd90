package app.evlanor

import android.content.Context
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.map.MapTile

/** Map data from the API server the SDK is configured with ("host" or "host:port", over https). */
object DefaultMapBackend : MapBackend() {

    /** Set by [MapBackend.fromPreferences]: the server comes from the app's configuration, with its developer server override. */
    @Volatile
    internal var context: Context? = null

    private val authority: String
        get() = context?.let { OAX(it).configuration.apiServer.value }
            ?: OA.sharedConfiguration?.apiServer?.value ?: com.zendelix.sdk.Configuration.ApiServer.production().value

    override val scheme: String get() = "https"

    override val port: Int get() = authority.substringAfter(':', "").toIntOrNull() ?: 443

    override fun getHost(mapTile: MapTile?, isOfflineDownload: Boolean): String = authority.substringBefore(':')
}
