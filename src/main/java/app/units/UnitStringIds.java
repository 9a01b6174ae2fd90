/*
 * Collects string resource ids under constant names so formatting code can fetch unit names,
 * duration, elapsed-time, file-size and temperature texts, and unit preference keys from one
 * place.
 */
package app.units;

import com.zendelix.gozo.R;

/**
 * String resource ids for unit names, durations, file sizes and unit preferences.
 */
public final class UnitStringIds {
    /**
     * Unit-name ids read by DistanceFormatter.getUnitName through Context.getString; these four
     * are int literals rather than R.string references, and there are none for nautical miles or
     * yards, which getUnitName writes as fixed text.
     */
    public static final int FEET_UNIT = 2132018270;

    public static final int KILOMETERS_UNIT = 2132018406;

    public static final int METERS_UNIT = 2132018587;

    public static final int MILES_UNIT = 2132018594;

    /**
     * From here on each constant only aliases an R.string value, so renaming a resource needs the
     * matching change here.
     */
    public static final int DURATION_DAYS_HOURS = R.string.duration_days_hours;

    public static final int DURATION_DAYS_HOURS_MINUTES = R.string.duration_days_hours_minutes;

    public static final int DURATION_DAYS_MINUTES = R.string.duration_days_minutes;

    public static final int DURATION_HOURS_MINUTES = R.string.duration_hours_minutes;

    public static final int DURATION_MINUTES = R.string.duration_minutes;

    public static final int DURATION_MINUTES_SECONDS = R.string.duration_minutes_seconds;

    public static final int DURATION_OUT_OF_RANGE = R.string.duration_out_of_range;

    public static final int DURATION_SECONDS = R.string.duration_seconds;

    public static final int DURATION_VALUE = R.string.duration_value;

    public static final int FIRST_AND_SECOND = R.string.first_and_second;

    public static final int LONG_AT_LEAST_MINUTE = R.string.long_at_least_minute;

    public static final int LONG_LESS_THAN_MINUTE = R.string.long_less_than_minute;

    public static final int SHORT_AT_LEAST_MINUTE = R.string.short_at_least_minute;

    public static final int SHORT_LESS_THAN_MINUTE = R.string.short_less_than_minute;

    public static final int elapsedDays = R.string.elapsed_days;

    public static final int elapsedHours = R.string.elapsed_hours;

    public static final int elapsedJustNow = R.string.elapsed_just_now;

    public static final int elapsedMinutes = R.string.elapsed_minutes;

    public static final int format_distance_imperial = R.string.format_distance_imperial;

    public static final int format_distance_metric = R.string.format_distance_metric;

    public static final int format_temperature = R.string.format_temperature;

    /**
     * Preference key ids: the key text itself lives in string resources and is reached through
     * these ids.
     */
    public static final int pref_key_distance_units = R.string.pref_key_distance_units;

    public static final int pref_key_temperature_units = R.string.pref_key_temperature_units;

    /**
     * Size ids run from bytes to gigabytes; the class holds only ids, never formatted text.
     */
    public static final int sizeBytes = R.string.size_bytes;

    public static final int sizeGigabytes = R.string.size_gigabytes;

    public static final int sizeKilobytes = R.string.size_kilobytes;

    public static final int sizeMegabytes = R.string.size_megabytes;
}
