/*
 * Builds filter queries of type FilterType.TRACK_STATS, made only through Builder.build. An
 * existing query can be copied two ways: the instance newBuilder passes it to the Builder copy
 * constructor, while the companion newBuilder takes its asQueryString form and hands that to
 * fillFrom on a fresh builder.
 */
package com.zendelix.sdk.api.filter

import kotlin.jvm.JvmStatic

public class TrackStatsFilterQuery private constructor(builder: Builder) :
    FilterQuery(builder) {

    public class Builder :
        FilterQuery.FilterQueryBuilder<Builder, TrackStatsFilterQuery> {

        public constructor() {
            this.type(FilterType.TRACK_STATS)
        }

        public constructor(
            query: FilterQuery,
        ) : super(query) {
            // Runs after super(query), so TRACK_STATS is set after anything copied from query.
            this.type(FilterType.TRACK_STATS)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): TrackStatsFilterQuery {
            return TrackStatsFilterQuery(this)
        }
    }

    override fun apply(filterQueryAction: FilterQueryAction) = filterQueryAction.handle(this)

    override fun newBlockQuery(count: Int, startIndex: Int): TrackStatsFilterQuery =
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
