/*
 * Extends the community API with a filter module, an incentives module and its own default
 * caching, UPDATE_BACKGROUND with a max stale of 900. Both module getters build a new object on
 * each access, so callers never share one instance.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.CommunityIncentivesModule
import com.zendelix.sdk.modules.CommunityModuleX
import com.zendelix.sdk.modules.community.CommunityFilterModule

internal class CommunityApiX(oa: OAX, configuration: Configuration) : CommunityApi(oa, configuration), CommunityModuleX {

    override fun filterX(): CommunityFilterModule {
        return this.filterX
    }

    /**
     * A mock registered in the configuration takes precedence over the real filter API.
     */
    val filterX: CommunityFilterModule
        get() = configuration.getModuleMock(CommunityFilterModule::class.java)
            ?: CommunityFilterApiX(getOA(), configuration)

    val incentives: CommunityIncentivesModule
        get() = CommunityIncentivesApi(getOA(), configuration)

    override fun incentives(): CommunityIncentivesModule {
        return this.incentives
    }

    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .maxStale(900).build()
}
