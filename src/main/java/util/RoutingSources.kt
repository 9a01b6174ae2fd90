/*
 * A static wrapper, callable from Java, that turns a map configuration into its routing sources
 * through the routingSources extension.
 */
package util

import app.extensions.routingSources
import app.map2.MapConfig
import com.zendelix.sdk.modules.RoutingModule

object RoutingSources {
    @JvmStatic
    fun toSources(mapConfig: MapConfig): Set<RoutingModule.RoutingSource> = mapConfig.routingSources()
}
