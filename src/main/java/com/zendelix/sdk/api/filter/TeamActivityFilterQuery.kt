/*
 * Builds filter queries of type FilterType.TEAM_ACTIVITY, and because the private constructor
 * takes a Builder, every instance goes through Builder.build. A Builder can start empty, copy an
 * existing query through super(query), or be filled in the companion from another query's query
 * string.
 */
package com.zendelix.sdk.api.filter

import kotlin.jvm.JvmStatic

public class TeamActivityFilterQuery private constructor(builder: Builder) :
    FilterQuery(builder) {

    public class Builder :
        FilterQuery.FilterQueryBuilder<Builder, TeamActivityFilterQuery> {

        public constructor() {
            this.type(FilterType.TEAM_ACTIVITY)
        }

        public constructor(
            query: FilterQuery,
        ) : super(query) {
            // Set after super(query) copies from query, so TEAM_ACTIVITY is the type assigned
            // last.
            this.type(FilterType.TEAM_ACTIVITY)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): TeamActivityFilterQuery {
            return TeamActivityFilterQuery(this)
        }
    }

    override fun apply(filterQueryAction: FilterQueryAction) = filterQueryAction.handle(this)

    override fun newBlockQuery(count: Int, startIndex: Int): TeamActivityFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): Builder =
        Builder(this)

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder =
            builder().fillFrom(query.asQueryString())
    }
}
