package app.display

import android.content.res.Resources
import android.util.DisplayMetrics

/** The screen density bucket, as the image server names it (mdpi ... xxxhdpi). */
class DensityInfo private constructor(val densityString: String) {

    fun densityString(): String = densityString

    companion object {
        @JvmField
        val DEFAULT = DensityInfo("mdpi")

        @JvmStatic
        fun fromResources(resources: Resources): DensityInfo {
            val dpi = resources.displayMetrics.densityDpi
            return DensityInfo(
                when {
                    dpi <= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
                    dpi <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
                    dpi <= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
                    dpi <= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
                    else -> "xxxhdpi"
                }
            )
        }

        @JvmStatic
        fun from(resources: Resources): DensityInfo = fromResources(resources)

        @JvmStatic
        fun forResources(resources: Resources): DensityInfo = fromResources(resources)
    }
}
