/*
 * Backs a coordinate conversion screen through three independent flows, each publishing to its own
 * LiveData. suggestCoordinate searches a text as a coordinate and publishes the matched point.
 * convertPoint asks the platform API to convert a location and publishes its W3W value.
 * formatCoordinates turns a formatter into label/text pairs in an order the caller gives.
 * getCoordinateGrids lazily loads the grid names. onCleared unregisters the grid source and
 * cancels the client.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.duration.CoordinateSystem
import app.live.BroadcastLiveData
import app.units.format.CoordinateFormatter
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.platformdata.CoordinateGrid
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.Suggestion

class CoordinateConverterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Private client used for search and conversion so that onCleared can cancel its pending
     * requests. The grid source uses its own oax instead.
     */
    private val client = OAX(application)

    private var coordinateGrids: BroadcastLiveData<List<String>>? = null

    /**
     * Fallback grid names published when loading grids returns null. formatCoordinates has no
     * branch for the W3W entry, so that entry never appears in its output.
     */
    private val formats = arrayOf(
        CoordinatesItem.Type.DD.mRawValue,
        CoordinatesItem.Type.DMS.mRawValue,
        CoordinatesItem.Type.UTM.mRawValue,
        "british",
        "osigrid",
        "swiss",
        CoordinatesItem.Type.W3W.mRawValue
    )

    /**
     * Each mutable holder is exposed only through the read-only LiveData paired with it, and those
     * are handed out by the getters at the end of the class.
     */
    private val mutableW3w = MutableLiveData<String>()
    private val w3w = mutableW3w as LiveData<String>

    private val mutablePoint = MutableLiveData<ApiLocation?>()
    private val point = mutablePoint as LiveData<ApiLocation?>

    /**
     * Starts as null, so observers see null until formatCoordinates has run.
     */
    private val mutableFormatted = MutableLiveData<List<Pair<String, String?>>?>(null)
    private val formatted = mutableFormatted as LiveData<List<Pair<String, String?>>?>

    override fun onCleared() {
        super.onCleared()
        coordinateGrids?.unregister()
        client.cancel()
    }

    /**
     * Asks for a single coordinate-type suggestion. onSuggestionsLoaded uses only the first
     * result.
     */
    fun suggestCoordinate(coordinateW3W: String) {
        val query = SuggestQuery.builder()
            .query(coordinateW3W)
            .type(Suggestion.Type.COORDINATE)
            .count(1)
            .build()

        client.search().suggest(query).async { suggestions ->
            onSuggestionsLoaded(suggestions)
        }
    }

    /**
     * Keeps the input order and adds one pair (type, text or null) for each recognized type,
     * dropping unknown ones. For example, ["swiss", "foo", "british"] gives two pairs, swiss
     * first. An empty order or a null formatter publishes null. An order with no recognized types
     * publishes an empty list.
     */
    fun formatCoordinates(coordinatesListOrder: List<String>, formatter: CoordinateFormatter?) {
        if (coordinatesListOrder.isEmpty() || formatter == null) {
            mutableFormatted.value = null
            return
        }

        val list = mutableListOf<Pair<String, String?>>()
        for (type in coordinatesListOrder) {
            if (type == CoordinatesItem.Type.DD.mRawValue) {
                // The decimal case goes through formatDefaultDisplay and then format. If the
                // format or its display string is null, the text is null.
                val format = formatter?.setCoordinateFormat(CoordinateSystem.DECIMAL)
                val formatString = format?.formatDefaultDisplay()
                val stringFormat = if (format != null && formatString != null) {
                    formatString.format()
                } else {
                    null
                }
                list.add(type to stringFormat)
            } else if (type == CoordinatesItem.Type.DMS.mRawValue) {
                val format = formatter?.setCoordinateFormat(CoordinateSystem.GEOGRAPHIC)
                list.add(type to format?.formatDefault())
            } else if (type == CoordinatesItem.Type.UTM.mRawValue) {
                val format = formatter?.setCoordinateFormat(CoordinateSystem.UTM)
                list.add(type to format?.formatDefault())
            } else if (type == "british") {
                val format = formatter?.setCoordinateFormat(CoordinateSystem.BRITISH_GRID)
                list.add(type to format?.formatDefault())
            } else if (type == "osigrid") {
                val format = formatter?.setCoordinateFormat(CoordinateSystem.IRISH_GRID)
                list.add(type to format?.formatDefault())
            } else if (type == "swiss") {
                val format = formatter?.setCoordinateFormat(CoordinateSystem.SWISS_LV95)
                list.add(type to format?.formatDefault())
            }
        }
        mutableFormatted.setValue(list)
    }

    /**
     * The result is handled by onW3wConverted on the async callback.
     */
    fun convertPoint(point: ApiLocation) {
        client.platformData().convertCoordinate(point).async {
            onW3wConverted(it)
        }
    }

    fun getCoordinateGrids(): LiveData<List<String>> {
        // Later calls reuse the first source instead of loading the grids again.
        if (coordinateGrids != null) return coordinateGrids!!

        val liveData: BroadcastLiveData<List<String>> = object : BroadcastLiveData<List<String>>(getApplication()) {
            override fun refreshData() {
                oax.platformData().loadCoordinateGrids().async { grids ->
                    val gridsCollection = if (grids != null) {
                        grids.map(CoordinateGrid::getName)
                    } else {
                        formats.toList()
                    }
                    setValue(gridsCollection)
                }
            }
        }
        coordinateGrids = liveData
        liveData.register()

        return liveData
    }

    /**
     * A null result clears the W3W value. A result with no W3W item leaves the previous value in
     * place.
     */
    private fun onW3wConverted(convertedResult: List<CoordinatesItem>?) {
        if (convertedResult == null) {
            mutableW3w.value = null
            return
        }

        val w3w = convertedResult.find { it.type == CoordinatesItem.Type.W3W }
        if (w3w != null) {
            mutableW3w.value = w3w.value
        }
    }

    /**
     * A null or empty result clears the point. A first suggestion that is not a valid
     * CoordinateSuggestion leaves the previous point in place.
     */
    private fun onSuggestionsLoaded(suggestions: List<Suggestion>?) {
        if (suggestions.isNullOrEmpty()) {
            mutablePoint.value = null
        } else {
            val suggestion = suggestions.first() as? CoordinateSuggestion
            if (suggestion != null && suggestion.isValid) {
                mutablePoint.value = suggestion.point
            }
        }
    }

    fun getPoint() = point

    fun getW3w() = w3w

    fun getFormatted() = formatted
}
