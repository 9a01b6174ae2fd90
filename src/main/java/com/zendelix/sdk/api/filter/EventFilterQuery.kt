/*
 * Builds event-type filter queries, with the EVENT type set in every Builder constructor so each
 * copy or page derived from a query stays an event query.
 */
package com.zendelix.sdk.api.filter

public class EventFilterQuery : FilterQuery {

    public override fun newBuilder(): Builder = Builder(this)

    public override fun apply(filterQueryAction: FilterQueryAction) {
        // Because this is typed as EventFilterQuery here, the call resolves to the most specific
        // handle overload that accepts that class.
        filterQueryAction.handle(this)
    }

    /**
     * Paging copy: only count and startIndex change.
     */
    public override fun newBlockQuery(count: Int, startIndex: Int): EventFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    private constructor(builder: Builder) : super(builder)

    public class Builder : FilterQuery.FilterQueryBuilder<Builder, EventFilterQuery> {

        public constructor() {
            type(FilterType.EVENT)
        }

        internal constructor(query: FilterQuery) : super(query) {
            type(FilterType.EVENT)
        }

        override fun self(): Builder {
            return this
        }

        public override fun build(): EventFilterQuery {
            return EventFilterQuery(this)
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
