/*
 * Builds and runs challenge requests: the list of all challenge IDs, paged loading of challenges
 * or snippets from those IDs, related challenges for a track, and leaderboards. Leaderboard
 * requests go first to a data source from the configuration, if one is set. They fall back to the
 * inner RemoteDataSource when there is none or when it answers null. Requests that can carry a
 * user token use the optional session, so they also run without a login.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.community.CommunityChallengesModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.transform

internal class CommunityChallengesApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), CommunityChallengesModule {

    /**
     * Each overload without caching options passes null into the same chain as its counterpart.
     */
    override fun loadAllChallenges(): PageableRequest<Challenge> {
        return loadAllChallenges(null)
    }

    override fun loadAllChallenges(cachingOptions: CachingOptions?): PageableRequest<Challenge> {
        // The ID lambda ignores both Int arguments, so every call fetches the whole challenge ID
        // list. The other lambda turns a list of those IDs into full challenges through the
        // contents module, with the same caching options.
        return RequestFactory.createChainedPagerRequest(
            -1,
            { list: List<String> -> getOA().contents().loadChallenges(list, cachingOptions) },
            { _: Int, _: Int -> loadAllChallengesIds(cachingOptions) })
    }

    override fun loadAllChallengeSnippets(): PageableRequest<ChallengeSnippet> {
        return loadAllChallengeSnippets(null)
    }

    override fun loadAllChallengeSnippets(cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet> {
        // Same ID chain as loadAllChallenges; only the loader differs, returning snippets instead
        // of full challenges.
        return RequestFactory.createChainedPagerRequest(
            -1,
            { list: List<String> -> getOA().contents().loadChallengeSnippets(list, cachingOptions) },
            { _: Int, _: Int -> loadAllChallengesIds(cachingOptions) })
    }

    override fun loadAllChallengeIds(): BaseRequest<IdListResponse> {
        return loadAllChallengesIds(null)
    }

    override fun loadAllChallengesIds(cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // The body is parsed as a list of IdListAnswer and reduced to a single result. That result
        // is then cast to IdListResponse, and Kotlin's as throws if it is not of that type.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(createAllChallengesRequest(), object : TypeReference<List<IdListAnswer>>() {}, cachingOptions)
        ).transform { it as IdListResponse }
    }

    override fun leaderboard(query: ChallengeLeaderboardQuery): PageableRequest<ChallengeParticipant> {
        return leaderboard(query, null)
    }

    override fun leaderboard(
        query: ChallengeLeaderboardQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<ChallengeParticipant> {
        // Each page asks leaderboardRequest for a block query at the pager's offset and count. The
        // identity transform only adapts the result to the type the provider expects.
        val provider = Pager.IdProvider<IdDataProvider.IdDataListResponse<ChallengeParticipant>> { offset, count ->
            leaderboardRequest(query.newBlockQuery(offset, count), cachingOptions).transform { it }
        }

        // query.count is handed to the pager as its count.
        return RequestFactory.createPagerRequest(query.count, IdDataProvider(provider))
    }

    override fun leaderboardPreview(challengeId: String): BaseRequest<List<ChallengeParticipant>> {
        return leaderboardPreview(challengeId, null)
    }

    override fun leaderboardPreview(
        challengeId: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ChallengeParticipant>> {
        // The query carries only the challenge ID and showUsersPosition set to true. A null data
        // list becomes an empty list, so callers never get null.
        return leaderboardRequest(
            ChallengeLeaderboardQuery.builder().challengeId(challengeId).showUsersPosition(true).build(),
            cachingOptions
        ).transform { it.data.orEmpty() }
    }

    override fun findRelatedChallenges(trackId: String): BaseRequest<List<Challenge>> {
        return findRelatedChallenges(trackId, null)
    }

    override fun findRelatedChallenges(
        trackId: String, cachingOptions: CachingOptions?
    ): BaseRequest<List<Challenge>> {
        // With no session the token is null and the request is still built.
        return RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
            createBaseRequest(
                createRelatedChallengeRequest(trackId, session?.token),
                object : TypeReference<List<Challenge>>() {},
                cachingOptions
            )
        }
    }

    /**
     * Sets UPDATE with a max stale of 1800 as this API's default caching.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(1800)
            .policy(CachingOptions.Policy.UPDATE).build()
    }

    // Request builder

    private fun createAllChallengesRequest(): okhttp3.Request {
        // The type query parameter limits the contents endpoint to challenges. Headers are null,
        // so no user token is sent.
        val builder = getBaseUriBuilder()
            .appendPath("contents")
            .appendQueryParameter("type", OoiType.CHALLENGE.mRawValue)

        return createHttpGet(builder, null)
    }

    private fun createRelatedChallengeRequest(trackId: String, token: String?): okhttp3.Request {
        // Path is track, then trackId, then relatedChallenges.
        val builder = getBaseUriBuilder()
            .appendPath("track")
            .appendPath(trackId)
            .appendPath("relatedChallenges")

        return createHttpGet(builder, RequestFactory.createHeaders(token))
    }

    private fun createLeaderboardRequest(query: ChallengeLeaderboardQuery, token: String?): okhttp3.Request {
        // The challenge ID becomes a path segment, and appendAsParams adds the query's remaining
        // fields as URL parameters.
        val builder = getBaseUriBuilder()
            .appendPath("challenge")
            .appendPath(query.challengeId)
            .appendPath("leaderboard")

        return createHttpGet(query.appendAsParams(builder), RequestFactory.createHeaders(token))
    }

    // DataSource

    private val remoteDataSource = RemoteDataSource()

    private fun leaderboardRequest(
        query: ChallengeLeaderboardQuery, cachingOptions: CachingOptions?
    ): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>> {
        // Null unless the configuration's community data source supplies a challenges data source.
        val challengesDataSourceX: CommunityChallengesModule.DataSource? =
            configuration.communityDataSource?.challengesDataSource

        // If no custom source is set, the run block yields null and the elvis falls through to the
        // remote request. Otherwise the custom source gets remoteDataSource to delegate to. A
        // non-null answer is wrapped as a finished result, while a null answer triggers the remote
        // request.
        return null
            ?: run challengesDataSource@{
                return@challengesDataSource (challengesDataSourceX
                    ?.leaderboardRequest(remoteDataSource, query, cachingOptions)
                    ?.chainOptional { value ->
                        value?.let { answer ->
                            RequestFactory.createResultRequest(answer)
                        } ?: remoteDataSource.leaderboardRequest(null, query, cachingOptions)
                    }
                        )
            }
            ?: remoteDataSource.leaderboardRequest(null, query, cachingOptions)
    }

    /**
     * Inner so it can reach the outer API's getOA, createBaseRequest and request builders.
     */
    inner class RemoteDataSource : CommunityChallengesModule.DataSource {
        /**
         * defaultDataSource is not used here; the remote source is the end of the chain.
         */
        override fun leaderboardRequest(
            defaultDataSource: CommunityChallengesModule.DataSource?,
            query: ChallengeLeaderboardQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>> {
            // matches needs the whole ID to be digits: "123" passes, while "12a" or an empty ID
            // fails.
            if (query.challengeId.matches("[0-9]+".toRegex())) {
                return RequestFactory.createOptionalSessionBasedRequest(
                    getOA()
                ) { session: Session? ->
                    RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                            createLeaderboardRequest(
                                query,
                                session?.token
                            ),
                            object : TypeReference<List<ContentsIdDataListAnswer<ChallengeParticipant>>>() {},
                            cachingOptions
                        )
                    )
                }
            } else {
                // The error is returned inside a request instead of being thrown, and no network
                // call is made.
                return RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }
        }
    }

}
