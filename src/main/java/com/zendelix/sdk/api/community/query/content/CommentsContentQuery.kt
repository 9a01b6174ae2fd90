/*
 * Builds content queries whose "type" parameter is fixed to the comment kind, for comments owned
 * by an organization or a user. Each builder constructor writes the comment kind itself, and the
 * convenience setters pair an id with its matching ownerType.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A content query of type comment.
 */
class CommentsContentQuery private constructor(builder: Builder) : ContentQuery(builder) {

    /**
     * Dispatches with the static type CommentsContentQuery, which decides which handle overload is
     * called.
     */
    override fun apply(action: ContentQueryAction) {
        action.handle(this)
    }

    override fun newBuilder(): Builder =
        Builder(this)

    override fun newBlockQuery(count: Int, startIndex: Int): CommentsContentQuery =
        newBuilder().count(count).startIndex(startIndex).build()

    /**
     * A builder for [CommentsContentQuery]
     */
    class Builder : ContentQueryBuilder<Builder, CommentsContentQuery> {

        constructor() {
            set(ParameterName.TYPE.rawValue, OoiType.COMMENT.mRawValue)
        }

        constructor(query: CommentsContentQuery) : super(query) {
            set(ParameterName.TYPE.rawValue, OoiType.COMMENT.mRawValue)
        }

        fun organizationId(organizationId: String?): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        // userId("u1") leaves id "u1" and ownerType USER; a later organizationId call would
        // overwrite both.
        fun userId(userId: String?): Builder {
            id(userId)
            return ownerType(OoiType.USER)
        }

        override fun self(): Builder = this

        override fun build(): CommentsContentQuery = CommentsContentQuery(this)
    }

    companion object {

        @JvmStatic
        @JvmName("builder")
        fun builder(): Builder = Builder()
    }
}
