/*
 * Enumerates the three tile providers known to this module.
 */
package mapmodule;

public enum TileProvider {
    Mapbox,
    MapTiler,
    MapLibre
}
