package app.colors

import androidx.annotation.ColorRes
import com.zendelix.gozo.R

/** Colour of a shared location by its age: fresh (under 15 min), recent (under 1 h), old or unknown. */
enum class AgeColorProvider(@ColorRes val colorRes: Int) {
    FRESH(R.color.oa_open_state_opened),
    RECENT(R.color.oa_orange),
    OLD(R.color.oa_gray_97);

    companion object {
        @JvmStatic
        fun fromSecondsAgo(secondsAgo: Int): AgeColorProvider = when {
            secondsAgo < 0 -> OLD
            secondsAgo < 15 * 60 -> FRESH
            secondsAgo < 60 * 60 -> RECENT
            else -> OLD
        }
    }
}
