/*
 * Creates share links, loads shared content and requests shareable track-statistics images. Link
 * and image requests are GETs under link/share, sent with the session token when one exists, and
 * parsed as ShareableObject or ShareableImage. The load overloads all end in the four-argument
 * version, which reuses the contents module with the share token added as the share parameter.
 * Overloads without cachingOptions pass null.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.modules.community.CommunityShareModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.mutate
import com.zendelix.sdk.objects.community.share.ShareableImage
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import okhttp3.Request

public class CommunityShareApi(
    oa: OABase,
    configuration: Configuration,
) : BaseApi(oa, configuration),
    CommunityShareModule {

    override fun link(id: String): BaseRequest<ShareableObject> =
        link(id, null)

    /**
     * This shortcut passes the share key on as the share token, leaves the type null and uses null
     * cachingOptions.
     */
    override fun load(id: String, shareKey: String): BaseRequest<OoiDetailed> =
        load(id, shareKey, null)

    override fun shareableTrackStats(
        filterQuery: FilterQuery,
        size: ShareableImage.Size,
        imageId: String?,
        cacheBuster: String?
    ): BaseRequest<ShareableImage> =
        shareableTrackStats(filterQuery, size, imageId, cacheBuster, null)

    /**
     * The session is optional: without one, the request is still sent with a null token. It goes
     * through createObjectRequest with the caller's cachingOptions.
     */
    override fun link(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<ShareableObject> =
        RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createObjectRequest(
                    createShareLinkRequest(id, session?.token),
                    object : TypeReference<ShareableObject>() {},
                    cachingOptions
                )
            )
        }

    override fun load(
        id: String,
        type: OoiType?,
        shareKey: String
    ): BaseRequest<OoiDetailed> =
        load(id, type, shareKey, null)

    override fun load(
        id: String,
        shareToken: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<OoiDetailed> =
        load(id, null, shareToken, cachingOptions)

    override fun shareableTrackStats(
        filterQuery: FilterQuery,
        size: ShareableImage.Size,
        imageId: String?,
        cacheBuster: String?,
        cachingOptions: CachingOptions?
    ): BaseRequest<ShareableImage> {
        // Checked when the method is called, before any request is built. A filter query of
        // another type throws IllegalArgumentException immediately, not when the request runs.
        require(filterQuery.type == FilterType.TRACK_STATS) { "FilterType must be TRACK_STATS" }

        return RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createObjectRequest(
                    createShareableTrackStatsRequest(
                        filterQuery, size, imageId, cacheBuster, session?.token
                    ),
                    object : TypeReference<ShareableImage>() {},
                    cachingOptions
                )
            )
        }
    }

    // Loads the ooi through a contents module that sends the share token as an extra parameter.
    override fun load(
        id: String,
        type: OoiType?,
        shareToken: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<OoiDetailed> =
        (getOA().contents()
            .mutate(null, mapOf("share" to shareToken), cachingOptions, true) as ContentsModule)
            .loadOoi(id, type, cachingOptions)

    private fun createShareLinkRequest(
        id: String,
        userToken: String?
    ): Request =
        createHttpGet(
            getBaseUriBuilder()
                .appendPath("link")
                .appendPath("share")
                .appendPath(id),
            RequestFactory.createHeaders(userToken)
        )

    /**
     * Query parameters are appended in a fixed order. size is always sent, cb and imageId follow
     * only when non-null, and the filter query's own parameters come last. With both cacheBuster
     * and imageId null, only size and the filter parameters are sent.
     */
    private fun createShareableTrackStatsRequest(
        filterQuery: FilterQuery,
        size: ShareableImage.Size,
        imageId: String?,
        cacheBuster: String?,
        userToken: String?
    ): Request =
        createHttpGet(
            getBaseUriBuilder()
                .appendPath("link")
                .appendPath("share")
                .appendPath("image")
                .appendPath("trackstats")
                .appendQueryParameter("size", size.mRawValue)
                .apply {
                    // When cacheBuster is null the parameter is left out entirely rather than sent
                    // empty.
                    if (cacheBuster != null) appendQueryParameter("cb", cacheBuster)
                }
                .apply {
                    if (imageId != null) appendQueryParameter("imageId", imageId)
                }
                .let {
                    // The builder returned by appendAsParams is what createHttpGet receives, so
                    // the filter parameters must be appended here, after the optional ones.
                    filterQuery.appendAsParams(it)
                },
            RequestFactory.createHeaders(userToken)
        )

    /**
     * Uses the builder defaults only; unlike the other community APIs, no caching option is set.
     */
    final override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().build()
}
