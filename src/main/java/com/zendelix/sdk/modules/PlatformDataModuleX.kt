package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions

/**
 * Takes a Set, so duplicate map ids collapse before the hit is sent. An empty set is passed
 * through as is.
 */
interface PlatformDataModuleX : PlatformDataModule {

    /**
     * Sends a royalties hit for the given offline maps.
     *
     * @param offlineMapIds The IDs of the offline maps to send.
     */
    fun mapRoyaltiesHit(offlineMapIds: Set<String>): BaseRequest<Unit>

    /**
     * Variant with caching options.
     */
    fun mapRoyaltiesHit(
        offlineMapIds: Set<String>,
        cachingOptions: CachingOptions?
    ): BaseRequest<Unit>
}
