package app.fragments

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.ViewModelProvider
import app.coordinates.CoordinateEntryRow
import app.coordinates.CoordinateInputView
import app.coordinates.OsGridCoordinateView
import app.coordinates.SwissGridCoordinateView
import app.coordinates.UtmCoordinateView
import app.coordinates.What3WordsCoordinateView
import app.action2.CoordinatesFragment
import app.extensions.toApiLocation
import app.menu.Navigator
import app.viewmodel.CoordinateConverterViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.showcase.framework.MapContainerFragment
import org.locationtech.proj4j.ProjCoordinate

/**
 * Entering a coordinate in one of several grids (degrees, UTM, Swiss grid, OS grid, what3words).
 * The entered point is then shown with its coordinates ([Mode.SHOW_ON_MAP]) or starts the route
 * planner there ([Mode.TOUR_PLANNER_SEGMENT]).
 */
class CoordinatePickerFragment : MapContainerFragment(), CoordinateEntryRow.ConversionListener {

    enum class Mode { SHOW_ON_MAP, TOUR_PLANNER_SEGMENT }

    private lateinit var viewModel: CoordinateConverterViewModel
    private var point: ApiLocation? = null
    private var doneButton: Button? = null
    private var awaitingPoint = false
    private var entryRows: List<CoordinateEntryRow> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[CoordinateConverterViewModel::class.java]
        point = arguments?.getParcelable<Location>(ARG_LOCATION)?.toApiLocation()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        entryRows = listOf(CoordinateInputView(context), UtmCoordinateView(context), SwissGridCoordinateView(context),
            OsGridCoordinateView(context), What3WordsCoordinateView(context))
        entryRows.forEach { row ->
            row.setConversionListener(this)
            rows.addView(row)
        }
        doneButton = Button(context).apply {
            setText(if (mode() == Mode.SHOW_ON_MAP) R.string.details else R.string.start)
            setOnClickListener { onDone() }
        }
        rows.addView(doneButton)
        updateDoneButton()
        viewModel.getPoint().observe(viewLifecycleOwner) { location -> location?.let { onPoint(it) } }
        return ScrollView(context).apply { addView(rows) }
    }

    private fun mode(): Mode = arguments?.getString(ARG_MODE)?.let { Mode.valueOf(it) } ?: Mode.SHOW_ON_MAP

    private fun onPoint(location: ApiLocation) {
        point = location
        updateDoneButton()
        if (awaitingPoint) {
            awaitingPoint = false
            proceed(location)
        }
    }

    private fun updateDoneButton() {
        doneButton?.isEnabled = point != null || entryRows.any { it.hasCoordinateText() }
    }

    private fun onDone() {
        // A coordinate typed into a row stands for the point: the row publishes it (onCoordinateProjected, or the
        // what3words lookup), and shows its error instead when it does not parse.
        awaitingPoint = false
        val row = entryRows.firstOrNull { it.hasCoordinateText() }
        row?.let { point = null; it.publishCoordinate() }
        val location = point ?: run { awaitingPoint = row != null; return }
        proceed(location)
    }

    private fun proceed(location: ApiLocation) {
        when (mode()) {
            // The coordinates page shows the grids it is handed; the server converts the point into them.
            Mode.SHOW_ON_MAP -> oa.platformData().convertCoordinate(location).async { items ->
                if (isAdded) Navigator.openFragment(this, CoordinatesFragment.newInstance(location, null, null, items))
            }
            Mode.TOUR_PLANNER_SEGMENT -> Navigator.openRoutePlanner(this, location, null)
        }
    }

    override fun onCoordinateW3W(coordinateW3W: String) {
        viewModel.suggestCoordinate(coordinateW3W)
    }

    /** Projected coordinates are WGS 84, x the longitude and y the latitude. */
    override fun onCoordinateProjected(projCoordinate: ProjCoordinate) {
        val location = ApiLocation(projCoordinate.y, projCoordinate.x)
        onPoint(location)
        viewModel.convertPoint(location)
    }

    override fun onCoordinateEnabled(type: String, enable: Boolean) = updateDoneButton()

    override fun onTypeFocused(focusedType: String) {}

    override fun onTypeUnfocused(unFocusedType: String) {}

    companion object {
        private const val ARG_MODE = "coordinate_picker_mode"
        private const val ARG_LOCATION = "coordinate_picker_location"

        /** [location] is the starting point, used until another coordinate is entered. */
        @JvmStatic
        fun newInstance(mode: Mode, location: Location?) = CoordinatePickerFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_MODE, mode.name)
                putParcelable(ARG_LOCATION, location)
            }
        }
    }
}
