/*
 * Builds content queries whose "type" parameter is fixed to the event kind. Only an organization
 * owner has a convenience setter here; any other owner needs id and ownerType set directly before
 * build().
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A content query of type event.
 */
class EventsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    override fun newBuilder(): Builder =
        Builder(this)

    override fun newBlockQuery(count: Int, startIndex: Int): EventsContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    /**
     * A builder for [EventsContentQuery]
     */
    class Builder : ContentQueryBuilder<Builder, EventsContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.EVENT.mRawValue)
        }

        // Re-sets "type" after super(query) has copied id and ownerType, so every builder made
        // from an events query keeps the event kind.
        constructor(query: EventsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.EVENT.mRawValue)
        }

        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        override fun self(): Builder = this

        override fun build(): EventsContentQuery = EventsContentQuery(this)
    }

    companion object {

        @JvmStatic
        @JvmName("builder")
        fun builder(): Builder = Builder()
    }
}
