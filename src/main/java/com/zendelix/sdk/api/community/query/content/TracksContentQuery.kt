/*
 * Describes a content query fixed to the track kind of OoiType, which only the nested Builder can
 * create. newBuilder reopens a query as a Builder so newBlockQuery can page it, and apply
 * dispatches the query to a ContentQueryAction.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

public class TracksContentQuery private constructor(
    builder: Builder
) : ContentQuery(builder) {

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): TracksContentQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override fun apply(action: ContentQueryAction) = action.handle(this)

    public class Builder : ContentQueryBuilder<Builder, TracksContentQuery> {
        public constructor() : super() {
            set(ParameterName.TYPE.rawValue, OoiType.TRACK.mRawValue)
        }

        // userId and organizationId both write through the same id setter and differ only in the
        // owner type they pass to ownerType.
        public fun userId(userId: String): Builder {
            id(userId)
            return ownerType(OoiType.USER)
        }

        public fun organizationId(organizationId: String): Builder {
            id(organizationId)
            return ownerType(OoiType.ORGANIZATION)
        }

        // TYPE is written after super(snapshot), so a builder reopened from a query keeps the
        // track kind.
        internal constructor(snapshot: TracksContentQuery) : super(snapshot) {
            set(ParameterName.TYPE.rawValue, OoiType.TRACK.mRawValue)
        }

        override fun self(): Builder = this

        override fun build(): TracksContentQuery {
            return TracksContentQuery(this)
        }
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
