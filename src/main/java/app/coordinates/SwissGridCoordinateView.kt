/*
 * Builds a Swiss grid entry row with fixed "2'" and "1'" labels, two three-digit fields each for
 * easting and northing, and localized compass labels, and turns the entered text into a WGS 84
 * coordinate. validateCoordinate and createProjCoordinate read a string whose halves are divided
 * by the localized east name and split on apostrophes. They pass only the second and third
 * apostrophe-separated groups of each half to GridCoordinates.parseNumericCoordinates.
 * setCoordinates instead takes a string that matches validator, strips compass letters and fills
 * the four fields.
 */
package app.coordinates

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.display.DimensionUtils
import app.duration.CompassDirection
import org.locationtech.proj4j.ProjCoordinate as Coordinate
import app.time.GridCoordinates
import com.zendelix.gozo.R

/**
 * Only a Context constructor exists, so the lint check for XML-inflatable constructors is
 * silenced.
 */
@SuppressLint("ViewConstructor")
class SwissGridCoordinateView(context: Context) : CoordinateEntryRow(context) {

    /**
     * Matches text such as "2'808'503 O 1'271'781 N": the fixed 2' and 1' prefixes, at most three
     * digits per group, and one or two separator characters around an O in either case and before
     * a final N.
     */
    private val validator =
        Regex("^2'\\d{0,3}'\\d{0,3}[\\s,.]{1,2}[oO][\\s.,]{1,2}1'\\d{0,3}'\\d{0,3}[\\s,.]{1,2}[nN]$")

    init {
        setTitle("swiss")

        addViews(getViews())
    }

    private fun getViews(): List<View> = buildList {
        // The leading "2'" and later "1'" are labels, so those prefixes are never typed and the
        // parsers skip index 0 of each apostrophe split.
        add(createLabel("2'"))

        add(spacerView)

        add(
            CoordinateField(context, this@SwissGridCoordinateView).apply {
                config = CoordinateField.Configuration(
                    regex = Regex("^[0-9]*$"),
                    maxLength = 3,
                    placeholder = "808",
                    listener = this@SwissGridCoordinateView,
                )
            }
        )

        add(spacerView)

        add(createLabel("'"))

        add(spacerView)

        add(
            CoordinateField(context, this@SwissGridCoordinateView).apply {
                config = CoordinateField.Configuration(
                    regex = Regex("^[0-9]*$"),
                    maxLength = 3,
                    placeholder = "503",
                    listener = this@SwissGridCoordinateView,
                )
            }
        )

        add(spacerView)

        add(createLabel(CompassDirection.EAST.localizedName(context)))

        // Three spacers in a row set the easting group apart from the northing group.
        add(spacerView)

        add(spacerView)

        add(spacerView)

        add(createLabel("1'"))

        add(spacerView)

        add(
            CoordinateField(context, this@SwissGridCoordinateView).apply {
                config = CoordinateField.Configuration(
                    regex = Regex("^[0-9]*$"),
                    maxLength = 3,
                    placeholder = "271",
                    listener = this@SwissGridCoordinateView,
                )
            }
        )

        add(createLabel("'"))

        add(spacerView)

        add(
            CoordinateField(context, this@SwissGridCoordinateView).apply {
                config = CoordinateField.Configuration(
                    regex = Regex("^\\d*$"),
                    maxLength = 3,
                    placeholder = "781",
                    isNextFieldOnReturn = false,
                    listener = this@SwissGridCoordinateView,
                )
            }
        )

        add(spacerView)

        add(createLabel(CompassDirection.NORTH.localizedName(context)))
    }

    /**
     * Whitespace is removed before splitting on the localized east name, so "2'808'503 <east>
     * 1'271'781 <north>" becomes "2'808'503" and "1'271'781<north>".
     */
    private fun normalizeAndSplit(coordinate: String): List<String> = coordinate
        .filter { !it.isWhitespace() }
        .split(CompassDirection.EAST.localizedName(context))

