package app.action2

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import app.display.DensityInfo
import app.units.format.TemperatureFormatter
import com.bumptech.glide.Glide
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.weather.Forecast
import com.zendelix.sdk.objects.weather.Icon
import com.zendelix.sdk.objects.weather.Temperature

/**
 * Weather icons and temperature texts of forecasts: the icon image is loaded from the forecast's
 * icon base url by the icon code.
 */
object WeatherIcons {

    enum class IconSize(val dp: Int) { NORMAL(32), LARGE(64) }

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun bindIcon(context: Context, view: ImageView?, iconBaseUrl: String?, forecast: Forecast?, size: IconSize, densityInfo: DensityInfo) {
        val imageView = view ?: return
        val code = forecast?.icon?.code ?: return
        val px = (size.dp * context.resources.displayMetrics.density).toInt()
        imageView.contentDescription = context.getString(descriptionResId(code))
        Glide.with(imageView).load("${iconBaseUrl.orEmpty().trimEnd('/')}/${code.mRawValue}.png").override(px).into(imageView)
    }

    /** The day's high temperature, or "-" without one: the forecast's day row (true) and the weather teaser (false) show the same value. */
    @JvmStatic
    fun formatTemperature(context: Context, temperature: Temperature?, formatter: TemperatureFormatter, @Suppress("UNUSED_PARAMETER") forecastRow: Boolean): String {
        val value = temperature?.high ?: return context.getString(R.string.no_value)
        return formatter.setTemperature(value).formatTemperature()
    }

    @JvmStatic
    fun bindTemperature(view: TextView?, context: Context, temperature: Int, formatter: TemperatureFormatter, showUnit: Boolean) {
        val text = formatter.setTemperature(temperature).formatTemperature()
        view?.text = if (showUnit) text else text.trimEnd { !it.isDigit() && it != '-' }
    }

    @JvmStatic
    fun formatChill(chill: Int, formatter: TemperatureFormatter): String = formatter.setTemperature(chill).formatTemperature()

    /** A short description of the weather the icon [code] shows. */
    @StringRes
    @JvmStatic
    fun descriptionResId(code: Icon.Code): Int {
        val name = code.mRawValue
        return when {
            "Thunder" in name -> R.string.weather_thunderstorm
            "Snow" in name && "Rain" in name -> R.string.weather_sleet
            "Snow" in name -> R.string.weather_snow
            "Rain" in name -> R.string.weather_rain
            "Fog" in name -> R.string.weather_fog
            "Sun" in name && "Cloud" in name -> R.string.weather_partly_cloudy
            "Cloud" in name -> R.string.weather_cloudy
            else -> R.string.weather_sunny
        }
    }
}
