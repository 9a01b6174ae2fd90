/*
 * Shows a weather forecast for the object whose id arrives in the "ooi_id" argument: a
 * current-conditions block, three graphs and one row per forecast day. onCreate reads the
 * arguments and builds the view model and formatters, onCreateView looks up and caches the views,
 * and onActivityCreated starts observing the forecast, so bindForecast depends on all three having
 * run. Each non-null forecast the observer receives goes through bindForecast, while a null one
 * switches the loading view to its error state. Swipe-to-refresh and the reload button hand work
 * back to the view model, and tapping a day row opens a per-day fragment for that row's index.
 */
package app.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action2.WeatherIcons
import app.binding.LayoutHolder
import androidx.core.content.ContextCompat
import app.display.DensityInfo
import app.display.DimensionUtils
import app.display.HtmlUtils
import app.duration.NumberFormatter
import app.duration.ResourceTextBuilder
import app.units.format.AltitudeFormatter
import app.units.format.DateFormatter
import app.units.format.DurationFormatter
import app.units.format.FormatterFactory
import app.units.format.PercentFormatter
import app.units.format.SpeedFormatter
import app.units.format.TemperatureFormatter
import app.viewmodel.WeatherViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView

class WeatherModuleFragment : MapContainerFragment() {
	/**
	 * View references are all nullable because they are only filled in onCreateView; every use
	 * goes through a safe call, so a missing id in the layout just skips that update.
	 */
	private var currentContainer: ConstraintLayout? = null
	private var dayContainer: LinearLayout? = null
	private var currentIcon: ImageView? = null
	private var currentTemperature: TextView? = null
	private var swipeRefreshLayout: SwipeRefreshLayout? = null
	private var loadingStateView: LoadingStateView? = null

	private var temperatureGraph: TemperatureWeatherGraph? = null
	private var precipitationGraph: PrecipitationWeatherGraph? = null
	private var sunshineGraph: SunshineWeatherGraph? = null

	private var snowfallHint: LinearLayout? = null
	private var rainfallHint: LinearLayout? = null

	private var snowfallUnitText: TextView? = null
	private var rainfallUnitText: TextView? = null

	private var precipitationHintText: AppCompatTextView? = null

	private var windText: TextView? = null
	private var precipitationText: TextView? = null
	private var cloudCoverText: TextView? = null

	private var windDirectionIcon: ImageView? = null
	private var precipitationIcon: ImageView? = null
	/**
	 * Holds whatever drawable the layout gave the precipitation icon, so the rain branch of
	 * bindForecast can put it back after the snowflake was shown.
	 */
	private var defaultPrecipitationIcon: Drawable? = null

	/**
	 * Assigned in onCreate from one FormatterFactory; reading any of these before onCreate has run
	 * throws UninitializedPropertyAccessException.
	 */
	private lateinit var altitudeFormatter: AltitudeFormatter
	private lateinit var temperatureFormatter: TemperatureFormatter
	private lateinit var dateFormatter: DateFormatter
	private lateinit var timeFormatter: DurationFormatter
	private lateinit var percentFormatter: PercentFormatter
	private lateinit var speedFormatter: SpeedFormatter

	/**
	 * Read from a boolean resource in onCreate and used only to choose which side of a day's
	 * precipitation text gets the snowflake.
	 */
	private var isRightToLeft: Boolean = false

	private lateinit var viewModel: WeatherViewModel

	/**
	 * Kept after inflation so bindForecast can look up the tour start point text later.
	 */
	private var rootView: View? = null

	private var ooiId: String? = null
	/**
	 * Only TOUR changes behaviour here: it enables the start point altitude line; the type is also
	 * handed on to the day fragment.
	 */
	private var ooiType = OoiType.OTHER

	/**
	 * Resolved from resources in onCreate and passed unchanged to every WeatherIcons.bindIcon
	 * call.
	 */
	private var unitSystem = DensityInfo.DEFAULT

