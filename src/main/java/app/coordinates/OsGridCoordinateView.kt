/*
 * Builds a row of three fields (a grid letter, then an easting and a northing of up to five digits
 * each) and turns their text into a WGS 84 coordinate. setCoordinates takes a whole coordinate
 * string, checks it against validator, splits it on its first separator and spreads the parts
 * across the fields. validateCoordinate and createProjCoordinate read a space-separated "letter
 * easting northing" string. They report problems through showError and clearError, and pass the
 * parts to GridCoordinates.parseOsGrid.
 */
package app.coordinates

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.display.DimensionUtils
import org.locationtech.proj4j.ProjCoordinate as Coordinate
import app.time.GridCoordinates
import com.zendelix.gozo.R

/**
 * Lint's ViewConstructor warning is silenced because the class has only a Context constructor, so
 * it can be built in code but not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class OsGridCoordinateView(context: Context) : CoordinateEntryRow(context) {

    private val validator = Regex("^(?![Ii])[a-zA-Z][\\s.,]{1,2}\\d{0,5}[\\s.,]{1,2}\\d{0,5}$")

    companion object {
        // Five is both the field length limit and the width that short values are zero-padded to,
        // so "12" becomes "00012".
        @JvmStatic
        val eastingNorthingLength: Int = 5
    }

    init {
        setTitle("osigrid")

        addViews(getViews())
    }

    private fun getViews(): List<View> = buildList {
        add(
            CoordinateField(context, this@OsGridCoordinateView).apply {
                config = CoordinateField.Configuration(
                    regex = Regex("^(?![Ii])[a-zA-Z]$"),
                    maxLength = 1,
                    placeholder = "O",
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                    filter = letterInputFilter,
                    listener = this@OsGridCoordinateView,
                )
            }
        )

        add(spacerView)

        add(
            CoordinateField(context, this@OsGridCoordinateView).apply {
                config = CoordinateField.Configuration(
                    regex = Regex("^\\d*$"),
                    maxLength = eastingNorthingLength,
                    placeholder = "14146",
                    inputType = InputType.TYPE_CLASS_NUMBER,
                    listener = this@OsGridCoordinateView,
                )
            }
        )

        add(spacerView)

        add(
            CoordinateField(context, this@OsGridCoordinateView).apply {
                config = CoordinateField.Configuration(
                    regex = Regex("^\\d*$"),
                    maxLength = eastingNorthingLength,
                    placeholder = "33755",
                    isNextFieldOnReturn = false,
                    inputType = InputType.TYPE_CLASS_NUMBER,
                    listener = this@OsGridCoordinateView,
                )
            }
        )
    }

    /**
     * Splits on one space only, so "O  1 2" gives four parts, one of them empty, and fails the
     * size check.
     */
    private fun splitCoordinate(coordinate: String): List<String> = coordinate.split(" ")

    /**
     * Returns true after showing an error and false once every part parsed; each failure path
     * shows a message for the part that failed.
     */
    override fun validateCoordinate(coordinate: String): Boolean {
        val split = splitCoordinate(coordinate)
        if (split.isEmpty() || split.size != 3 ||
            split.first().isEmpty() || split[1].isEmpty() || split.last().isEmpty()
        ) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        val zone = split.firstOrNull() ?: run {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        // Padding fills only short input and keeps the value: "141" becomes "00141", still 141,
        // and longer text is left unchanged.
        val easting = split.getOrNull(1)?.padStart(eastingNorthingLength, '0')
        val northing = split.lastOrNull()?.padStart(eastingNorthingLength, '0')

        val eastingInt = easting?.toIntOrNull() ?: run {
            showError(context.getString(R.string.coordinates_eastingnotzone))
            return true
        }

        // The range includes 100000, which a six-character part such as "100000" reaches because
        // padding never truncates.
        if (eastingInt !in 0..100_000) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        val northingInt = northing?.toIntOrNull() ?: run {
            showError(context.getString(R.string.coordinates_northingnotzone))
            return true
        }

        if (northingInt !in 0..100_000) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        // Only the null check matters here; the parsed result is dropped and createProjCoordinate
        // parses again.
        GridCoordinates.parseOsGrid(zone, easting, northing) ?: run {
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

        val split = splitCoordinate(coordinate)
        val zone = split.firstOrNull()
        val easting = split.getOrNull(1)?.padStart(eastingNorthingLength, '0')
        val northing = split.lastOrNull()?.padStart(eastingNorthingLength, '0')

        if (easting == null || easting.toIntOrNull() == null) return null
        if (northing == null) return null
        // The northing has to be numeric here
        northing.toInt()

        return GridCoordinates.parseOsGrid(zone, easting, northing)?.let {
            // Parts are read as Irish Grid (EPSG:29903) and reprojected to WGS 84 (EPSG:4326).
            GridCoordinates.transform(it, "EPSG:29903", "EPSG:4326")
        }
    }

    /**
     * Text that fails validator raises a toast 90 dp above the bottom only for a real entry; as a
     * hint it is dropped silently.
     */
    override fun setCoordinates(coordinate: String, showAsHint: Boolean) {
        val matchesValidator = validator.matches(coordinate)
        if (!matchesValidator) {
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
            // The first separator found in the input splits all parts
            val separator = Regex("[\\s.,]").find(coordinate)?.value ?: " "
            // Mixed separators end in a reset: "O 141.337" matches validator, but splitting on the
            // space gives two parts.
            val split = coordinate.split(separator)
            if (split.size != 3 ||
                split.first().isEmpty() || split[1].isEmpty() || split.last().isEmpty() ||
                (split.last().toIntOrNull()?.let { it < 0 } ?: false) ||
                (split.getOrNull(1)?.toIntOrNull()?.let { it < 0 } ?: false)
            ) {
                resetCoordinateViews()
            } else {

                coordinateViewFirst?.run {
                    var index = 0

                    // Children that are not CoordinateField are skipped; the rest take the three
                    // parts in layout order.
                    for (viewIndex in 0 until childCount) {
                        getChildAt(viewIndex)?.run {
                            if (this !is CoordinateField) return@run

                            if (showAsHint) {
                                hint = split[index]
                            } else {
                                setText(split[index], TextView.BufferType.EDITABLE)
                            }

                            index++
                        }
                    }
                }

                // The row expands only after a successful fill; the reset path leaves the expanded
                // state unchanged.
                setExpanded(true)
            }
        }
    }
}
