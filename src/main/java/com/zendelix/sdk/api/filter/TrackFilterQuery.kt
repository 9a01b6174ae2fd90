/*
 * Produces track filter queries of type FilterType.TRACK, and the private constructor means only
 * Builder.build creates them. Through @JvmStatic, Java callers reach the companion factories as
 * static methods. newBlockQuery derives a paged copy from this query's own Builder.
 */
package com.zendelix.sdk.api.filter

import kotlin.jvm.JvmStatic

public class TrackFilterQuery private constructor(builder: Builder) :
    FilterQuery(builder) {

    public class Builder :
        FilterQuery.FilterQueryBuilder<Builder, TrackFilterQuery> {

        public constructor() {
            this.type(FilterType.TRACK)
        }

        public constructor(
            query: FilterQuery,
        ) : super(query) {
            this.type(FilterType.TRACK)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): TrackFilterQuery {
            return TrackFilterQuery(this)
        }
    }

    override fun apply(filterQueryAction: FilterQueryAction) = filterQueryAction.handle(this)

    /**
     * For example, newBlockQuery(50, 100) copies this query through newBuilder and builds a
     * TrackFilterQuery with count 50 and startIndex 100.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): TrackFilterQuery =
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
