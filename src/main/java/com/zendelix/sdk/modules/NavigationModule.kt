package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.navigation.WayAttributesQuery
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.WayAttributes

/**
 * Each load call has a twin that also takes CachingOptions. The shorter form leaves caching
 * choices to the implementation.
 */
interface NavigationModule : BaseModule {

    /**
     * Checks whether offline navigation data is available for the `id` and returns settings to use with it,
     * or `null` if offline navigation is not available for the `id`.
     */
    fun availableOfflineNavigation(id: String): BaseRequest<AvailableOfflineNavigation?>

    /**
     * Retrieves navigation points for a `geoJson`.
     * Returns a [GeoJsonFeatureCollection] with the navigation points and their properties.
     *
     * @param geoJson `GeoJson` object with coordinates to get navigation points for
     * @param query Additional parameters how to load the navigation points
     * @return A request for executing or cancelling
     */
    fun loadNavigationGeoJson(
        geoJson: GeoJson,
        query: NavigationQuery
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Variant of [loadNavigationGeoJson(GeoJson, NavigationQuery)] with caching options.
     */
    fun loadNavigationGeoJson(
        geoJson: GeoJson,
        query: NavigationQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Retrieves navigation points for the OOI with the given `id`.
     * Returns a [GeoJsonFeatureCollection] with the navigation points and their properties.
     *
     * @param id The `id` of any OOI to get navigation points for
     * @param query Additional parameters how to load the navigation points
     * @return A request for executing or cancelling
     */
    fun loadNavigationGeoJson(
        id: String,
        query: NavigationQuery
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Variant of [loadNavigationGeoJson(String, NavigationQuery)] with caching options.
     */
    fun loadNavigationGeoJson(
        id: String,
        query: NavigationQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<GeoJsonFeatureCollection>

    /**
     * Retrieves way attributes for a `geoJson`.
     * Returns a [WayAttributes] object.
     *
     * @param geoJson `GeoJson` object to get way attributes for
     * @param query Additional parameters for loading the way attributes
     * @return A request for executing or cancelling
     */
    fun loadWayAttributes(
        geoJson: GeoJson,
        query: WayAttributesQuery
    ): BaseRequest<WayAttributes>

    /**
     * Variant of [loadWayAttributes(GeoJson, WayAttributesQuery)] with caching options.
     */
    fun loadWayAttributes(
        geoJson: GeoJson,
        query: WayAttributesQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<WayAttributes>

    /**
     * Interface for a navigation data source.
     */
    interface DataSource {
        /**
         * Data source variant for [loadNavigationGeoJson].
         */
        fun loadNavigationGeoJson(
            defaultDataSource: DataSource?,
            id: String,
            query: NavigationQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<GeoJsonFeatureCollection>
    }

    /**
     * Contains settings to use with offline navigation for an OOI id.
     */
    data class AvailableOfflineNavigation(
        /**
         * The `id` of the OOI.
         */
        val id: String,
        /** The profile. */
        val profile: String?,
        /** The speed. */
        val speed: Double?,
        /** The routing sources. */
        val sources: Set<RoutingModule.RoutingSource>?
    )
}
