package app.display

import android.content.res.Resources
import android.util.DisplayMetrics

/** The screen density, as the icon server names it (IconFontIconQuery.Density: 1x ... 4x). */
class DensityInfo private constructor(val densityString: String) {

    fun densityString(): String = densityString

    companion object {
        @JvmField
        val DEFAULT = DensityInfo("1x")

        @JvmStatic
        fun fromResources(resources: Resources): DensityInfo {
            val dpi = resources.displayMetrics.densityDpi
            return DensityInfo(
                when {
                    dpi <= DisplayMetrics.DENSITY_HIGH -> "1x"
                    dpi <= DisplayMetrics.DENSITY_XHIGH -> "2x"
                    dpi <= DisplayMetrics.DENSITY_XXHIGH -> "3x"
                    else -> "4x"
                }
            )
        }

        @JvmStatic
        fun from(resources: Resources): DensityInfo = fromResources(resources)

        @JvmStatic
        fun forResources(resources: Resources): DensityInfo = fromResources(resources)
    }
}
