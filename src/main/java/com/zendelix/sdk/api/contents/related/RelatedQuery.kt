/*
 * Holds the parameters of a related-contents lookup. The required content id is kept in its own
 * field. The optional type, sortBy, count and startIndex values are kept in the GetQuery parameter
 * store under ParameterName keys. Builders write these values as raw strings, and the getters map
 * them back to enums. newBlockQuery copies the query through newBuilder and replaces only count
 * and startIndex for paging.
 */
package com.zendelix.sdk.api.contents.related

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Query object for the related contents api
 */
public class RelatedQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<RelatedQuery> {

    public enum class Type(public val rawValue: String) {

        ACCESSIBILITY_REPORTS("accessibilityReports"),
        CONDITIONS("conditions"),
        COMMENTS("comments"),
        REVIEWS("reviews"),
        QUESTIONS("questions"),
        COMMUNITY_IMAGES("communityImages"),
        TASKS("tasks"),
        CONTENT_ADS("contentAds"),
        CONTENTS("contents"),
        ALL_CONTENTS("allContents"),
        CHALLENGES("challenges"),
        FOLLOWERS("followers"),
        FOLLOWING("following"),
        PROTECTED_AREA("protectedArea");

        public companion object {

            @JvmStatic
            public fun from(rawValue: String?): Type? {
                // Unknown or null raw values give null rather than an exception.
                return values().firstOrNull { it.rawValue == rawValue }
            }
        }
    }

    public enum class SortBy(public val rawValue: String) {

        LAST_MODIFIED_AT("lastModifiedAt"),
        CREATED_AT("createdAt");

        public companion object {

            @JvmStatic
            public fun from(rawValue: String?): SortBy? {
                // A stored sortBy string that matches neither entry reads back as null.
                return values().firstOrNull { it.rawValue == rawValue }
            }
        }
    }

    override val count: Int? get() = getIntValue(ParameterName.COUNT.rawValue)
    /**
     * Checked at construction, so build() throws IllegalArgumentException when no id was set.
     */
    public val id: String = builder.id ?: throw IllegalArgumentException("id must not be null") // Required field
    public val sortBy: SortBy? get() = SortBy.from(getStringValue(ParameterName.SORT_BY.rawValue))
    public val startIndex: Int? get() = getIntValue(ParameterName.START_INDEX.rawValue)
    /**
     * Each stored raw value is mapped back with Type.from.
     */
    public val types: Set<Type>? get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { Type.from(it) }

    override fun newBlockQuery(count: Int, startIndex: Int): RelatedQuery {
        // Builder(this) carries over the id and all stored parameters, so the new query differs
        // from this one only in count and startIndex.
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override fun newBuilder(): Builder = Builder(this)

    public class Builder : GetQueryBuilder<Builder, RelatedQuery> {

        public var id: String? = null // Required field

        public constructor() {
            // Empty
        }

        // The parent builder copies the stored parameters, and the id is copied separately because
        // it is not one of them.
        public constructor(query: RelatedQuery) : super(query) {
            this.id = query.id
        }

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * @param [id] The id to retrieve related items for (**required**)
         */
        public fun id(id: String?): Builder {
            this.id = id
            return this
        }

        override fun self(): Builder = this

        public fun sortBy(sortBy: SortBy?): Builder {
            return set(ParameterName.SORT_BY.rawValue, sortBy?.rawValue)
        }

        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        public fun type(type: Type?): Builder {
            // A null type becomes an empty set, not a null value.
            return types(setOfNotNull(type))
        }

        public fun types(vararg types: Type): Builder {
            // Duplicates in the varargs collapse in toSet before they are stored.
            return types(types.toSet())
        }

        public fun types(types: Set<Type>?): Builder {
            // Each type is stored by its rawValue, for example REVIEWS as "reviews".
            return set(ParameterName.TYPE.rawValue, types?.toList()) { it.rawValue }
        }

        public override fun build(): RelatedQuery = RelatedQuery(this)
    }

    internal enum class ParameterName(val rawValue: String) {

        TYPE("type"),
        SORT_BY("sortBy"),
        COUNT("count"),
        START_INDEX("startIndex")
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
