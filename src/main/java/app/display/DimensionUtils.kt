/*
 * Converts density-independent values to pixels and looks up toolbar, bottom bar, navigation rail,
 * status bar and action bar sizes from a context's resources and theme. The Context extension
 * functions at the end forward to the object's dp conversions. The status bar, action bar and
 * visible offset lookups return -1 when they cannot produce a value.
 */
package app.display

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import app.permissions.DimenRes
import app.permissions.ThemeAttrs
import kotlin.math.roundToInt

object DimensionUtils {

    @JvmStatic
    fun getToolbarHeight(context: Context): Int {
        return context.resources.getDimensionPixelSize(com.zendelix.gozo.R.dimen.abc_action_bar_default_height_material)
    }

    @JvmStatic
    fun getTabBarHeight(context: Context): Int {
        // The bottom bar is a Material 3 BottomNavigationView, whose height is this minimum height.
        return context.resources.getDimensionPixelSize(com.zendelix.gozo.R.dimen.m3_bottom_nav_min_height)
    }

    @JvmStatic
    fun getNavigationRailWidth(context: Context): Int {
        return context.resources.getDimensionPixelSize(com.zendelix.gozo.R.dimen.mtrl_navigation_rail_default_width)
    }

    @JvmStatic
    fun dpToPixels(context: Context, dpValue: Float): Float {
        val metrics = context.resources.displayMetrics
        // applyDimension multiplies the dp value by the display density, so 16 dp at density 2.0
        // gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics)
    }

    @JvmStatic
    fun dpToPixelSize(context: Context, dpValue: Float): Int {
        // roundToInt rounds to the nearest whole pixel, halves upward, so 10.5 px becomes 11.
        return dpToPixels(context, dpValue).roundToInt()
    }

    @JvmStatic
    fun dpToPixelSize(context: Context, dpValue: Int): Int = dpToPixelSize(context, dpValue.toFloat())

    /**
     * @param activity The current activity
     * @return The top offset relative to the top screen edge.
     */
    @JvmStatic
    fun getVisibleTopOffset(activity: Activity?): Int {
        // -1 marks a missing activity, which callers can tell apart from a real top offset of 0.
        if (activity == null) {
            return -1
        }

        val rect = Rect()
        // Fills rect with the window's visible display frame in screen coordinates, and its top
        // edge is the returned offset.
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        return rect.top
    }

    @JvmStatic
    fun getStatusBarHeight(context: Context?): Int {
        var result = -1
        if (context != null) {
            // getIdentifier returns 0 when the platform has no dimen of that name, and in that
            // case result stays -1.
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = context.resources.getDimensionPixelSize(resourceId)
            }
        }
        return result
    }

    fun getActionBarSize(context: Context): Int {
        val tv = TypedValue()
        // Passing true resolves references to their final value, so tv.data holds a complex
        // dimension that is then turned into whole pixels with the display metrics.
        val foundOne = context.theme.resolveAttribute(com.zendelix.gozo.R.attr.actionBarSize, tv, true)
        if (foundOne) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        }
        return -1
    }

    fun pxToSp(context: Context, px: Float): Float {
        // scaledDensity includes the user's font scale, so 30 px at a scaledDensity of 3.0 gives
        // 10 sp.
        val scaledDensity = context.resources.displayMetrics.scaledDensity
        return px / scaledDensity
    }
}

fun Context.dpToPixelSize(dpValue: Float): Int = DimensionUtils.dpToPixelSize(this, dpValue)

fun Context.dpToPixels(dpValue: Float): Float = DimensionUtils.dpToPixels(this, dpValue)
