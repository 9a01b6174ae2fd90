/*
 * Turns a stored whole-degree bearing into text through CompassDirection. formatBearing joins the
 * rounded degree number to the direction name, and formatDirection returns the direction name
 * alone. The setter only stores the value, so the last setBearingDegrees call decides the output.
 */
package app.units.format

import android.content.Context
import app.duration.CompassDirection
import app.duration.OutputFormat
import java.util.Locale

class BearingFormatter(private val context: Context, private val locale: Locale) {
    private var bearingDegrees: Int = 0

    fun formatBearing(outputFormat: OutputFormat = OutputFormat.STANDARD): String =
        String.format(
            locale,
            "%s° %s",
            CompassDirection.roundDegrees(bearingDegrees).toString(),
            formatDirection(outputFormat),
        )

    fun setBearingDegrees(degree: Int): BearingFormatter {
        bearingDegrees = degree
        return this
    }

    fun formatDirection(outputFormat: OutputFormat = OutputFormat.STANDARD): String =
        CompassDirection.fromDegrees(bearingDegrees).format(context, outputFormat)
}
