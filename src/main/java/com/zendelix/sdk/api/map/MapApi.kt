/*
 * Answers map queries by turning a MapQuery into GET requests under platform/map and parsing the
 * JSON into ids or content. Alerts, audio guides and interactive elements are fetched in two
 * steps: an id list request, then a chained load of those ids through the contents module. When a
 * TimestampObjectCache is supplied, the id response is handed to it between the two steps. Images
 * and webcams come back as snippets from a single request, and legends are looked up by overlay
 * name rather than by query. Every single-argument overload delegates with null caching options.
 */
package com.zendelix.sdk.api.map

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.TimestampObjectCache
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.MapModule
import com.zendelix.sdk.objects.ooi.MapLegendEntry
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.transform
import okhttp3.Request

class MapApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), MapModule {

    /**
     * maxStale is 60 * 60 / 2 = 1800 seconds with policy UPDATE. In this class only loadMapLegends
     * falls back to these options; the other loaders pass their options, null included, straight
     * to createBaseRequest.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(60 * 60 / 2) // 30 min
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    // < / > AUDIO GUIDES
    override fun loadAudioGuideIds(query: MapQuery): BaseRequest<IdListResponse> {
        return loadAudioGuideIds(query, null)
    }

    override fun loadAudioGuideIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // The id list answer is read as a single result, and transform with an identity lambda
        // hands the IdListResponse on unchanged.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createAudioGuidesRequest(query),
                object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                cachingOptions
            )
        )
            .transform { data -> data }
    }

    override fun loadAudioGuides(query: MapQuery): BaseRequest<List<OoiDetailed>> {
        return loadAudioGuides(query, null)
    }

    override fun loadAudioGuides(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<OoiDetailed>> {
        // The chained step runs with the ids from the first request. The as? cast yields null for
        // any objectCache that is not a TimestampObjectCache, so only that cache type receives the
        // id response before the objects are loaded.
        return loadAudioGuideIds(query, cachingOptions)
            .chain { idListResponse ->
                (cachingOptions?.objectCache as? TimestampObjectCache)?.provideIdListResponse(idListResponse)
                // Detailed objects are loaded for exactly the ids returned.
                getOA().contents()
                    .loadOois(idListResponse.ids)
            }
    }
    // < / > AUDIO GUIDES

    // < / > ALERTS
    override fun loadAlertsIds(query: MapQuery): BaseRequest<IdListResponse> {
        return loadAlertsIds(query, null)
    }

    override fun loadAlertsIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // Same shape as loadAudioGuideIds; only the endpoint differs.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createAlertsRequest(query),
                object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                cachingOptions
            )
        )
            .transform { data -> data }
    }

    override fun loadAlerts(query: MapQuery): BaseRequest<List<OoiDetailed>> {
        return loadAlerts(query, null)
    }

    override fun loadAlerts(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<OoiDetailed>> {
        // Same two steps as loadAudioGuides, with the ids read from the alerts endpoint.
        return loadAlertsIds(query, cachingOptions)
            .chain { idListResponse ->
                (cachingOptions?.objectCache as? TimestampObjectCache)?.provideIdListResponse(idListResponse)
                getOA().contents()
                    .loadOois(idListResponse.ids)
            }
    }
    // < / > ALERTS

    // < / > IMAGES
    override fun loadImageSnippets(query: MapQuery): BaseRequest<List<ImageSnippet>> {
        return loadImageSnippets(query, null)
    }

    override fun loadImageSnippets(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ImageSnippet>> {
        // There is no id step here: the response is parsed as a ContentsAnswer of ImageSnippet and
        // the snippets are returned directly.
        return createBaseRequest(
            createImagesRequest(query),
            object : TypeReference<Response<ContentsAnswer<ImageSnippet>, ImageSnippet>>() {},
            cachingOptions
        )
    }
    // < / > IMAGES

    // < / > INTERACTIVE ELEMENTS
    override fun loadInteractiveElementIds(query: MapQuery): BaseRequest<IdListResponse> {
        return loadInteractiveElementIds(query, null)
    }

    override fun loadInteractiveElementIds(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createInteractiveElementsRequest(query),
                object : TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                cachingOptions
            )
        )
            .transform { data -> data }
    }

    override fun loadInteractiveElementSnippets(query: MapQuery): BaseRequest<List<OoiSnippet>> {
        return loadInteractiveElementSnippets(query, null)
    }

    override fun loadInteractiveElementSnippets(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<OoiSnippet>> {
        // Unlike alerts and audio guides, the ids are resolved to snippets with loadOoiSnippets,
        // not to detailed objects.
        return loadInteractiveElementIds(query, cachingOptions)
            .chain { idListResponse ->
                (cachingOptions?.objectCache as? TimestampObjectCache)?.provideIdListResponse(idListResponse)
                getOA().contents()
                    .loadOoiSnippets(idListResponse.ids)
            }
    }
    // < / > INTERACTIVE ELEMENTS

    // < / > MAP LEGENDS
    override fun loadMapLegends(baseMapOverlay: BaseMapOverlay.Name): BaseRequest<List<MapLegendEntry>> {
        return loadMapLegends(baseMapOverlay, null)
    }

    override fun loadMapLegends(
        baseMapOverlay: BaseMapOverlay.Name,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<MapLegendEntry>> {
        // This is the only loader here that replaces null options with defaultCachingOptions, so
        // legends get maxStale 1800 and policy UPDATE when the caller passes none.
        return createBaseRequest(
            createMapLegendRequest(baseMapOverlay),
            object : TypeReference<Response<ContentsAnswer<MapLegendEntry>, MapLegendEntry>>() {},
            cachingOptions ?: defaultCachingOptions
        )
    }
    // < / > MAP LEGENDS

    // < / > WEBCAMS
    override fun loadWebcamSnippets(query: MapQuery): BaseRequest<List<WebcamSnippet>> {
        return loadWebcamSnippets(query, null)
    }

    override fun loadWebcamSnippets(
        query: MapQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<WebcamSnippet>> {
        // Like images, webcams are read as snippets in a single request.
        return createBaseRequest(
            createWebcamsRequest(query),
            object : TypeReference<Response<ContentsAnswer<WebcamSnippet>, WebcamSnippet>>() {},
            cachingOptions
        )
    }
    // < / > WEBCAMS

    // <func> Create Request
    private fun createAlertsRequest(query: MapQuery): Request {
        // The builder fixes only the path platform/map/alerts. MapQuery.appendAsParams then adds
        // the query fields as URL parameters.
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath("platform")
            .appendPath("map")
            .appendPath("alerts")

        return createHttpGet(query.appendAsParams(uriBuilder))
    }

    private fun createAudioGuidesRequest(query: MapQuery): Request {
        // The endpoint segment is the singular audioguide, unlike alerts, images and webcams.
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath("platform")
            .appendPath("map")
            .appendPath("audioguide")

        return createHttpGet(query.appendAsParams(uriBuilder))
    }

    private fun createImagesRequest(query: MapQuery): Request {
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath("platform")
            .appendPath("map")
            .appendPath("images")

        return createHttpGet(query.appendAsParams(uriBuilder))
    }

    /**
     * The endpoint segment is interactiveElements, written in camel case.
     */
    private fun createInteractiveElementsRequest(query: MapQuery): Request {
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath("platform")
            .appendPath("map")
            .appendPath("interactiveElements")

        return createHttpGet(query.appendAsParams(uriBuilder))
    }

    /**
     * Legends take no MapQuery. The overlay's raw value becomes the last path segment, as in
     * platform/map/legend/{mRawValue}, and no query parameters are added.
     */
    private fun createMapLegendRequest(baseMapOverlay: BaseMapOverlay.Name): Request {
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath("platform")
            .appendPath("map")
            .appendPath("legend")
            .appendPath(baseMapOverlay.mRawValue)

        return createHttpGet(uriBuilder)
    }

    /**
     * The endpoint segment is webcams, and query parameters are added as for the other map
     * requests.
     */
    private fun createWebcamsRequest(query: MapQuery): Request {
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath("platform")
            .appendPath("map")
            .appendPath("webcams")

        return createHttpGet(query.appendAsParams(uriBuilder))
    }
    // <end-func>
}
