package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.api.image.BaseImageOptions
import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Both URL builders return a plain String at once, with no request to execute.
 * distanceUnitTypeImperial picks imperial instead of metric units.
 */
interface SocialShareImageModule : BaseModule {

    /**
     * Returns the url of a social share image for the image `imageId` of the OOI `ooiId`.
     */
    fun getSocialImageUrl(
        ooiId: String?,
        imageId: String?,
        size: Size?,
        distanceUnitTypeImperial: Boolean
    ): String?

    /** Returns the url of a social share map image for the OOI `ooiId`. */
    fun getSocialMapUrl(
        ooiId: String?,
        size: Size?,
        distanceUnitTypeImperial: Boolean
    ): String?

    /**
     * Image sizes to get a social image.
     */
    enum class Size(val identifier: String, val width: Int, val height: Int, val footerHeight: Int) {
        /** The square image size.  */
        SQUARE("square", 1080, 1080, 200),

        /** The portrait image size.  */
        PORTRAIT("portrait", 1080, 1350, 200),

        /** The landscape image size.  */
        LANDSCAPE("landscape", 1080, 608, 125),

        /** The best (last) image size.  */
        BEST("best", 0, 0, 0);

        /**
         * BEST has all-zero sizes, so it only wins a match when the requested dimensions are zero
         * or nearer zero than any fixed size.
         */
        companion object {
            /** Finds the best matching size for the given dimensions. */
            @JvmStatic
            fun findBestMatching(width: Int, height: Int): Size {
                // Starts from SQUARE. SQUARE is also the first constant checked, so it always
                // passes its own comparison.
                var bestSize = SQUARE
                // Constants are walked in declaration order, and ties use <=. On an equal
                // distance, the later size replaces the earlier one.
                for (size in values()) {
                    val deltaX = abs(bestSize.width - width)
                    val deltaY = abs(bestSize.height - height)
                    val deltaXNew = abs(size.width - width)
                    val deltaYNew = abs(size.height - height)
                    // A zero width or height counts as "any", so that axis never blocks a swap.
                    // For 0x0 every size passes, and the last one, BEST, is returned. For 1080x600
                    // the result is LANDSCAPE: PORTRAIT fails on height (750 > 480), LANDSCAPE
                    // passes (8 <= 480), and BEST fails on width (1080 > 0). For 0x1300 the result
                    // is PORTRAIT (50 <= 220).
                    if ((width == 0 || deltaXNew <= deltaX) && (height == 0 || deltaYNew <= deltaY)) {
                        // Both axes must be no worse at the same time, so a size that improves
                        // only one axis is skipped.
                        bestSize = size
                    }
                }

                return bestSize
            }

            /** Finds the best matching size for the given [size]. */
            @JvmStatic
            fun findMatching(size: BaseImageOptions.Size): Size {
                // Delegates to findBestMatching, so a zero width or height in the options is
                // treated as unconstrained there.
                return findBestMatching(size.width, size.height)
            }
        }
    }
}