	/**
	 * Fills every cached view from one forecast; it can run more than once for the same view tree,
	 * so it overwrites every field it touches and rebuilds the day rows from scratch.
	 */
	fun bindForecast(weatherForecast: WeatherForecast) {
		WeatherIcons.bindIcon(
			requireContext(),
			currentIcon,
			weatherForecast.iconBaseUrl,
			weatherForecast.current,
			WeatherIcons.IconSize.LARGE,
			unitSystem
		)

		// The high value is truncated toward zero before formatting, so 21.8 shows as 21 and -0.6
		// shows as 0.
		currentTemperature?.text = temperatureFormatter.setTemperature(weatherForecast.current.temperature.high.toInt())
			.format()
		temperatureGraph?.setData(weatherForecast)
		precipitationGraph?.setData(weatherForecast)
		sunshineGraph?.setData(weatherForecast)
		precipitationHintText?.text = HtmlUtils.fromHtml(getString(R.string.weather_precipitation_probability))
		snowfallUnitText?.text = altitudeFormatter.formatSnowUnit()
		rainfallUnitText?.text = altitudeFormatter.formatRainfallUnit()

		// Snow is shown when any snow is forecast, or when nothing at all falls and the truncated
		// high is below zero. For example snow 0, rain 0, high -3.4 gives -3 and the snowflake;
		// high -0.5 gives 0 and the rain branch.
		if (weatherForecast.current.precipitation.snow > 0 || (weatherForecast.current.precipitation.snow == 0.0 && weatherForecast.current.precipitation.rain == 0.0 && weatherForecast.current.temperature.high.toInt() < 0)) {
			// The low_to_high string receives the probability as its first value and the snow
			// amount as its second.
			precipitationText?.text = ResourceTextBuilder.createWithResource(requireContext(), R.string.low_to_high)
				.withFirst(percentFormatter.setPercentage(weatherForecast.current.precipitation.probability).format())
				.withSecond(altitudeFormatter.formatSnow(weatherForecast.current.precipitation.snow)).getText()

			val icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_snowflake_alt75)

			precipitationIcon?.setImageDrawable(
				icon
			)
		} else {
			// Same two-value string as the snow branch, but with the rain amount, and the layout's
			// own icon is restored.
			precipitationText?.text = ResourceTextBuilder.createWithResource(requireContext(), R.string.low_to_high)
				.withFirst(percentFormatter.setPercentage(weatherForecast.current.precipitation.probability).format())
				.withSecond(altitudeFormatter.formatRainfall(weatherForecast.current.precipitation.rain)).getText()

			precipitationIcon?.setImageDrawable(defaultPrecipitationIcon)
		}

		cloudCoverText?.text = percentFormatter.setPercentage(weatherForecast.current.clouds.coverage).format()

		// The raw wind speed is treated as kilometres per hour; the same withDigits(0, 0) format
		// is reused for the sun hours of each day.
		windText?.text = speedFormatter.setSpeedKilometersPerHour(weatherForecast.current.wind.speed)
			.formatWith(NumberFormatter.withDigits(0, 0))

