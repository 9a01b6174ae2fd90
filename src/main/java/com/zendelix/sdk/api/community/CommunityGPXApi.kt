/*
 * Exports community objects as GPX data and imports GPX data as a track. Both go through
 * session-based requests that send the session token in the headers. All export overloads funnel
 * into the four-argument exportTrack, which checks the object type and builds a GET on the type,
 * the id, export and gpx, adding a share token if one is given. Import wraps the GPX data in a
 * JSON body, POSTs it to tour/gpxToTrack and parses the reply as a raw ObjectNode.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityGPXModule
import com.zendelix.sdk.objects.community.gpx.GPXData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import okhttp3.Request

internal class CommunityGPXApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), CommunityGPXModule {

    /**
     * Unlike the filter API's defaults, these do not allow stale cached data to be returned before
     * a request is treated as failed.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(300)
            .policy(CachingOptions.Policy.UPDATE)
            .allowStaleDataBeforeFailing(false)
            .build()

    // Helper

    private fun createExportTrackRequest(
        id: String,
        userToken: String?,
        shareToken: String?,
        type: OoiType
    ): Request {
        // The first path segment is the type's mRawValue, so tracks, tours and POIs each reach
        // their own export path.
        val uriBuilder = getBaseUriBuilder()
            .appendPath(type.mRawValue)
            .appendPath(id)
            .appendPath("export")
            .appendPath("gpx")

        // Without a share token, no share parameter is sent. The user token travels separately in
        // the headers.
        if (shareToken != null) {
            uriBuilder.appendQueryParameter("share", shareToken)
        }

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    private fun createImportTrackRequest(json: ObjectNode, userToken: String?): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("tour")
            .appendPath("gpxToTrack")

        return createHttpPost(uriBuilder, RequestFactory.createHeaders(userToken), json)
    }

    // GPX

    override fun exportTrack(id: String, type: OoiType): BaseRequest<GPXData> {
        return exportTrack(id, type, cachingOptions = null)
    }

    override fun exportTrack(
        id: String,
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<GPXData> {
        return exportTrack(id, type, shareToken = null, cachingOptions)
    }

    override fun exportTrack(
        id: String,
        type: OoiType,
        shareToken: String?
    ): BaseRequest<GPXData> {
        return exportTrack(id, type, shareToken, cachingOptions = null)
    }

    override fun exportTrack(
        id: String,
        type: OoiType,
        shareToken: String?,
        cachingOptions: CachingOptions?
    ): BaseRequest<GPXData> {
        // The session is obtained first so that its token can be put in the request headers.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            when (type) {
                OoiType.TRACK, OoiType.TOUR, OoiType.POI -> {
                    return@createSessionBasedRequest RequestFactory.createSingleResultRequest(
                        createObjectRequest(
                            createExportTrackRequest(id, session.token, shareToken, type),
                            object : TypeReference<GPXData>() {},
                            cachingOptions
                        )
                    )
                }
                else -> {
                    // Other types do not throw. The caller gets a request built from an
                    // InvalidParameterException instead.
                    return@createSessionBasedRequest RequestFactory.createResultRequest(
                        InvalidParameterException("OoiType must be TRACK, TOUR or POI")
                    )
                }
            }
        }
    }

    override fun importTrack(gpxData: GPXData): BaseRequest<ObjectNode> {
        return importTrack(gpxData, cachingOptions = null)
    }

    override fun importTrack(
        gpxData: GPXData,
        cachingOptions: CachingOptions?
    ): BaseRequest<ObjectNode> {
        // Parameters to the backend are "gpxData" and "type"
        val objectNode = ObjectMappers.getSharedMapper().createObjectNode()
        // putPOJO leaves it to the mapper to serialise GPXData when the body is written. The type
        // sent is always TOUR.
        objectNode.putPOJO("gpxData", gpxData)
        objectNode.put("type", OoiType.TOUR.mRawValue)

        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createObjectRequest(
                    createImportTrackRequest(objectNode, session.token),
                    object : TypeReference<ObjectNode>() {},
                    cachingOptions
                )
            )
        }
    }
}
