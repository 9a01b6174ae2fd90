/*
 * Provides the search behaviour of SearchApi against the USER base path. It changes only the
 * default caching: maxStale -1, the UPDATE policy, and allowStaleDataBeforeFailing set to true.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.search.SearchApi
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.modules.community.CommunitySearchModule

public class CommunitySearchApi(
    oa: OABase,
    configuration: Configuration,
) : SearchApi(oa, configuration, SearchModule.ApiBasePath.USER),
    CommunitySearchModule {

    final override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(-1)
            .policy(CachingOptions.Policy.UPDATE)
            .allowStaleDataBeforeFailing(true)
            .build()
}
