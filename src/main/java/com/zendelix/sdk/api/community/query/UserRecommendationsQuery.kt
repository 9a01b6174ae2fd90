/*
 * Describes a paged GET request for a user's recommendations, where "type" selects one
 * recommendation kind from the nested Type enum. Values go through a Builder into the query's
 * parameters and come back out through the getters, with Type.from turning the stored string back
 * into an enum constant. newBlockQuery reopens the query as a builder to produce the next page.
 */
package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * A paged query filtered by recommendation [Type].
 */
class UserRecommendationsQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<UserRecommendationsQuery> {

    enum class ParameterName(val rawValue: String) {
        /**
         * The type of recommendations
         * - Valid values are [Type]
         */
        TYPE("type"),

        /** Count */
        COUNT("count"),

        /** StartIndex */
        START_INDEX("startIndex"),
    }

    /**
     * The type of the user's recommendations.
     */
    enum class Type(val rawValue: String) {
        SOCIAL_GROUPS("socialgroup"),
        SOCIAL("social"),
        CHALLENGES("challenge"),
        TEAM_ACTIVITIES("teamactivity"),
        ;

        companion object {
            @JvmStatic
            @JvmName("from")
            fun from(rawValue: String?): Type? {
                // Linear, case-sensitive search over the constants: "challenge" gives CHALLENGES,
                // while "Challenge", any unknown string or null gives null.
                return values().firstOrNull { it.rawValue == rawValue }
            }
        }
    }

    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Null when no type was set or when the stored string matches no constant, since Type.from
     * returns null in both cases.
     */
    val type: Type?
        get() = Type.from(getStringValue(ParameterName.TYPE.rawValue))

    override fun newBuilder(): Builder =
        Builder(this)

    override fun newBlockQuery(count: Int, startIndex: Int): UserRecommendationsQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    /**
     * A builder for [UserRecommendationsQuery]
     */
    class Builder : GetQueryBuilder<Builder, UserRecommendationsQuery> {

        constructor()

        constructor(query: UserRecommendationsQuery) : super(query)

        // Stores the constant's rawValue under "type"; a null argument passes null to set.
        fun type(type: Type?): Builder =
            set(ParameterName.TYPE.rawValue, type?.rawValue)

        /** Count */
        fun count(count: Int): Builder =
            set(ParameterName.COUNT.rawValue, count)

        /** StartIndex */
        fun startIndex(startIndex: Int): Builder =
            set(ParameterName.START_INDEX.rawValue, startIndex)

        override fun self(): Builder = this

        override fun build(): UserRecommendationsQuery {
            return UserRecommendationsQuery(this)
        }
    }

    companion object {

        @JvmStatic
        @JvmName("builder")
        fun builder(): Builder = Builder()
    }
}
