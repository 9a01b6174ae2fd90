/*
 * Describes a paged GET query for project baskets. Count and startIndex are stored as query
 * parameters, while the selection is a separate required field. The Builder can copy an existing
 * query, which lets newBlockQuery keep the selection and other parameters and replace only the
 * block bounds.
 */
package com.zendelix.sdk.api.project

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.paging.IdBlockQuery

class ProjectBasketsQuery private constructor(builder: Builder) : GetQuery(builder),
    IdBlockQuery<ProjectBasketsQuery> {

    enum class ParameterName(val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex")
    }

    enum class Selection(val rawValue: String) {
        TOP("top"),
        RECOMMENDED("recommended"),
        TRENDING("trending");

        /**
         * Returns null for a null or unknown raw value, so from("top") gives TOP and from("new")
         * gives null.
         */
        companion object {
            @JvmStatic
            fun from(rawValue: String?): Selection? = values().firstOrNull { it.rawValue == rawValue }
        }
    }

    val selection: Selection

    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    init {
        // The builder defaults to TOP, so this throws only when selection(null) was called before
        // build.
        selection = builder.selection ?: throw IllegalArgumentException("selection must not be null")
    }

    override fun newBlockQuery(
        count: Int,
        startIndex: Int
    ): ProjectBasketsQuery {
        // Copies this query and overrides only count and startIndex. For example, asking for 20
        // items from index 40 keeps the current selection.
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder = Builder(this)

    class Builder : GetQueryBuilder<Builder, ProjectBasketsQuery> {

        var selection: Selection? = Selection.TOP

        constructor() : super()

        constructor(query: ProjectBasketsQuery) : super(query) {
            selection = query.selection
        }

        fun count(count: Int) = set(ParameterName.COUNT.rawValue, count)

        fun selection(selection: Selection?): Builder {
            this.selection = selection

            return this
        }

        override fun self() = this

        fun startIndex(startIndex: Int) =
            set(ParameterName.START_INDEX.rawValue, startIndex)

        override fun build(): ProjectBasketsQuery {
            return ProjectBasketsQuery(this)
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
