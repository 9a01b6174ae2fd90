/*
 * Produces task filter queries of type FilterType.TASK, created only through Builder.build. A
 * query gets a Builder of itself through newBuilder, and newBlockQuery chains count and startIndex
 * onto it: for example, newBlockQuery(20, 40) yields a TaskFilterQuery built with count 20 and
 * startIndex 40.
 */
package com.zendelix.sdk.api.filter

import kotlin.jvm.JvmStatic

public class TaskFilterQuery private constructor(builder: Builder) :
    FilterQuery(builder) {

    public class Builder :
        FilterQuery.FilterQueryBuilder<Builder, TaskFilterQuery> {

        public constructor() {
            this.type(FilterType.TASK)
        }

        public constructor(
            query: FilterQuery,
        ) : super(query) {
            this.type(FilterType.TASK)
        }

        /**
         * Returns this typed as the concrete Builder, which the generic FilterQueryBuilder
         * parameters expect.
         */
        override fun self(): Builder {
            return this
        }

        override fun build(): TaskFilterQuery {
            return TaskFilterQuery(this)
        }
    }

    override fun apply(filterQueryAction: FilterQueryAction) = filterQueryAction.handle(this)

    override fun newBlockQuery(count: Int, startIndex: Int): TaskFilterQuery =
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