		// Each of the eight compass directions maps to the arrow drawable named for it, e.g. NORTH
		// to the up arrow and SOUTH_WEST to the down-left one; a null direction falls back to a
		// plain wind icon.
		var icon: Drawable? = when (weatherForecast.current.wind.direction) {
			Exposition.NORTH -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up75)
			Exposition.NORTH_EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up_right75)
			Exposition.EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_right75)
			Exposition.SOUTH_EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down_right75)
			Exposition.SOUTH -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down75)
			Exposition.SOUTH_WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down_left75)
			Exposition.WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_left75)
			Exposition.NORTH_WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up_left75)
			null -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_wind75)
		}

		windDirectionIcon?.setImageDrawable(icon)


		// The altitude line is only shown for tours with a real altitude; NaN marks an unknown
		// one, and in every other case the view is hidden so a previous binding cannot leave it
		// visible.
		if (!weatherForecast.point.altitude.isNaN() && ooiType == OoiType.TOUR) {
			val altitude = altitudeFormatter.format(weatherForecast.point.altitude)
			rootView?.findViewById<TextView?>(R.id.weather_module_tour_start_point)?.text =
				ResourceTextBuilder.createWithResource(requireContext(), R.string.weather_tourStartpoint)
					.withFirst(altitude).getText()
			rootView?.findViewById<TextView?>(R.id.weather_module_tour_start_point)?.visibility = VISIBLE
		} else {
			rootView?.findViewById<TextView?>(R.id.weather_module_tour_start_point)?.visibility = GONE
		}

		// Clearing first keeps a second bind, such as after a refresh, from stacking a new set of
		// rows under the old ones.
		dayContainer?.removeAllViews()
		// These flags collect, across all days, whether any day has snow or rain; they drive the
		// legend hints after the loop.
		var rainfall = false
		var snowfall = false
		weatherForecast.days.forEachIndexed { index, day ->
			if (day.forecast.precipitation.snow > 0) snowfall = true
			if (day.forecast.precipitation.rain > 0) rainfall = true
			// When a day's title equals its weekday, the formatted date is shown instead; any
			// other title, such as a relative day name, is kept as it is.
			val title = if (day.title == day.weekday) dateFormatter.parseDate(day.date).formatWithFlags(163858) else day.title

			// Each row is a fresh inflation, so a snowflake set on one day never carries over to
			// another day.
			val rowView = layoutInflater.inflate(R.layout.view_weather_day_row, null)

			val dayText = rowView.findViewById<TextView>(R.id.weather_module_day_text)
			val dayIcon = rowView.findViewById<ImageView>(R.id.weather_module_day_icon)
			val dayTemperature = rowView.findViewById<TextView>(R.id.weather_module_day_temperature)
			val dayPrecipitation = rowView.findViewById<TextView>(R.id.weather_module_day_precipitation)
			val daySunHours = rowView.findViewById<TextView>(R.id.weather_module_day_sun_hours)

			dayText.text = title

			WeatherIcons.bindIcon(
				requireContext(),
				dayIcon,
				weatherForecast.iconBaseUrl,
				day.forecast,
				WeatherIcons.IconSize.NORMAL,
				unitSystem
			)

			dayTemperature.text = WeatherIcons.formatTemperature(requireContext(), day.forecast.temperature, temperatureFormatter, true)

			// Unlike the current block, the day rule looks at probability rather than the rain
			// amount: a day with no snow, probability 0 and a high of -2 still gets the snowflake.
			if (day.forecast.precipitation.snow > 0 || (day.forecast.precipitation.probability == 0 && day.forecast.temperature.high.toInt() < 0)) {
				val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_snowflake_alt75)
				// The compound drawable slots are left, top, right, bottom, so right-to-left
				// layouts put the snowflake on the right, others on the left.
				if (isRightToLeft)
					dayPrecipitation.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
				else
					dayPrecipitation.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
			}

			dayPrecipitation.text = percentFormatter.setPercentage(day.forecast.precipitation.probability).format()

			daySunHours.text = timeFormatter.measureHours(day.forecast.main.hoursOfSun)
				.formatWith(NumberFormatter.withDigits(0, 0))

			// The captured index is this day's position in weatherForecast.days, which is what the
			// day fragment is opened with.
			rowView.setOnClickListener {
				onDayClicked(index, it)
			}

			// Weekend rows get a gray background; other rows keep the layout's default.
			if (day.isWeekend) {
				rowView.setBackgroundColor(
					ContextCompat.getColor(
						requireContext(),
						R.color.oa_gray_background
					)
				)
			}

			dayContainer?.addView(rowView)
		}

		// Both hints are made visible first and then at most one is hidden. With snow on some day
		// and no rain on any, the rainfall hint goes; with no snow on any day, the snowfall hint
		// goes whatever the rain.
		snowfallHint?.visibility = VISIBLE
		rainfallHint?.visibility = VISIBLE
		if (!snowfall) snowfallHint?.visibility = GONE
		else if (!rainfall) rainfallHint?.visibility = GONE
	}

	/**
	 * Does nothing when no id was passed in the arguments; otherwise the delegate opens the day
	 * fragment with the id, the type and the tapped index.
	 */
	private fun onDayClicked(dayIndex: Int, view: View) {
		ooiId?.let {
			delegate.showFragment(
				WeatherDayFragment2.newInstance(
					it,
					null,
					ooiType,
					dayIndex
				),
				null
			)
		}
	}

	/**
	 * Needs ooiId and viewModel from onCreate and the views from onCreateView. Without an id
	 * nothing is loaded and the loading view keeps whatever state it started in.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		ooiId?.let { id ->
			showLoadingState(LoadingStateView.State.BUSY)
			// Observed through lifecycleOwner, so the callback only runs while that owner is
			// active, and every later value the returned data delivers is bound again.
			viewModel.loadForecast(id).observe(lifecycleOwner) { weatherForecast ->
				if (null != weatherForecast) {
					showLoadingState(LoadingStateView.State.IDLE)
					bindForecast(weatherForecast)
				} else showLoadingState(LoadingStateView.State.ERRONEOUS)
			}
		}
	}

	/**
	 * Keeps the content container and the loading view in step: the content is visible only in the
	 * two idle states, and the pull-to-refresh spinner is stopped whatever the state.
	 */
	private fun showLoadingState(state: LoadingStateView.State) {
		loadingStateView?.setState(state)
		when (state) {
			LoadingStateView.State.IDLE, LoadingStateView.State.IDLE_MESSAGE -> swipeRefreshLayout?.visibility =
				VISIBLE

			LoadingStateView.State.BUSY, LoadingStateView.State.BUSY_MESSAGE -> swipeRefreshLayout?.visibility =
				GONE

			LoadingStateView.State.ERRONEOUS, LoadingStateView.State.ERRONEOUS_MESSAGE, LoadingStateView.State.ERRONEOUS_ICON -> swipeRefreshLayout?.visibility =
				GONE
		}

		// A refresh started by onRefresh therefore ends when the next state change comes through
		// here.
		swipeRefreshLayout?.isRefreshing = false
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The toolbar is set up from the inflated root before the other views are cached.
		isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)

		ooiId = arguments?.getString("ooi_id")
		// newInstance puts in whatever type the caller passed; without one the type stays OTHER.
		ooiType = arguments?.getSerializable("ooi_type") as OoiType? ?: OoiType.OTHER

		// Scoped to this fragment, so the same view model comes back after a configuration change.
		viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)

		unitSystem = DensityInfo.fromResources(resources)

		FormatterFactory.create(requireContext()).run {
			altitudeFormatter = createAltitudeFormatter()
			temperatureFormatter = createTemperatureFormatter()

			dateFormatter = createDateFormatter()
			timeFormatter = createDurationFormatter()

			percentFormatter = createPercentFormatter()
			speedFormatter = createSpeedFormatter()
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val holder = LayoutHolder.inflate(R.layout.fragment_weather_module, inflater, container)

		rootView = holder.view

		// Standard toolbar.
		setupToolbar(rootView?.findViewById<Toolbar?>(R.id.toolbar))

		rootView?.run {
			currentContainer = findViewById(R.id.weather_module_current_container)

			currentIcon = findViewById(R.id.weather_module_current_icon)
			currentTemperature = findViewById(R.id.weather_module_current_temperature)

			dayContainer = findViewById(R.id.weather_module_day_container)

			swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
			loadingStateView = findViewById(R.id.loading_state)

			temperatureGraph = findViewById(R.id.temperature_weather_graph)
			precipitationGraph = findViewById(R.id.precipitation_weather_graph)
			snowfallHint = findViewById(R.id.weather_precipitation_snowfall_hint)
			rainfallHint = findViewById(R.id.weather_precipitation_rainfall_hint)
			snowfallUnitText = findViewById(R.id.weather_precipitation_snowfall_unit)
			rainfallUnitText = findViewById(R.id.weather_precipitation_rainfall_unit)
			precipitationHintText = findViewById(R.id.weather_precipitation_hint)
			sunshineGraph = findViewById(R.id.sunshine_weather_graph)
			cloudCoverText = findViewById(R.id.text_cloud_cover)
			precipitationText = findViewById(R.id.text_precipitation)
			windText = findViewById(R.id.text_wind)

			precipitationIcon = findViewById(R.id.ic_precipitation)
			// Captured here, before bindForecast can replace the image, so it is the layout's
			// original drawable.
			defaultPrecipitationIcon = precipitationIcon?.drawable
			windDirectionIcon = findViewById(R.id.ic_wind_direction)
		}

		// The pull distance is 180 dp converted to pixels, so the gesture needs the same physical
		// drag on every screen density.
		swipeRefreshLayout?.setDistanceToTriggerSync(
			DimensionUtils.dpToPixelSize(
				requireContext(),
				180f
			)
		)
		swipeRefreshLayout?.setOnRefreshListener {
			onRefresh()
		}

		loadingStateView?.setOnReloadClickListener { onReloadClicked() }

		markInsetsDirty(holder.view)

		return holder.view
	}

	/**
	 * Turns the spinner on itself so it shows even when the call was not started by a swipe; it
	 * stays on until showLoadingState runs again.
	 */
	private fun onRefresh() {
		// Fires off another refresh.
		swipeRefreshLayout?.isRefreshing = true
		viewModel.refreshForecast()
	}

	/**
	 * Unlike a refresh, a reload hides the content behind the busy state while the view model
	 * works.
	 */
	private fun onReloadClicked() {
		showLoadingState(LoadingStateView.State.BUSY)
		viewModel.reloadForecast()
	}

	companion object {
		/**
		 * Packs the title resource, the id and the type into the arguments bundle that onCreate
		 * reads; the title id is not read in this class.
		 */
		fun newInstance(
			ooiId: String, ooiType: OoiType?
		): WeatherModuleFragment {
			return WeatherModuleFragment().apply {
				arguments = Bundle().apply {
					putInt("module_title_id", R.string.weather_10dayPreview)
					putString("ooi_id", ooiId)
					putSerializable("ooi_type", ooiType)
				}
			}
		}
	}
}
