/*
 * Provides a coordinate entry row for UTM references made of zone, easting and northing, such as
 * 32T 0591025 5267506. The three input fields from viewsList are installed in the first row at
 * construction. setCoordinates fills those fields from a full string. validateCoordinate checks a
 * space-joined string and reports the first problem through showError, and createProjCoordinate
 * converts the string to geographic coordinates. Conversion reads three fields without checking
 * them, so validation should come first.
 */
package app.coordinates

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
import com.zendelix.sdk.objects.ooi.CoordinatesItem

class UtmCoordinateView(context: Context) : CoordinateEntryRow(context) {

    // 32T 0591025 5267506

    private val utmPattern =
        Regex("^([1-9]?[0-9]?[A-HJ-NP-Za-hj-np-z])\\s*(\\d{1,7})\\s+(\\d{1,7})$")

    init {
        setTitle(CoordinatesItem.Type.UTM)
        setCoordinatesViews(viewsList)
    }

    override fun setCoordinates(coordinate: String, showAsHint: Boolean) {
        if (utmPattern.matches(coordinate)) {
            val parts = utmPattern.find(coordinate)!!.groupValues.drop(1)

            coordinateViewFirst?.let { viewGroup ->
                var j = 0
                // j counts only CoordinateField children, so spacers are skipped and the three
                // fields receive parts 0, 1 and 2 in layout order.
                for (i in 0 until viewGroup.childCount) {
                    val view = viewGroup.getChildAt(i)
                    if (view is CoordinateField) {
                        if (showAsHint) {
                            view.hint = parts[j]
                        } else {
                            view.setText(parts[j], TextView.BufferType.EDITABLE)
                        }
                        j++
                    }
                }
            }
        } else {
            // A non-matching string only shows a short toast near the bottom of the screen and
            // leaves the fields unchanged, even when showAsHint is true.
            val toast = Toast.makeText(
                context,
                R.string.coordinates_invalidcoordinate,
                Toast.LENGTH_SHORT
            )
            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DimensionUtils.dpToPixelSize(context, 90f))
            toast.show()
        }
    }

    private val viewsList: List<View>
        get() {
            val views = mutableListOf<View>()

            // Zone
            views.add(CoordinateField(context, this).apply {
                // Every part of the zone pattern is optional, so an empty or partial zone such as
                // 3 or 32 also matches, and three characters fit a zone like 32T.
                this.configuration = CoordinateField.Configuration(
                    pattern = Regex("^[1-9]?[0-9]?[A-HJ-NP-Za-hj-np-z]?$"),
                    maxLength = 3,
                    example = "32T",
                    inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                    filters = letterOrDigitInputFilter,
                    listener = this@UtmCoordinateView
                )
            })
            views.add(spacerView)

            // Easting
            views.add(CoordinateField(context, this).apply {
                this.configuration = CoordinateField.Configuration(
                    pattern = Regex("^\\d*$"),
                    maxLength = 7,
                    example = "591025",
                    listener = this@UtmCoordinateView
                )
            })
            views.add(spacerView)

            // Northing
            views.add(CoordinateField(context, this).apply {
                this.configuration = CoordinateField.Configuration(
                    pattern = Regex("^\\d*$"),
                    maxLength = 7,
                    example = "5267506",
                    nextFieldOnReturn = false,
                    listener = this@UtmCoordinateView
                )
            })

            return views
        }

    private fun splitCoordinate(coordinate: String): List<String> {
        // Splits on single spaces only, so doubled spaces, or a zone typed directly before the
        // easting, give a field count other than three.
        return coordinate.split(" ")
    }

    /**
     * Returns true once a problem has been shown and false when every check passes; the checks
     * stop at the first failure.
     */
    override fun validateCoordinate(coordinate: String): Boolean? {
        val fields = splitCoordinate(coordinate)

        // Is empty?
        if (fields.isEmpty() || fields.size != 3) {
            showError(getContext().getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        // Zone
        val zone = fields[0]
        if (zone.isEmpty()) {
            showError(getContext().getString(R.string.coordinates_entutm_zone))
            return true
        }

        // The zone must be digits followed by one uppercase letter. A lowercase letter or a
        // missing number leaves zoneParts null and takes the run branch.
        val zoneParts = Regex("^(\\d+)([A-Z])$").find(zone)
        zoneParts?.destructured?.let { (number, letter) ->
            if (number.toDoubleOrNull() == null || letter.isEmpty()) {
                showError(getContext().getString(R.string.coordinates_invalidutm))
                return true
            }
        } ?: run {
            showError(getContext().getString(R.string.coordinates_invalidutm))
            return true
        }

        // Easting
        if (fields[1].toDoubleOrNull() == null) {
            showError(getContext().getString(R.string.coordinates_eastingnotzone))
            return true
        }

        // Northing
        if (fields[2].toDoubleOrNull() == null) {
            showError(getContext().getString(R.string.coordinates_northingnotzone))
            return true
        }

        if (!utmPattern.matches(coordinate)) {
            showError(getContext().getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        return false
    }

    /**
     * Returns null for another row type; EPSG:4326 requests geographic WGS 84 output.
     */
    override fun createProjCoordinate(type: String, coordinate: String): Coordinate? {
        if (this.type != type) {
            return null
        }

        clearError()

        val fields = splitCoordinate(coordinate)
        return GridCoordinates.fromUtm(
            GridCoordinates.parseCoordinates(fields[1], fields[2]),
            GridCoordinates.parseZone(fields[0]),
            "EPSG:4326"
        )
    }
}
