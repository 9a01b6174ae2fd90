/*
 * Maps a travel time mode to its display colors and icon. getColors resolves resource colors on
 * every call and returns a fill/icon pair, iconResId picks a drawable, and getIconResId only
 * forwards to that property.
 */
package app.extensions

import android.content.Context
import androidx.annotation.DrawableRes
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.routing.TravelTimeMode
import kotlin.Pair

/**
 * Returns two colors, one the fill color and one the icon color
 */
fun TravelTimeMode.getColors(context: Context, colored: Boolean): Pair<Int, Int> {
    // When colored, each transit mode gets its own fill with a white icon, and unlisted modes fall
    // back to the unknown fill.
    return if (colored) {
        when (this) {
            TravelTimeMode.WALK -> context.resources.getColor(R.color.oa_white) to context.resources.getColor(R.color.oa_gray_6f)
            TravelTimeMode.TRAIN -> context.resources.getColor(R.color.travel_time_train) to context.resources.getColor(R.color.oa_white)
            TravelTimeMode.BUS -> context.resources.getColor(R.color.travel_time_bus) to context.resources.getColor(R.color.oa_white)
            TravelTimeMode.FERRY -> context.resources.getColor(R.color.travel_time_ferry) to context.resources.getColor(R.color.oa_white)
            TravelTimeMode.PLANE -> context.resources.getColor(R.color.travel_time_plane) to context.resources.getColor(R.color.oa_white)
            else -> context.resources.getColor(R.color.travel_time_unknown) to context.resources.getColor(R.color.oa_white)
        }
    } else {
        // When uncolored, walking keeps its white fill and gray icon, and every other mode gets
        // the inverse pair: a gray fill with a white icon.
        when (this) {
            TravelTimeMode.WALK -> context.resources.getColor(R.color.oa_white) to context.resources.getColor(R.color.oa_gray_6f)
            else -> context.resources.getColor(R.color.oa_gray_6f) to context.resources.getColor(R.color.oa_white)
        }
    }
}

/**
 * The [DrawableRes] of this travel time mode.
 */
val TravelTimeMode.iconResId: Int
    /**
     * Marks the getter's Int as a drawable resource id so lint can check callers.
     */
    @DrawableRes
    get() = when (this) {
        TravelTimeMode.WALK -> R.drawable.ic_hiking
        TravelTimeMode.TRAIN -> R.drawable.ic_train
        TravelTimeMode.BUS -> R.drawable.ic_bus
        TravelTimeMode.FERRY -> R.drawable.ic_sign_ferry
        TravelTimeMode.PLANE -> R.drawable.ic_airplane
        else -> R.drawable.ic_question_mark
    }

/**
 * Gets another JVM name because the property getter above already takes the static name
 * getIconResId with the same signature.
 */
@JvmName("iconResIdOf")
fun TravelTimeMode.getIconResId(): Int = iconResId
