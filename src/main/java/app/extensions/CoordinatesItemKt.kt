package app.extensions

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import geo2.GeoPoint

fun CoordinatesItem.toGeoAddress(location: ApiLocation): GeoPoint? {
    // Only address items produce a result; the item's value is stored as the address field.
    if (type != CoordinatesItem.Type.ADDRESS) return null
    return GeoPoint.builder(location.latitude, location.longitude)
        .setAddress(value)
        .build()
}
