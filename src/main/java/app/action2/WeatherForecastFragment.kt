/*
 * Shows a three-day weather forecast for an OOI in a ThreeColumnTeaser, and opens the full weather
 * module when tapped. onCreate reads the OOI id and type from the arguments and sets up the view
 * model and temperature formatter. onCreateView builds the teaser with a reload action, and
 * onActivityCreated starts observing the forecast, so each step depends on the one before. A
 * forecast with fewer than three days hides the whole view. Otherwise showForecast fills the
 * columns, and for non-tour OOIs a second request labels the place the weather refers to.
 */
package app.action2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.access.OaxSdkFragment
import app.display.DensityInfo
import app.duration.ResourceTextBuilder
import app.fragments.WeatherModuleFragment
import app.units.format.FormatterFactory
import app.units.format.TemperatureFormatter
import app.viewmodel.WeatherViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ThreeColumnTeaser
import kotlin.jvm.JvmStatic

class WeatherForecastFragment : OaxSdkFragment() {

    private lateinit var viewModel: WeatherViewModel

    private var ooiId: String? = null
    private var ooiType: OoiType = OoiType.OTHER

    /**
     * Replaced in onCreate from the resources and passed to every icon binding.
     */
    private var units = DensityInfo.DEFAULT

    private lateinit var temperatureFormatter: TemperatureFormatter

    /**
     * Created in onCreateView and returned as the fragment's whole view, so it stays null until
     * then.
     */
    private var loadingStateView: ThreeColumnTeaser? = null

    private fun showForecast(forecast: WeatherForecast) {
        // Indices 0 to 2 are reached only after the observer in onActivityCreated has checked that
        // at least three days exist.
        val forecastDay1 = forecast.days[0].forecast
        val forecastDay2 = forecast.days[1].forecast
        val forecastDay3 = forecast.days[2].forecast

        WeatherIcons.bindIcon(
            requireContext(),
            loadingStateView?.firstIcon,
            forecast.iconBaseUrl,
            forecastDay1,
            WeatherIcons.IconSize.NORMAL,
            units
        )
        WeatherIcons.bindIcon(
            requireContext(),
            loadingStateView?.secondIcon,
            forecast.iconBaseUrl,
            forecastDay2,
            WeatherIcons.IconSize.NORMAL,
            units
        )
        WeatherIcons.bindIcon(
            requireContext(),
            loadingStateView?.thirdIcon,
            forecast.iconBaseUrl,
            forecastDay3,
            WeatherIcons.IconSize.NORMAL,
            units
        )

        // The first two columns use fixed labels for today and tomorrow, while the third takes its
        // title from the forecast data. Every column, the action button and the teaser itself open
        // the same detail screen.
        loadingStateView?.setFirstColumn(
            resources.getString(R.string.today),
            WeatherIcons.formatTemperature(
                requireContext(),
                forecastDay1.temperature,
                temperatureFormatter,
                false
            ),
            { openOoiDetail() }
        )

        loadingStateView?.setSecondColumn(
            resources.getString(R.string.tomorrow),
            WeatherIcons.formatTemperature(
                requireContext(),
                forecastDay2.temperature,
                temperatureFormatter,
                false
            ),
            { openOoiDetail() }
        )

        loadingStateView?.setThirdColumn(
            forecast.days[2].title,
            WeatherIcons.formatTemperature(
                requireContext(),
                forecastDay3.temperature,
                temperatureFormatter,
                false
            ),
            { openOoiDetail() }
        )

        loadingStateView?.setActionButton(
            resources.getString(R.string.forecast),
            { openOoiDetail() }
        )

        loadingStateView?.setOnClickListener { openOoiDetail() }
    }

    fun openOoiDetail() {
        // With a null id nothing opens; newInstance always stores a non-null id.
        ooiId?.also {
            delegate.openFragmentWithTransitions(
                WeatherModuleFragment.newInstance(
                    it,
                    ooiType
                ),
                null
            )
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without an id no request starts, and the teaser is left without a progress state.
        ooiId?.also { id ->
            loadingStateView?.setProgressState(LoadingStateView.State.BUSY)
            viewModel.loadForecast(id).observe(lifecycleOwner) { forecast ->
                if (forecast == null || forecast.days.size < 3) {
                    view?.visibility = View.GONE
                    loadingStateView?.setProgressState(LoadingStateView.State.ERRONEOUS)
                    return@observe
                }

                // At least three days were loaded
                loadingStateView?.setProgressState(LoadingStateView.State.IDLE)

                showForecast(forecast)

                // Tours skip the location request, so the additional text is never set for them.
                if (ooiType == OoiType.TOUR) {
                    return@observe
                }

                // A non-empty title becomes the R.string.weather_for text with that title as its
                // value. A null result or an empty title passes null, which hides the additional
                // text.
                viewModel.loadWeatherAt(forecast.point).observe(lifecycleOwner) { weatherAt ->
                    weatherAt?.title
                        ?.takeIf(String::isNotEmpty)
                        ?.also { closestTo ->
                            loadingStateView?.setAdditionalTextOrHide(
                                ResourceTextBuilder.createWithResource(
                                    requireContext(),
                                    R.string.weather_for
                                ).withValue(closestTo).text
                            )
                        } ?: loadingStateView?.setAdditionalTextOrHide(null)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ooiId = arguments?.getString("ooi_id")
        // Read back as the Serializable that newInstance stored and cast to OoiType.
        ooiType = arguments?.getSerializable("ooi_type") as OoiType

        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)

        units = DensityInfo.fromResources(resources)
        temperatureFormatter =
            FormatterFactory.createWithUnits(requireContext()).createTemperatureFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        loadingStateView = ThreeColumnTeaser(requireContext())
        // Retry shows the busy state again and asks the view model to reload the forecast.
        loadingStateView?.setLoadingStateOnReloadClickListener {
            loadingStateView?.setProgressState(LoadingStateView.State.BUSY)
            viewModel.reloadForecast()
        }
        loadingStateView?.setTitle(resources.getString(R.string.weather))

        return loadingStateView
    }

    companion object {

        /**
         * Create a new instance of this fragment with the given arguments.
         *
         * @param ooiId OOI id to get the weather forecast for.
         * @return A new instance of [WeatherForecastFragment].
         */
        @JvmStatic
        fun newInstance(ooiId: String, ooiType: OoiType) =
            WeatherForecastFragment().apply {
                // These keys must match the ones read in onCreate.
                arguments = Bundle().apply {
                    putString("ooi_id", ooiId)
                    putSerializable("ooi_type", ooiType)
                }
            }

    }

}
