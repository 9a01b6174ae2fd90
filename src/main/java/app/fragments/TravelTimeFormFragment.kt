/*
 * Collects the inputs for a travel time search and opens TravelTimeFragment with them. The inputs
 * are a start location, a date, a time, and whether that time is a departure or an arrival. The
 * destination snippet and module title come from the arguments. All chosen values live in
 * TravelTimeViewModel, so onCreateView refills the fields from it after recreation. The date and
 * time pickers report back through the listener interfaces, which update the view model and then
 * redraw the fields. A location arrives either from the RegionPickerFragment, pushed onto the
 * child back stack, or as a fragment result. Both paths end in applySuggestion, which pops the
 * picker and enables the button once a location exists.
 */
package app.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.location.LocationUtils
import app.text.toFormattedText
import app.units.format.FormatterFactory
import app.viewmodel.SuggestViewModel
import app.viewmodel.TravelTimeViewModel
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.routing.TravelTimeSearchMode
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.StandardButton
import dialog.DatePickerFragment
import dialog.TimePickerFragment
import app.extensions.canExecuteTransaction
import app.extensions.getPoint
import app.extensions.getLocalizedName
import app.extensions.parseSearchMode
import app.extensions.toApiLocation
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Displays the travel time form.
 */
class TravelTimeFormFragment :
        MapContainerFragment(),
    RegionPickerFragment.Listener,
    DatePickerFragment.DateChangeListener,
    TimePickerFragment.TimeSetListener {
    private var viewModel: TravelTimeViewModel? = null

    private var fromEditText: TextInputEditText? = null
    private var dateEditText: TextInputEditText? = null
    private var timeEditText: TextInputEditText? = null
    private var travelTimeButton: StandardButton? = null
    private var optionsLayout: TextInputLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the chosen values outlive view recreation.
        viewModel = ViewModelProvider(this).get(TravelTimeViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A result under this key is expected to carry an ApiLocation at "location". It is handled
        // like a picked coordinate.
        parentFragmentManager.setFragmentResultListener(
                "selected_location_for_segment",
                lifecycleOwner
        ) { requestKey: String, bundle: Bundle -> onLocationBundleReceived(requestKey, bundle) }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val holder =
                LayoutHolder.inflate(R.layout.fragment_traveltime_form, inflater, container)
        setupToolbar(holder.findView(R.id.toolbar))

        fromEditText = holder.findView(R.id.traveltime_from_edit_text)
        dateEditText = holder.findView(R.id.traveltime_date_edit_text)
        timeEditText = holder.findView(R.id.traveltime_time_edit_text)

        optionsLayout = holder.findView(R.id.options_layout)
        travelTimeButton = holder.findView(R.id.button_get_traveltime)

        // The text watcher is attached only later, so this default text does not write a search
        // mode into the view model.
        optionsLayout?.editText?.setText(R.string.departure)

        // Offer "time of departure"/"time of arrival".
        val searchModes = listOf(
                TravelTimeSearchMode.DEPARTURE.getLocalizedName(requireContext()),
                TravelTimeSearchMode.ARRIVAL.getLocalizedName(requireContext())
        )

        val suggestionAdapter = ArrayAdapter(
            requireContext(),
            R.layout.overflow_menu_list_item,
            searchModes
        )

        (optionsLayout?.editText as? AutoCompleteTextView)?.setAdapter(suggestionAdapter)

        optionsLayout?.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // A parse that returns null, such as for text that is neither option, stores
                // DEPARTURE.
                viewModel?.searchMode = (
                    TravelTimeSearchMode.ARRIVAL.parseSearchMode(
                        requireContext(),
                        text.toString()
                    ) ?: TravelTimeSearchMode.DEPARTURE
                )
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        updateDateTimeFields()

        fromEditText?.setOnClickListener { this.onFromFieldClicked(it) }
        // The filter holds the title of the last applied suggestion, so the from field shows it
        // again after recreation.
        viewModel?.filter?.let { filter ->
            fromEditText?.setText(filter)
        }

        dateEditText?.setOnClickListener { this.onDateFieldClicked(it) }
        timeEditText?.setOnClickListener { this.onTimeFieldClicked(it) }
        // A missing view model counts as no location, keeping the button disabled.
        travelTimeButton?.isEnabled = viewModel?.hasLocation ?: false
        travelTimeButton?.setOnClickListener { this.onGetTravelTimeClicked(it) }

        markInsetsDirty(view)

        return holder.view
    }

    // region Click handlers

    fun onGetTravelTimeClicked(view: View?) {
        // The button is already disabled without a location; this guard also covers clicks that
        // reach it anyway.
        if (viewModel?.hasLocation != true) {
            return
        }

        // Each required value returns silently when missing, so a click can do nothing without
        // feedback.
        val ooiSnippet = BundleUtils.getOoiSnippet(arguments, "ooi_snippet") ?: return
        val location = viewModel?.location ?: return
        val filter = viewModel?.filter ?: return
        val departureTime = viewModel?.departureTimeResult ?: return
        val searchMode = viewModel?.searchMode ?: return
        delegate.openFragmentWithTransitions(
                TravelTimeFragment.newInstance(
                        location,
                        filter,
                        departureTime,
                        searchMode,
                        ooiSnippet,
                        arguments?.getString("module_title") ?: ""
                ),
                null
        )
    }

    fun onFromFieldClicked(view: View?) {
        showSuggestPicker()
    }

    fun onDateFieldClicked(view: View?) {
        showDatePicker()
    }

    fun onTimeFieldClicked(view: View?) {
        showTimePicker()
    }

    // endregion

    // region Dialogs and pickers

    private fun showDatePicker() {
        // The picker opens on now and allows 14 days either side. That is 14 × 86,400,000 =
        // 1,209,600,000 ms before and after the current time.
        val currentDate = System.currentTimeMillis()
        showDialog(
                DatePickerFragment.newInstanceWithRange(
                        currentDate,
                        System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14),
                        System.currentTimeMillis() + TimeUnit.DAYS.toMillis(14)
                ),
                "date_picker_fragment"
        )
    }

    private fun showSuggestPicker() {
        // Starts from every Suggestion.Type and removes eight of them, so only the remaining types
        // are requested.
        val allowedTypes = Suggestion.Type.values().toMutableSet()
        allowedTypes.remove(Suggestion.Type.TOUR)
        allowedTypes.remove(Suggestion.Type.SEARCH)
        allowedTypes.remove(Suggestion.Type.REGION)
        allowedTypes.remove(Suggestion.Type.POI)
        allowedTypes.remove(Suggestion.Type.LODGING)
        allowedTypes.remove(Suggestion.Type.GASTRONOMY)
        allowedTypes.remove(Suggestion.Type.HUT)
        allowedTypes.remove(Suggestion.Type.SKIRESORT)

        val lastKnownLocation = LocationUtils.getLastKnownLocation(context)?.toApiLocation()
        val query =
                SuggestQuery.builder().types(allowedTypes)
        var location = lastKnownLocation

        // No user location? Use the map center
        if (location?.isValid != true) {
            // If the lambda has not set center by the time withMapInteraction returns, location
            // stays null.
            var center: ApiLocation? = null
            withMapInteraction { view ->
                center = view.visibleBounds.getCenter()
            }
            location = center
        }
        // Without a valid location, the query is built without a position.
        if (location?.isValid == true) {
            query.location(location.latitude, location.longitude)
        }

        // The back-stack entry is what applySuggestion pops to close the picker after a choice.
        childFragmentManager.beginTransaction()
                .replace(
                        R.id.fragment_container_sub_module,
                        RegionPickerFragment.newInstance(
                                listOf(
                                        SuggestViewModel.SuggestSource.API,
                                        SuggestViewModel.SuggestSource.RECENT,
                                        SuggestViewModel.SuggestSource.DIRECT_TEXT,
                                        SuggestViewModel.SuggestSource.COORDINATE_PICKER,
                                        SuggestViewModel.SuggestSource.INITIAL_FALLBACK_INCLUDING_USER_LOCATION
                                ),
                                query.build(),
                                getString(R.string.search_placeholder)
                        ),
                        "suggest_picker_fragment"
                )
                .addToBackStack("suggest_picker_fragment")
                .commit()
    }

    private fun showTimePicker() {
        // Preselects the current hour and minute, not the stored departure time.
        showDialog(
                TimePickerFragment.newInstance(
                        Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                        Calendar.getInstance().get(Calendar.MINUTE),
                        true
                ),
                "time_picker_fragment"
        )
    }

    // endregion

    private fun updateDateTimeFields() {
        viewModel?.departureTimeResult?.let {
            val time = it.timeInMillis
            // For example, a departure at 14:05 local time shows as "14:05".
            val dateText = SimpleDateFormat("HH:mm", Locale.getDefault()).format(time)
            timeEditText?.setText(dateText)

            dateEditText?.let { dateField ->
                val factory = FormatterFactory.create(requireContext())
                val dateTimeFormatter = factory.createDateFormatter()
                val formattedDate = dateTimeFormatter.dateFromMillis(time)
                dateField.setText(formattedDate.formatWithFlags(16))
            }
        }
    }

    private fun onLocationBundleReceived(requestKey: String, bundle: Bundle) {
        // An invalid or missing location is ignored, leaving the form unchanged.
        val extra = BundleUtils.getApiLocation(bundle, "location")
        if (extra?.isValid == true) {
            // The raw coordinates become the title, for example "47.5, 11.2", which then shows in
            // the from field and is stored as the filter.
            val title = "${extra.latitude}, ${extra.longitude}"
            val suggestion = CoordinateSuggestion.builder().point(extra).title(title).build()
            applySuggestion(suggestion)
        }
    }

    // region Interface callbacks

    override fun onTimeSelected(fragment: TimePickerFragment, hourOfDay: Int, minute: Int) {
        viewModel?.setDepartureTime(hourOfDay, minute)
        updateDateTimeFields()
    }

    override fun onDateChanged(fragment: DatePickerFragment?, newDate: Long) {
        // The picked date in milliseconds is wrapped in a Calendar for the view model.
        viewModel?.setDepartureDate(Calendar.getInstance().apply {
            timeInMillis = newDate
        })
        updateDateTimeFields()
    }

    override fun onLocationSelected(fragment: RegionPickerFragment?, locationSuggestion: LocationSuggestion?) {
        applySuggestion(locationSuggestion)
    }

    override fun onOoiSelected(fragment: RegionPickerFragment?, suggestion: OoiSuggestion?) {
        applySuggestion(suggestion)
    }

    override fun onCoordinateSelected(fragment: RegionPickerFragment?, coordinateSuggestion: CoordinateSuggestion?) {
        applySuggestion(coordinateSuggestion)
    }

    // endregion

    private fun applySuggestion(suggestion: Suggestion?) {
        // When transactions cannot run, the suggestion is dropped entirely, including its
        // location.
        if (!this.canExecuteTransaction()) {
            return
        }
        // Pops synchronously so the picker is gone before the fields update.
        childFragmentManager.popBackStackImmediate()
        fromEditText?.setText(suggestion?.title)
        viewModel?.location = (suggestion?.getPoint())
        viewModel?.filter = (suggestion?.title)
        // Here a missing view model falls back to true, unlike the false default in onCreateView.
        travelTimeButton?.isEnabled = viewModel?.hasLocation ?: true
    }

    companion object {
        @JvmStatic
        fun newInstance(
                destination: OoiSnippet,
                title: String
        ) = TravelTimeFormFragment().apply {
            // onGetTravelTimeClicked reads both entries back; a missing snippet makes that click
            // do nothing.
            arguments = Bundle().apply {
                putString("module_title", title)
                BundleUtils.put(this, "ooi_snippet", destination)
            }
        }
    }
}
