package app.action2

import android.content.Context

import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.DangerLevels

/**
 * DangerLevelFormatter provides human readable descriptions of the [DangerLevels] used for resources.
 */
object DangerLevelFormatter {

    /**
     * Describes the top value of the DangerLevels in a human readable way.
     */
    fun describeDangerLevel(context: Context, dangerLevel: DangerLevels): String {

        // Only the top value of the levels is described. Any value outside 1 to 5, including 0, is
        // reported as unknown. An example is the placeholder level 0 that the fragment uses for
        // the "today" column.
        return when (dangerLevel.top) {

            1                                   -> context.getString(R.string.avalanche_dangerLevel_1)
            2                                   -> context.getString(R.string.avalanche_dangerLevel_2)
            3                                   -> context.getString(R.string.avalanche_dangerLevel_3)
            4                                   -> context.getString(R.string.avalanche_dangerLevel_4)
            5                                   -> context.getString(R.string.avalanche_dangerLevel_5)
            else                                -> context.getString(R.string.unknown)
        }
    }
}
