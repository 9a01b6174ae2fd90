/*
 * Converts between search modes and their localized labels, matching both ways against the same
 * two string resources.
 */
package app.extensions

import android.content.Context
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.routing.TravelTimeSearchMode

/**
 * Matches against strings in the current locale, so any other text, including a label from another
 * locale, yields null.
 */
fun TravelTimeSearchMode.parseSearchMode(
    context: Context,
    searchMode: String
): TravelTimeSearchMode? {
    return when (searchMode) {
        context.getString(R.string.arrival) -> TravelTimeSearchMode.ARRIVAL
        context.getString(R.string.departure) -> TravelTimeSearchMode.DEPARTURE
        else -> null
    }
}

/**
 * Compares raw values rather than instances, and any mode other than departure is labelled as
 * arrival.
 */
fun TravelTimeSearchMode.getLocalizedName(context: Context): String {
    return when (this.mRawValue) {
        TravelTimeSearchMode.ARRIVAL.mRawValue -> context.getString(R.string.arrival)
        TravelTimeSearchMode.DEPARTURE.mRawValue -> context.getString(R.string.departure)
        else -> context.getString(R.string.arrival)
    }
}
