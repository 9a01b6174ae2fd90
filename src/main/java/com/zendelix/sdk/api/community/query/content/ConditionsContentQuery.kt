/*
 * Builds content queries fixed to the condition kind, owned by an organization or a user. A query
 * is made only through Builder.build(), and the ContentQuery constructor that build() calls
 * rejects a missing id or ownerType with IllegalArgumentException.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A content query of type condition.
 */
class ConditionsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    override fun newBuilder(): Builder =
        Builder(this)

    /**
     * Overrides the inherited newBlockQuery to return the narrower ConditionsContentQuery type.
     * The result holds the same id and ownerType, since ContentQueryBuilder's copy constructor
     * copies them.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): ConditionsContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    /**
     * A builder for [ConditionsContentQuery]
     */
    class Builder : ContentQueryBuilder<Builder, ConditionsContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.CONDITION.mRawValue)
        }

        constructor(query: ConditionsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.CONDITION.mRawValue)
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

        override fun build(): ConditionsContentQuery = ConditionsContentQuery(this)
    }

    companion object {

        @JvmStatic
        @JvmName("builder")
        fun builder(): Builder = Builder()
    }
}
