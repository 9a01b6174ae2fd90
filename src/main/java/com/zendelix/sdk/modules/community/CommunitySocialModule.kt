/*
 * Declares social actions and the social feed. The follow, block and follower calls return
 * BaseRequest<Unit>, which carries completion or failure but no payload, while the feed is paged.
 * The nested DataSource instead supplies the feed as one ContentsIdDataListAnswer.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.api.ContentsIdDataListAnswer

interface CommunitySocialModule : BaseModule {

    fun block(userId: String): BaseRequest<Unit>

    fun follow(id: String): BaseRequest<Unit>

    fun loadSocialFeed(query: SocialFeedQuery, cachingOptions: CachingOptions?): PageableRequest<FeedItem>

    fun loadSocialFeed(query: SocialFeedQuery): PageableRequest<FeedItem>

    fun removeFollower(id: String): BaseRequest<Unit>

    fun unblock(userId: String): BaseRequest<Unit>

    fun unfollow(id: String): BaseRequest<Unit>

    interface DataSource {

        // defaultDataSource is nullable, so an implementation must cope with being given none.
        fun loadSocialFeedRequest(defaultDataSource: DataSource?, query: SocialFeedQuery, cachingOptions: CachingOptions?): BaseRequest<ContentsIdDataListAnswer<FeedItem>>
    }
}
