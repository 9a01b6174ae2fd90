/*
 * Builds the unit formatters with one context, one locale and two unit systems: one for
 * distance-based quantities and one for temperature. The companion resolves each system once, at
 * creation. An explicit argument wins; otherwise the value stored under the matching key in the
 * default shared preferences is read. Formatters created later reuse these captured settings, so a
 * preference change takes effect only in a new factory.
 */
package app.units.format

import android.content.Context
import androidx.preference.PreferenceManager
import app.units.UnitStringIds as StringIds
import units.UnitSystem
import java.util.Locale

/**
 * Private, so instances come only from create or createWithUnits, which resolve the unit systems.
 */
class FormatterFactory private constructor(
    private val context: Context,
    private val locale: Locale,
    private val distanceUnits: UnitSystem,
    private val temperatureUnits: UnitSystem,
) {
    companion object {
        @JvmStatic
        fun create(context: Context): FormatterFactory = createWithUnits(context)

        @JvmStatic
        fun createWithUnits(
            context: Context,
            locale: Locale = Locale.getDefault(),
            distanceUnitSystem: UnitSystem? = null,
            temperatureUnitSystem: UnitSystem? = null,
        ): FormatterFactory =
            FormatterFactory(
                context,
                locale,
                resolveDistanceUnits(context, distanceUnitSystem),
                resolveTemperatureUnits(context, temperatureUnitSystem),
            )

        private fun resolveDistanceUnits(context: Context, distanceUnitSystem: UnitSystem?): UnitSystem =
            distanceUnitSystem ?: loadUnitSystem(context, StringIds.pref_key_distance_units)

        private fun resolveTemperatureUnits(context: Context, temperatureUnitSystem: UnitSystem?): UnitSystem =
            temperatureUnitSystem ?: loadUnitSystem(context, StringIds.pref_key_temperature_units)

        /**
         * A missing preference yields UnitSystem.DEFAULT, and a stored string that names no
         * constant makes valueOf throw IllegalArgumentException.
         */
        private fun loadUnitSystem(context: Context, resId: Int): UnitSystem {
            val key = context.getString(resId)
            val value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
            return if (value == null) UnitSystem.DEFAULT else UnitSystem.valueOf(value)
        }
    }

    /**
     * Exposes the system as configured; resolvedDistanceUnits instead resolves it against the
     * factory's locale.
     */
    val distanceUnitSystem: UnitSystem
        get() = distanceUnits

    fun resolvedDistanceUnits(): UnitSystem = distanceUnits.resolve(locale)

    fun getLocale(): Locale = locale

    val temperatureUnitSystem: UnitSystem
        get() = temperatureUnits

    fun createDistanceFormatter(): DistanceFormatter = DistanceFormatter(context, locale, distanceUnits)

    fun createDataSizeFormatter(): DataSizeFormatter = DataSizeFormatter(context, locale)

    fun createDateFormatter(): DateFormatter = DateFormatter(context)

    fun createDurationFormatter(): DurationFormatter = DurationFormatter(context, locale)

    fun createTemperatureFormatter(): TemperatureFormatter =
        TemperatureFormatter(context, locale, temperatureUnits)

    /**
     * Speed, altitude and area share the distance system; the coordinate, bearing, percent and
     * angle formatters receive none.
     */
    fun createSpeedFormatter(): SpeedFormatter = SpeedFormatter(context, locale, distanceUnits)

    fun createAltitudeFormatter(): AltitudeFormatter = AltitudeFormatter(context, locale, distanceUnits)

    fun createAreaFormatter(): AreaFormatter = AreaFormatter(context, locale, distanceUnits)

    fun createCoordinateFormatter(): CoordinateFormatter = CoordinateFormatter(context, locale)

    fun createBearingFormatter(): BearingFormatter = BearingFormatter(context, locale)

    fun createPercentFormatter(): PercentFormatter = PercentFormatter(context, locale)

    fun createAngleFormatter(): AngleFormatter = AngleFormatter(context, locale)
}
