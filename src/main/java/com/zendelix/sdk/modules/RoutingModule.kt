package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.Routing
import com.zendelix.sdk.objects.category.RoutingSpeed
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.routing.RoutingAnswer

interface RoutingModule : BaseModule {

    /**
     * Fallback routing used where no category-specific Routing is given. It is built once, when
     * the companion is first accessed.
     */
    companion object {
        /**
         * Default hiking routing object.
         */
        @JvmStatic
        val DEFAULT_ROUTING: Routing = Routing.builder()
            .routingProfile("hiking")
            .speed(RoutingSpeed.DEFAULT)
            .routingEngine(RoutingEngine.UNKNOWN)
            .categoryName("hikingTourTrail")
            .gvFunction("[[-0.65, 1.7892], [-0.6, 1.7495999], [-0.55, 1.7136], [-0.5, 1.6775999], [-0.45, 1.7027999], [-0.4, 1.9907999], [-0.35, 2.268], [-0.3, 2.5415998], [-0.25, 2.8151999], [-0.2, 3.0851998], [-0.15, 3.3551998], [-0.1, 3.6288], [-0.05, 3.9095998], [0.0, 4.2012], [0.05, 3.5747998], [0.1, 2.9555998], [0.15, 2.3363998], [0.2, 1.7136], [0.25, 1.5444], [0.3, 1.566], [0.35, 1.5876], [0.4, 1.6164], [0.45, 1.6451999], [0.5, 1.6775999], [0.55, 1.7136], [0.6, 1.7495999], [0.65, 1.7892]]")
            .build()
    }

    /**
     * Calculates routes for the given routing sources.
     *
     * @param routingSources Source options to calculate the routes
     * @param routingQuery Calculation settings
     * @return A request for the [RoutingAnswer]
     */
    fun loadRoutes(
        routingSources: List<RoutingSource>,
        routingQuery: RoutingQuery
    ): BaseRequest<RoutingAnswer>

    /**
     * Variant of [loadRoutes] with caching options.
     */
    fun loadRoutes(
        routingSources: List<RoutingSource>,
        routingQuery: RoutingQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<RoutingAnswer>

    /**
     * Loads the elevation for the given `location`.
     * Returns an updated [ApiLocation].
     */
    fun loadElevation(location: ApiLocation): BaseRequest<ApiLocation>

    /**
     * Variant of [loadElevation(ApiLocation)] with caching options.
     */
    fun loadElevation(
        location: ApiLocation,
        cachingOptions: CachingOptions?
    ): BaseRequest<ApiLocation>

    /**
     * Loads the elevation for all the `locations` given.
     * Returns a list with updated [ApiLocation]s.
     */
    fun loadElevation(locations: List<ApiLocation>): BaseRequest<List<ApiLocation>>

    /**
     * Variant of [loadElevation(List)] with caching options.
     */
    fun loadElevation(
        locations: List<ApiLocation>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ApiLocation>>

    /**
     * Loads the category tree for the given ooi `type`.
     */
    fun loadTree(type: OoiType): BaseRequest<CategoryTree>

    /**
     * Variant of [loadTree(OoiType)] with caching options.
     */
    fun loadTree(
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree>

    /**
     * rawValue is the string form of each source. from() maps it back.
     */
    enum class RoutingSource(val rawValue: String) {
        IGN("ign"),
        OAC("oac"),
        OSM("osm"),
        SWISSTOPO("swisstopo");

        // from() scans all constants and returns the first whose rawValue equals value exactly,
        // case-sensitive. null or an unknown string gives null, because no rawValue is null.
        companion object {

            /**
             * Converter for raw values to [RoutingSource] instances.
             * @param value the raw value used in the [RoutingSource] rawValue parameter
             * @return the [RoutingSource] with the raw value or null if the raw value is unknown
             */
            @JvmStatic
            fun from(value: String?) = values().find { it.rawValue == value }
        }
    }
}
