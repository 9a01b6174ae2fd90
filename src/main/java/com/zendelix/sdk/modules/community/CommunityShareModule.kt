package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.objects.community.share.ShareableImage
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Sharing related community requests.
 */
interface CommunityShareModule : BaseModule {

    /**
     * Loads the details of the OOI with the given [id].
     * The [shareKey] identifies which attributes of the OOI that can be seen by the current user.
     */
    fun load(id: String, shareKey: String): BaseRequest<OoiDetailed>

    /**
     * Loads the details of the OOI with the given [id] and [type].
     * The [shareKey] identifies which attributes of the OOI that can be seen by the current user.
     */
    fun load(id: String, type: OoiType?, shareKey: String): BaseRequest<OoiDetailed>

    /**
     * Loads the details of the OOI with the given [id].
     * The [shareToken] identifies which attributes of the OOI that can be seen by the current user.
     * Loaded through the given [cachingOptions].
     */
    fun load(id: String, shareToken: String, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed>

    /**
     * Loads the details of the OOI with the given [id] and [type].
     * The [shareToken] identifies which attributes of the OOI that can be seen by the current user.
     * Loaded through the given [cachingOptions].
     */
    fun load(id: String, type: OoiType?, shareToken: String, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed>

    /**
     * Generates shareable statistics for the track with the given [filterQuery]
     * for the given [imageId] and [size].
     * The [cacheBuster] will be passed through to the returned object.
     */
    fun shareableTrackStats(
        filterQuery: FilterQuery,
        size: ShareableImage.Size,
        imageId: String?,
        cacheBuster: String?
    ): BaseRequest<ShareableImage>

    /**
     * Generates shareable statistics for the track with the given [filterQuery]
     * for the given [imageId] and [size].
     * The [cacheBuster] will be passed through to the returned object.
     */
    fun shareableTrackStats(
        filterQuery: FilterQuery,
        size: ShareableImage.Size,
        imageId: String?,
        cacheBuster: String?,
        cachingOptions: CachingOptions?
    ): BaseRequest<ShareableImage>

    /**
     * Retrieves a link for an OOI that a user (normally the current session) wants to share with others.
     */
    fun link(id: String): BaseRequest<ShareableObject>

    /**
     * Retrieves a link for an OOI that a user (normally the current session) wants to share with others.
     */
    fun link(id: String, cachingOptions: CachingOptions?): BaseRequest<ShareableObject>

}
