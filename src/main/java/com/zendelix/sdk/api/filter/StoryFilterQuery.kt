/*
 * Produces story filter queries; the private constructor leaves Builder.build as the only way to
 * make one, and both Builder constructors set FilterType.STORY. apply passes this query, typed as
 * StoryFilterQuery, to a FilterQueryAction, so overload resolution sees the concrete class.
 */
package com.zendelix.sdk.api.filter

import kotlin.jvm.JvmStatic

public class StoryFilterQuery private constructor(builder: Builder) :
    FilterQuery(builder) {

    public class Builder :
        FilterQuery.FilterQueryBuilder<Builder, StoryFilterQuery> {

        public constructor() {
            this.type(FilterType.STORY)
        }

        public constructor(
            query: FilterQuery,
        ) : super(query) {
            this.type(FilterType.STORY)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): StoryFilterQuery {
            return StoryFilterQuery(this)
        }
    }

    override fun apply(filterQueryAction: FilterQueryAction) = filterQueryAction.handle(this)

    override fun newBlockQuery(count: Int, startIndex: Int): StoryFilterQuery =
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
