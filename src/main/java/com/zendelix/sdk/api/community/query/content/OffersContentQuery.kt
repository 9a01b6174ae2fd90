/*
 * Describes a content query fixed to the offer kind of OoiType, created through the nested
 * Builder, whose public constructor presets TYPE. newBuilder reopens a query as a Builder,
 * newBlockQuery uses that Builder for paging, and apply dispatches the query to a
 * ContentQueryAction.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

public class OffersContentQuery private constructor(
    builder: Builder
) : ContentQuery(builder) {

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): OffersContentQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override fun apply(action: ContentQueryAction) = action.handle(this)

    public class Builder : ContentQueryBuilder<Builder, OffersContentQuery> {
        public constructor() : super() {
            set(ParameterName.TYPE.rawValue, OoiType.OFFER.mRawValue)
        }

        public fun organizationId(organizationId: String): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        // Used by newBuilder, this constructor writes TYPE again after the superclass constructor
        // so the builder stays bound to offers.
        internal constructor(snapshot: OffersContentQuery) : super(snapshot) {
            set(ParameterName.TYPE.rawValue, OoiType.OFFER.mRawValue)
        }

        override fun self(): Builder = this

        override fun build(): OffersContentQuery {
            return OffersContentQuery(this)
        }
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
