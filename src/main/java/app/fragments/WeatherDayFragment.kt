/*
 * Shows the forecast for one day of a point of interest, chosen by index, inside a pull-to-refresh
 * page with a loading-state view. onCreate reads the ooi id, type and day index from the arguments
 * and builds the unit formatters and the WeatherViewModel. onCreateView inflates the layout and
 * caches its views, and onActivityCreated observes the forecast and calls bindDay for each
 * non-null value. bindDay fills the graphs, the header, the danger notices and one inflated row
 * per period, and hands up to three titled periods to bindPeriodSummary for the top summary slots.
 * setLoadingState keeps the refresh layout and the loading view in step, and the Factory companion
 * builds the argument bundle that onCreate expects.
 */
package app.fragments

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.action2.WeatherIcons
import app.binding.LayoutHolder
import androidx.core.content.ContextCompat
import app.display.DensityInfo
import app.display.DimensionUtils
import app.display.HtmlUtils
import app.duration.DateTimeText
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
import com.zendelix.sdk.objects.weather.Importance
import com.zendelix.sdk.objects.weather.Period
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import java.util.TimeZone

/**
 * Relies on the call order onCreate, onCreateView, onActivityCreated: the formatters, view model
 * and day index set in onCreate and the views cached in onCreateView must exist before bindDay
 * runs.
 */
class WeatherDayFragment : BaseFragment() {

    /**
     * This view and the graph and hint views below are cached from the inflated layout in
     * onCreateView and stay null if no view is found, so every use goes through a safe call.
     */
    internal var temperatureGraph: TemperatureWeatherGraph? = null

    internal var precipitationGraph: PrecipitationWeatherGraph? = null

    internal var sunshineGraph: SunshineWeatherGraph? = null

    internal var temperatureDivider: AppCompatTextView? = null

    internal var temperatureUnderneathZero: AppCompatTextView? = null

    internal var iconTemperatureUnderneathZero: AppCompatImageView? = null

    internal var weatherGraphs: LinearLayout? = null

    internal var snowfallHint: LinearLayout? = null

    internal var rainfallHint: LinearLayout? = null

    internal var snowfallUnit: TextView? = null

    internal var rainfallUnit: TextView? = null

    internal var precipitationHint: AppCompatTextView? = null

    /**
     * Read from a boolean resource in onCreate; decides on which side of a row's text views the
     * wind and snowflake drawables are placed.
     */
    private var isRightToLeft: Boolean = false

    lateinit var viewModel: WeatherViewModel

    /**
     * All six formatters are built together in onCreate from one FormatterFactory created with the
     * context, so reading any of them before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var temperatureFormatter: TemperatureFormatter
    lateinit var speedFormatter: SpeedFormatter
    lateinit var altitudeFormatter: AltitudeFormatter
    lateinit var dateFormatter: DateFormatter
    lateinit var timeFormatter: DurationFormatter
    lateinit var percentFormatter: PercentFormatter

    private var ooiId: String? = null
    private var ooiType: OoiType = OoiType.OTHER
    /**
     * -1 marks a missing day and onCreate rejects it; after onCreate this is the index into the
     * forecast's days that bindDay reads.
     */
    private var dayIndex: Int = -1

    /**
     * Replaced in onCreate with values taken from the resources and passed to every icon binding.
     */
    private var densityInfo: DensityInfo = DensityInfo.DEFAULT

    /**
     * Kept so bindDay can look up the header, danger, tour and summary views by id on every bind.
     */
    private var rootView: View? = null

