package app.evlanor

import com.zendelix.sdk.objects.map.MapTile
import okhttp3.HttpUrl

/** Map data from a server given in the developer settings; without a valid url the default server is used. */
class CustomMapBackend(private val url: HttpUrl?) : MapBackend() {

    override val scheme: String get() = url?.scheme ?: DefaultMapBackend.scheme

    override val port: Int get() = url?.port ?: DefaultMapBackend.port

    override fun getHost(mapTile: MapTile?, isOfflineDownload: Boolean): String = url?.host ?: DefaultMapBackend.getHost(mapTile, isOfflineDownload)

    override fun equals(other: Any?): Boolean = other is CustomMapBackend && other.url == url

    override fun hashCode(): Int = url.hashCode()
}
