/*
 * Holds the count and startIndex parameters for avalanche report requests and builds new queries
 * through its Builder. The pager calls newBlockQuery to ask for later blocks, which starts from
 * this query's builder and overrides those two parameters.
 */
package com.zendelix.sdk.api.avalanchereport

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery
import kotlin.jvm.JvmStatic

/**
 * A query object for the [loadAvalancheReportIds][com.zendelix.sdk.modules.AvalancheReportModule.loadAvalancheReportIds],
 * [loadAvalancheReportSnippets][com.zendelix.sdk.modules.AvalancheReportModule.loadAvalancheReportSnippets] and
 * [loadAvalancheReports][com.zendelix.sdk.modules.AvalancheReportModule.loadAvalancheReports] functions.
 */
public class AvalancheReportQuery private constructor(builder: Builder) :
    GetQuery(builder),
    IdBlockQuery<AvalancheReportQuery> {

    /**
     * Null when the builder never set count.
     */
    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    override fun newBuilder(): Builder = Builder(this)

    /**
     * For example, newBlockQuery(20, 40) gives a query with count 20 and startIndex 40, with its
     * other parameters taken from newBuilder().
     */
    override fun newBlockQuery(count: Int, startIndex: Int): AvalancheReportQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    /**
     * Builder class for [AvalancheReportQuery].
     */
    public class Builder : GetQueryBuilder<Builder, AvalancheReportQuery> {

        public constructor() : super()

        public constructor(query: AvalancheReportQuery) : super(query)

        /**
         * Defines the number of entries that is returned.
         */
        public fun count(count: Int): Builder = this
            .set(ParameterName.COUNT.rawValue, count)

        /**
         * Defines the offset of entries that is returned.
         */
        public fun startIndex(startIndex: Int): Builder = this
            .set(ParameterName.START_INDEX.rawValue, startIndex)

        /**
         * Hands the generic base builder this concrete Builder type, which count and startIndex
         * return.
         */
        override fun self(): Builder = this

        override fun build(): AvalancheReportQuery {
            return AvalancheReportQuery(this)
        }
    }

    @Suppress("EnumEntryName")
    internal enum class ParameterName(val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex"),
    }

    public companion object {

        /**
         * Lets Java callers write AvalancheReportQuery.builder() without the Companion qualifier.
         */
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
