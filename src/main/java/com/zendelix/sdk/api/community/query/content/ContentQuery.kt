/*
 * Shared base for the content queries: each subclass fixes the "type" parameter in its builder,
 * while this class requires an owning id and ownerType and provides paging through count and
 * startIndex. The id and ownerType live as builder fields rather than query parameters, so the
 * copy constructor carries them over explicitly and the query constructor checks them once. The
 * apply method lets a ContentQueryAction work with each subclass by its concrete type.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Base class for content queries.
 */
abstract class ContentQuery(builder: ContentQueryBuilder<*, out ContentQuery>) : GetQuery(builder), IdBlockQuery<ContentQuery> {

    enum class ParameterName(val rawValue: String) {
        /** OoiType */
        TYPE("type"),

        /** Count */
        COUNT("count"),

        /** StartIndex */
        START_INDEX("startIndex"),
    }

    /**
     * Evaluated while the query is constructed, so build() on a builder missing id or ownerType
     * throws IllegalArgumentException instead of returning a query.
     */
    val id: String = builder.id ?: throw IllegalArgumentException("id must not be null")
    val ownerType: OoiType = builder.ownerType ?: throw IllegalArgumentException("ownerType must not be null")

    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    val type: OoiType
        get() = OoiType.from(getStringValue(ParameterName.TYPE.rawValue))

    abstract fun apply(action: ContentQueryAction)

    abstract override fun newBuilder(): ContentQueryBuilder<*, out ContentQuery>

    override fun newBlockQuery(count: Int, startIndex: Int): ContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    /**
     * A builder for the content queries.
     */
    abstract class ContentQueryBuilder<T : ContentQueryBuilder<T, V>, V : ContentQuery> : GetQueryBuilder<T, V> {

        constructor()

        constructor(query: ContentQuery) : super(query) {
            id = query.id
            ownerType = query.ownerType
        }

        var id: String? = null
        var ownerType: OoiType? = null

        // Returns self() rather than this, so chained calls keep the concrete builder type T.
        fun id(id: String?): T {
            this.id = id
            return self()
        }

        fun ownerType(ownerType: OoiType?): T {
            this.ownerType = ownerType
            return self()
        }

        /** Count */
        fun count(count: Int): T =
            set(ParameterName.COUNT.rawValue, count)

        /** StartIndex */
        fun startIndex(startIndex: Int): T =
            set(ParameterName.START_INDEX.rawValue, startIndex)

        abstract override fun build(): V

        abstract override fun self(): T
    }
}