    private var currentDateView: TextView? = null
    private var dayContainer: LinearLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Views are looked up only when inflation yields a view; otherwise all cached references
        // stay null and later code skips them through safe calls.
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_weather_day_page, inflater, container)
        val view = layoutHolder.view
        rootView = view
        if (view != null) {
            currentDateView = view.findViewById(R.id.weather_current_date)
            dayContainer = view.findViewById(R.id.weather_module_day_container)
            swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
            loadingStateView = view.findViewById(R.id.loading_state)
            temperatureGraph = view.findViewById(R.id.temperature_weather_graph)
            temperatureDivider = view.findViewById(R.id.temperature_divider)
            temperatureUnderneathZero = view.findViewById(R.id.temperature_underneath_zero)
            iconTemperatureUnderneathZero = view.findViewById(R.id.icon_temperature_underneath_zero)
            weatherGraphs = view.findViewById(R.id.weather_graphs)
            precipitationGraph = view.findViewById(R.id.precipitation_weather_graph)
            snowfallHint = view.findViewById(R.id.weather_precipitation_snowfall_hint)
            rainfallHint = view.findViewById(R.id.weather_precipitation_rainfall_hint)
            snowfallUnit = view.findViewById(R.id.weather_precipitation_snowfall_unit)
            rainfallUnit = view.findViewById(R.id.weather_precipitation_rainfall_unit)
            precipitationHint = view.findViewById(R.id.weather_precipitation_hint)
            sunshineGraph = view.findViewById(R.id.sunshine_weather_graph)
        }

        // A refresh starts only after a 180 dp pull, converted to pixels for the current display.
        swipeRefreshLayout?.setDistanceToTriggerSync(
            DimensionUtils.dpToPixelSize(requireContext(), 180f)
        )

        // Pull-to-refresh keeps the spinner showing and asks the view model for fresh data;
        // setLoadingState is the place that sets isRefreshing back to false.
        swipeRefreshLayout?.setOnRefreshListener {
            swipeRefreshLayout?.isRefreshing = true
            viewModel.refreshForecast()
        }
        // The reload button switches to BUSY first, which hides the content, before asking the
        // view model to load again.
        loadingStateView?.setOnReloadClickListener {
            setLoadingState(LoadingStateView.State.BUSY)
            viewModel.reloadForecast()
        }

        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loading starts only when onCreate stored an id; each non-null forecast moves to IDLE and
        // rebinds the whole day, while a null value shows the error state and leaves the bound
        // views as they are.
        ooiId?.let { ooiId ->
            setLoadingState(LoadingStateView.State.BUSY)
            viewModel.loadForecast(ooiId).observe(lifecycleOwner) { weatherForecast ->
                if (weatherForecast != null) {
                    setLoadingState(LoadingStateView.State.IDLE)
                    bindDay(weatherForecast)
                } else {
                    setLoadingState(LoadingStateView.State.ERRONEOUS)
                }
            }
        }
    }

    /**
     * The swipe layout is visible only in the two IDLE states and hidden in the busy and error
     * states, so the loading view is the only content then. The spinner is switched off in every
     * case, which ends a pull-to-refresh started by the listener in onCreateView.
     */
    private fun setLoadingState(state: LoadingStateView.State) {
        loadingStateView?.state = state
        when (state) {
            LoadingStateView.State.IDLE,
            LoadingStateView.State.IDLE_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.VISIBLE
            }
            LoadingStateView.State.BUSY,
            LoadingStateView.State.BUSY_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            LoadingStateView.State.ERRONEOUS,
            LoadingStateView.State.ERRONEOUS_MESSAGE,
            LoadingStateView.State.ERRONEOUS_ICON -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
        }
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)

        // Keys here must match those written by Factory.newInstance. A missing or wrongly typed
        // ooi_type keeps the OTHER default, and a missing weather_day falls back to -1.
        ooiId = arguments?.getString("ooi_id")
        ooiType = arguments?.getSerializable("ooi_type") as? OoiType ?: ooiType
        dayIndex = arguments?.getInt("weather_day", -1) ?: -1

        // Fails during creation when the id or the day is absent, so later code uses ooiId and
        // dayIndex without further checks.
        if (ooiId == null || dayIndex == -1) {
            throw IllegalArgumentException("WeatherDayModuleFragment needs an ooi and day to be initialized correctly")
        }

        // Scoped to this fragment as owner, so each day page gets its own view model instance.
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)

        densityInfo = DensityInfo.fromResources(resources)

        FormatterFactory.createWithUnits(requireContext()).let { formatters ->
            temperatureFormatter = formatters.createTemperatureFormatter()
            speedFormatter = formatters.createSpeedFormatter()
            altitudeFormatter = formatters.createAltitudeFormatter()
            dateFormatter = formatters.createDateFormatter()
            timeFormatter = formatters.createDurationFormatter()
            percentFormatter = formatters.createPercentFormatter()
        }

    }

    /**
     * Fills every part of the page for days[dayIndex]; dayIndex must be a valid index into days,
     * since the lookup is not guarded. It runs again on each forecast emission, so the period rows
     * are cleared before they are rebuilt and the hint visibilities are set anew.
     */
    private fun bindDay(weatherForecast: WeatherForecast) {
        val weatherDay = weatherForecast.days[dayIndex]

        // With fewer than three periods the graph section is hidden and none of the graphs get
        // data.
        if (weatherDay.periods.size < 3) {
            weatherGraphs?.visibility = View.GONE
        } else {
            // Example: day index 2 of five days with four periods gives six points, the last
            // period of day 1 first and the first period of day 3 last; the first day only gets
            // the next day's period appended and the last day only the previous day's period
            // prepended.
            val periods = CollectionUtils.safeCopy(weatherDay.periods)

            // Extend the graphs by the adjacent period of the previous and the next day
            if (dayIndex >= 1) {
                weatherForecast.days[dayIndex - 1].periods.lastOrNull()?.let { periods.add(0, it) }
            }
            if (dayIndex < weatherForecast.days.size - 1) {
                weatherForecast.days[dayIndex + 1].periods.firstOrNull()?.let { periods.add(it) }
            }

            // Temperature and precipitation graphs get the extended day built from the new list,
            // while the sunshine graph gets the day with only its own periods.
            val weatherDayWithMorePeriods = weatherDay.newBuilder().periods(periods).build()
            temperatureGraph?.setData(weatherDayWithMorePeriods)
            precipitationGraph?.setData(weatherDayWithMorePeriods)
            sunshineGraph?.setData(weatherDay)

            precipitationHint?.text =
                HtmlUtils.prepare(getString(R.string.weather_precipitation_probability))
            temperatureUnderneathZero?.visibility = View.GONE
            iconTemperatureUnderneathZero?.visibility = View.GONE
            temperatureDivider?.visibility = View.GONE
        }

        snowfallUnit?.text = altitudeFormatter.formatSnowUnit()
        rainfallUnit?.text = altitudeFormatter.formatRainfallUnit()

        // The device's default zone is used for the sunrise, sunset and period times below.
        val zone = TimeZone.getDefault().id

        // Index 0 and 1 read as today and tomorrow; any other day shows the parsed date of
        // weatherDay.date.
        currentDateView?.text =
            when (dayIndex) {
                0 -> resources.getString(R.string.today)
                1 -> resources.getString(R.string.tomorrow)
                else ->
                    dateFormatter.parseDate(weatherDay.date).formatWithFlags(65558)
            }

        // Made visible here and hidden again after the period loop if no period had a title.
        rootView?.findViewById<ConstraintLayout>(R.id.weather_period_top)
            ?.visibility = View.VISIBLE

        // Either danger condition shows the shared wrapper plus its own line, and both can show
        // together.
        if (weatherDay.forecast.main.probabilityOfThunderstorm == Importance.HIGH) {
            rootView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)
                ?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.weather_module_danger_thunderstorm)
                ?.visibility = View.VISIBLE
        }

        if (weatherDay.forecast.wind.strength == Importance.EXTREME) {
            rootView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)
                ?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.weather_module_danger_storm)
                ?.visibility = View.VISIBLE
        }

        // The start-point altitude appears only for tours with a known altitude; a NaN altitude or
        // any other type hides the line.
        if (!weatherForecast.point.altitude.isNaN() && ooiType == OoiType.TOUR) {
            val startPointAltitude = altitudeFormatter.format(weatherForecast.point.altitude)
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.text =
                ResourceTextBuilder.createWithResource(
                    requireContext(),
                    R.string.weather_tourStartpoint
                )
                    .withFirst(startPointAltitude).text
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.visibility =
                View.VISIBLE
        } else {
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.visibility =
                View.GONE
        }

        // Maps the day's icon code to a string resource that describes the weather.
        rootView?.findViewById<TextView>(R.id.weather_current_period)?.text =
            resources.getString(WeatherIcons.descriptionResId(weatherDay.forecast.icon.code))

        rootView?.findViewById<TextView>(R.id.weather_module_day_sunrise)?.text =
            dateFormatter.parseDateWithZone(
                    weatherDay.forecast.astronomy.sunrise,
                    zone
                ).formatWithFlags(DateUtils.FORMAT_SHOW_TIME)

        rootView?.findViewById<TextView>(R.id.weather_module_day_sunset)?.text =
            dateFormatter.parseDateWithZone(
                    weatherDay.forecast.astronomy.sunset,
                    zone
                ).formatWithFlags(DateUtils.FORMAT_SHOW_TIME)

        // Hours of sun are formatted with no fraction digits.
        rootView?.findViewById<TextView>(R.id.weather_module_day_sun)?.text =
            timeFormatter.measureHours(weatherDay.forecast.main.hoursOfSun)
                .formatWith(NumberFormatter.withDigits(0, 0))

        // Each becomes true once any period has snow or rain above zero; after the loop they
        // decide which precipitation hints stay visible.
        var hasSnow = false
        var hasRain = false

        // Clearing first keeps repeated binds from stacking duplicate rows.
        dayContainer?.removeAllViews()

        var numSummaryShown = 0

        for (weatherPeriod in weatherDay.periods) {
            hasSnow = weatherPeriod.forecast.precipitation.snow > 0 || hasSnow
            hasRain = weatherPeriod.forecast.precipitation.rain > 0 || hasRain
            val forecast = weatherPeriod.forecast

            // Each period gets its own row, inflated without a parent and added to dayContainer at
            // the end of the iteration.
            val layout =
                layoutInflater.inflate(R.layout.view_weather_period_row, null)

            // Only periods with a non-empty title fill the summary slots, in order, up to three;
            // the post-increment lets the when see the slot index before counting. Example: titles
            // null, A, B, C, D fill slots 0 to 2 with A, B and C and leave D out.
            if (numSummaryShown < 3 && !weatherPeriod.title.isNullOrEmpty()) {
                when (numSummaryShown++) {
                    0 -> bindPeriodSummary(
                        weatherPeriod,
                        weatherForecast.iconBaseUrl,
                        rootView?.findViewById(R.id.weather_period_top_first_title),
                        rootView?.findViewById(R.id.weather_period_top_first_icon),
                        rootView?.findViewById(R.id.weather_period_top_first_temperature),
                        rootView?.findViewById(R.id.weather_period_top_first_temperature_chill),
                        rootView?.findViewById(R.id.weather_period_top_first_snow_line)
                    )
                    1 -> bindPeriodSummary(
                        weatherPeriod,
                        weatherForecast.iconBaseUrl,
                        rootView?.findViewById(R.id.weather_period_top_second_title),
                        rootView?.findViewById(R.id.weather_period_top_second_icon),
                        rootView?.findViewById(R.id.weather_period_top_second_temperature),
                        rootView?.findViewById(R.id.weather_period_top_second_temperature_chill),
                        rootView?.findViewById(R.id.weather_period_top_second_snow_line)
                    )
                    2 -> bindPeriodSummary(
                        weatherPeriod,
                        weatherForecast.iconBaseUrl,
                        rootView?.findViewById(R.id.weather_period_top_third_title),
                        rootView?.findViewById(R.id.weather_period_top_third_icon),
                        rootView?.findViewById(R.id.weather_period_top_third_temperature),
                        rootView?.findViewById(R.id.weather_period_top_third_temperature_chill),
                        rootView?.findViewById(R.id.weather_period_top_third_snow_line)
                    )
                }
            }

            val tvPeriodStart = layout.findViewById<TextView>(R.id.weather_module_period_start)
            val tvPeriodEnd = layout.findViewById<TextView>(R.id.weather_module_period_end)

            val ivPeriodIcon = layout.findViewById<ImageView>(R.id.weather_module_period_icon)

            val tvPeriodTemperature =
                layout.findViewById<TextView>(R.id.weather_module_period_temperature)
            val tvPeriodWind = layout.findViewById<TextView>(R.id.weather_module_period_wind)
            val tvPeriodSunHours =
                layout.findViewById<TextView>(R.id.weather_module_period_sun_hours)
            val tvPeriodPrecipitation =
                layout.findViewById<TextView>(R.id.weather_module_period_precipitation)

            // Start and end are shown as time of day only, in the device zone.
            tvPeriodStart.text =
                dateFormatter.parseDateWithZone(
                        weatherPeriod.begin,
                        zone
                    ).formatWithFlags(DateUtils.FORMAT_SHOW_TIME)
            tvPeriodEnd.text =
                dateFormatter.parseDateWithZone(
                        weatherPeriod.end,
                        zone
                    ).formatWithFlags(DateUtils.FORMAT_SHOW_TIME)

            // Row icons use the normal size and the density read in onCreate.
            WeatherIcons.bindIcon(
                requireContext(), ivPeriodIcon, weatherForecast.iconBaseUrl,
                forecast, WeatherIcons.IconSize.NORMAL, densityInfo
            )

            // The high temperature is truncated toward zero by toInt, so 2.9 is passed as 2 and
            // -2.9 as -2.
            WeatherIcons.bindTemperature(
                tvPeriodTemperature, requireContext(),
                forecast.temperature.high.toInt(), temperatureFormatter,
                true
            )

            // Wind speed is read in km/h and formatted as a grouped whole number.
            speedFormatter
                .setSpeedKilometersPerHour(forecast.wind.speed)
                .formatWith(NumberFormatter.groupedWhole())
                .let { tvPeriodWind.text = it }

            // Picks one arrow per compass direction; a null direction falls back to the plain wind
            // icon.
            val windArrow = when (forecast.wind.direction) {
                Exposition.NORTH -> ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_up75
                )
                Exposition.NORTH_EAST -> ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_up_right75
                )
                Exposition.EAST -> ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_right75
                )
                Exposition.SOUTH_EAST -> ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_down_right75
                )
                Exposition.SOUTH -> ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_down75
                )
                Exposition.SOUTH_WEST -> ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_down_left75
                )
                Exposition.WEST -> ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_left75
                )
                Exposition.NORTH_WEST -> ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_arrow_up_left75
                )
                null -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_wind75)
            }

            // A second wind icon appears next to the arrow only for EXTREME strength.
            val wind =
                if (forecast.wind.strength === Importance.EXTREME)
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_wind75)
                else
                    null

            // In right-to-left layouts the left and right drawables swap, so the arrow stays on
            // the start side of the reading direction.
            if (isRightToLeft) {
                tvPeriodWind.setCompoundDrawablesWithIntrinsicBounds(wind, null, windArrow, null)
            } else {
                tvPeriodWind.setCompoundDrawablesWithIntrinsicBounds(windArrow, null, wind, null)
            }

            // Sun hours per period use the same whole-hour formatting as the day total.
            tvPeriodSunHours.text = timeFormatter.measureHours(forecast.main.hoursOfSun)
                .formatWith(NumberFormatter.withDigits(0, 0))

            // Snow is shown when any snow falls, or when there is no precipitation at all and the
            // truncated high is below zero. Example: snow 0.0, rain 0.0 and high -3.7 give -3 and
            // the snow branch, while high -0.5 gives 0 and the rain branch.
            if (forecast.precipitation.snow > 0 ||
                forecast.precipitation.snow == 0.0 && forecast.precipitation.rain == 0.0 && forecast.temperature.high.toInt() < 0
            ) {
                // Both branches fill the low_to_high string with the probability first and the
                // amount second; only this branch adds a snowflake drawable on the start side.
                val percent =
                    percentFormatter.setPercentage(forecast.precipitation.probability).format()
                val precipitation = altitudeFormatter.formatSnow(forecast.precipitation.snow)
                tvPeriodPrecipitation.text = ResourceTextBuilder.createWithResource(
                    requireContext(),
                    R.string.low_to_high
                )
                    .withFirst(percent)
                    .withSecond(precipitation).text

                val snowflake =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_snowflake_alt75)
                if (isRightToLeft) {
                    tvPeriodPrecipitation.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        snowflake,
                        null
                    )
                } else {
                    tvPeriodPrecipitation.setCompoundDrawablesWithIntrinsicBounds(
                        snowflake,
                        null,
                        null,
                        null
                    )
                }
            } else {
                val percent =
                    percentFormatter.setPercentage(forecast.precipitation.probability).format()
                val precipitation = altitudeFormatter.formatRainfall(forecast.precipitation.rain)
                tvPeriodPrecipitation.text = ResourceTextBuilder.createWithResource(
                    requireContext(),
                    R.string.low_to_high
                )
                    .withFirst(percent)
                    .withSecond(precipitation).text
            }

            dayContainer?.addView(layout)
        }

        // No titled period hides the whole summary area; otherwise the chill and snow-line views
        // of the unused slots are hidden. Example: two titled periods hide only the third slot's
        // views.
        if (numSummaryShown == 0) {
            rootView?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility = View.GONE
        } else {
            for (i in numSummaryShown until 4) {
                when (i) {
                    0 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_first_chill)
                            ?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_first_snow_line)
                            ?.visibility = View.GONE
                    }
                    1 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_second_chill)
                            ?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_second_snow_line)
                            ?.visibility = View.GONE
                    }
                    2 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_third_chill)
                            ?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_third_snow_line)
                            ?.visibility = View.GONE
                    }
                }
            }
        }

        // Both hints start visible; the snowfall hint is hidden when no period had snow, and the
        // rainfall hint is hidden only when snow was seen but rain was not.
        snowfallHint?.visibility = View.VISIBLE
        rainfallHint?.visibility = View.VISIBLE
        if (!hasSnow) {
            snowfallHint?.visibility = View.GONE

        } else if (!hasRain) {
            rainfallHint?.visibility = View.GONE
        }
    }

    /**
     * Fills one of the three top summary slots from a period; any view may be null and is then
     * skipped, and the icon's content description is set only when the icon exists.
     */
    fun bindPeriodSummary(
        period: Period, iconBaseUrl: String,
        title: TextView?, icon: ImageView?,
        temperature: TextView?, temperatureChill: TextView?, snowLine: TextView?
    ) {
        title?.text = period.title

        if (icon != null) {
            WeatherIcons.bindIcon(
                requireContext(), icon, iconBaseUrl, period.forecast,
                WeatherIcons.IconSize.LARGE, densityInfo
            )

            icon.contentDescription =
                requireContext().getString(WeatherIcons.descriptionResId(period.forecast.icon.code))
        }

        WeatherIcons.bindTemperature(
            temperature,
            requireContext(),
            period.forecast.temperature.high.toInt(),
            temperatureFormatter,
            true
        )

        // The chill view is always shown; without a chill value it falls back to the truncated
        // high temperature.
        temperatureChill?.visibility = View.VISIBLE
        period.forecast.temperature.chill?.let {
            temperatureChill?.text =
                WeatherIcons.formatChill(it.toInt(), temperatureFormatter)
        } ?: run {
            temperatureChill?.text = WeatherIcons.formatChill(
                period.forecast.temperature.high.toInt(),
                temperatureFormatter
            )
        }

        // A snow line of zero or less hides the view; otherwise the view shows whole meters and a
        // content description that puts the snow-line label before the displayed text.
        if (period.forecast.precipitation.snowLine > 0) {
            snowLine?.let {
                it.visibility = View.VISIBLE
                it.text = altitudeFormatter.formatWholeMeters(period.forecast.precipitation.snowLine)
                it.contentDescription = requireContext().getString(R.string.weather_snowLine) + " " + it.text
            }
        } else {
            snowLine?.visibility = View.GONE
        }
    }

    /**
     * Builds the fragment with the arguments onCreate reads. day becomes dayIndex, so it must not
     * be -1, which onCreate rejects, and it must index into the forecast's days. A null
     * moduleTitle stores the weather string resource id under a separate key instead.
     */
    companion object Factory {
        fun newInstance(
            ooiId: String,
            moduleTitle: String?,
            ooiType: OoiType,
            day: Int,
        ) = WeatherDayFragment().apply {
            arguments = Bundle().apply {
                if (moduleTitle != null) {
                    putString("module_title", moduleTitle)
                } else {
                    putInt("module_title_id", R.string.weather)
                }
                putString("ooi_id", ooiId)
                putSerializable("ooi_type", ooiType)
                putInt("weather_day", day)
            }
        }
    }
}
