/*
 * Describes a content query fixed to the social group kind of OoiType, and only the nested Builder
 * can build one. Its only owner setter is userId, which marks the owner type as user.
 * newBlockQuery works through newBuilder, and apply passes the query to a ContentQueryAction.
 */
package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

public class SocialGroupsContentQuery private constructor(
    builder: Builder
) : ContentQuery(builder) {

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    override fun newBlockQuery(count: Int, startIndex: Int): SocialGroupsContentQuery {
        return newBuilder().count(count).startIndex(startIndex).build()
    }

    override fun apply(action: ContentQueryAction) = action.handle(this)

    public class Builder : ContentQueryBuilder<Builder, SocialGroupsContentQuery> {

        public constructor() : super() {
            set(ParameterName.TYPE.rawValue, OoiType.SOCIAL_GROUP.mRawValue)
        }

        // Sets the id and then owner type USER, returning the Builder from ownerType so calls can
        // be chained.
        public fun userId(userId: String): Builder {
            id(userId)
            return ownerType(OoiType.USER)
        }

        internal constructor(snapshot: SocialGroupsContentQuery) : super(snapshot) {
            set(ParameterName.TYPE.rawValue, OoiType.SOCIAL_GROUP.mRawValue)
        }

        override fun self(): Builder = this

        override fun build(): SocialGroupsContentQuery {
            return SocialGroupsContentQuery(this)
        }
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
