/*
 * Declares GPX export of a track, identified by id and OoiType, with an optional nullable share
 * token. It also declares GPX import, which returns its result as a raw Jackson ObjectNode rather
 * than a typed object.
 */
package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.gpx.GPXData
import com.zendelix.sdk.objects.ooi.snippet.OoiType

interface CommunityGPXModule : BaseModule {

    fun exportTrack(id: String, type: OoiType): BaseRequest<GPXData>

    fun exportTrack(id: String, type: OoiType, cachingOptions: CachingOptions?): BaseRequest<GPXData>

    /**
     * A null shareToken is allowed here; the two-argument overloads take no token at all.
     */
    fun exportTrack(id: String, type: OoiType, shareToken: String?): BaseRequest<GPXData>

    fun exportTrack(id: String, type: OoiType, shareToken: String?, cachingOptions: CachingOptions?): BaseRequest<GPXData>

    fun importTrack(gpxData: GPXData): BaseRequest<ObjectNode>

    fun importTrack(gpxData: GPXData, cachingOptions: CachingOptions?): BaseRequest<ObjectNode>
}
