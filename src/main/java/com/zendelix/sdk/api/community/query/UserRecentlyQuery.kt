/*
 * Describes a paged GET request for a user's recent items, keyed by the parameters "type", "count"
 * and "startIndex". Callers fill a Builder and call build(). The query only exposes typed getters
 * over the stored values, and newBlockQuery derives each further page by reopening a builder from
 * the current query.
 */
package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * A paged query filtered by [OoiType].
 */
class UserRecentlyQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<UserRecentlyQuery> {

    /**
     * Each rawValue is the exact key the builder stores and the getters read back, so renaming one
     * changes the request parameter that is sent.
     */
    enum class ParameterName(val rawValue: String) {
        /** OoiType */
        TYPE("type"),
        /** Count */
        COUNT("count"),
        /** StartIndex */
        START_INDEX("startIndex"),
    }

    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    val type: OoiType
        get() = OoiType.from(getStringValue(ParameterName.TYPE.rawValue))

    override fun newBuilder(): Builder =
        Builder(this)

    /**
     * For example, newBlockQuery(20, 40) reopens this query through newBuilder(), sets count 20
     * and startIndex 40, and builds a separate query from that builder.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): UserRecentlyQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    /**
     * A builder for [UserRecentlyQuery]
     */
    class Builder : GetQueryBuilder<Builder, UserRecentlyQuery> {

        constructor()

        constructor(query: UserRecentlyQuery) : super(query)

        /** OoiType */
        fun type(type: OoiType?): Builder =
            set(ParameterName.TYPE.rawValue, type?.mRawValue)

        /** Count */
        fun count(count: Int): Builder =
            set(ParameterName.COUNT.rawValue, count)

        /** StartIndex */
        fun startIndex(startIndex: Int): Builder =
            set(ParameterName.START_INDEX.rawValue, startIndex)

        override fun self(): Builder = this

        override fun build(): UserRecentlyQuery {
            return UserRecentlyQuery(this)
        }
    }

    companion object {

        @JvmStatic
        @JvmName("builder")
        fun builder(): Builder = Builder()
    }
}
