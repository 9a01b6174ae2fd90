/*
 * Builds a two-row degrees-minutes-seconds entry form, with a latitude row and a longitude row,
 * and converts between that form and coordinates. validateCoordinate and createProjCoordinate both
 * read the text through splitCoordinateParts, which for a full entry yields ten parts: degrees,
 * minutes, whole seconds, second fraction and direction for each axis. Conversion indexes and
 * parses all ten parts without checks, so text that has not passed validateCoordinate can throw.
 * setCoordinates works the other way, writing parts into the fields and radio groups in child
 * order across both rows.
 */
package app.coordinates

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import app.display.DimensionUtils
import app.duration.CompassDirection
import app.time.GridCoordinates
import org.locationtech.proj4j.ProjCoordinate as Coordinate
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import kotlin.math.abs

class CoordinateInputView(context: Context) : CoordinateEntryRow(context) {

    /**
     * setCoordinates uses this as a gate: a string that does not match it is not written into the
     * fields and gets an invalid-coordinate toast instead.
     */
    val replacer = Regex("")

    /**
     * Sets the DMS title, then hands the latitude row and the longitude row to addViews, with the
     * latitude row first.
     */
    init {
        setTitle(CoordinatesItem.Type.DMS)

        addViews(getFirstLineViews(), getSecondLineViews())
    }

    /**
     * Latitude row: degree, minute, whole-second and second-fraction fields, with °, ', . and "
     * labels between them, then a north/south direction group and a closing comma label. The order
     * of fields and groups must match the part indexes used by the parsing methods and the fill
     * order of setCoordinates.
     */
    private fun getFirstLineViews(): List<View> = mutableListOf<View>().apply {
        add(
            CoordinateField(context, this@CoordinateInputView).also {
                it.configuration = CoordinateField.Configuration(
                    pattern = Regex(""),
                    precision = 2,
                    maxValue = "47",
                    listener = this@CoordinateInputView
                )
            }
        )
        add(spacerView)
        add(createSymbolView("°"))
        add(spacerView)
        add(
            CoordinateField(context, this@CoordinateInputView).also {
                it.configuration = CoordinateField.Configuration(
                    pattern = Regex(""),
                    precision = 2,
                    maxValue = "33",
                    listener = this@CoordinateInputView
                )
            }
        )
        add(spacerView)
        add(createSymbolView("'"))
        add(spacerView)
        add(
            CoordinateField(context, this@CoordinateInputView).also {
                it.configuration = CoordinateField.Configuration(
                    pattern = Regex(""),
                    precision = 2,
                    maxValue = "48",
                    listener = this@CoordinateInputView
                )
            }
        )
        add(spacerView)
        add(createSymbolView("."))
        add(spacerView)
        add(
            CoordinateField(context, this@CoordinateInputView).also {
                it.configuration = CoordinateField.Configuration(
                    pattern = Regex(""),
                    precision = 2,
                    maxValue = "91",
                    listener = this@CoordinateInputView
                )
            }
        )
        add(spacerView)
        add(createSymbolView("\""))
        add(spacerView)
        add(createDirectionGroup(listOf(CompassDirection.NORTH.getLabel(context), CompassDirection.SOUTH.getLabel(context))))
        add(createSymbolView(text = ",", last = true))
    }

    /**
     * Longitude row in the same layout, ending in an east/west group with no trailing comma; its
     * degree field has precision 3 where all the others use 2.
     */
    private fun getSecondLineViews(): List<View> = mutableListOf<View>().apply {
        add(
            CoordinateField(context, this@CoordinateInputView).also {
                it.configuration = CoordinateField.Configuration(
                    pattern = Regex(""),
                    precision = 3,
                    maxValue = "10",
                    listener = this@CoordinateInputView
                )
            }
        )
        add(spacerView)
        add(createSymbolView("°"))
        add(spacerView)
        add(
            CoordinateField(context, this@CoordinateInputView).also {
                it.configuration = CoordinateField.Configuration(
                    pattern = Regex(""),
                    precision = 2,
                    maxValue = "12",
                    listener = this@CoordinateInputView
                )
            }
        )
        add(spacerView)
        add(createSymbolView("'"))
        add(spacerView)
        add(
            CoordinateField(context, this@CoordinateInputView).also {
                it.configuration = CoordinateField.Configuration(
                    pattern = Regex(""),
                    precision = 2,
                    maxValue = "36",
                    listener = this@CoordinateInputView
                )
            }
        )
        add(spacerView)
        add(createSymbolView("."))
        add(spacerView)
        add(
            CoordinateField(context, this@CoordinateInputView).also {
                it.configuration = CoordinateField.Configuration(
                    pattern = Regex(""),
                    precision = 2,
                    maxValue = "32",
                    false,
                    listener = this@CoordinateInputView
                )
            }
        )
        add(spacerView)
        add(createSymbolView("\""))
        add(spacerView)
        add(createDirectionGroup(listOf(CompassDirection.EAST.getLabel(context), CompassDirection.WEST.getLabel(context))))
    }

