/*
 * Supplies the current location on request, or null when none is available.
 */
package com.zendelix.sdk

import com.zendelix.sdk.objects.ApiLocation

fun interface LocationDataSource {

    fun queryLocation(): ApiLocation?
}
