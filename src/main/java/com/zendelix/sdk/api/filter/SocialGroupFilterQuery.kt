/*
 * Builds filter queries of type FilterType.SOCIAL_GROUP, and the private constructor means
 * instances come only from Builder.build. Both Builder constructors set that type. newBlockQuery
 * reuses newBuilder, so a paged copy starts from this query with count and startIndex set on top.
 */
package com.zendelix.sdk.api.filter

import kotlin.jvm.JvmStatic

public class SocialGroupFilterQuery private constructor(builder: Builder) :
    FilterQuery(builder) {

    public class Builder :
        FilterQuery.FilterQueryBuilder<Builder, SocialGroupFilterQuery> {

        public constructor() {
            this.type(FilterType.SOCIAL_GROUP)
        }

        public constructor(
            query: FilterQuery,
        ) : super(query) {
            // The type call runs after super(query), so SOCIAL_GROUP is set after anything copied
            // from query.
            this.type(FilterType.SOCIAL_GROUP)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): SocialGroupFilterQuery {
            return SocialGroupFilterQuery(this)
        }
    }

    override fun apply(filterQueryAction: FilterQueryAction) = filterQueryAction.handle(this)

    override fun newBlockQuery(count: Int, startIndex: Int): SocialGroupFilterQuery =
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
