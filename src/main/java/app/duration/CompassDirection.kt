package app.duration

import android.content.Context
import androidx.annotation.StringRes
import com.zendelix.gozo.R
import kotlin.math.roundToInt

/** The eight compass directions, clockwise from north in 45° sectors. */
enum class CompassDirection(private val label: String, @StringRes private val nameRes: Int) {
    NORTH("N", R.string.turnDirectionNorth),
    NORTH_EAST("NE", R.string.turnDirectionNorthEast),
    EAST("E", R.string.turnDirectionEast),
    SOUTH_EAST("SE", R.string.turnDirectionSouthEast),
    SOUTH("S", R.string.turnDirectionSouth),
    SOUTH_WEST("SW", R.string.turnDirectionSouthWest),
    WEST("W", R.string.turnDirectionWest),
    NORTH_WEST("NW", R.string.turnDirectionNorthWest);

    /** Short letter(s), as written after coordinate values. */
    fun getLabel(context: Context): String = label

    fun localizedName(context: Context): String = label

    fun format(context: Context, outputFormat: OutputFormat): String =
        if (outputFormat == OutputFormat.ACCESSIBILITY_LABEL) context.getString(nameRes) else label

    companion object {
        /** Bearing in 0..359 for any whole-degree value, e.g. -90 gives 270. */
        @JvmStatic
        fun roundDegrees(degrees: Int): Int = ((degrees % 360) + 360) % 360

        @JvmStatic
        fun fromDegrees(degrees: Double): CompassDirection {
            val normalized = ((degrees % 360.0) + 360.0) % 360.0
            return entries[(normalized / 45.0).roundToInt() % 8]
        }

        @JvmStatic
        fun fromDegrees(degrees: Int): CompassDirection = fromDegrees(degrees.toDouble())

        @JvmStatic
        fun fromDegrees(degrees: Float): CompassDirection = fromDegrees(degrees.toDouble())

        @JvmStatic
        fun forLatitude(latitude: Double): CompassDirection = if (latitude < 0) SOUTH else NORTH

        @JvmStatic
        fun forLongitude(longitude: Double): CompassDirection = if (longitude < 0) WEST else EAST
    }
}
