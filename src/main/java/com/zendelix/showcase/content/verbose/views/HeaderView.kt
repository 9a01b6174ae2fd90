package com.zendelix.showcase.content.verbose.views

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Picture at the top of a detail page: the object's primary image, or a static map of its point.
 * Callers use bindImage; a view drawing the location may override bindLocation instead.
 */
interface HeaderView {
    fun bindImage(
        glideRequests: GlideRequests, ooiId: String, ooiType: OoiType, changedByClientAt: String?, primaryImageId: String?, point: ApiLocation?
    ) = bindLocation(glideRequests, ooiId, ooiType, changedByClientAt, primaryImageId, point)

    fun bindLocation(
        glideRequests: GlideRequests, ooiId: String, type: OoiType, changedByClientAt: String?, imageId: String?, point: ApiLocation?
    ) {
    }
}
