/*
 * Describes the parameters for loading a challenge leaderboard in blocks. The challenge id is a
 * separate required field, while start index, count and the show-users-position flag are stored as
 * named parameters through GetQuery's set and read back by the getters. Changes go through
 * newBuilder, which copies the challenge id into a new builder, and newBlockQuery uses that copy
 * to produce the query for one page.
 */
package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

class ChallengeLeaderboardQuery private constructor(
    builder: Builder
) : GetQuery(builder), IdBlockQuery<ChallengeLeaderboardQuery> {

    /**
     * The raw values are the parameter names used as keys both for set and for the getters.
     */
    enum class ParameterName(val mRawValue: String) {
        SHOW_USERS_POSITION("showUsersPosition"),
        START_INDEX("startIndex"),
        COUNT("count")
    }

    val challengeId: String

    val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.mRawValue)

    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.mRawValue)

    fun showUsersPosition(): Boolean? {
        return getBoolean(ParameterName.SHOW_USERS_POSITION.mRawValue)
    }

    init {
        // Building fails with IllegalArgumentException when no challenge id was given, so every
        // built query has one.
        challengeId = requireNotNull(builder.challengeId) { "id must not be null" }
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Starts from a copy of this query, so the challenge id stays, and then sets count and start
     * index. For example, newBlockQuery(20, 40) asks for 20 entries starting at index 40.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): ChallengeLeaderboardQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    class Builder : GetQueryBuilder<Builder, ChallengeLeaderboardQuery> {

        /**
         * Internal, so callers set it through challengeId(). The copy constructor carries it over
         * from an existing query.
         */
        internal var challengeId: String? = null

        internal constructor() : super()
        internal constructor(query: ChallengeLeaderboardQuery) : super(query) {
            challengeId = query.challengeId
        }

        fun challengeId(challengeId: String): Builder {
            this.challengeId = challengeId
            return this
        }

        fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.mRawValue, startIndex)
        }

        fun count(count: Int): Builder {
            return set(ParameterName.COUNT.mRawValue, count)
        }

        fun showUsersPosition(showUsersPosition: Boolean): Builder {
            return set(ParameterName.SHOW_USERS_POSITION.mRawValue, showUsersPosition)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): ChallengeLeaderboardQuery {
            return ChallengeLeaderboardQuery(this)
        }
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
