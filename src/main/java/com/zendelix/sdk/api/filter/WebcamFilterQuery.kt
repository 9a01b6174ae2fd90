/*
 * Produces webcam filter queries: Builder sets FilterType.WEBCAM in both constructors, and since
 * the constructor is private, build is the only way to create an instance. newBlockQuery copies
 * this query through newBuilder and sets count and startIndex.
 */
package com.zendelix.sdk.api.filter

import kotlin.jvm.JvmStatic

public class WebcamFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {

    public class Builder : FilterQuery.FilterQueryBuilder<Builder, WebcamFilterQuery> {

        public constructor() {
            type(FilterType.WEBCAM)
        }

        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.WEBCAM)
        }

        override fun self(): Builder = this

        override fun build(): WebcamFilterQuery = WebcamFilterQuery(this)
    }

    override fun apply(filterQueryAction: FilterQueryAction) = filterQueryAction.handle(this)

    override fun newBlockQuery(count: Int, startIndex: Int): WebcamFilterQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    override fun newBuilder(): Builder = Builder(this)

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder =
            builder().fillFrom(query.asQueryString())
    }
}
