/*
 * Builds content queries whose "type" parameter is fixed to the user kind. Both builder
 * constructors overwrite "type" after any copying, so a query reopened through newBuilder keeps
 * the user kind. The id and ownerType still have to be set before build(), or the ContentQuery
 * constructor throws.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A content query of type user.
 */
class AuthorsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    override fun newBuilder(): Builder =
        Builder(this)

    override fun newBlockQuery(count: Int, startIndex: Int): AuthorsContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    /**
     * A builder for [AuthorsContentQuery]
     */
    class Builder : ContentQueryBuilder<Builder, AuthorsContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.USER.mRawValue)
        }

        constructor(query: AuthorsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.USER.mRawValue)
        }

        // Sets id and ownerType ORGANIZATION together, so this one call fills both required
        // fields.
        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        override fun self(): Builder = this

        override fun build(): AuthorsContentQuery = AuthorsContentQuery(this)
    }

    companion object {

        @JvmStatic
        @JvmName("builder")
        fun builder(): Builder = Builder()
    }
}