    /**
     * Returns true after showing an error and false when all four groups parse. Once the north
     * name is removed, each half must split on apostrophes into exactly three parts, such as "2",
     * "808", "503", with the last two non-empty.
     */
    override fun validateCoordinate(coordinate: String): Boolean {
        val split = normalizeAndSplit(coordinate)
        if (split.isEmpty() || split.size != 2) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        val coordinatesEasting = split[0].split("'")
        val coordinatesNorthing = split[1]
            .replace(CompassDirection.NORTH.localizedName(context), "")
            .split("'")

        if (coordinatesEasting.isEmpty() ||
            coordinatesEasting.size != 3 ||
            coordinatesNorthing.isEmpty() ||
            coordinatesNorthing.size != 3
        ) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        if (coordinatesEasting[1].isEmpty() ||
            coordinatesEasting[2].isEmpty() ||
            coordinatesNorthing[1].isEmpty() ||
            coordinatesNorthing[2].isEmpty()
        ) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        // Padding leaves the number unchanged, so "7" becomes "007" and then 7, while text such as
        // "8a" fails toIntOrNull and shows the easting message.
        val coordinateEastingFirst = coordinatesEasting[1].padStart(3, '0').toIntOrNull() ?: run {
            showError(context.getString(R.string.coordinates_eastingnotzone))
            return true
        }

        val coordinateEastingSecond = coordinatesEasting[2].padStart(3, '0').toIntOrNull() ?: run {
            showError(context.getString(R.string.coordinates_eastingnotzone))
            return true
        }

        val coordinateNorthingFirst = coordinatesNorthing[1].padStart(3, '0').toIntOrNull() ?: run {
            showError(context.getString(R.string.coordinates_northingnotzone))
            return true
        }

        val coordinateNorthingSecond = coordinatesNorthing[2].padStart(3, '0').toIntOrNull() ?: run {
            showError(context.getString(R.string.coordinates_northingnotzone))
            return true
        }

        // The ints go back as strings, so "007" is passed as "7"; only a non-null result counts,
        // and it is not kept.
        GridCoordinates.parseNumericCoordinates(
            coordinateEastingFirst.toString(),
            coordinateEastingSecond.toString(),
            coordinateNorthingFirst.toString(),
            coordinateNorthingSecond.toString(),
        ) ?: run {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        return false
    }

    override fun createProjCoordinate(type: String, coordinate: String): Coordinate? {
        if (this.type != type) {
            return null
        }

        clearError()

        // split[1] and the apostrophe parts are indexed without size checks, so input must first
        // pass validateCoordinate; shorter input throws IndexOutOfBoundsException. The digit
        // groups are passed unpadded.
        val split = normalizeAndSplit(coordinate)

        val coordinatesEasting = split[0].split("'")
        val coordinatesNorthing = split[1]
            .replace(CompassDirection.NORTH.localizedName(context), "")
            .split("'")

        return GridCoordinates.parseNumericCoordinates(
            coordinatesEasting[1],
            coordinatesEasting[2],
            coordinatesNorthing[1],
            coordinatesNorthing[2],
        )?.let {
            // Values are read as Swiss LV95 (EPSG:2056) and reprojected to WGS 84 (EPSG:4326).
            GridCoordinates.transform(it, "EPSG:2056", "EPSG:4326")
        }
    }

    override fun setCoordinates(coordinate: String, showAsHint: Boolean) {
        if (!validator.matches(coordinate)) {
            if (!showAsHint) {
                Toast.makeText(context, R.string.coordinates_invalidcoordinate, Toast.LENGTH_SHORT).apply {
                    setGravity(
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                        0,
                        DimensionUtils.dpToPixelSize(context, 90f)
                    )
                    show()
                }
            }
        } else {
            // Removing O, N, E, S and W in either case leaves digits, apostrophes and separators.
            // In "2'808'503 O 1'271'781 N", the two spaces left around the removed O form the
            // first separator run, so split[0] is "2'808'503".
            val input = coordinate.replace("[OoNnEeSsWw]".toRegex(), "")
            val separator = "[\\s.,]+".toRegex().find(input)?.value ?: " "

            val split = input.split(separator)

            // A failed split both resets the fields and collapses the row.
            if (split.isEmpty() || split.size < 2) {
                resetCoordinateViews()
                setExpanded(false)
            } else {
                val coordinatesEasting = split[0].split("'")
                val coordinatesNorthing = split[1].split("'")

                if (coordinatesEasting.size < 3 || coordinatesNorthing.size < 3) {
                    resetCoordinateViews()
                    setExpanded(false)
                } else {
                    // Each group is zero-padded to three digits, so "7" becomes "007". The order
                    // is easting second part, easting third part, northing second part, northing
                    // third part, matching the field order.
                    val values = arrayOf(
                        coordinatesEasting[1].padStart(3, '0'),
                        coordinatesEasting[2].padStart(3, '0').replace("E", ""),
                        coordinatesNorthing[1].padStart(3, '0'),
                        coordinatesNorthing[2].padStart(3, '0').replace("N", ""),
                    )

                    coordinateViewFirst?.run {
                        var index = 0

                        // Children that are not CoordinateField are skipped; the rest take the
                        // four values in layout order.
                        for (viewIndex in 0 until childCount) {
                            getChildAt(viewIndex)?.run {
                                if (this !is CoordinateField) return@run

                                if (showAsHint) {
                                    hint = values[index]
                                } else {
                                    setText(values[index], TextView.BufferType.EDITABLE)
                                }

                                index++
                            }
                        }
                    }

                    setExpanded(true)
                }
            }
        }
    }
}
