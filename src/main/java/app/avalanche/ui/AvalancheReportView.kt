/*
 * Shows a single avalanche report inside a vertical LinearLayout inflated from
 * view_avalanche_region. bindReport fills the header, the source link, the last-modified line, up
 * to two danger panels with altitude icons, expositions and problem views, the text sections and a
 * tinted tendency icon. showAvalancheReport calls bindReport and then, when the report has
 * history, adds a five-day strip of ChronicleEventHeader views ending today. Clicks on a day, the
 * source or the legend are passed to every registered listener. Construction runs initViews, which
 * must finish before any bind call because the lateinit date formatter is created there.
 */
package app.avalanche.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.action2.DangerLevelFormatter
import app.display.DimensionUtils
import app.duration.ResourceTextBuilder
import app.extensions.highestRiskDanger
import app.extensions.orNullIfEmpty
import app.gallery.ImageTransforms
import app.ui.fragments.TextViewHelper
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.Tendency
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.ExpositionView
import com.zendelix.showcase.framework.views.StandardButton
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class AvalancheReportView @JvmOverloads constructor(context: Context) : LinearLayout(context) {

    /**
     * Every callback walks this list in insertion order, so a listener added twice is notified
     * twice.
     */
    var listeners: ArrayList<AvalancheReportViewListener> = ArrayList()

    private var dangerLevelContainer: LinearLayout? = null
    private var details: LinearLayout? = null

    /**
     * Assigned at the end of initViews; every date parse and format in this class depends on it.
     */
    private lateinit var dateFormatter: DateFormatter

    /**
     * Tracks the header toggle; it starts false whatever visibility the details layout has in XML.
     */
    private var expanded = false

    private var firstDanger: ConstraintLayout? = null
    private var firstDangerExposition: ExpositionView? = null
    private var firstDangerIcon: ImageView? = null

    private var header: ConstraintLayout? = null

    private var headerDate: TextView? = null
    private var headerIcon: ImageView? = null
    private var headerTitle: TextView? = null
    private var highlightsText: TextView? = null
    private var avalancheDangerLabel: TextView? = null
    private var avalancheDangerText: TextView? = null
    private var snowpackStructureLabel: TextView? = null
    private var snowpackStructureText: TextView? = null
    private var weatherLabel: TextView? = null
    private var weatherText: TextView? = null
    private var trendLabel: TextView? = null
    private var trendText: TextView? = null
    private var overallDangerLevelText: TextView? = null

    /**
     * Kept so the day-strip click handlers can read the report id when they fire.
     */
    private var avalancheReport: AvalancheReport? = null
    private var legendButton: StandardButton? = null

    private var problemContainerFirst: LinearLayout? = null
    private var problemContainerSecond: LinearLayout? = null
    private var secondDanger: ConstraintLayout? = null

    private var secondDangerExposition: ExpositionView? = null
    private var secondDangerIcon: ImageView? = null

    private var source: TextView? = null

    private var updatedAt: TextView? = null

    private var tendencyIcon: ImageView? = null
    private var tendencyText: TextView? = null
    private var tendencyContainer: LinearLayout? = null

    /**
     * The dangerLevelIndex given to onDangerLevelSelected is an index into the report's history
     * list, or -1 for the current report.
     */
    interface AvalancheReportViewListener {
        fun onDangerLevelSelected(avalancheReportId: String, dangerLevelIndex: Int)
        fun onSourceClick(sourceUrl: String)
        fun onLegendClick()
    }

    init {
        initViews(context)
    }

    /**
     * No duplicate check is made, because ArrayList.add always appends.
     */
    fun addListener(newListener: AvalancheReportViewListener) {
        listeners.add(newListener)
    }

    /**
     * Pins the details open: the header is hidden and stops toggling, expanded becomes true and
     * the up arrow is set on the header icon.
     */
    fun collapse() {
        header?.setOnClickListener(null as View.OnClickListener?)
        header?.visibility = View.GONE
        expanded = true
        details?.visibility = View.VISIBLE
        headerIcon?.setImageDrawable(AppCompatResources.getDrawable(getContext(),
                R.drawable.ic_arrowhead_up_16dp))
    }

    /**
     * Binds the current report first, then builds the day strip only when the history list has an
     * element.
     */
    fun showAvalancheReport(avalancheReport: AvalancheReport, glideRequests: GlideRequests) {
        this.avalancheReport = avalancheReport
        bindReport(avalancheReport.report, avalancheReport.title, avalancheReport.meta.source,
                glideRequests)
        val reports: MutableList<Report> = avalancheReport.history

        // With an empty history the strip, its divider, its title and the overall range text keep
        // their layout visibility.
        if (reports.firstOrNull() != null) {
            this.findViewById<View>(R.id.avalanche_region_overall_danger_level_divider)?.visibility = VISIBLE
            this.findViewById<View>(R.id.avalanche_region_overall_danger_level)?.visibility = VISIBLE
            overallDangerLevelText?.visibility = VISIBLE
            dangerLevelContainer?.visibility = VISIBLE
            // The current report sits at index 0 and history follows, so a history entry at
            // position n is at n + 1 here.
            val historyReports = arrayListOf(avalancheReport.report)
            historyReports.addAll(avalancheReport.history)
            // Only the hour is set to 1, so the minutes, seconds and milliseconds of the current
            // time stay in startMillis.
            val startCal = Calendar.getInstance()
            startCal.set(Calendar.HOUR_OF_DAY, 1)
            val startMillis = Date(startCal.timeInMillis).time
            // Despite its name, endMillis is the earliest point: four days before startMillis,
            // which starts the strip.
            val endMillis = startMillis - TimeUnit.DAYS.toMillis(4L)
            // Day currently shown, moving from four days ago up to today
            var dayMillis = endMillis

            // Five iterations cover the four previous days and today. If today is the 10th,
            // dayMillis takes the 6th, 7th, 8th, 9th and 10th at 01:xx; it is advanced after every
            // day except the last.
            for (i in 0..4) {
                val chronicleEventHeader = ChronicleEventHeader(getContext())
                // The first report whose validFrom to validTo range contains the sample time wins,
                // so the current report takes precedence over overlapping history.
                val report: Report? = historyReports.firstOrNull { dateFormatter.parseDate(it.valid.validFrom).millis <= dayMillis && dateFormatter.parseDate(it.valid.validTo).millis >= dayMillis }

                    if (report != null) {
                        var dangerLevelValue = -1
                        val danger = report.highestRiskDanger()
                        if (danger != null) {
                            // The higher of the bottom and top levels of the riskiest danger is
                            // shown; -1 marks a report without any danger.
                            dangerLevelValue = maxOf(danger.getDangerLevels().getBottom(), danger.getDangerLevels().getTop())
                        }
                        chronicleEventHeader.bind(false, dangerLevelValue, this.formatDayLabel(dayMillis))
                        // The click handler is wired only when the report has an id; without one
                        // the header is bound a second time with level 0 and stays unclickable.
                        this.avalancheReport?.id?.let { reportId ->
                            chronicleEventHeader.setOnClickListener {
                                // The decrement turns the combined-list position into a history
                                // index: the current report gives -1 and the first history entry
                                // gives 0.
                                var index = historyReports.indexOf(report)
                                index--
                                for(listener in listeners) {
                                    listener.onDangerLevelSelected(reportId, index)
                                }
                            }
                        } ?: chronicleEventHeader.bind(false, 0, this.formatDayLabel(dayMillis))
                } else {
                    chronicleEventHeader.bind(false, 0, this.formatDayLabel(dayMillis))
                }
                // The last cell is titled with the today string instead of the formatted day
                // label; the other cells move dayMillis forward by one day.
                if(i == 4) {
                    chronicleEventHeader.setTitle(context.resources.getString(R.string.today))
                } else {
                    dayMillis += TimeUnit.DAYS.toMillis(1L)
                }

                dangerLevelContainer?.addView(chronicleEventHeader)
            }
            // The range text runs from the earliest day (endMillis) to today (startMillis), each
            // formatted with its own flag value, wrapped in the from-to strings.
            overallDangerLevelText?.text = ResourceTextBuilder.createWithResource(context, R.string.review_from_to)
                .withValue(ResourceTextBuilder.createWithResource(context, R.string.payment_date_from_to)
                    .withFirst(dateFormatter.dateFromMillis(endMillis).formatWithZone(16))
                    .withSecond(dateFormatter.dateFromMillis(startMillis).formatWithZone(20))
                    .text)
                .text
        }
    }

    /**
     * Can be called on its own, without showAvalancheReport, to render one report; problem views
     * are appended to their containers on each call.
     */
    fun bindReport(report: Report, title: String, source: Source, glideRequests: GlideRequests) {
        headerTitle?.text = title

        val sourceText = SpannableString(ResourceTextBuilder.createWithResource(context, R.string.source_with_placeholder)
                .withValue(source.name).text)
        // Highlight the source name at the end of the text as a link
        val linkStart = sourceText.length - source.name.length
        // Colors the last source.name.length characters, which assumes the name ends the formatted
        // text. For "Source: XYZ" the length is 11 and the name is 3, so the span is 8..11.
        sourceText.setSpan(ForegroundColorSpan(context.getColor(R.color.customer_colors__link)), linkStart, sourceText.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        this.source?.text = sourceText
        this.source?.setOnClickListener {
            for(listener in listeners) {
                listener.onSourceClick(source.url)
            }
        }

        // The creation time of the validity block becomes the last-modified text, while the header
        // shows the report date.
        val lastModified = dateFormatter.parseDate(report.valid.createdAt).formatWithZone(23)
        headerDate?.text = ResourceTextBuilder.createWithResource(context, R.string.avalanche_report_on)
                .withValue(dateFormatter.parseDate(report.date).formatWithZone(22))
                .text


        updatedAt?.text = ResourceTextBuilder.createWithResource(context, R.string.last_modified_with_placeholder)
                .withValue(lastModified)
                .text


        // Only the first danger for each daytime is used; any later ones with the same daytime are
        // ignored.
        var dangerForenoon: Danger? = report.dangers.firstOrNull { it.daytime == Daytime.FORENOON }
        var dangerAfternoon: Danger? = report.dangers.firstOrNull { it.daytime == Daytime.AFTERNOON }
        val dangerAllDay: Danger? = report.dangers.firstOrNull { it.daytime == Daytime.ALLDAY }

        var problemsForenoon = report.problems?.filter { it.daytime == Daytime.FORENOON }
        var problemsAfternoon = report.problems?.filter { it.daytime == Daytime.AFTERNOON }
        // This is the whole problems list, not one filtered to ALLDAY.
        val problemsAllDay = report.problems

        var dangerDaytime: String = context.getString(R.string.forenoon)

        // Without both a forenoon and an afternoon danger, show a single danger for the whole day
        if (dangerForenoon == null || dangerAfternoon == null) {
            // Fallback order is the all-day danger, then forenoon, then afternoon. A report with
            // only an afternoon danger therefore shows it in the first panel under the full-time
            // title, and the second panel is hidden.
            dangerForenoon = dangerAllDay ?: dangerForenoon ?: dangerAfternoon
            dangerDaytime = context.getString(R.string.fullTime)
            dangerAfternoon = null
        }

        // When either filtered list is null or empty, the first container gets the whole list if
        // it is non-empty, else the forenoon list, else the afternoon list, and the second
        // container gets nothing.
        if (problemsForenoon?.orNullIfEmpty() == null || problemsAfternoon?.orNullIfEmpty() == null) {
            problemsForenoon = problemsAllDay?.orNullIfEmpty() ?: problemsForenoon?.orNullIfEmpty() ?: problemsAfternoon
            problemsAfternoon = null
        }

        if (dangerForenoon != null) {
            firstDanger?.visibility = View.VISIBLE
            firstDangerIcon?.let {
                it.contentDescription = DangerLevelFormatter.describeDangerLevel(getContext(), dangerForenoon.dangerLevels)
                // The begin elevation is preferred and end is the fallback; a non-null value means
                // the icon shows an altitude split.
                val elevation = dangerForenoon.dangerLevels.elevation?.run { begin ?: end }

                if (elevation != null) {
                    // The icon is made 60dp tall before loading so that the split icon has room.
                    it.layoutParams.height = DimensionUtils.dpToPixelSize(getContext(), 60.0f)
                }
                ImageTransforms.loadAltitudeIcon(getContext(), glideRequests, dangerForenoon.dangerLevels.bottom, dangerForenoon.dangerLevels.top, elevation).into(it)
            }
        } else {
            firstDanger?.visibility = View.GONE
        }

        dangerForenoon?.exposition?.let {
            // All directions are cleared before the danger's expositions are marked, so directions
            // from an earlier bind do not remain.
            firstDangerExposition?.hideAll()
            firstDangerExposition?.setExpositionsVisible(it, true)
        }

        problemsForenoon?.let { forenoonProblems ->
            for (problem in forenoonProblems) {
                val problemView = AvalancheProblemView(getContext())
                problemView.bind(problem, glideRequests)
                problemContainerFirst?.addView(problemView)
            }
        }

        // Non-null here only when both a forenoon and an afternoon danger exist, because the
        // fallback above clears it otherwise.
        if (dangerAfternoon != null) {
            secondDanger?.visibility = View.VISIBLE
            secondDangerIcon?.let {
                it.contentDescription = DangerLevelFormatter.describeDangerLevel(getContext(), dangerAfternoon.dangerLevels)
                val elevation = dangerAfternoon.dangerLevels.elevation?.run { begin ?: end }

                if (elevation != null) {
                    it.layoutParams.height = DimensionUtils.dpToPixelSize(getContext(), 60.0f)
                }

                ImageTransforms.loadAltitudeIcon(getContext(), glideRequests, dangerAfternoon.dangerLevels.bottom, dangerAfternoon.dangerLevels.top, elevation).into(it)
            }
        } else {
            secondDanger?.visibility = View.GONE
        }

        dangerAfternoon?.exposition?.let {
            secondDangerExposition?.hideAll()
            secondDangerExposition?.setExpositionsVisible(it, true)
        }

        problemsAfternoon?.let { afternoonProblems ->
            for (problem in afternoonProblems) {
                val problemView = AvalancheProblemView(getContext())
                problemView.bind(problem, glideRequests)
                problemContainerSecond?.addView(problemView)
            }
        }

        // The first title reads forenoon or full time depending on the fallback; the second always
        // reads afternoon.
        this.findViewById<TextView>(R.id.avalanche_region_first_danger_title)?.text = dangerDaytime
        this.findViewById<TextView>(R.id.avalanche_region_second_danger_title)?.text = context.getString(R.string.afternoon)
        val texts = report.texts
        // Highlights have no label view, so only their text view is toggled; every other section
        // has a label and a text.
        if (texts != null) {
            bindTextSection(texts.highlights, null, highlightsText)
            bindTextSection(texts.avalancheDanger, avalancheDangerLabel, avalancheDangerText)
            bindTextSection(texts.snowpackStructure, snowpackStructureLabel, snowpackStructureText)
            bindTextSection(texts.weatherDescription, weatherLabel, weatherText)
            bindTextSection(texts.trend, trendLabel, trendText)
        } else {
            avalancheDangerLabel?.visibility = View.GONE
            snowpackStructureLabel?.visibility = View.GONE
            weatherLabel?.visibility = View.GONE
            trendLabel?.visibility = View.GONE
            trendText?.visibility = View.GONE
        }

        val tendency: Tendency? = report.tendency
        // Without a tendency the container keeps its current visibility.
        if (tendency != null) {
            tendencyContainer?.visibility = View.VISIBLE
            tendencyText?.text = ResourceTextBuilder.createWithResource(context, R.string.avalanche_tendency)
                    .withValue(tendency.text)
                    .text
            // The icon is loaded by name through the icon-font query into a custom target, so the
            // drawable can be tinted before it is set.
            tendencyIcon?.let { icon ->
             val iconTarget = glideRequests.load(IconFontIconQuery.builder().name(tendency.icon).build()).into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        val wrappedDrawable = DrawableCompat.wrap(resource)
                        // White in dark mode and black otherwise, so the glyph contrasts with the
                        // theme background.
                        val colorResId = if (ViewLayoutUtils.isDarkMode(this@AvalancheReportView.context)) R.color.white else R.color.black
                        val color = ContextCompat.getColor(this@AvalancheReportView.context, colorResId)
                        DrawableCompat.setTint(wrappedDrawable, color)
                        icon.setImageDrawable(wrappedDrawable)
                    }
                })
            }
        }
    }

    /**
     * Returns the today string for a time on the current day, the tomorrow string when the time
     * minus one day falls today, and otherwise the date formatted with the given flag value.
     */
    fun formatDayLabel(timestamp: Long): String {
        val dateTime = dateFormatter.dateFromMillis(timestamp)
        return if (DateUtils.isToday(dateTime.millis)) {
                context.getString(R.string.today)
        } else if (DateUtils.isToday(dateTime.millis - TimeUnit.DAYS.toMillis(1L))) {
                context.getString(R.string.tomorrow)
        } else {
            dateTime.formatWithZone(32770)
        }
    }

    /**
     * Inflates the layout into this view, caches every child by id and wires the legend and header
     * clicks; every field used by the bind methods is set here.
     */
    private fun initViews(context: Context, attrs: AttributeSet? = null) {
        orientation = VERTICAL
        View.inflate(context, R.layout.view_avalanche_region, this)

        header = this.findViewById<ConstraintLayout>(R.id.avalanche_region_header)
        headerTitle = this.findViewById<TextView>(R.id.avalanche_region_header_title)
        headerDate = this.findViewById<TextView>(R.id.avalanche_region_header_date)
        headerIcon = this.findViewById<ImageView>(R.id.avalanche_region_header_icon)
        details = this.findViewById<LinearLayout>(R.id.avalanche_region_details)
        firstDanger = this.findViewById<ConstraintLayout>(R.id.avalanche_region_first_danger)
        firstDangerIcon = this.findViewById<ImageView>(R.id.avalanche_region_first_danger_icon)
        firstDangerExposition = this.findViewById<ExpositionView>(R.id.avalanche_region_first_danger_exposition)
        secondDanger = this.findViewById<ConstraintLayout>(R.id.avalanche_region_second_danger)
        secondDangerIcon = this.findViewById<ImageView>(R.id.avalanche_region_second_danger_icon)
        secondDangerExposition = this.findViewById<ExpositionView>(R.id.avalanche_region_second_danger_exposition)
        source = this.findViewById<TextView>(R.id.avalanche_region_source)
        updatedAt = this.findViewById<TextView>(R.id.avalanche_region_updated_at)
        legendButton = this.findViewById<StandardButton>(R.id.avalanche_region_legend_btn)
        highlightsText = this.findViewById<TextView>(R.id.avalanche_region_text_avalanche_highlights)
        avalancheDangerLabel = this.findViewById<TextView>(R.id.avalanche_region_text_avalanche_danger_label)
        avalancheDangerText = this.findViewById<TextView>(R.id.avalanche_region_text_avalanche_danger)
        snowpackStructureLabel = this.findViewById<TextView>(R.id.avalanche_region_text_snowpack_structure_label)
        snowpackStructureText = this.findViewById<TextView>(R.id.avalanche_region_text_snowpack_structure)
        weatherLabel = this.findViewById<TextView>(R.id.avalanche_region_text_weather_label)
        weatherText = this.findViewById<TextView>(R.id.avalanche_region_text_weather)
        trendLabel = this.findViewById<TextView>(R.id.avalanche_region_text_trend_label)
        trendText = this.findViewById<TextView>(R.id.avalanche_region_text_trend)
        overallDangerLevelText = this.findViewById<TextView>(R.id.avalanche_region_overall_danger_level_text)
        dangerLevelContainer = this.findViewById<LinearLayout>(R.id.avalanche_region_danger_level_container)
        problemContainerFirst = this.findViewById<LinearLayout>(R.id.problem_container_first)
        problemContainerSecond = this.findViewById<LinearLayout>(R.id.problem_container_second)
        tendencyIcon = this.findViewById<ImageView>(R.id.avalanche_region_tendency_icon)
        tendencyText = this.findViewById<TextView>(R.id.avalanche_region_tendency_text)
        tendencyContainer = this.findViewById<LinearLayout>(R.id.avalanche_region_tendency_container)

        legendButton?.setOnClickListener {
            for(listener in listeners) {
                listener.onLegendClick()
            }
        }

        // Each header tap flips the expanded state through setExpanded; collapse removes this
        // handler.
        header?.setOnClickListener {
            setExpanded(!expanded)
        }

        this.dateFormatter =
                FormatterFactory.create(context).createDateFormatter()
    }

    /**
     * Keeps the details visibility and the arrow icon in step with the stored flag: up when
     * expanded, down when collapsed.
     */
    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        if (expanded) {
            details?.visibility = VISIBLE
            headerIcon?.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_arrowhead_up_16dp))
        } else {
            details?.visibility = View.GONE
            headerIcon?.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_arrowhead_down_16dp))
        }
    }

    /**
     * A null or empty text hides both the label and the text; otherwise both are shown. A null
     * label, as for highlights, is simply skipped.
     */
    fun bindTextSection(text: String?, labelView: TextView?, textView: TextView?) {
        if (text != null && text.isNotEmpty()) {
            labelView?.visibility = View.VISIBLE
            textView?.visibility = View.VISIBLE
            // The string is passed to the helper as HTML, so markup in report texts is rendered
            // rather than shown literally.
            text.let { TextViewHelper.setHtmlWithGetter(textView, it, false) }
        } else {
            labelView?.visibility = View.GONE
            textView?.visibility = View.GONE
        }
    }

}
