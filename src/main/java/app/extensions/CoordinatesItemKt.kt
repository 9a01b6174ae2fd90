package app.extensions

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import geo.GeoAddress

fun CoordinatesItem.toGeoAddress(location: ApiLocation): GeoAddress? {
    // Only address items produce a result; the item's value is stored as the phone field.
    if (type != CoordinatesItem.Type.ADDRESS) return null
    return GeoAddress.create(location.latitude, location.longitude)
        .setPhone(value)
        .build()
}
