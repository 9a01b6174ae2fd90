/*
 * Creates tour filter queries: each Builder constructor sets FilterType.TOUR, and build wraps the
 * builder in a new TourFilterQuery. newBuilder, newBlockQuery and the companion factories all
 * return or use that Builder, so every route to a new query passes through build.
 */
package com.zendelix.sdk.api.filter

import kotlin.jvm.JvmStatic

public class TourFilterQuery private constructor(builder: Builder) :
    FilterQuery(builder) {

    public class Builder :
        FilterQuery.FilterQueryBuilder<Builder, TourFilterQuery> {

        public constructor() {
            this.type(FilterType.TOUR)
        }

        public constructor(
            query: FilterQuery,
        ) : super(query) {
            this.type(FilterType.TOUR)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): TourFilterQuery {
            return TourFilterQuery(this)
        }
    }

    /**
     * Handing over this as TourFilterQuery lets overload resolution on handle use the concrete
     * class.
     */
    override fun apply(filterQueryAction: FilterQueryAction) = filterQueryAction.handle(this)

    override fun newBlockQuery(count: Int, startIndex: Int): TourFilterQuery =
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
