/*
 * Helpers for showing coordinates: one maps a coordinate type string to a localized label, and
 * others add British, Swiss and OS grid entries to a location's text or item list.
 * appendLocationItems and buildCoordinateItems both try the grid conversions in British, Swiss, OS
 * order and keep only the results that are not null.
 */
package app.coordinates

import android.content.Context
import android.location.Location
import app.extensions.toBritishGridItem
import app.extensions.toOsGridItem
import app.extensions.toSwissGridItem
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem

object CoordinatesHelper {

    /**
     * Type matching is case-sensitive, first against each raw value and then against the literals
     * british, swiss and osigrid, so "British" gets the generic coordinates label. For the OTHER
     * type, the title picks the grid by comparison with the localized abbreviations, and a null
     * title falls back to the generic label.
     */
    fun getTypeLabel(context: Context, type: String, title: String? = null): String {
        val resId =
            if (type.equals(CoordinatesItem.Type.DD.mRawValue, false)) R.string.coordinates_decimaldegree
            else if (type.equals(CoordinatesItem.Type.DMS.mRawValue, false)) R.string.coordinates_degreeminutesseconds
            else if (type.equals(CoordinatesItem.Type.UTM.mRawValue, false)) R.string.coordinates_universaltransversemercator
            else if (type.equals(CoordinatesItem.Type.W3W.mRawValue, false)) R.string.coordinates_whatthreewords
            else if (type.equals(CoordinatesItem.Type.OTHER.mRawValue, false)) {
                if (title == context.getString(R.string.coordinates_BNG_abbreviation) || title == "") R.string.coordinates_britishnationalgrid
                else if (title == context.getString(R.string.coordinates_swissgrid_abbreviation)) R.string.coordinates_swissnationalgrid
                else if (title == context.getString(R.string.coordinates_IG_abbreviation) || title == "") R.string.coordinates_irishgrid
                else R.string.coordinates
            } else if (type.equals("british", false)) R.string.coordinates_britishnationalgrid
            else if (type.equals("swiss", false)) R.string.coordinates_swissnationalgrid
            else if (type.equals("osigrid", false)) R.string.coordinates_irishnationalgrid
            else R.string.coordinates

        return context.getString(resId)
    }

    fun splitCoordinate(coordinate: String): List<String> = coordinate
        .replace("", "")
        .replace("", "")
        .split(*charArrayOf())

    /**
     * Keeps the given text as the first line and adds one "title value" line for each grid item
     * that converts. Example: with only a Swiss result, "A" becomes "A\n<title> <value>".
     */
    fun appendLocationItems(context: Context, coordinatesString: String, location: Location): String {
        val stringBuilder = StringBuilder(coordinatesString)

        val britishItem = location.toBritishGridItem(context)
        if (britishItem != null) stringBuilder.append("\n").append(britishItem.title).append(" ").append(britishItem.value)

        val swissItem = location.toSwissGridItem(context)
        if (swissItem != null) stringBuilder.append("\n").append(swissItem.title).append(" ").append(swissItem.value)

        val osItem = location.toOsGridItem(context)
        if (osItem != null) stringBuilder.append("\n").append(osItem.title).append(" ").append(osItem.value)

        return stringBuilder.toString()
    }

    /**
     * Grid items come first, followed by the given items in their order. A null list adds nothing,
     * null entries inside it are kept, and the British conversion of the ApiLocation takes no
     * context.
     */
    fun buildCoordinateItems(
        context: Context, coordinateItems: List<CoordinatesItem?>?, point: ApiLocation
    ): List<CoordinatesItem?> = mutableListOf<CoordinatesItem?>().apply {
        val britishItem = point.toBritishGridItem()
        if (britishItem != null) add(britishItem)

        val swissItem = point.toSwissGridItem(context)
        if (swissItem != null) add(swissItem)

        val osItem = point.toOsGridItem(context)
        if (osItem != null) add(osItem)

        coordinateItems?.let { addAll(it) }
    }
}