    /**
     * Cuts the text at every °, ', ., " and comma and strips all whitespace from each piece.
     * Example: 12° 30' 15.5" S, 45° 10' 5.25" E gives 12, 30, 15, 5, S, 45, 10, 5, 25, E; a piece
     * that was left blank stays an empty string.
     */
    private
    fun splitCoordinateParts(coordinate: String): List<String> = coordinate
        .split(*charArrayOf('°', '\'', '.', '"', ','))
        .map { it.replace(Regex("\\s"), "") }

    /**
     * Returns true when it has shown an error and false when every check passes, stopping at the
     * first failure. It first requires exactly ten parts, then that both degree parts were typed,
     * then the degree, minute and whole-second ranges. The fraction parts and the directions get
     * no range check.
     */
    override fun validateCoordinate(coordinate: String): Boolean {
        val typedParts = splitCoordinateParts(coordinate)
        // padStart(1, '0') turns an empty part into "0" so the range checks can parse it, while
        // typedParts keeps the raw text for the missing-value checks.
        val parts = typedParts.map { it.padStart(1, '0') }

        if (!parts.isNullOrEmpty() && parts.size == 10) {
            if (typedParts[0].isEmpty()) {
                showError(context.getString(R.string.coordinates_entlatitude))
                return true
            } else if (typedParts[5].isEmpty()) {
                showError(context.getString(R.string.coordinates_entlongitude))
                return true
            } else if (parts[0].toDouble() !in -90.0..90.0) {
                showError(context.getString(R.string.coordinates_invalidlatitude))
                return true
            } else if (parts[5].toDouble() !in -180.0..180.0) {
                showError(context.getString(R.string.coordinates_invalidlongitude))
                return true
            } else if (parts[1].toDouble() !in 0.0..60.0 || parts[6].toDouble() !in 0.0..60.0) {
                showError(context.getString(R.string.coordinates_mins_zerotosixty))
                return true
            } else if (parts[2].toDouble() !in 0.0..60.0 || parts[7].toDouble() !in 0.0..60.0) {
                showError(context.getString(R.string.coordinates_secs_zerotosixty))
                return true
            }
        } else {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }
        return false
    }

    /**
     * Returns null unless the requested type equals this view's type. Degrees take their sign only
     * from the direction part, because abs drops any typed minus sign, and seconds are rebuilt by
     * joining the whole and fraction parts. Example: parts 12, 30, 15, 5 with the south label give
     * the latitude list -12, 30, 15.5.
     */
    override fun createProjCoordinate(type: String, coordinate: String): Coordinate? = if (this.type == type) {
        clearError()

        val parts = splitCoordinateParts(coordinate).map { it.padStart(1, '0') }

        val lat = mutableListOf<Double>()
        val lng = mutableListOf<Double>()

        if (parts[4] == CompassDirection.SOUTH.getLabel(context)) lat.add(-abs(parts[0].toDouble()))
        else lat.add(abs(parts[0].toDouble()))

        lat.add(parts[1].toDouble())
        lat.add("${parts[2]}.${parts[3]}".toDouble())

        if (parts[9] == CompassDirection.WEST.getLabel(context)) lng.add(-abs(parts[5].toDouble()))
        else lng.add(abs(parts[5].toDouble()))

        lng.add(parts[6].toDouble())
        lng.add("${parts[7]}.${parts[8]}".toDouble())

        GridCoordinates.fromDms(lat, lng)
    } else null

    /**
     * Fills the form from a string, as field text or, when showAsHint is true, as hints. A single
     * counter runs across both rows, so each field or radio group takes the next part and the
     * second row continues where the first stopped.
     */
    override fun setCoordinates(coordinate: String, showAsHint: Boolean) {
        if (replacer.matches(coordinate)) {
            val parts = Regex("").replaceFirst(coordinate, " ").split(*charArrayOf())
            var counter = 0

            coordinateViewFirst?.let {
                for (index in 0 until it.childCount) {
                    val child = it.getChildAt(index)

                    if (child is CoordinateField) {
                        if (showAsHint) child.hint = parts[counter]
                        else child.setText(parts[counter], TextView.BufferType.EDITABLE)
                    } else if (child is RadioGroup) {
                        for (childIndex in 0 until child.childCount) {
                            val radioChild = child.getChildAt(childIndex)
                            (radioChild as RadioButton).isChecked = radioChild.text == parts[counter].uppercase()
                        }
                    } else {
                        // Symbol labels and spacers skip counter++, so they use up no part.
                        continue
                    }

                    counter++
                }
            }

            coordinateViewSecond?.let {
                for (index in 0 until it.childCount) {
                    val child = it.getChildAt(index)

                    if (child is CoordinateField) {
                        if (showAsHint) child.hint = parts[counter]
                        else child.setText(parts[counter], TextView.BufferType.EDITABLE)
                    } else if (child is RadioGroup) {
                        for (childIndex in 0 until child.childCount) {
                            val radioChild = child.getChildAt(childIndex)

                            (radioChild as RadioButton).isChecked = radioChild.text == parts[counter].uppercase()
                        }
                    } else {
                        continue
                    }

                    counter++
                }
            }

        } else {
            // Rejected input only shows a short toast placed 90 dp above the bottom edge and
            // leaves the fields as they were.
            Toast.makeText(context, R.string.coordinates_invalidcoordinate, Toast.LENGTH_SHORT).also {
                it.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DimensionUtils.dpToPixelSize(context, 90f))
                it.show()
            }
        }
    }

}
