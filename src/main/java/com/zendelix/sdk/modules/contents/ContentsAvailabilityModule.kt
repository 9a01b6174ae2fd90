/*
 * Loads the availability list for one content item, identified by its id together with its
 * OoiType. One overload also takes nullable CachingOptions, and both return a BaseRequest over a
 * List of Availability.
 */
package com.zendelix.sdk.modules.contents

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType

interface ContentsAvailabilityModule : BaseModule {

    fun loadAvailabilities(ooiId: String, ooiType: OoiType): BaseRequest<List<Availability>>

    fun loadAvailabilities(ooiId: String, ooiType: OoiType, cachingOptions: CachingOptions?): BaseRequest<List<Availability>>
}
