/*
 * Describes the parameters for a social feed page and supports two ways of paging: by start index,
 * or by the id of the last item already loaded. The feed type is a plain field that defaults to
 * ACTIVITY, and its raw value becomes a path segment of the feed request in CommunitySocialApi.
 * Count, start index and last id are named parameters set through GetQuery, and a fresh builder
 * sets the version parameter to 4. Both newBlockQuery overloads copy the query through its builder
 * and keep the type.
 */
package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery
import com.zendelix.sdk.paging.IndexLessIdBlockQuery

class SocialFeedQuery private constructor(
    builder: Builder
) : GetQuery(builder), IdBlockQuery<SocialFeedQuery>, IndexLessIdBlockQuery<SocialFeedQuery> {

    enum class ParameterName(val rawValue: String) {
        VERSION("version"),
        COUNT("count"),
        START_INDEX("startIndex"),
        LAST_ID("lastId")
    }

    /**
     * The raw value is used as a URL path segment, so COMBINED loads from feed/social rather than
     * feed/combined.
     */
    enum class Type(val rawValue: String) {
        ACTIVITY("activity"),
        NOTIFICATIONS("notifications"),
        COMBINED("social")
    }

    val type: Type

    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    val lastId: String?
        get() = getStringValue(ParameterName.LAST_ID.rawValue)

    init {
        // The type is never null, because the builder starts with ACTIVITY and type() accepts only
        // a non-null value.
        type = builder.type
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): SocialFeedQuery {
        return Builder(this)
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    /**
     * Used by the pager in CommunitySocialApi. For example, newBlockQuery(20, id) gives a copy of
     * the same type with count 20 and lastId set to id.
     */
    override fun newBlockQuery(count: Int, lastId: String?): SocialFeedQuery {
        return Builder(this)
            .count(count)
            .lastId(lastId)
            .build()
    }

    class Builder : GetQueryBuilder<Builder, SocialFeedQuery> {

        /**
         * Defaults to ACTIVITY, so a query built without calling type() loads the activity feed.
         */
        internal var type: Type = Type.ACTIVITY

        internal constructor() : super() {
            set(ParameterName.VERSION.rawValue, "4")
        }

        internal constructor(query: SocialFeedQuery) : super(query) {
            this.type = query.type
        }

        fun type(type: Type): Builder {
            this.type = type
            return this
        }

        fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        fun lastId(lastId: String?): Builder {
            return set(ParameterName.LAST_ID.rawValue, lastId)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): SocialFeedQuery {
            return SocialFeedQuery(this)
        }
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }

}
