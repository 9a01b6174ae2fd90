package app.navigation

import androidx.annotation.StringRes
import com.zendelix.gozo.R

/** How much navigation speaks: nothing, the important prompts, or all of them. */
enum class AnnouncementLevel(val key: String, @StringRes val labelRes: Int) {
    NONE("none", R.string.track_ttsmode_off),
    LESS("less", R.string.track_ttsmode_important),
    MORE("more", R.string.track_ttsmode_all);

    /** The list preference value. */
    val value: String get() = key

    val isEnabled: Boolean get() = this != NONE

    companion object {
        @JvmStatic
        fun fromKey(key: String?): AnnouncementLevel? = entries.firstOrNull { it.key == key }

        @JvmStatic
        fun fromValue(value: String?): AnnouncementLevel = fromKey(value) ?: NONE
    }
}
