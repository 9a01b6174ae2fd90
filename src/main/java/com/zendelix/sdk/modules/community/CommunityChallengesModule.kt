/*
 * Declares challenge queries: all challenges as ids, snippets or detailed objects, leaderboards
 * for a ChallengeLeaderboardQuery, a leaderboard preview per challenge id, and challenges related
 * to a track id. Full listings and the leaderboard are pageable. The preview and the related list
 * arrive whole in a BaseRequest.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.api.ContentsIdDataListAnswer

interface CommunityChallengesModule : BaseModule {

    fun loadAllChallenges(): PageableRequest<Challenge>

    fun loadAllChallenges(cachingOptions: CachingOptions?): PageableRequest<Challenge>

    fun loadAllChallengeSnippets(): PageableRequest<ChallengeSnippet>

    fun loadAllChallengeSnippets(cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet>

    fun loadAllChallengeIds(): BaseRequest<IdListResponse>

    /**
     * The caching overload of loadAllChallengeIds is declared under the name loadAllChallengesIds,
     * so implementers provide both names and callers use the second one to pass CachingOptions.
     */
    fun loadAllChallengesIds(cachingOptions: CachingOptions?): BaseRequest<IdListResponse>

    fun leaderboard(query: ChallengeLeaderboardQuery): PageableRequest<ChallengeParticipant>

    fun leaderboard(query: ChallengeLeaderboardQuery, cachingOptions: CachingOptions?): PageableRequest<ChallengeParticipant>

    fun leaderboardPreview(challengeId: String): BaseRequest<List<ChallengeParticipant>>

    fun leaderboardPreview(challengeId: String, cachingOptions: CachingOptions?): BaseRequest<List<ChallengeParticipant>>

    fun findRelatedChallenges(trackId: String): BaseRequest<List<Challenge>>

    fun findRelatedChallenges(trackId: String, cachingOptions: CachingOptions?): BaseRequest<List<Challenge>>

    /**
     * The DataSource returns a single ContentsIdDataListAnswer of participants in a BaseRequest
     * rather than a PageableRequest.
     */
    interface DataSource {

        fun leaderboardRequest(defaultDataSource: DataSource?, query: ChallengeLeaderboardQuery, cachingOptions: CachingOptions?): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>>
    }
}
