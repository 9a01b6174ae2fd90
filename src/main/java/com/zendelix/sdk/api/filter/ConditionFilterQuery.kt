/*
 * Builds condition-type filter queries; both Builder constructors set the type to CONDITION, and
 * newBuilder, newBlockQuery and the companion factories all create queries through that Builder.
 */
package com.zendelix.sdk.api.filter

public class ConditionFilterQuery : FilterQuery {

    public override fun newBuilder(): Builder = Builder(this)

    public override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    public override fun newBlockQuery(count: Int, startIndex: Int): ConditionFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    private constructor(builder: Builder) : super(builder)

    public class Builder : FilterQuery.FilterQueryBuilder<Builder, ConditionFilterQuery> {

        public constructor() {
            type(FilterType.CONDITION)
        }

        // The type is set after the parent constructor runs on query, so a builder seeded from a
        // query of another type still builds a condition query.
        internal constructor(query: FilterQuery) : super(query) {
            type(FilterType.CONDITION)
        }

        override fun self(): Builder {
            return this
        }

        public override fun build(): ConditionFilterQuery {
            return ConditionFilterQuery(this)
        }
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }

        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder {
            // Copies through the query string form rather than builder state, starting from a
            // builder already typed CONDITION.
            return builder().fillFrom(query.asQueryString())
        }
    }
}
