/*
 * Loads profile banners for an app version that may be null, optionally with CachingOptions that
 * may also be null.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.incentives.ProfileBanner

interface CommunityIncentivesModule : BaseModule {

    fun profileBanners(appVersion: String?): BaseRequest<List<ProfileBanner>>

    fun profileBanners(appVersion: String?, cachingOptions: CachingOptions?): BaseRequest<List<ProfileBanner>>
}
