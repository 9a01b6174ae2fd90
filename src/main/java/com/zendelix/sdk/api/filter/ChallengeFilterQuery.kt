/*
 * Builds challenge-type filter queries: every Builder constructor sets the type to CHALLENGE, and
 * copies made through newBuilder or newBlockQuery go back through that Builder, so derived queries
 * keep the challenge type.
 */
package com.zendelix.sdk.api.filter

public class ChallengeFilterQuery : FilterQuery {

    public override fun newBuilder(): Builder = Builder(this)

    public override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    /**
     * Copies this query and changes only the paging, e.g. newBlockQuery(20, 40) yields the same
     * filter with count 20 and startIndex 40.
     */
    public override fun newBlockQuery(count: Int, startIndex: Int): ChallengeFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    private constructor(builder: Builder) : super(builder)

    public class Builder : FilterQuery.FilterQueryBuilder<Builder, ChallengeFilterQuery> {

        public constructor() {
            type(FilterType.CHALLENGE)
        }

        internal constructor(query: FilterQuery) : super(query) {
            type(FilterType.CHALLENGE)
        }

        override fun self(): Builder {
            return this
        }

        public override fun build(): ChallengeFilterQuery {
            return ChallengeFilterQuery(this)
        }
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }

        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder {
            return builder().fillFrom(query.asQueryString())
        }
    }
}
