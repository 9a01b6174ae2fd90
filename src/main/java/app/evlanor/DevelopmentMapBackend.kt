/*
 * Fixes the map backend to one development host over plain HTTP on port 7000, with no dependence
 * on the tile or on offline downloads.
 */
package app.evlanor

import com.zendelix.sdk.objects.map.MapTile

object DevelopmentMapBackend : MapBackend() {

    private const val SCHEME = "http"
    private const val PORT = 7000

    override val scheme: String = SCHEME

    override val port: Int = PORT

    /**
     * The map server host to use.
     */
    override fun getHost(mapTile: MapTile?, isOfflineDownload: Boolean): String =
            "192.168.80.45"

    /**
     * All DevelopmentMapBackend references compare equal, matching the constant hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DevelopmentMapBackend) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return 369221433
    }

    override fun toString(): String {
        return "DevelopmentMapBackend"
    }

}
