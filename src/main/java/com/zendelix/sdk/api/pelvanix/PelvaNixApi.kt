package com.zendelix.sdk.api.pelvanix

import android.os.Build

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ArrayNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory.createHeaders
import com.zendelix.sdk.api.RequestFactory.createResultRequest
import com.zendelix.sdk.api.RequestFactory.createSessionBasedRequest
import com.zendelix.sdk.api.RequestFactory.createSingleResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.PelvaNixModule
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.pelvanix.DeviceInfo
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder

import java.util.regex.Pattern

import okhttp3.Request

/**
 * Functionality concerning the PelvaNix section of the API
 */
internal class PelvaNixApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), PelvaNixModule {
    companion object {
        /**
         * Uses find(), so the "/bb/" segment may sit anywhere in the link. The hash is the run of
         * ASCII letters and digits after it and stops at the first other character, so
         * "/bb/Ab12/x?y" yields "Ab12".
         */
        private val URL_PATTERN: Pattern = Pattern.compile("/bb/([0-9a-zA-Z]+)")

        /**
         * Extracts the share hash from the given share link url
         */
        private fun extractId(shareLink: String?): String? {
            // A null or empty link yields null without running the matcher.
            return if (shareLink.isNullOrEmpty()) {
                null
            } else {
                val matcher = URL_PATTERN.matcher(shareLink)
                // The pattern has exactly one group, so group(1) is the hash whenever find()
                // succeeds.
                if (matcher.find() && matcher.groupCount() >= 1) {
                    matcher.group(1)
                } else {
                    null
                }
            }
        }
    }

    /**
     * Add the following [Buddy]s as followers.
     *
     * @param ids The ids of the [Buddy]s to add as followers
     */
    override fun addFollowers(ids: List<String>): BaseRequest<List<Buddy>> {
        return addFollowers(ids, null)
    }

