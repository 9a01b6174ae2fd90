/*
 * Builds content queries whose "type" parameter is fixed to the basket kind, owned either by an
 * organization or by a user. The owner is decided by whichever convenience setter runs last,
 * because organizationId and userId each write both id and ownerType.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A content query of type basket.
 */
class BasketsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    /**
     * Passes this to action.handle with its static type BasketsContentQuery, which fixes the
     * handle overload Kotlin picks.
     */
    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    override fun newBuilder(): Builder =
        Builder(this)

    override fun newBlockQuery(count: Int, startIndex: Int): BasketsContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    /**
     * A builder for [BasketsContentQuery]
     */
    class Builder : ContentQueryBuilder<Builder, BasketsContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.BASKET.mRawValue)
        }

        constructor(query: BasketsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.BASKET.mRawValue)
        }

        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        fun userId(userId: String?): Builder {
            id(userId)
            return ownerType(OoiType.USER)
        }

        override fun self(): Builder = this

        override fun build(): BasketsContentQuery = BasketsContentQuery(this)
    }

    companion object {

        @JvmStatic
        @JvmName("builder")
        fun builder(): Builder = Builder()
    }
}
