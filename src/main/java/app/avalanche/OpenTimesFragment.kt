/*
 * Renders business hours for a detailed object into the inherited container. Each handle overload
 * uses the structured OpenTimes when its weekdays list exists and adds a divider after whatever it
 * showed. Poi and Gastronomy fall back to the free-text businessHours; Hut and Lodging have no
 * fallback. showOpenTimes writes a header, then one row per opening interval or closed-day note,
 * then any additional info, then special hours that have not yet ended.
 */
package app.avalanche

import android.os.Bundle
import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.OpenTimes
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.showcase.framework.ViewLayoutUtils
import dialog.DatePickerFragment
import app.duration.ResourceTextBuilder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A poi's [OpenTimes] module.
 */
class OpenTimesFragment : OoiDetailFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): OpenTimesFragment {
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.businessHours)

            val fragment = OpenTimesFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * The structured schedule wins; businessHours text is used only when openTimes or its weekdays
     * are null, and nothing at all is added when both are missing.
     */
    override fun handle(poi: Poi) {
        if (poi.openTimes != null && poi.openTimes?.weekdays != null) {
            showOpenTimes(poi.openTimes!!)

            ViewLayoutUtils.addDivider(requireContext(), container)
        } else if (poi.texts?.businessHours != null) {
            ViewLayoutUtils.addHeaderWithSeparator(
                requireContext(), container, R.string.businessHours, poi.texts?.businessHours,
                false
            )

            ViewLayoutUtils.addDivider(requireContext(), container)
        }
    }

    override fun handle(hut: Hut) {
        // Copying into a local val lets the null check smart-cast it, so showOpenTimes can take it
        // without !!.
        val openTimes = hut.openTimes
        if (openTimes != null && openTimes.weekdays != null) {
            showOpenTimes(openTimes)

            ViewLayoutUtils.addDivider(requireContext(), container)
        }
    }

    override fun handle(lodging: Lodging) {
        val openTimes = lodging.openTimes
        if (openTimes != null && openTimes.weekdays != null) {
            showOpenTimes(openTimes)

            ViewLayoutUtils.addDivider(requireContext(), container)
        }
    }

    /**
     * Follows the same priority as the Poi overload: structured weekdays first, then free-text
     * businessHours.
     */
    override fun handle(gastronomy: Gastronomy) {
        if (gastronomy.openTimes != null && gastronomy.openTimes?.weekdays != null) {
            showOpenTimes(gastronomy.openTimes!!)

            ViewLayoutUtils.addDivider(requireContext(), container)
        } else if (gastronomy.texts?.businessHours != null) {
            ViewLayoutUtils.addHeaderWithSeparator(
                requireContext(), container, R.string.businessHours, gastronomy.texts?.businessHours,
                false
            )

            ViewLayoutUtils.addDivider(requireContext(), container)
        }
    }

    // <editor-fold desc="Private helper">

    private fun showOpenTimes(openTimes: OpenTimes) {
        // isFirst is true for this opening header; the special-hours header further down passes
        // false.
        ViewLayoutUtils.addHeaderWithBackgroundRes(
            requireContext(),
            container,
            R.string.businessHours,
            isFirst = true
        )

        // Parsing uses "HH:mm" with a fixed English locale. Display formatting happens separately
        // below through DateUtils, which follows the device's time settings.
        val sdf = SimpleDateFormat("HH:mm", Locale.ENGLISH)

        openTimes.weekdays?.forEach { weekday ->
            if (weekday.isOpen) {
                // One weekday may hold several intervals, and only its first row carries the day
                // title. For example, a Monday with 08:00–12:00 and 14:00–18:00 shows "Monday"
                // once, above two time rows.
                weekday.times.forEachIndexed { index, time ->
                    try {
                        // When from or to is missing, return@forEachIndexed skips just this
                        // interval and continues with the next one; it does not leave
                        // showOpenTimes.
                        val startDate = time.from?.let {
                            sdf.parse(it)
                        } ?: return@forEachIndexed

                        val endDate = time.to?.let {
                            sdf.parse(it)
                        } ?: return@forEachIndexed

                        // "24:00" is printed literally because the default lenient
                        // SimpleDateFormat parses it as 00:00 of the next day, and formatting that
                        // time would show midnight as 00:00 or 12:00 AM.
                        val endsAtMidnight = time.to == "24:00"

                        // Inflating with a null parent drops the root's layout params, so explicit
                        // MATCH_PARENT/WRAP_CONTENT params are supplied when the view is added.
                        val view = layoutInflater.inflate(R.layout.view_opening_hours_row, null)
                        val openTimesDayTextView =
                            view.findViewById<TextView>(R.id.open_times_day_text)
                        val openTimesHoursTextView =
                            view.findViewById<TextView>(R.id.open_times_hours)

                        // weekday description
                        openTimesDayTextView.text = if (index == 0) {
                            weekday.title ?: ""
                        } else {
                            ""
                        }
                        // open times
                        openTimesHoursTextView.text = ResourceTextBuilder
                            .createWithResource(requireContext(), R.string.eventTime_format_periodFromTo)
                            .withFirst(
                                DateUtils.formatDateTime(
                                    context,
                                    startDate.time,
                                    DateUtils.FORMAT_SHOW_TIME
                                )
                            )
                            .withSecond(
                                if (endsAtMidnight) "24:00" else DateUtils.formatDateTime(
                                    context,
                                    endDate.time,
                                    DateUtils.FORMAT_SHOW_TIME
                                )
                            )
                            .text

                        addContainerView(
                            view,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    } catch (e: ParseException) {
                        // A parse failure drops only this interval; the remaining intervals and
                        // days still render.
                        e.printStackTrace()
                    }
                }
            } else if (weekday.title != null || weekday.formattedText != null) {
                // A closed day gets a row only when it has a title or formatted text. Both are
                // shown as given, with no time parsing.
                val view = layoutInflater.inflate(R.layout.view_opening_hours_row, null)
                val openTimesDayTextView = view.findViewById<TextView>(R.id.open_times_day_text)
                val openTimesHoursTextView = view.findViewById<TextView>(R.id.open_times_hours)

                // weekday description
                openTimesDayTextView.text = weekday.title
                // open times
                openTimesHoursTextView.text = weekday.formattedText

                addContainerView(
                    view,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }

        // Additional info is added under title id 0, unlike the business-hours headers, which use
        // real string resources.
        openTimes.additionalInfo?.let {
            ViewLayoutUtils.addHeaderWithSeparator(
                requireContext(), container, 0, it, false
            )
        }

        // This is a date-only pattern, so a special's end date parses to midnight and can be
        // compared with the start of today.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // Only show specials whose first date ends today or later
        val today = DatePickerFragment.getStartOfDayCalendar().time

        // A special with no dates is kept. One whose first date lacks a to value, or whose to
        // value fails to parse, is dropped. An end date equal to today parses to today's midnight,
        // equals today, and is kept.
        val specials = openTimes.specials?.filter { special ->
            val firstDate = special.dates.firstOrNull() ?: return@filter true
            try {
                val to = firstDate.to ?: return@filter false
                dateFormat.parse(to)?.let {
                    it >= today
                } ?: false
            } catch (e: ParseException) {
                e.printStackTrace()
                false
            }
        }

        // The special-hours header is added once, before the first surviving special, so it never
        // appears when the filtered list is empty or specials is null.
        specials?.forEachIndexed { index, special ->
            if (index == 0) {
                ViewLayoutUtils.addHeaderWithBackgroundRes(
                    requireContext(),
                    container,
                    R.string.businessHours_specialHours,
                    isFirst = false
                )
            }

            ViewLayoutUtils.addHeaderWithSeparator(
                requireContext(), container, 0, special.formattedText, false
            )
        }
    }

    // </editor-fold>

}
