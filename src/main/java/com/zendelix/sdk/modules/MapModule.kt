/*
 * Declares lookups of map content, each taking a MapQuery except the legend lookup. Each lookup
 * comes twice: once without extra arguments and once with a nullable CachingOptions. Results
 * arrive wrapped in a BaseRequest, either as an IdListResponse of matching ids or as lists of
 * snippets or detailed objects. Callers can therefore fetch ids first and load the fuller objects
 * in a separate call.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.ooi.MapLegendEntry
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.map.BaseMapOverlay

interface MapModule : BaseModule {

    /**
     * Returns only ids in an IdListResponse; loadAudioGuides with the same query returns the full
     * OoiDetailed objects instead.
     */
    fun loadAudioGuideIds(query: MapQuery): BaseRequest<IdListResponse>

    fun loadAudioGuideIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun loadAudioGuides(query: MapQuery): BaseRequest<List<OoiDetailed>>

    fun loadAudioGuides(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>>

    fun loadAlertsIds(query: MapQuery): BaseRequest<IdListResponse>

    fun loadAlertsIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun loadAlerts(query: MapQuery): BaseRequest<List<OoiDetailed>>

    fun loadAlerts(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>>

    /**
     * Images and webcams are offered only as snippets, with no id list and no detailed form.
     */
    fun loadImageSnippets(query: MapQuery): BaseRequest<List<ImageSnippet>>

    fun loadImageSnippets(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<ImageSnippet>>

    fun loadInteractiveElementIds(query: MapQuery): BaseRequest<IdListResponse>

    fun loadInteractiveElementIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun loadInteractiveElementSnippets(query: MapQuery): BaseRequest<List<OoiSnippet>>

    fun loadInteractiveElementSnippets(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiSnippet>>

    /**
     * Keyed by a BaseMapOverlay.Name rather than a MapQuery, so the legend depends only on the
     * chosen overlay and not on any query.
     */
    fun loadMapLegends(baseMapOverlay: BaseMapOverlay.Name): BaseRequest<List<MapLegendEntry>>

    fun loadMapLegends(baseMapOverlay: BaseMapOverlay.Name, cachingOptions: CachingOptions?): BaseRequest<List<MapLegendEntry>>

    fun loadWebcamSnippets(query: MapQuery): BaseRequest<List<WebcamSnippet>>

    fun loadWebcamSnippets(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<WebcamSnippet>>
}