    /**
     * Add the following [Buddy]s as followers.
     *
     * @param ids The ids of the [Buddy]s to add as followers
     * @param cachingOptions The configuration to use
     */
    override fun addFollowers(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<Buddy>> {
        // Each call takes the token from the current session, so the request is only built once a
        // session is available.
        return createSessionBasedRequest(getOAX()) { session ->
            val request = createAddFollowersRequest(ids, token = session.token)
            createBaseRequest(request, object : TypeReference<List<Buddy>>() {}, cachingOptions)
        }
    }

    /**
     * Create a [DeviceInfo] object based on the platform.
     */
    override fun createDeviceInfo(): DeviceInfo {
        // The name field holds only Build.MODEL. The model field combines manufacturer, model and
        // device, e.g. "Acme X1 (x1dev)", and version combines release and SDK level, e.g. "13
        // (33)".
        return DeviceInfo.builder()
            .name(Build.MODEL)
            .model(Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")")
            .version(Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")")
            .appVersion("3.17.17 (4136282)")
            .externalId(getOAX().util().uniqueDeviceIdForAppVersion())
            .build()
    }

    /**
     * Get all followers of the current user.
     */
    override fun fetchFollowersList(): BaseRequest<List<Buddy>> {
        return fetchFollowersList(null)
    }

    /**
     * Get all followers of the current user.
     *
     * @param cachingOptions Options for caching this request
     */
    override fun fetchFollowersList(cachingOptions: CachingOptions?): BaseRequest<List<Buddy>> {
        return createSessionBasedRequest(getOAX()) { session ->
            createBaseRequest(createFetchFollowersListRequest(token = session.token), object : TypeReference<List<Buddy>>() {}, cachingOptions)
        }
    }

    /**
     * Get all followed [Buddy]s.
     */
    override fun fetchFollowingList(): BaseRequest<List<Buddy>> {
        return fetchFollowingList(null)
    }

    /**
     * Get all followed [Buddy]s.
     *
     * @param cachingOptions Options for caching this request
     */
    override fun fetchFollowingList(cachingOptions: CachingOptions?): BaseRequest<List<Buddy>> {
        return createSessionBasedRequest(getOAX()) { session ->
            createBaseRequest(createFetchFollowingListRequest(token = session.token), object : TypeReference<List<Buddy>>() {}, cachingOptions)
        }
    }

    /**
     * Get last known location of the [Buddy]s with the given ids.
     */
    override fun fetchLastLocations(ids: List<String>): BaseRequest<List<PelvaNixMessage>> {
        return fetchLastLocations(ids, null)
    }

    /**
     * Get last known location of the [Buddy]s with the given ids.
     */
    override fun fetchLastLocations(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<PelvaNixMessage>> {
        return createSessionBasedRequest(getOAX()) { session ->
            createBaseRequest(createFetchLastLocationsRequest(ids, token = session.token), object : TypeReference<List<PelvaNixMessage>>() {}, cachingOptions)
        }
    }

    /**
     * Get the location history for the [Buddy]s with the given ids.
     */
    override fun fetchLocationHistory(ids: List<String>): BaseRequest<List<PelvaNixMessage>> {
        return fetchLocationHistory(ids, null)
    }

    /**
     * Get the location history for the [Buddy]s with the given ids.
     */
    override fun fetchLocationHistory(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<PelvaNixMessage>> {
        return createSessionBasedRequest(getOAX()) { session ->
            // One request per chunk of at most 10 ids
            val requests = CollectionUtils.splitBy(ids, 10).map { idList -> createFetchLocationHistoryRequest(idList, token = session.token) }

            // This overload takes a list of requests, unlike the other methods, which pass a
            // single request.
            createBaseRequest(requests, object : TypeReference<List<PelvaNixMessage>>() {}, cachingOptions)
        }
    }

    /**
     * Get the share link for the current user.
     */
    override fun fetchShareLink(): BaseRequest<String> {
        return fetchShareLink(null)
    }

    /**
     * Get the share link for the current user.
     */
    override fun fetchShareLink(cachingOptions: CachingOptions?): BaseRequest<String> {
        // The server answers with a list of ShareableObject. createSingleResultRequest reduces it
        // to one element, and only that element's url is returned.
        return createSessionBasedRequest(getOAX()) { session ->
            createSingleResultRequest(
                    createBaseRequest(createFetchShareLinkRequest(token = session.token), object : TypeReference<List<ShareableObject>>() {}, cachingOptions)
                ).transform { it.url }
        }
    }

    /**
     * Follow the user that created the given share link.
     */
    override fun followUsingShareLink(shareLink: String): BaseRequest<Unit> {
        return followUsingShareLink(shareLink, null)
    }

    /**
     * Follow the user that created the given share link.
     */
    override fun followUsingShareLink(shareLink: String, cachingOptions: CachingOptions?): BaseRequest<Unit> {
        // The hash is extracted before any session request is built. A link without a "/bb/" hash
        // therefore fails at once with InvalidParameterException and never needs a session or
        // makes a call. The message includes the full link.
        val shareHash = extractId(shareLink) ?: return createResultRequest(
            InvalidParameterException("Could not extract shareHash from $shareLink")
        )

        return createSessionBasedRequest(getOAX()) { session ->
            createSingleResultRequest(
                createBaseRequest(createFollowUsingShareLinkRequest(shareHash, token = session.token), object : TypeReference<List<Unit>>() {}, cachingOptions)
            )
        }
    }

    /**
     * The default [CachingOptions] for this API
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

    /**
     * Remove the following [Buddy]s as followers.
     *
     * @param ids The ids of the [Buddy]s to remove as followers
     */
    override fun removeFollowers(ids: List<String>): BaseRequest<Unit> {
        return removeFollowers(ids, null)
    }

    /**
     * Remove the following [Buddy]s as followers.
     *
     * @param ids The ids of the [Buddy]s to remove as followers
     */
    override fun removeFollowers(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<Unit> {
        return createSessionBasedRequest(getOAX()) { session ->
            createSingleResultRequest(
                createBaseRequest(createRemoveFollowersRequest(ids, token = session.token), object : TypeReference<List<Unit>>() {}, cachingOptions)
            )
        }
    }

    /**
     * Request a new share link for the current user.
     */
    override fun requestShareLink(): BaseRequest<String> {
        return requestShareLink(null)
    }

    /**
     * Request a new share link for the current user.
     */
    override fun requestShareLink(cachingOptions: CachingOptions?): BaseRequest<String> {
        // This uses the same "sharelink" path as fetchShareLink and revokeShareLink. Here the call
        // is a POST, where fetch uses GET and revoke uses DELETE, so the HTTP method alone selects
        // the action.
        return createSessionBasedRequest(getOAX()) { session ->
            createSingleResultRequest(
                    createBaseRequest(createRequestShareLinkRequest(token = session.token), object : TypeReference<List<ShareableObject>>() {}, cachingOptions)
                ).transform { it.url }
        }
    }

    /**
     * Revoke the share link for the current user.
     */
    override fun revokeShareLink(): BaseRequest<Unit> {
        return revokeShareLink(null)
    }

    /**
     * Revoke the share link for the current user.
     */
    override fun revokeShareLink(cachingOptions: CachingOptions?): BaseRequest<Unit> {
        return createSessionBasedRequest(getOAX()) { session ->
            createSingleResultRequest(
                createBaseRequest(createRevokeShareLinkRequest(token = session.token), object : TypeReference<List<Unit>>() {}, cachingOptions)
            )
        }
    }

    /**
     * Send the given [PelvaNixMessage]s.
     *
     * @param messages List of [PelvaNixMessage]s to send
     */
    override fun send(messages: List<PelvaNixMessage>): BaseRequest<Unit> {
        return send(messages, null)
    }

    /**
     * Send the given [PelvaNixMessage]s.
     *
     * @param messages List of [PelvaNixMessage]s to send
     */
    override fun send(messages: List<PelvaNixMessage>, cachingOptions: CachingOptions?): BaseRequest<Unit> {
        return createSessionBasedRequest(getOAX()) { session ->
            getOAX().util().block { ObjectMappers.getSharedValidatingMapper().convertValue(messages, ArrayNode::class.java) }.chain { messagesJson ->
                createSingleResultRequest(
                    createBaseRequest(createSendRequest(messagesJson, token = session.token), object : TypeReference<List<Unit>>() {}, cachingOptions)
                )
            }
        }
    }

    /**
     * Unfollow the [Buddy]s with the given ids.
     */
    override fun unfollow(ids: List<String>): BaseRequest<Unit> {
        return unfollow(ids, null)
    }

    /**
     * Unfollow the [Buddy]s with the given ids.
     */
    override fun unfollow(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<Unit> {
        return createSessionBasedRequest(getOAX()) { session ->
            createSingleResultRequest(
                createBaseRequest(createUnfollowRequest(ids, token = session.token), object : TypeReference<List<Unit>>() {}, cachingOptions)
            )
        }
    }

    /**
     * Create the request for [addFollowers].
     */
    private fun createAddFollowersRequest(ids: List<String>, token: String): Request {
        // "followingMe" is the list of users who follow the current user. POST on it adds
        // followers, GET lists them and DELETE removes them.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("followingMe")
            .appendPath(UriBuilder.joinTokens(",", ids))
        return createHttpPost(uriBuilder, createHeaders(token))
    }

    /**
     * Create the request for [fetchFollowersList].
     */
    private fun createFetchFollowersListRequest(token: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("followingMe")
        return createHttpGet(uriBuilder, createHeaders(token))
    }

    /**
     * Create the request for [fetchFollowingList].
     */
    private fun createFetchFollowingListRequest(token: String): Request {
        // "iFollow" is the list of users the current user follows. GET lists them, a POST with a
        // share query follows a user, and a DELETE with ids unfollows.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("iFollow")
        return createHttpGet(uriBuilder, createHeaders(token))
    }

    /**
     * Create the request for [fetchLastLocations].
     */
    private fun createFetchLastLocationsRequest(ids: List<String>, token: String): Request {
        // The ids are comma-joined in one segment. Unlike location history, this list is not split
        // into chunks, so every id goes into a single request.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("lastlocation")
            .appendPath(UriBuilder.joinTokens(",", ids))
        return createHttpGet(uriBuilder, createHeaders(token))
    }

    /**
     * Create the request for [fetchLocationHistory].
     */
    private fun createFetchLocationHistoryRequest(ids: List<String>, token: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("locationhistory")
            .appendPath(UriBuilder.joinTokens(",", ids))
        return createHttpGet(uriBuilder, createHeaders(token))
    }

    /**
     * Create the request for [fetchShareLink].
     */
    private fun createFetchShareLinkRequest(token: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("sharelink")
        return createHttpGet(uriBuilder, createHeaders(token))
    }

    /**
     * Create the request for [followUsingShareLink].
     */
    private fun createFollowUsingShareLinkRequest(shareHash: String, token: String): Request {
        // The share hash is sent as the "share" query parameter rather than as a path segment.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("iFollow")
            .appendQueryParameter("share", shareHash)
        return createHttpPost(uriBuilder, createHeaders(token))
    }

    /**
     * Create the request for [removeFollowers].
     */
    private fun createRemoveFollowersRequest(ids: List<String>, token: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("followingMe")
            .appendPath(UriBuilder.joinTokens(",", ids))
        // This is the same path as createAddFollowersRequest. Only the DELETE method makes it a
        // removal.
        return createHttpDelete(uriBuilder, createHeaders(token))
    }

    /**
     * Create the request for [requestShareLink].
     */
    private fun createRequestShareLinkRequest(token: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("sharelink")
        return createHttpPost(uriBuilder, createHeaders(token))
    }

    /**
     * Create the request for [revokeShareLink].
     */
    private fun createRevokeShareLinkRequest(token: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("sharelink")
        return createHttpDelete(uriBuilder, createHeaders(token))
    }

    /**
     * Create the request for [send].
     */
    private fun createSendRequest(messagesJson: ArrayNode, token: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("addlocation")

        return createHttpPost(uriBuilder, createHeaders(token), messagesJson)
    }

    /**
     * Create the request for [unfollow].
     */
    private fun createUnfollowRequest(ids: List<String>, token: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("iFollow")
            .appendPath(UriBuilder.joinTokens(",", ids))
        return createHttpDelete(uriBuilder, createHeaders(token))
    }
}
