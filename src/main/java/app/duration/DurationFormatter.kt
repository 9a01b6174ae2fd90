/*
 * Turns one duration in milliseconds into display text: a zero-padded clock, phrases built from
 * string and plural resource templates, a rounded approximation, or a single total-minutes value.
 * Each format method splits the same millis field into days, hours, minutes and seconds by itself.
 * It then picks a template by which of those parts are zero, and passes it to ResourceTextBuilder,
 * whose named placeholders are filled and then read with getText. The instance holds no mutable
 * state, so its methods can be called in any order. The companion factories only convert other
 * units to milliseconds before construction.
 */
package app.duration

import android.content.Context
import androidx.annotation.StringRes
import app.duration.ResourceTextBuilder.Factory.createWithQuantity
import app.duration.ResourceTextBuilder.Factory.createWithResource
import app.resids.ResourceIds
import app.units.UnitStringIds as StringIds
import app.time.UnitFactory
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * The locale reaches only formatWith's NumberFormatter; every other text comes from the Context's
 * resources, so its language follows the Context.
 */
class DurationFormatter(
    private val context: Context,
    private val locale: Locale,
    private val millis: Long
) {

    /**
     * Hours do not wrap at a day, and pad gives each part at least two digits. So a total of 62
     * minutes with 3723 whole seconds gives "01:02:03", and 1500 minutes shows hours as "25".
     * Minutes are clamped at zero before splitting, while seconds come from a separate
     * whole-seconds conversion taken modulo 60.
     */
    fun formatClock(): String {
        val totalMinutes = max(0, UnitFactory.time().millisToMinutes(millis).toInt())
        val hours = (totalMinutes / 60f).toInt()
        val minutes = totalMinutes % 60
        val seconds = UnitFactory.time().millisToWholeSeconds(millis) % 60
        return "${hours.pad()}:${minutes.pad()}:${seconds.pad()}"
    }

    /**
     * Same as formatWithOptions with seconds hidden and days shown.
     */
    fun format() = formatWithOptions(false)

    /**
     * Chooses one template by which of days, hours and minutes are non-zero, and renames its
     * positional {0}/{1}/{2} to named placeholders. The apply block at the end then fills all four
     * named values, and fillers whose placeholder the template lacks change nothing. Seconds can
     * appear only below one hour and only with showSeconds; from one day on they are never shown.
     */
    fun formatWithOptions(showSeconds: Boolean, showDays: Boolean = true): String {
        val totalMinutes = max(0, UnitFactory.time().millisToMinutes(millis).toInt())
        // There are 1440 minutes per day. For example, 3000 minutes give 2 days, hours
        // (3000/60)%24 = 2 and minutes 0.
        val days = (totalMinutes / 1440f).toInt()
        // This is a var because the branches that hide days replace it with the unwrapped total
        // hours, and the apply block then writes that total into {value_hours}.
        var hours = (totalMinutes / 60f).toInt() % 24
        val minutes = totalMinutes % 60
        val seconds = UnitFactory.time().millisToWholeSeconds(millis) % 60

        return when {
            // At least one day. With showDays the day count leads; without it, days fold into the
            // hour count.
            days != 0 -> when {
                hours == 0 -> when {
                    minutes == 0 -> when {
                        // Exact whole days with days hidden: for example, 2880 minutes become the
                        // 48-hour plural.
                        !showDays -> {
                            hours = (totalMinutes / 60f).toInt()
                            ResourceTextBuilder.createWithQuantity(
                                context,
                                ResourceIds.PLURALS_DURATION_HOURS,
                                hours
                            ).replace("{0}", "{value_hours}")
                        }
                        else -> {
                            ResourceTextBuilder.createWithQuantity(
                                context,
                                ResourceIds.PLURALS_DURATION_DAYS,
                                days
                            ).replace("{0}", "{value_days}")
                        }
                    }
                    // Hours are zero but minutes are not, e.g. 1445 minutes. Without days this
                    // reads as 24 hours and 5 minutes; with days it uses the days-minutes template
                    // for 1 day and 5 minutes.
                    !showDays -> {
                        hours = (totalMinutes / 60f).toInt()
                        ResourceTextBuilder.createWithResource(
                            context, StringIds.DURATION_HOURS_MINUTES
                        ).replace("{0}", "{value_hours}")
                            .replace("{1}", "{value_minutes}")
                    }
                    else -> {
                        ResourceTextBuilder.createWithResource(
                            context, StringIds.DURATION_DAYS_MINUTES
                        ).replace("{0}", "{value_days}").replace("{1}", "{value_minutes}")
                    }
                }
                // Whole hours past a day, e.g. 1560 minutes: 26 hours with days hidden, or 1 day
                // and 2 hours with days shown.
                minutes == 0 -> when {
                    !showDays -> {
                        hours = (totalMinutes / 60f).toInt()
                        ResourceTextBuilder.createWithQuantity(
                            context,
                            ResourceIds.PLURALS_DURATION_HOURS,
                            hours
                        ).replace("{0}", "{value_hours}")
                    }
                    else -> {
                        ResourceTextBuilder.createWithResource(
                            context, StringIds.DURATION_DAYS_HOURS
                        ).replace("{0}", "{value_days}").replace("{1}", "{value_hours}")
                    }
                }
                // Days, hours and minutes are all non-zero: hours-minutes with the unwrapped
                // hours, or the three-part template.
                !showDays -> {
                    hours = (totalMinutes / 60f).toInt()
                    ResourceTextBuilder.createWithResource(context, StringIds.DURATION_HOURS_MINUTES)
                        .replace("{0}", "{value_hours}").replace("{1}", "{value_minutes}")
                }
                else -> {
                    ResourceTextBuilder.createWithResource(context, StringIds.DURATION_DAYS_HOURS_MINUTES)
                        .replace("{0}", "{value_days}").replace("{1}", "{value_hours}")
                        .replace("{2}", "{value_minutes}")
                }
            }
            // Under a day, with at least one hour. showSeconds only turns zero minutes away from
            // the bare hours plural to the hours-minutes template, so 120 minutes then read as 2
            // hours and 0 minutes; the seconds themselves are not placed.
            hours != 0 -> when {
                minutes == 0 && (!showSeconds) -> ResourceTextBuilder.createWithQuantity(
                    context,
                    ResourceIds.PLURALS_DURATION_HOURS, hours
                ).replace("{0}", "{value_hours}")
                else -> ResourceTextBuilder.createWithResource(
                    context, StringIds.DURATION_HOURS_MINUTES
                ).replace("{0}", "{value_hours}")
                    .replace("{1}", "{value_minutes}")
            }
            else -> when {
                // Under an hour. With zero minutes, showSeconds shows the seconds alone; otherwise
                // the minutes template gets 0. With some minutes, showSeconds picks the
                // minutes-seconds template.
                minutes == 0 -> when {
                    showSeconds -> ResourceTextBuilder.createWithResource(
                        context, StringIds.DURATION_SECONDS
                    ).replace("{0}", "{value_seconds}")
                    else -> ResourceTextBuilder.createWithResource(
                        context, StringIds.DURATION_MINUTES
                    ).replace("{0}", "{value_minutes}")
                }
                else -> ResourceTextBuilder.createWithResource(
                    context,
                    if (showSeconds) StringIds.DURATION_MINUTES_SECONDS else StringIds.DURATION_MINUTES
                ).replace("{0}", "{value_minutes}").replace("{1}", "{value_seconds}")
            }
        }.apply {
            // These fills run in this fixed order on whichever template was chosen. Every
            // positional slot was already renamed or consumed by formatQuantity, so none of them
            // claims a leftover {0}.
            withValueDays(days.toString())
            withHours(hours.toString())
            withMinutes(minutes.toString())
            withSeconds(seconds.toString())
        }.getText()
    }

    /**
     * Spells the duration as quantity plurals joined by single spaces, dropping zero parts. For
     * example, 1501 minutes give days 1, hours 1 and minutes 1, written as three plurals in that
     * order. Non-zero days are always shown, and seconds appear only under one hour and only with
     * showSeconds.
     */
    fun formatWords(showSeconds: Boolean): String {
        val totalMinutes = max(0, UnitFactory.time().millisToMinutes(millis).toInt())
        val days = (totalMinutes / 1440f).toInt()
        val hours = (totalMinutes / 60f).toInt() % 24
        val minutes = totalMinutes % 60
        val seconds = UnitFactory.time().millisToWholeSeconds(millis) % 60

        return when {
            days != 0 -> when {
                hours == 0 -> when {
                    minutes == 0 -> ResourceTextBuilder
                        .createWithQuantity(context, ResourceIds.PLURALS_DURATION_DAYS, days)
                        .getText()
                    else -> {
                        ResourceTextBuilder.createWithQuantity(
                            context,
                            ResourceIds.PLURALS_DURATION_DAYS,
                            days
                        ).getText() +
                            " " +
                            ResourceTextBuilder.createWithQuantity(
                                context,
                                ResourceIds.PLURALS_DURATION_MINUTES,
                                minutes
                            ).getText()
                    }
                }
                minutes == 0 -> {
                    ResourceTextBuilder.createWithQuantity(
                        context,
                        ResourceIds.PLURALS_DURATION_DAYS,
                        days
                    ).getText() + " " +
                        ResourceTextBuilder.createWithQuantity(
                            context,
                            ResourceIds.PLURALS_DURATION_HOURS,
                            hours
                        ).getText()
                }
                else -> {
                    ResourceTextBuilder.createWithQuantity(
                        context,
                        ResourceIds.PLURALS_DURATION_DAYS,
                        days
                    ).getText() + " " +
                        ResourceTextBuilder.createWithQuantity(
                            context,
                            ResourceIds.PLURALS_DURATION_HOURS,
                            hours
                        ).getText() + " " +
                        ResourceTextBuilder.createWithQuantity(
                            context,
                            ResourceIds.PLURALS_DURATION_MINUTES,
                            minutes
                        ).getText()
                }
            }
            hours != 0 -> when {
                minutes == 0 -> {
                    ResourceTextBuilder
                        .createWithQuantity(context, ResourceIds.PLURALS_DURATION_HOURS, hours)
                        .getText()
                }
                else -> {
                    ResourceTextBuilder.createWithQuantity(
                        context,
                        ResourceIds.PLURALS_DURATION_HOURS,
                        hours
                    ).getText() + " " +
                        ResourceTextBuilder.createWithQuantity(
                            context,
                            ResourceIds.PLURALS_DURATION_MINUTES,
                            minutes
                        ).getText()
                }
            }
            else -> when {
                // Under an hour with zero minutes: the seconds plural with showSeconds, even for 0
                // seconds, otherwise the minutes plural for 0.
                minutes == 0 -> when {
                    showSeconds -> ResourceTextBuilder.createWithQuantity(
                        context,
                        ResourceIds.PLURALS_DURATION_SECONDS,
                        seconds
                    ).getText()
                    else -> ResourceTextBuilder.createWithQuantity(
                        context,
                        ResourceIds.PLURALS_DURATION_MINUTES,
                        minutes
                    ).getText()
                }
                // Seconds are appended only when there are some, so 5 minutes and 0 seconds give
                // the minutes plural alone.
                showSeconds && seconds != 0-> {
                    ResourceTextBuilder.createWithQuantity(
                        context,
                        ResourceIds.PLURALS_DURATION_MINUTES,
                        minutes
                    ).getText() + " " + ResourceTextBuilder
                        .createWithQuantity(
                            context,
                            ResourceIds.PLURALS_DURATION_SECONDS,
                            seconds
                        ).getText()
                }
                else -> ResourceTextBuilder.createWithQuantity(
                    context,
                    ResourceIds.PLURALS_DURATION_MINUTES,
                    minutes)
                    .getText()
            }
        }
    }

    /**
     * Places the NumberFormatter's rendering of the total minutes, for this locale, into the
     * {value} (or {0}) slot of the duration-value template. Unlike the other methods, the minutes
     * are not clamped at zero here.
     */
    fun formatWith(format: NumberFormatter): String {
        return ResourceTextBuilder.createWithResource(
            context,
            StringIds.DURATION_VALUE
        ).withValue(format.formatValue(locale, UnitFactory.time().millisToMinutes(millis))).getText()
    }

    /**
     * The short and long variants differ only in the resource pair they pass to
     * formatWithResources.
     */
    fun formatShortApprox(): String = formatWithResources(
        StringIds.SHORT_LESS_THAN_MINUTE,
        StringIds.SHORT_AT_LEAST_MINUTE
    )

    fun formatLongApprox(): String = formatWithResources(
        StringIds.LONG_LESS_THAN_MINUTE,
        StringIds.LONG_AT_LEAST_MINUTE
    )

    /**
     * Gives the less-than-a-minute text when whole hours and minutes are both zero. Otherwise it
     * fills the at-least-a-minute template's {value_and_unit} (or {0}) with hours and/or minutes,
     * after rounding seconds above 30 up. The zero check runs before rounding, so 45 seconds still
     * read as less than a minute.
     */
    fun formatWithResources(
        @StringRes lessOneMinuteResId: Int,
        @StringRes atLeastOneMinuteResId: Int
    ): String {
        // TimeUnit conversions truncate, so hours, minutes and seconds are the remainders of one
        // split: 3,599,000 ms give 0 h, 59 min, 59 s.
        var hours = TimeUnit.MILLISECONDS.toHours(millis)
        var minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) -
            TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes)

        val resultValue = when {
            hours == 0L && minutes == 0L -> createWithResource(context, lessOneMinuteResId)
            else -> {
                createWithResource(context, atLeastOneMinuteResId).apply {
                    // More than half a minute left rounds up to the next minute.
                    if (seconds > 30) {
                        // Rounding can carry: 59 min 59 s becomes 60 minutes, then 1 hour and 0
                        // minutes, so the hours plural alone is used. The lambda updates the
                        // captured vars, so the range check below sees the rounded hours.
                        minutes += 1
                        if (minutes == 60L) {
                            hours += 1
                            minutes = 0L
                        }
                    }
                    withValueAndUnit(
                        when {
                            hours > 0L -> when {
                                minutes > 0L -> {
                                    // Both parts are present: appendQuantity fills {first}/{0}
                                    // with the hours plural, and withSecondsQuantity fills
                                    // {second}/{1} with the minutes plural.
                                    createWithResource(
                                        context,
                                        StringIds.FIRST_AND_SECOND
                                    ).appendQuantity(
                                        ResourceIds.PLURALS_DURATION_HOURS,
                                        hours.toInt()
                                    ).withSecondsQuantity(
                                        ResourceIds.PLURALS_DURATION_MINUTES,
                                        minutes.toInt()
                                    )
                                }
                                else -> {
                                    createWithQuantity(
                                        context,
                                        ResourceIds.PLURALS_DURATION_HOURS,
                                        hours.toInt()
                                    )
                                }
                            }
                            else -> {
                                createWithQuantity(
                                    context,
                                    ResourceIds.PLURALS_DURATION_MINUTES,
                                    minutes.toInt()
                                )
                            }
                        }.getText()
                    )
                }
            }
        }.getText()

        // The text is always built first and then discarded when out of range. A result of 1001
        // hours or any negative hour count yields the out-of-range resource instead.
        return when (hours.toInt()) {
            in 0..1000 -> resultValue
            else -> context.getString(StringIds.DURATION_OUT_OF_RANGE)
        }
    }

    /**
     * Prefixes a zero only for values up to 9; larger values such as 100 stay as they are.
     */
    fun Int.pad(): String {
        val string = "$this"
        return when {
            this > 9 -> string
            else -> "0$string"
        }
    }

    /**
     * Each factory converts its unit to milliseconds through UnitFactory.time() before building
     * the formatter, while forMillis passes its value through unchanged.
     */
    companion object Factory {
        fun forDays(context: Context, locale: Locale, days: Double): DurationFormatter {
            return DurationFormatter(context, locale, UnitFactory.time().daysToMillis(days))
        }

        fun forHours(context: Context, locale: Locale, hours: Double): DurationFormatter {
            return DurationFormatter(context, locale, UnitFactory.time().hoursToMillis(hours))
        }

        fun forMillis(context: Context, locale: Locale, millis: Long): DurationFormatter {
            return DurationFormatter(context, locale, millis)
        }

        fun forMinutes(context: Context, locale: Locale, minutes: Double): DurationFormatter {
            return DurationFormatter(context, locale, UnitFactory.time().minutesToMillis(minutes))
        }
    }

    /** The duration in words, e.g. "2 h 5 min", optionally with seconds and days. */
    fun toDisplayString(showSeconds: Boolean, showDays: Boolean): String = formatWithOptions(showSeconds, showDays)

}
