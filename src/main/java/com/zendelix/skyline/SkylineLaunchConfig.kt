package com.zendelix.skyline

import android.content.Context
import android.os.Bundle

/**
 * Host apps subclass this to pass their colors, watermark and flags; toBundle flattens it so the
 * values can travel through an Intent or arguments.
 */
abstract class SkylineLaunchConfig {

    /**
     * the watermark used on skyline screenshots
     */
    abstract fun getScreenshotWatermark(context: Context): Int

    /**
     * the color of the FloatingActionButton
     */
    abstract fun getFabColor(): Int

    /**
     * color of the displayed text
     */
    abstract fun getTextColor(): Int

    /**
     * Color of icons on a white background.
     */
    abstract fun getIconOnWhiteColor(): Int

    /**
     * should the skyline photos be persisted
     */
    abstract fun getPersistSkylinePhotos(): Boolean

    /**
     * should the debug option be enabled
     */
    abstract fun isDebugOptionEnabled(): Boolean

    /**
     * should firebase analytics be initialized to track user activity
     */
    abstract fun isFirebaseAnalyticsEnabled(): Boolean

    /**
     * @return true if the user prefers imperial units over metric
     */
    abstract fun getUserLikesImperialUnits(): Boolean

    /**
     * file provider authority from your application
     */
    abstract fun getFileProviderAuthority(): String?

    fun toBundle(context: Context): Bundle {
        // Every getter is called once here, so each must be safe to call with only the given
        // context; a null file provider authority is stored as null.
        return Bundle().apply {
            putBoolean(KEY_PERSIST_SKYLINE_PHOTOS, getPersistSkylinePhotos())
            putBoolean(KEY_IMPERIAL_UNITS, getUserLikesImperialUnits())
            putString(KEY_FILE_PROVIDER_AUTHORITY, getFileProviderAuthority())
            putInt(KEY_FAB_COLOR, getFabColor())
            putInt(KEY_TEXT_COLOR, getTextColor())
            putInt(KEY_ICON_ON_WHITE_COLOR, getIconOnWhiteColor())
            putBoolean(KEY_DEBUG_OPTION_ENABLED, isDebugOptionEnabled())
            putBoolean(KEY_FIREBASE_ANALYTICS_ENABLED, isFirebaseAnalyticsEnabled())
            putInt(KEY_SCREENSHOT_WATERMARK, getScreenshotWatermark(context))
        }
    }

    /**
     * Whoever reads the bundle must use these same keys; renaming one loses that value on the
     * receiving side.
     */
    companion object {
        const val KEY_PERSIST_SKYLINE_PHOTOS = "persist_skyline_photos"
        const val KEY_IMPERIAL_UNITS = "imperial_units"
        const val KEY_FILE_PROVIDER_AUTHORITY = "file_provider_authority"
        const val KEY_FAB_COLOR = "fab_color"
        const val KEY_TEXT_COLOR = "text_color"
        const val KEY_ICON_ON_WHITE_COLOR = "icon_on_white_color"
        const val KEY_SCREENSHOT_WATERMARK = "screenshot_watermark"
        const val KEY_DEBUG_OPTION_ENABLED = "debug_option_enabled"
        const val KEY_FIREBASE_ANALYTICS_ENABLED = "firebase_analytics_enabled"
    }
}
