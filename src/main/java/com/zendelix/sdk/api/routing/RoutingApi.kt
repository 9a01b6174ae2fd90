/*
 * Builds and issues routing, elevation and routing category tree requests. Each short load
 * overload passes null caching options to its full overload. The full overload builds an okhttp
 * Request in a private helper, hands it to createObjectRequest or createBaseRequest with a Jackson
 * TypeReference, and wraps the result through RequestFactory. Caching defaults differ per call:
 * loadRoutes has its own fallback, loadTree falls back to defaultCachingOptions with a per-type
 * tag, and loadElevation passes the caller's options on unchanged.
 */
package com.zendelix.sdk.api.routing

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.modules.RoutingModule.RoutingSource
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.routing.RoutingAnswer
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder

import okhttp3.Request

internal class RoutingApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), RoutingModule {

    /**
     * Computed on every read, so each access yields a new CachingOptions with maxStale 86400 and
     * the UPDATE_BACKGROUND policy; loadTree uses it when the caller gives no options.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
    }

    override fun loadElevation(locations: List<ApiLocation>): BaseRequest<List<ApiLocation>> {
        return loadElevation(locations, null)
    }

    override fun loadElevation(
        locations: List<ApiLocation>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ApiLocation>> {

        // The response is parsed as a GeoJsonFeatureCollection, and transform maps it through
        // joinedCoordinates into the List<ApiLocation> result.
        return RequestFactory.createSingleResultRequest(
            createObjectRequest(
                createElevationRequest(locations),
                object : TypeReference<GeoJsonFeatureCollection>() {},
                cachingOptions
            )
        )
            .transform { it.joinedCoordinates() }
    }

    override fun loadElevation(location: ApiLocation): BaseRequest<ApiLocation> {
        return loadElevation(location, null)
    }

    override fun loadElevation(
        location: ApiLocation,
        cachingOptions: CachingOptions?
    ): BaseRequest<ApiLocation> {
        // Wraps the single location in a list and reuses the list overload, so URL and parsing
        // stay identical, then narrows the list request to a single-location request.
        return RequestFactory.createSingleResultRequest(loadElevation(CollectionUtils.wrap(location), cachingOptions))
    }

    override fun loadRoutes(
        routingSources: List<RoutingSource>,
        routingQuery: RoutingQuery
    ): BaseRequest<RoutingAnswer> {
        return loadRoutes(routingSources, routingQuery, null)
    }

    override fun loadRoutes(
        routingSources: List<RoutingSource>,
        routingQuery: RoutingQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<RoutingAnswer> {

        // Without caller options, routes use the UPDATE policy with maxStale -1 rather than
        // defaultCachingOptions.
        val cachingOptionsDefault = cachingOptions ?: CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createRoutingRequest(routingSources, routingQuery),
                object : TypeReference<RoutingAnswer>() {},
                cachingOptionsDefault
            )
        )
    }

    override fun loadTree(type: OoiType): BaseRequest<CategoryTree> {
        return loadTree(type, null)
    }

    override fun loadTree(type: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree> {
        // Only TOUR and TRACK are accepted; any other type returns a request already holding an
        // InvalidParameterException, and no HTTP request is built.
        return if (type != OoiType.TOUR && type != OoiType.TRACK) {
            RequestFactory.createResultRequest(InvalidParameterException("OoiType must be TOUR or TRACK"))
        }
        else {
            RequestFactory.createSingleResultRequest(
                createObjectRequest(
                    createRoutingTreeRequest(type),
                    object : TypeReference<CategoryTree>() {},
                    getDefaultCachingOptions(cachingOptions, "routingTree:${type.mRawValue}")
                )
            )
        }
    }

    // region Helpers

    // A custom server chosen in the developer server setting serves routing and elevation as well.
    private val routingAuthority: String
        get() = if (configuration.apiServer.isOther) configuration.apiServer.value else "r.oastatic.com"

    // Falls back to the default options and tags them with this class and the given value
    private fun getDefaultCachingOptions(cachingOptions: CachingOptions?, tagValue: String): CachingOptions {
        // The tag is the fully qualified RoutingApi class name, a colon and tagValue, for example
        // the class name followed by :routingTree: and the type's raw value, so TOUR and TRACK
        // trees get different tags.
        return (cachingOptions ?: defaultCachingOptions).newBuilder()
            .tag(RoutingApi::class.java.name + ":" + tagValue)
            .build()
    }

    private fun createElevationRequest(locations: List<ApiLocation>): Request {
        // Each point becomes latitude,longitude with a pipe between points, so (47.5, 10.2) and
        // (47.6, 10.3) give 47.5,10.2|47.6,10.3; an empty list gives an empty value.
        val uriBuilder = UriBuilder()
            .scheme("https")
            .authority(routingAuthority)
            .appendPath("elevation")
            .appendQueryParameter("key", configuration.apiKey)
            .appendQueryParameter("proj", configuration.projectId)
            .appendQueryParameter("format", "geojson")
            .appendQueryParameter(
                "locations",
                locations.joinToString("|") { "${it.latitude},${it.longitude}" }
            )

        return createHttpGet(uriBuilder)
    }

    private fun createRoutingRequest(routingSources: List<RoutingSource>, routingQuery: RoutingQuery): Request {
        val uriBuilder = UriBuilder().scheme("https")

        // OSM as the only entry gives the OSM raw value plus route. OSM in a longer list gives the
        // OAC raw value plus wrapper. A list without OSM, an empty one included, gives the OAC raw
        // value plus route.
        if (routingSources.contains(RoutingSource.OSM)) {
            if (routingSources.size == 1) {
                uriBuilder.authority(routingAuthority).appendPath(RoutingSource.OSM.rawValue).appendPath("route")
            }
            else {
                uriBuilder
                    .authority(routingAuthority)
                    .appendPath(RoutingSource.OAC.rawValue)
                    .appendPath("wrapper")
            }
        }
        else {
            uriBuilder
                .authority(routingAuthority)
                .appendPath(RoutingSource.OAC.rawValue)
                .appendPath("route")
        }

        uriBuilder
            .appendQueryParameter("key", configuration.apiKey)
            .appendQueryParameter("proj", configuration.projectId)

        // All sources, OSM included, are sent as raw values joined by commas; routingQuery then
        // appends its own parameters after key, project and sources.
        uriBuilder.appendQueryParameter("sources", UriBuilder.joinTokens(",", routingSources) { it.rawValue })

        routingQuery.appendAsParams(uriBuilder)

        return createHttpGet(uriBuilder)
    }

    /**
     * Unlike the elevation and route URLs, this one starts from getBaseUriBuilder instead of
     * routingAuthority.
     */
    private fun createRoutingTreeRequest(type: OoiType): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("category")
            .appendPath("tree")
            .appendPath("routing")
            .appendQueryParameter("type", type.mRawValue)

        return createHttpGet(uriBuilder)
    }

    // endregion
}
