/*
 * A module contract that loads the detailed object for one id and type as a request.
 */
package com.zendelix.sdk.modules.contents

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

interface ContentsReachabilityModule : BaseModule {

    fun loadReachability(ooiId: String, ooiType: OoiType): BaseRequest<OoiDetailed>

    /**
     * Same load, with caching options that may be null.
     */
    fun loadReachability(ooiId: String, ooiType: OoiType, cachingOptions: CachingOptions?): BaseRequest<OoiDetailed>
}
