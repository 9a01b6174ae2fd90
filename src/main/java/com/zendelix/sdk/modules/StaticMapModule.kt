package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.api.image.BaseImageOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Module to compose the URL for a static map (aka snapshot) of an OOI.
 *
 * @suppress
 */
interface StaticMapModule : BaseModule {

    /**
     * Compose the URL for a static map of the OOI with the given [id] and [ooiType].
     */
    fun getStaticMapUrl(id: String?, ooiType: OoiType?): String?

    /**
     * Compose the URL for a static map of the OOI with
     * the given [id] and [ooiType] in the given [size].
     */
    fun getStaticMapUrl(id: String?, ooiType: OoiType?, size: Size?): String?

    /**
     * The fixed image sizes and their corresponding web URL postfixes we offer.
     */
    enum class Size(
        /**
         * Possible URL postfixes
         */
        val identifier: String,
        /**
         * The image width
         */
        val width: Int,
        /**
         * The image height
         */
        val height: Int
    ) {
        /**
         * Declaration order matters: findBestMatching walks these entries top to bottom and a
         * later entry wins any tie, so reordering or inserting sizes can change which size is
         * picked for the same request.
         */
        M_SQUARE("msquare", 180, 180),
        L_SQUARE("lsquare", 320, 320),
        X_SMALL("xsmall", 170, 100),
        SMALL("small", 320, 181),
        MEDIUM("medium", 420, 237),
        LARGE("large", 404, 475),
        M_LARGE("mlarge", 728, 410),
        X_LARGE("xlarge", 1080, 610),
        FULL("full", 1080, 410),
        LOCATOR("locator", 400, 225);

        companion object {

            /**
             * Returns a [Size] that best matches the given image [width] and [height].
             * In case the [width] and if present the [height] cannot be met, the smallest
             * possible [Size] will be returned.
             */
            @JvmStatic
            fun findBestMatching(width: Int, height: Int): Size {
                // This is not a global nearest match. A candidate replaces the running choice only
                // if it is no worse in width and no worse in height, so each step depends on the
                // current choice. Example: width 300, height 0 picks L_SQUARE (delta 20), then
                // SMALL (delta 20, a tie, so the later entry wins). No later size gets closer, so
                // the result is SMALL.
                val smallestDims = values()
                    .filter { it != LOCATOR } // LOCATOR is never considered
                    .fold(M_SQUARE) { acc: Size, current: Size ->
                        val deltaWidth = abs(acc.width - width)
                        val deltaHeight = abs(acc.height - height)
                        val currentDeltaWidth = abs(current.width - width)
                        val currentDeltaHeight = abs(current.height - height)
                        // A zero width or height means "don't care" for that side. If both are
                        // zero, every candidate is accepted, so the last non-LOCATOR entry (FULL)
                        // is returned.
                        val bestSizeFound =
                            (width == 0 || currentDeltaWidth <= deltaWidth) &&
                            (height == 0 || currentDeltaHeight <= deltaHeight)

                        // Starting the fold at M_SQUARE also compares M_SQUARE with itself. That
                        // is harmless, because equal deltas keep the same value.
                        if (bestSizeFound) {
                            current
                        } else {
                            acc
                        }
                    }
                return smallestDims
            }

            /**
             * Returns a [Size] that best matches the given image [size].
             * In case the width and if present the height cannot be met, the smallest
             * possible [Size] will be returned.
             */
            @JvmStatic
            fun findMatching(size: BaseImageOptions.Size): Size {
                // Passes through both dimensions unchanged, so a zero in [size] keeps its "ignore
                // this side" meaning.
                return findBestMatching(size.width, size.height)
            }
        }
    }

}
