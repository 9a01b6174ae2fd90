/*
 * Provides the CMS module with default caching options that set nothing. Its community addon comes
 * from the configuration's registered module mock when one exists, and otherwise from a new
 * CmsCommunityAddonApi.
 */
package com.zendelix.sdk.api.cms

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.community.CmsCommunityAddonApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.cms.CmsModule
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule

internal class CmsApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CmsModule {

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .build()

    /**
     * A new CmsCommunityAddonApi is created on each call when no mock is registered, sharing this
     * API's oa and configuration.
     */
    override fun communityAddon(): CmsCommunityAddonModule =
        configuration.getModuleMock(CmsCommunityAddonModule::class.java)
            ?: CmsCommunityAddonApi(oa, configuration)
}
