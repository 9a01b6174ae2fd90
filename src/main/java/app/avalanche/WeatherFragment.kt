/*
 * Shows an object's current weather description. newInstance sets the module title resource, and
 * hasWeatherDescription reports whether the weather text is non-null and non-empty.
 */
package app.avalanche

import android.os.Bundle
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.ViewLayoutUtils

/**
 * A poi's weather module.
 */
class WeatherFragment : OoiDetailFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): WeatherFragment {
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.current_weather)

            val fragment = WeatherFragment()
            fragment.arguments = arguments
            return fragment
        }

        @JvmStatic
        fun hasWeatherDescription(detailed: OoiDetailed): Boolean {
            // Whitespace-only text passes this check, because isNullOrEmpty does not trim.
            return !detailed.texts?.weatherDescription.isNullOrEmpty()
        }
    }

    override fun onDetailedLoaded(detailed: OoiDetailed) {
        // Only texts itself is checked, so a null weatherDescription is still handed to
        // addHeaderWithText.
        if (detailed.texts != null) {
            ViewLayoutUtils.addHeaderWithText(
                requireContext(), container, R.string.current_weather,
                detailed.texts!!.weatherDescription
            )
        }
    }
}
