/*
 * Declares a single lookup, offered with and without a nullable CachingOptions, that returns a
 * MembershipAnswer in a BaseRequest.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.MembershipAnswer

interface CommunityMembershipModule : BaseModule {

    fun membership(): BaseRequest<MembershipAnswer>

    fun membership(cachingOptions: CachingOptions?): BaseRequest<MembershipAnswer>
}
