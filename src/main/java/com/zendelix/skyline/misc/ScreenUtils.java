/*
 * Static helpers that turn dp into pixels and read screen size and orientation from the context's
 * resources.
 */
package com.zendelix.skyline.misc;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen size and density helpers of the skyline screens.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static float dpF(double dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics());
    }

    public static int dp(double dp, Context context) {
        // Rounds to the nearest pixel: 1.5 dp at density 2.625 is 3.94, giving 4.
        return Math.round(dpF(dp, context));
    }

    /** The shorter screen side in pixels. */
    public static int getSmallestSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isInLandScape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static float getScreenHeightInDip(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density: 1920 px at density 2.625 is about 731.4 dp.
        return metrics.heightPixels / metrics.density;
    }
}
