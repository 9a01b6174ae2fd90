/*
 * Reads the point from the three suggestion subtypes that carry one; every other Suggestion yields
 * null, so callers must handle a missing location.
 */
package app.extensions

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.Suggestion

fun Suggestion.getPoint(): ApiLocation? {
    return when (this) {
        is LocationSuggestion -> this.point
        is OoiSuggestion -> this.point
        is CoordinateSuggestion -> this.point
        else -> null
    }
}
