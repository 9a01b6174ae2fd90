/*
 * Builds filter queries fixed to the GASTRONOMY filter type, constructed only through the nested
 * Builder, whose two constructors both set that type. Derived queries come either from copying
 * this one via Builder(this) or, in the companion, from refilling a fresh builder with its query
 * string.
 */
package com.zendelix.sdk.api.filter

import kotlin.jvm.JvmStatic

public class GastronomyFilterQuery private constructor(builder: Builder) : FilterQuery(builder) {

    override fun apply(filterQueryAction: FilterQueryAction) {
        filterQueryAction.handle(this)
    }

    /**
     * For example, newBlockQuery(20, 40) gives count 20 and startIndex 40, with the other settings
     * as copied by Builder(this).
     */
    override fun newBlockQuery(count: Int, startIndex: Int): GastronomyFilterQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex).build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    public class Builder : FilterQueryBuilder<Builder, GastronomyFilterQuery> {

        public constructor() {
            type(FilterType.GASTRONOMY)
        }

        public constructor(query: FilterQuery) : super(query) {
            type(FilterType.GASTRONOMY)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): GastronomyFilterQuery {
            return GastronomyFilterQuery(this)
        }
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }

        @JvmStatic
        public fun newBuilder(query: FilterQuery): Builder {
            return builder()
                .fillFrom(query.asQueryString())
        }
    }
}
