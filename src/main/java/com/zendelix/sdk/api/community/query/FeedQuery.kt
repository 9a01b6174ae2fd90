/*
 * Describes the parameters for loading the feed of one owner, either a user or an organization, in
 * index-based blocks. The owner id and its type are required builder fields, checked when the
 * query is built. Count and start index are named parameters stored through GetQuery's set. A
 * fresh builder also sets the version parameter to 4, and newBlockQuery copies the query through
 * newBuilder before setting the block window.
 */
package com.zendelix.sdk.api.community.query

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

class FeedQuery private constructor(
    builder: Builder
) : GetQuery(builder), IdBlockQuery<FeedQuery> {

    enum class ParameterName(val rawValue: String) {
        VERSION("version"),
        COUNT("count"),
        START_INDEX("startIndex")
    }

    /**
     * Id of the object. Can be either a UserId or an OrganizationId
     */
    val id: String

    /**
     * Type of owning object. Can be either [OoiType.USER] or [OoiType.ORGANIZATION]
     */
    val ownerType: OoiType

    val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    init {
        // Both checks run at build time, so a builder missing either value throws
        // IllegalArgumentException instead of producing a query.
        id = requireNotNull(builder.id) { "id must not be null" }
        ownerType = requireNotNull(builder.ownerType) { "ownerType must not be null" }
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * For example, newBlockQuery(10, 30) gives a copy with the same id and owner type, count 10
     * and start index 30.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): FeedQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    class Builder : GetQueryBuilder<Builder, FeedQuery> {

        /**
         * These are public mutable fields, so callers can also assign them directly. Validation
         * happens only in build.
         */
        var id: String? = null
        var ownerType: OoiType? = null

        /**
         * Only this constructor sets the version parameter; the copy constructor does not set it.
         */
        internal constructor() : super() {
            set(ParameterName.VERSION.rawValue, "4")
        }

        internal constructor(query: FeedQuery) : super(query) {
            this.id = query.id
            this.ownerType = query.ownerType
        }

        fun id(id: String?): Builder {
            this.id = id
            return this
        }

        /**
         * Sets id and owner type together. userId(null) still sets OoiType.USER but leaves the id
         * null, so build then throws.
         */
        fun userId(userId: String?): Builder {
            id(userId)
            return ownerType(OoiType.USER)
        }

        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        /**
         * ownerType is checked only for null, so a type other than USER or ORGANIZATION is not
         * rejected here.
         */
        fun ownerType(ownerType: OoiType?): Builder {
            this.ownerType = ownerType
            return this
        }

        fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        override fun self(): Builder {
            return this
        }

        override fun build(): FeedQuery {
            return FeedQuery(this)
        }
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
