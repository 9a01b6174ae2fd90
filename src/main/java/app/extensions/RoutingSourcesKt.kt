/*
 * Derives routing sources from the map config's vector layer names, dropping names
 * RoutingSource.from cannot map and falling back to OSM when none remain.
 */
package app.extensions

import com.zendelix.sdk.modules.RoutingModule
import app.map2.MapConfig

fun MapConfig.routingSources(): Set<RoutingModule.RoutingSource> {
    return vectorSources
        .mapNotNull { vectorSource ->
            vectorSource.layerNames.mapNotNull { source ->
                RoutingModule.RoutingSource.from(source)
            }
        }
        .flatten()
        .toSet()
        .ifEmpty { setOf(RoutingModule.RoutingSource.OSM) }
}
