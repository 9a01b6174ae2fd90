/*
 * Exposes the community social actions as deferred requests: blocking, unblocking, following,
 * unfollowing and removing followers of a user, plus a paged social feed. Each single action runs
 * inside a session-based request. The session token goes into the headers of an HTTP request built
 * by one of the private create...Request helpers, and the response is parsed as a ContentsAnswer
 * with Unit content under defaultCachingOptions. The feed goes through socialFeedRequest, which
 * first offers the load to a data source from the configuration and otherwise uses the inner
 * RemoteDataSource. The pager asks for each page by count and by the id of the last loaded item,
 * not by index.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.community.CommunitySocialModule
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.IndexLessIdDataProvider
import com.zendelix.sdk.transform
import okhttp3.Request
import com.zendelix.sdk.modules.community.CommunitySocialModule.DataSource

/**
 * REST-Api for community (social) requests.
 */
class CommunitySocialApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CommunitySocialModule {

    /**
     * Created once per api instance. It is both the fallback loader and the default source handed
     * to a configured local data source, so it must stay usable for every feed page.
     */
    private val remoteDataSource: DataSource = RemoteDataSource()

    /**
     * Block an user
     *
     */
    override fun block(userId: String): BaseRequest<Unit> {
        // The HTTP request is built only inside the session lambda, because its headers need the
        // session token. follow, removeFollower, unblock and unfollow use the same pattern and
        // differ only in the helper they call.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createBlockRequest(
                        userId = userId,
                        token = session.token
                    ),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Follow an user
     */
    override fun follow(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createFollowRequest(
                        userId = id,
                        token = session.token
                    ),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Computed on each access, so every caller gets a fresh CachingOptions object with the UPDATE
     * policy and maxStale set to -1. loadSocialFeed derives its own defaults from this object
     * through newBuilder.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()
    }

    /**
     * Load a feed of items for current session user.
     *
     * @param query the query parameters
     * @param cachingOptions response caching options (default: [CachingOptions.Policy.UPDATE] with `maxStale: 300` and `allowStaleDataBeforeFailing: true`)
     */
    override fun loadSocialFeed(
        query: SocialFeedQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<FeedItem> {
        // A caller-supplied value is used as is, and only a null one falls back to the default
        // policy with maxStale 300 and stale data allowed before failing. Passing options
        // therefore replaces all three settings rather than merging with them.
        val anyCachingOptions = cachingOptions ?: defaultCachingOptions.newBuilder()
            .maxStale(300)
            .allowStaleDataBeforeFailing(true)
            .build()

        // Called by the pager for each block with the block size and the id of the last item
        // already loaded. It builds a copy of the query with those two values through
        // newBlockQuery and hands the answer on unchanged. The same resolved caching options apply
        // to every page.
        val dataProvider = IndexLessIdDataProvider<FeedItem> { count, lastId ->
            socialFeedRequest(query.newBlockQuery(count, lastId), anyCachingOptions)
                .transform { answer -> answer }
        }

        // query.count is the page size handed to the pager and is null when the caller never set
        // it.
        return RequestFactory.createPagerRequest(query.count, dataProvider)
    }

    override fun loadSocialFeed(query: SocialFeedQuery): PageableRequest<FeedItem> {
        // Delegates with null options, so the feed defaults from the other overload apply.
        return loadSocialFeed(query, null)
    }

    /**
     * Call this method to remove a follower from the follower list.
     */
    override fun removeFollower(id: String): BaseRequest<Unit> {
        // Unlike block and follow, which send POST requests, removeFollower, unblock and unfollow
        // send DELETE requests built by their create...Request helpers.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createRemoveFollowerRequest(
                        userId = id,
                        token = session.token
                    ),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    /**
     * Unblock an user
     */
    override fun unblock(userId: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createUnblockRequest(
                        userId = userId,
                        token = session.token
                    ),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    override fun unfollow(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createUnfollowRequest(
                        userId = id,
                        token = session.token
                    ),
                    object : TypeReference<ContentsAnswer<Unit>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    // region Internals

    /**
     * Internal method to chain a local data source and the remote loader (the remote loader is always needed).
     */
    private fun socialFeedRequest(
        query: SocialFeedQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {
        // The local source is optional at two levels: the configuration may have no community data
        // source, or that source may have no social data source.
        val dataSource = configuration.communityDataSource?.socialDataSource
        // The configured source receives the remote source as its default, so it can delegate to
        // it itself. It may also return no request at all.
        val localDataSourceRequest = dataSource?.loadSocialFeedRequest(remoteDataSource, query, cachingOptions)
        // The chained step receives the local answer, which may be null. A non-null answer is
        // wrapped as an immediate result request, and a null one falls back to a remote load with
        // the same query and options.
        val dataRequest = localDataSourceRequest?.chainOptional { answer ->
            answer?.let { RequestFactory.createResultRequest(it) }
                ?: remoteDataSource.loadSocialFeedRequest(null, query, cachingOptions)
        }
        // Reached when no local source is configured or it returned no request, so the feed is
        // then loaded only from the remote source.
        return dataRequest ?: remoteDataSource.loadSocialFeedRequest(null, query, cachingOptions)
    }

    private fun createBlockRequest(
        userId: String,
        token: String
    ): Request {
        // Builds the path user/block/<userId> on the base uri, with the user id appended as one
        // path segment.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("block")
            .appendPath(userId)

        return createHttpPost(uriBuilder, RequestFactory.createHeaders(token))
    }

    private fun createFollowRequest(
        userId: String,
        token: String
    ): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("follow")
            .appendPath(userId)

        return createHttpPost(uriBuilder, RequestFactory.createHeaders(token))
    }

    private fun createRemoveFollowerRequest(
        userId: String,
        token: String
    ): Request {
        // The path segment is removeFollowers, in the plural, followed by the single user id.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("removeFollowers")
            .appendPath(userId)

        return createHttpDelete(uriBuilder, RequestFactory.createHeaders(token))
    }

    private fun createSocialFeedRequest(
        query: SocialFeedQuery,
        userToken: String
    ): Request {
        // The type's raw value selects the endpoint, so Type.COMBINED gives feed/social. The
        // version parameter is fixed to 4 at this point.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("feed")
            .appendPath(query.type.rawValue)
            .appendQueryParameter(SocialFeedQuery.ParameterName.VERSION.rawValue, "4")

        // appendAsParams adds the query's own parameters, such as count and lastId for a page,
        // after the fixed path and version.
        return createHttpGet(query.appendAsParams(uriBuilder), RequestFactory.createHeaders(userToken))
    }

    private fun createUnblockRequest(
        userId: String,
        token: String
    ): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("unblock")
            .appendPath(userId)

        return createHttpDelete(uriBuilder, RequestFactory.createHeaders(token))
    }

    private fun createUnfollowRequest(
        userId: String,
        token: String
    ): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("unfollow")
            .appendPath(userId)

        return createHttpDelete(uriBuilder, RequestFactory.createHeaders(token))
    }

    /**
     * Loads the feed straight from the REST endpoint inside a session request. It parses a
     * ContentsAnswer that wraps the id-based data list and passes on whatever caching options the
     * caller gave, which may be null.
     */
    inner class RemoteDataSource : DataSource {

        override fun loadSocialFeedRequest(
            defaultDataSource: DataSource?,
            query: SocialFeedQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {
            return RequestFactory.createSessionBasedRequest(oa) { session ->
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createSocialFeedRequest(query, session.token),
                        object : TypeReference<ContentsAnswer<ContentsIdDataListAnswer<FeedItem>>>() {},
                        cachingOptions
                    )
                )
            }
        }
    }
    // endregion
}
