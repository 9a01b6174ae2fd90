package app.evlanor

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.zendelix.gozo.R

/** How the map follows the user's location; the locate-me button steps through them. */
enum class MapLocationStatus(@DrawableRes private val iconRes: Int) {
    NONE(R.drawable.ic_location_searching),
    FOLLOW(R.drawable.ic_my_location),
    FOLLOW_WITH_BEARING(R.drawable.ic_navigation),
    FOLLOW_WITH_HEADING(R.drawable.ic_navigation);

    /** NONE → FOLLOW → FOLLOW_WITH_BEARING → NONE; heading mode ends in NONE. */
    fun next(): MapLocationStatus = when (this) {
        NONE -> FOLLOW
        FOLLOW -> FOLLOW_WITH_BEARING
        FOLLOW_WITH_BEARING, FOLLOW_WITH_HEADING -> NONE
    }

    fun keepsScreenOn(): Boolean = this != NONE

    @DrawableRes
    fun getIconRes(): Int = iconRes

    fun hasColor(): Boolean = this != NONE

    @ColorRes
    fun getColorRes(): Int = R.color.colorAccent
}
