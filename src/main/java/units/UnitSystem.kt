package units

import java.util.Locale

/** Measurement system of displayed values; DEFAULT follows the locale. */
enum class UnitSystem {
    METRIC, IMPERIAL, DEFAULT;

    /** DEFAULT becomes IMPERIAL in the US, Liberia and Myanmar and METRIC elsewhere. */
    fun resolve(locale: Locale): UnitSystem = when {
        this != DEFAULT -> this
        locale.country.uppercase(Locale.ROOT) in setOf("US", "LR", "MM") -> IMPERIAL
        else -> METRIC
    }

    fun forLocale(locale: Locale): UnitSystem = resolve(locale)
}
