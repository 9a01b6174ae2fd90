/*
 * Carries the two parameters of a user suggestion request, a query string and a result count,
 * stored under ParameterName keys in the GetQuery base. Builder writes them, build creates the
 * query, and newBuilder reopens it for changes.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery

/**
 * Query parameters for user suggestions.
 */
public class UserSuggestQuery private constructor(builder: Builder) :
    GetQuery(builder) {

    /**
     * @see [Builder.query]
     */
    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    /**
     * @see [Builder.count]
     */
    public val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * Hands this query's parameters to a new Builder so a changed query can be built from them.
     */
    public override fun newBuilder(): Builder = Builder(this)

    /**
     * Use this builder to construct [UserSuggestQuery] instances.
     */
    public class Builder : GetQueryBuilder<Builder, UserSuggestQuery> {

        public constructor()

        public constructor(copy: UserSuggestQuery) : super(copy)

        /**
         * The search query string.
         */
        public fun query(query: String?): Builder =
            set(ParameterName.QUERY.rawValue, query)

        /**
         * Amount of results.
         */
        public fun count(count: Int): Builder =
            set(ParameterName.COUNT.rawValue, count)

        public override fun self(): Builder = this

        // This is the only way to create a UserSuggestQuery, as its constructor is private.
        public override fun build(): UserSuggestQuery = UserSuggestQuery(this)
    }

    /**
     * Keys shared by the builder setters and the property getters; both rely on these exact
     * strings.
     */
    public enum class ParameterName(public val rawValue: String) {
        QUERY("query"),
        COUNT("count")
    }

    public companion object {

        /**
         * Creates an empty [Builder].
         */
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
