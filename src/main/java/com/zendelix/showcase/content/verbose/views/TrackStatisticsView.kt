/*
 * Renders the statistics block of a track's detail screen as a ConstraintLayout that inflates its
 * own layout and starts hidden. A caller passes a FormatterFactory and the detailed object to
 * bind. bind stores the factory, builds a date formatter from it, and passes this view, as an
 * OoiDetailedAction, to the object's apply. Only the Track overload of handle does any work: it
 * makes the view visible and fills the elevation, distance, time, speed, heart-rate and
 * import-source rows, hiding each row whose value is missing or not positive. bind has to run
 * first, because handle(Track) returns at once while no factory is stored.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.action2.DetailCallback
import app.avalanche.ui.OoiDetailedView
import app.display.HtmlUtils
import app.duration.NumberFormatter
import app.extensions.apiLocationToTimeZoneString
import app.ui.fragments.TextViewHelper
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Product
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import math.MathUtils

/**
 * Every handle overload except the Track one is empty, so for any other object type the view keeps
 * the GONE state set in bindViews. In handle(Track), rows are set to GONE but never back to
 * VISIBLE; the only exceptions are the track-distance row and the heart-rate header. A row hidden
 * for one track therefore stays hidden if the same instance later handles another track.
 */
class TrackStatisticsView : ConstraintLayout, OoiDetailedView, OoiDetailedAction {

    /**
     * This is the only constructor, so the view must be given an AttributeSet, as when it is
     * inflated from a layout file; the init block runs as part of it.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Each lateinit view field is looked up once in bindViews, which init runs during
     * construction, so all of them are assigned before bind or handle can be called.
     */
    private lateinit var timeTextview: TextView
    private lateinit var highestPointTextView: TextView
    private lateinit var lowestPointTextView: TextView
    private lateinit var ascentTextView: TextView
    private lateinit var descentTextView: TextView

    private lateinit var totalDistanceTextView: TextView
    private lateinit var trackDistanceTextView: TextView
    private lateinit var sectionUphillTextView: TextView
    private lateinit var sectionDownhillTextView: TextView
    private lateinit var sectionFlatTextView: TextView

    private lateinit var heartrateSection: TextView
    private lateinit var averageHeartrateTextView: TextView
    private lateinit var maxHeartrateTextView: TextView
    private lateinit var minHeartrateTextView: TextView
    private lateinit var averageUphillHeartrateTextView: TextView
    private lateinit var averageDownhillHeartrateTextView: TextView
    private lateinit var averageFlatHeartrateTextView: TextView

    private lateinit var averageSpeedTextView: TextView
    private lateinit var maximumSpeedTextView: TextView
    private lateinit var averageSpeedUphillTextView: TextView
    private lateinit var averageSpeedDownhillTextView: TextView
    private lateinit var averageSpeedFlatTextView: TextView

    private lateinit var startTimeTextView: TextView
    private lateinit var endTimeTextView: TextView
    private lateinit var movingTimeTextView: TextView
    private lateinit var trackingTimeTextView: TextView
    /**
     * The tracking-time label is rewritten in handle(Track) to a title and explanation on two
     * lines, and so is the average-speed label further down.
     */
    private lateinit var trackingTimeLabelTextView: TextView
    private lateinit var upHillTimeTextView: TextView
    private lateinit var downHillTimeTextView: TextView
    private lateinit var flatTimeTextView: TextView

    private lateinit var fileSectionTextView: TextView
    private lateinit var importSourceTitleTextView: TextView

    private lateinit var stepsSectionTextView: TextView
    private lateinit var flatStepsTextView: TextView
    private lateinit var uphillStepsTextView: TextView
    private lateinit var downhillStepsTextView: TextView

    private lateinit var startTimeLayout: ViewGroup
    private lateinit var endTimeLayout: ViewGroup

    private lateinit var flatStepsLayout: ViewGroup
    private lateinit var uphillStepsLayout: ViewGroup
    private lateinit var downhillStepsLayout: ViewGroup

    private lateinit var trackDistanceLayout: ViewGroup
    private lateinit var movingTimeLayout: ViewGroup
    private lateinit var trackingTimeLayout: ViewGroup
    private lateinit var upHillTimeLayout: ViewGroup
    private lateinit var downHillTimeLayout: ViewGroup
    private lateinit var flatTimeLayout: ViewGroup

    private lateinit var averageHeartrateLayout: ViewGroup
    private lateinit var maxHeartrateLayout: ViewGroup
    private lateinit var minHeartrateLayout: ViewGroup
    private lateinit var averageUphillHeartrateLayout: ViewGroup
    private lateinit var averageDownhillHeartrateLayout: ViewGroup
    private lateinit var averageFlatHeartrateLayout: ViewGroup
    private lateinit var sectionUphillLayout: ViewGroup
    private lateinit var sectionDownhillLayout: ViewGroup
    private lateinit var sectionFlatLayout: ViewGroup
    private lateinit var averageSpeedLayout: ViewGroup
    private lateinit var maximumSpeedLayout: ViewGroup
    private lateinit var averageSpeedUphillLayout: ViewGroup
    private lateinit var averageSpeedDownhillLayout: ViewGroup
    private lateinit var averageSpeedFlatLayout: ViewGroup

    private lateinit var importSourceLayout: ViewGroup

    private lateinit var averageSpeedLabelTextView: TextView

    /**
     * Null until bind runs; handle(Track) treats it as its readiness check and returns without
     * touching any view while it is null.
     */
    private var formatter: FormatterFactory? = null
    /**
     * Created from formatter in bind, in the same call that sets formatter, so a non-null
     * formatter means this field has been assigned as well.
     */
    private lateinit var dateFormatter: DateFormatter

    private var listener: DetailCallback? = null

    /**
     * Inflation and view lookup happen during construction, so every lateinit view reference
     * exists before any other method runs.
     */
    init {
        bindViews(context)
    }

    private fun bindViews(context: Context) {
        // Inflates with this view as the parent, which attaches the layout's children to it so the
        // findViewById calls below find them.
        inflate(context, R.layout.ooi_detailed_module_track_statistics, this)

        sectionUphillLayout = findViewById(R.id.section_uphill_layout)
        sectionDownhillLayout = findViewById(R.id.section_downhill_layout)
        sectionFlatLayout = findViewById(R.id.section_flat_layout)

        highestPointTextView = findViewById(R.id.track_statistics_highest_point)

        totalDistanceTextView = findViewById(R.id.total_distance)
        trackDistanceTextView = findViewById(R.id.track_distance)
        trackDistanceLayout = findViewById(R.id.layout_track_distance)
        lowestPointTextView = findViewById(R.id.track_statistics_lowest_point)
        ascentTextView = findViewById(R.id.track_statistics_ascent)
        descentTextView = findViewById(R.id.track_statistics_descent)
        sectionUphillTextView = findViewById(R.id.track_statistics_section_uphill)
        sectionDownhillTextView = findViewById(R.id.track_statistics_section_downhill)
        sectionFlatTextView = findViewById(R.id.track_statistics_section_flat)
        averageSpeedLayout = findViewById(R.id.track_average_speed_layout)
        averageSpeedLabelTextView = findViewById(R.id.track_average_speed_label)
        maximumSpeedLayout = findViewById(R.id.track_maximum_speed_layout)
        averageSpeedUphillLayout = findViewById(R.id.average_speed_uphill_layout)
        averageSpeedDownhillLayout = findViewById(R.id.average_speed_downhill_layout)
        averageSpeedFlatLayout = findViewById(R.id.average_speed_flat_layout)
        averageSpeedTextView = findViewById(R.id.track_statistics_average_speed)
        maximumSpeedTextView = findViewById(R.id.track_statistics_maximum_speed)
        averageSpeedUphillTextView = findViewById(R.id.track_statistics_average_speed_uphill)
        averageSpeedDownhillTextView = findViewById(R.id.track_statistics_average_speed_downhill)
        averageSpeedFlatTextView = findViewById(R.id.track_statistics_average_speed_flat)
        timeTextview = findViewById(R.id.times)
        startTimeLayout = findViewById(R.id.start_time_layout)
        endTimeLayout = findViewById(R.id.end_time_layout)
        movingTimeLayout = findViewById(R.id.moving_time_layout)
        trackingTimeLayout = findViewById(R.id.track_tracking_time_layout)
        upHillTimeLayout = findViewById(R.id.uphill_time_layout)
        downHillTimeLayout = findViewById(R.id.downhill_time_layout)
        flatTimeLayout = findViewById(R.id.flat_time_layout)

        startTimeTextView = findViewById(R.id.track_start_time)
        endTimeTextView = findViewById(R.id.track_end_time)
        movingTimeTextView = findViewById(R.id.track_moving_time)
        trackingTimeTextView = findViewById(R.id.track_tracking_time)
        trackingTimeLabelTextView = findViewById(R.id.track_tracking_time_label)
        upHillTimeTextView = findViewById(R.id.track_time_upHill)
        downHillTimeTextView = findViewById(R.id.track_time_downHill)
        flatTimeTextView = findViewById(R.id.track_time_flat)

        heartrateSection = findViewById(R.id.heart_rate_section)
        averageHeartrateLayout = findViewById(R.id.average_heart_rate_layout)
        averageHeartrateTextView = findViewById(R.id.track_statistics_average_heart_rate)
        maxHeartrateLayout = findViewById(R.id.max_heart_rate_layout)
        maxHeartrateTextView = findViewById(R.id.track_statistics_max_heart_rate)
        minHeartrateLayout = findViewById(R.id.min_heart_rate_layout)
        minHeartrateTextView = findViewById(R.id.track_statistics_min_heart_rate)
        averageUphillHeartrateLayout = findViewById(R.id.average_heart_rate_uphill_layout)
        averageUphillHeartrateTextView = findViewById(R.id.track_statistics_average_heart_rate_uphill)
        averageDownhillHeartrateLayout = findViewById(R.id.average_heart_rate_downhill_layout)
        averageDownhillHeartrateTextView = findViewById(R.id.track_statistics_average_heart_rate_downhill)
        averageFlatHeartrateLayout = findViewById(R.id.average_heart_rate_flat_layout)
        averageFlatHeartrateTextView = findViewById(R.id.track_statistics_average_heart_rate_flat)

        fileSectionTextView = findViewById(R.id.file_section)
        importSourceLayout = findViewById(R.id.import_source_layout)
        importSourceTitleTextView = findViewById(R.id.import_source_title)

        stepsSectionTextView = findViewById(R.id.steps_section)
        flatStepsLayout = findViewById(R.id.flat_steps_layout)
        flatStepsTextView = findViewById(R.id.track_statistics_flat_steps)
        uphillStepsLayout = findViewById(R.id.uphill_steps_layout)
        uphillStepsTextView = findViewById(R.id.track_statistics_uphill_steps)
        downhillStepsLayout = findViewById(R.id.downhill_steps_layout)
        downhillStepsTextView = findViewById(R.id.track_statistics_downhill_steps)

        // Starts hidden; only handle(Track) makes it visible, so the block stays off screen for
        // all other object types and when handle runs before bind.
        visibility = View.GONE
    }

    override fun setDetailCallback(listener: DetailCallback) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // Both formatters are stored before the dispatch below, because handle(Track), reached
        // through that dispatch, reads them.
        this.formatter = formatter
        dateFormatter = formatter.createDateFormatter()

        // The object's apply receives this view as its action; the handle overloads below are that
        // interface's methods, and all of them except Track are empty.
        detailed.apply(this)
    }

    /**
     * Fills each statistics group from track.metrics and related fields. Missing elevation values
     * are replaced with a dash, while missing values in the other groups hide their rows. Outside
     * the distance totals and the elevation rows, a row needs a value that is non-null and greater
     * than zero, so a zero speed, duration or heart rate is treated like a missing one. Each value
     * gets a newly created formatter from the factory instead of one shared instance.
     */
    override fun handle(track: Track) {

        // Returns before the view is made visible when bind has not stored a factory, so the block
        // stays hidden.
        val formatterFactory = formatter ?: return

        // Dash text for the elevation rows; these four rows are the only ones here that are never
        // hidden.
        val naText = context.getString(R.string.text_dash)
        // Made visible up front; the groups below hide single rows rather than the whole block.
        visibility = View.VISIBLE

        //Elevation
        highestPointTextView.text = track.metrics?.elevation?.let {
            // A null metrics or elevation gives null from the safe call, so the Elvis shows the
            // dash. When elevation exists, all four rows show its values even if they are zero.
            formatterFactory.createAltitudeFormatter()
                .format(it.maxAltitude.toDouble())
        } ?: naText

        lowestPointTextView.text = track.metrics?.elevation?.let {
            formatterFactory.createAltitudeFormatter()
                .format(it.minAltitude.toDouble())
        } ?: naText

        ascentTextView.text = track.metrics?.elevation?.let {
            formatterFactory.createAltitudeFormatter()
                .format(it.ascent.toDouble())
        } ?: naText

        descentTextView.text = track.metrics?.elevation?.let {
            formatterFactory.createAltitudeFormatter()
                .format(it.descent.toDouble())
        } ?: naText

        //Distance

        //-total distance, falling back to the length
        (track.metrics?.distance?.total ?: track.metrics?.length)?.let { totalDistance ->
            totalDistanceTextView.text =
                formatterFactory.createDistanceFormatter()
                    .formatWithRules(totalDistance.toDouble())
                    .format(NumberFormatter.groupedOneDecimal())

            //-track distance
            track.metrics?.distance?.track?.let {
                // Shown only when a track distance exists; otherwise the row keeps whatever
                // visibility the layout file gives it.
                trackDistanceLayout.visibility = View.VISIBLE
                // The value goes through toInt() before formatWholeDistance, so if it carries a
                // fraction the fraction is cut off; for example, 1234.9 becomes 1234.
                trackDistanceTextView.text =
                    formatterFactory.createDistanceFormatter()
                        .formatWholeDistance(it.toInt())
                        .format(NumberFormatter.groupedOneDecimal())
            }

            //-distance on uphill sections - hide if missing or zero
            val uphillDistance = track.metrics?.distance?.upHill
            // The three section rows are only checked when a total or a length exists. For
            // example, with total and length both null and upHill at 500, the uphill row is still
            // hidden, by the fallback block below. A value of 0 hides the row just like null.
            if (uphillDistance != null && uphillDistance > 0) {
                sectionUphillTextView.text =
                    formatterFactory.createDistanceFormatter()
                        .formatWithRules(uphillDistance.toDouble())
                        .format(NumberFormatter.groupedOneDecimal())
            } else sectionUphillLayout.visibility = View.GONE

            //-distance on downhill sections - hide if missing or zero
            val downhillDistance = track.metrics?.distance?.downHill
            // Same rule as the uphill row: null or 0 hides the row, and formatWithRules receives
            // the value as a double before the grouped one-decimal format.
            if (downhillDistance != null && downhillDistance > 0) {
                sectionDownhillTextView.text =
                    formatterFactory.createDistanceFormatter()
                        .formatWithRules(downhillDistance.toDouble())
                        .format(NumberFormatter.groupedOneDecimal())
            } else sectionDownhillLayout.visibility = View.GONE

            //-distance on flat sections - hide if missing or zero
            val flatDistance = track.metrics?.distance?.flat
            // The flat row uses the same positive-only test; like the other two, it is formatted
            // by its own new distance formatter.
            if (flatDistance != null && flatDistance > 0) {
                sectionFlatTextView.text =
                    formatterFactory.createDistanceFormatter()
                        .formatWithRules(flatDistance.toDouble())
                        .format(NumberFormatter.groupedOneDecimal())
            } else sectionFlatLayout.visibility = View.GONE
        } ?: let {
            // Runs only when both total and length are null. The let block ends in an if-else
            // whose branches assign, so the block yields Unit, never null, and cannot trigger this
            // fallback itself. The total and track-distance rows are not touched here.
            sectionUphillLayout.visibility = View.GONE
            sectionDownhillLayout.visibility = View.GONE
            sectionFlatLayout.visibility = View.GONE
        }

        //Times

        //-start time
        track.times?.startTime?.let { startTime ->
            val timezone = track.times?.timezone ?: track.point?.apiLocationToTimeZoneString()
            // The zone comes from times.timezone, otherwise from the track's point through
            // apiLocationToTimeZoneString; if both are null, null is what gets passed. The flags
            // ask for date and time, with the date in numeric form.
            startTimeTextView.text =
                dateFormatter.parseDate(startTime).formatWithZone(
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_NUMERIC_DATE, timezone
                )
        } ?: let {  //Hide if null
            // A missing start time hides its row; the times-header check below reads this
            // visibility, so the check must stay after all seven time rows.
            startTimeLayout.visibility = View.GONE
        }

        //-end time
        track.times?.endTime?.let { endTime ->
            val timezone = track.times?.timezone ?: track.point?.apiLocationToTimeZoneString()
            // Uses the same zone fallback and the same flags as the start time, computed again
            // here instead of shared.
            endTimeTextView.text =
                dateFormatter.parseDate(endTime).formatWithZone(
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_NUMERIC_DATE, timezone
                )
        } ?: let {  //Hide if null
            endTimeLayout.visibility = View.GONE
        }

        //-moving time
        val movingTime = track.metrics?.duration?.moving
        // Despite the trailing note, a zero or negative duration also hides the row. A positive
        // value goes to measureMinutes as a double, and format turns it into the displayed text.
        if (movingTime != null && movingTime > 0) {  //Hide if null
            movingTimeTextView.text =
                formatterFactory.createDurationFormatter()
                    .measureMinutes(movingTime.toDouble())
                    .format()
        } else movingTimeLayout.visibility = View.GONE

        //-tracking time
        val trackingTime = track.metrics?.duration?.minimal
        // Tracking time is read from duration.minimal, under the same positive-only rule as moving
        // time.
        if (trackingTime != null && trackingTime > 0) {  //Hide if null
            // The label becomes the title string, a newline, then the explanation string; this
            // happens only when the row is shown.
            trackingTimeLabelTextView.text = "${
                context.getString(R.string.track_minTimeCalcLabel)
            }\n${
                context.getString(R.string.track_minTimeCalcExplanation)
            }"
            trackingTimeTextView.text =
                formatterFactory.createDurationFormatter()
                    .measureMinutes(trackingTime.toDouble())
                    .format()
        } else trackingTimeLayout.visibility = View.GONE

        //-uphill time
        val uphillTime = track.metrics?.duration?.upHill
        // The uphill, downhill and flat durations follow the moving-time rule: a positive value
        // fills the row, and anything else hides it.
        if (uphillTime != null && uphillTime > 0) {  //Hide if null
            upHillTimeTextView.text =
                formatterFactory.createDurationFormatter()
                    .measureMinutes(uphillTime.toDouble())
                    .format()
        } else upHillTimeLayout.visibility = View.GONE

        //-downhill time
        val downhillTime = track.metrics?.duration?.downHill
        if (downhillTime != null && downhillTime > 0) {  //Hide if null
            downHillTimeTextView.text =
                formatterFactory.createDurationFormatter()
                    .measureMinutes(downhillTime.toDouble())
                    .format()
        } else downHillTimeLayout.visibility = View.GONE

        //-flat time
        val flatTime = track.metrics?.duration?.flat
        // Flat time is the last row settled before the header test below, which reads the
        // visibility of all seven time rows. Rows that are already GONE from the layout or from an
        // earlier call count as hidden there too.
        if (flatTime != null && flatTime > 0) {  //Hide if null
            flatTimeTextView.text =
                formatterFactory.createDurationFormatter()
                    .measureMinutes(flatTime.toDouble())
                    .format()
        } else flatTimeLayout.visibility = View.GONE

        //-hide times section when all null
        if (startTimeLayout.visibility == View.GONE && endTimeLayout.visibility == View.GONE &&
            movingTimeLayout.visibility == View.GONE && trackingTimeLayout.visibility == View.GONE &&
            upHillTimeLayout.visibility == View.GONE && downHillTimeLayout.visibility == View.GONE &&
            flatTimeLayout.visibility == View.GONE
        ) {
            // The header hides only when no time row, start and end included, is shown.
            timeTextview.visibility = View.GONE
        }

        //Speed
        //-average speed
        val averageSpeed = track.metrics?.speed?.average
        // Same positive-only rule as the durations; the value goes to setSpeedKilometersPerHour as
        // a double. No header is toggled for this group.
        if (averageSpeed != null && averageSpeed > 0) {  //Hide if null
            averageSpeedTextView.text =
                formatterFactory.createSpeedFormatter()
                    .setSpeedKilometersPerHour(averageSpeed.toDouble())
                    .format()

            // As with tracking time, the label gets its explanation on a second line, but only
            // when a positive average speed exists.
            averageSpeedLabelTextView.text = "${
                context.getString(R.string.track_speedAverageLabel)
            }\n${
                context.getString(R.string.track_speedAverageExplanation)
            }"
        } else averageSpeedLayout.visibility = View.GONE

        //-maximum speed
        val maximumSpeed = track.metrics?.speed?.max
        // The maximum, uphill, downhill and flat speeds all use the same non-null,
        // greater-than-zero test as the average.
        if (maximumSpeed != null && maximumSpeed > 0) {  //Hide if null
            maximumSpeedTextView.text =
                formatterFactory.createSpeedFormatter()
                    .setSpeedKilometersPerHour(maximumSpeed.toDouble())
                    .format()
        } else maximumSpeedLayout.visibility = View.GONE

        //-uphill speed
        val uphillSpeed = track.metrics?.speed?.upHill
        if (uphillSpeed != null && uphillSpeed > 0) {  //Hide if null
            averageSpeedUphillTextView.text =
                formatterFactory.createSpeedFormatter()
                    .setSpeedKilometersPerHour(uphillSpeed.toDouble())
                    .format()
        } else averageSpeedUphillLayout.visibility = View.GONE

        //-downhill speed
        val downhillSpeed = track.metrics?.speed?.downHill
        if (downhillSpeed != null && downhillSpeed > 0) {  //Hide if null
            averageSpeedDownhillTextView.text =
                formatterFactory.createSpeedFormatter()
                    .setSpeedKilometersPerHour(downhillSpeed.toDouble())
                    .format()
        } else averageSpeedDownhillLayout.visibility = View.GONE

        //-flat speed
        val flatSpeed = track.metrics?.speed?.flat
        if (flatSpeed != null && flatSpeed > 0) {  //Hide if null
            averageSpeedFlatTextView.text =
                formatterFactory.createSpeedFormatter()
                    .setSpeedKilometersPerHour(flatSpeed.toDouble())
                    .format()
        } else averageSpeedFlatLayout.visibility = View.GONE

        //Heartrate
        var heartrateVisible = false
        //-average heartrate
        val averageHeartrate = track.metrics?.heartrate?.average
        // heartrateVisible starts false, and every shown heart-rate row sets it; it then decides
        // the section header. The text is whatever MathUtils.roundHeartrate returns, turned into a
        // string.
        if (averageHeartrate != null && averageHeartrate > 0) {  //Hide if null
            heartrateVisible = true
            averageHeartrateTextView.text =
                MathUtils.roundHeartrate(averageHeartrate)
                    .toString()
        } else averageHeartrateLayout.visibility = View.GONE

        //-max heartrate
        val maxHeartrate = track.metrics?.heartrate?.max
        if (maxHeartrate != null && maxHeartrate > 0) {  //Hide if null
            heartrateVisible = true
            maxHeartrateTextView.text =
                MathUtils.roundHeartrate(maxHeartrate)
                    .toString()
        } else maxHeartrateLayout.visibility = View.GONE

        //-min heartrate
        val minHeartrate = track.metrics?.heartrate?.min
        if (minHeartrate != null && minHeartrate > 0) {  //Hide if null
            heartrateVisible = true
            minHeartrateTextView.text =
                MathUtils.roundHeartrate(minHeartrate)
                    .toString()
        } else minHeartrateLayout.visibility = View.GONE

        //-uphill average heartrate
        val uphillHeartrate = track.metrics?.heartrate?.upHill
        if (uphillHeartrate != null && uphillHeartrate > 0) {  //Hide if null
            heartrateVisible = true
            averageUphillHeartrateTextView.text =
                MathUtils.roundHeartrate(uphillHeartrate)
                    .toString()
        } else averageUphillHeartrateLayout.visibility = View.GONE

        //-downhill average heartrate
        val downhillHeartrate = track.metrics?.heartrate?.downHill
        if (downhillHeartrate != null && downhillHeartrate > 0) {  //Hide if null
            heartrateVisible = true
            averageDownhillHeartrateTextView.text =
                MathUtils.roundHeartrate(downhillHeartrate)
                    .toString()
        } else averageDownhillHeartrateLayout.visibility = View.GONE

        //flat average heartrate
        val flatHeartrate = track.metrics?.heartrate?.flat
        // This is the last of six checks. Any one positive value among them is enough to keep the
        // header, while six missing or non-positive values hide it.
        if (flatHeartrate != null && flatHeartrate > 0) {  //Hide if null
            heartrateVisible = true
            averageFlatHeartrateTextView.text =
                MathUtils.roundHeartrate(flatHeartrate)
                    .toString()
        } else averageFlatHeartrateLayout.visibility = View.GONE

        //Hide heartrate section if there's no heartrate data
        heartrateSection.visibility = if (heartrateVisible) View.VISIBLE else View.GONE

        //Imported from file
        val source = track.connectedAccountSource
        // A non-null source keeps the file header and import row; both are hidden only when the
        // source is absent.
        if (source != null) {
            // Plain title text, which the link branch below replaces with HTML when a link is also
            // present. With neither title nor link, the row stays visible with the layout's own
            // text.
            source.title?.let { title ->
                importSourceTitleTextView.text = title
            }
            source.link?.let { link ->
                val titlePrefix = source.title?.let { "$it - " } ?: ""
                val linkText = context.getString(R.string.view)
                // The img source is the drawable's integer resource id written out as text; the
                // ResourceImageGetter built from the context is passed below as the getter for it.
                val externalIcon =
                    String.format("<img src=\"%s\"/>", R.drawable.ic_link_external)
                // The result is the prefix, a space, then an anchor whose text is the
                // R.string.view word followed by the icon image.
                val html = "$titlePrefix <a href='$link'>$linkText$externalIcon</a>"

                // Applies the markup to the same title view, overwriting the plain title set
                // above, with the image getter for the img tag.
                TextViewHelper.setHtmlWithGetter(
                    importSourceTitleTextView,
                    html,
                    true,
                    HtmlUtils.ResourceImageGetter(context)
                )
            }
        } else {
            // Both the header and the row are hidden, so no empty file section is left.
            fileSectionTextView.visibility = View.GONE
            importSourceLayout.visibility = View.GONE
        }

        //Steps are always hidden
        stepsSectionTextView.visibility = View.GONE
        stepsSectionTextView.visibility = View.GONE
        // The row layouts and their value views are set to GONE one by one, whatever data the
        // track holds.
        flatStepsLayout.visibility = View.GONE
        flatStepsTextView.visibility = View.GONE
        uphillStepsLayout.visibility = View.GONE
        uphillStepsTextView.visibility = View.GONE
        downhillStepsLayout.visibility = View.GONE
        downhillStepsTextView.visibility = View.GONE
    }

    /**
     * These empty handlers leave the view in the GONE state set in bindViews, so nothing is shown
     * for these object types.
     */
    override fun handle(accessibilityReport: AccessibilityReport) = Unit

    override fun handle(avalancheReport: AvalancheReport) = Unit

    override fun handle(basket: Basket) = Unit

    override fun handle(challenge: Challenge) = Unit

    override fun handle(comment: Comment) = Unit

    override fun handle(condition: Condition) = Unit

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) = Unit

    override fun handle(customPage: CustomPage) = Unit

    override fun handle(document: Document) = Unit

    override fun handle(event: Event) = Unit

    override fun handle(facility: Facility) = Unit

    override fun handle(gastronomy: Gastronomy) = Unit

    override fun handle(guide: Guide) = Unit

    override fun handle(hut: Hut) = Unit

    override fun handle(image: Image) = Unit

    override fun handle(knowledgePage: KnowledgePage) = Unit

    override fun handle(landingPage: LandingPage) = Unit

    override fun handle(literature: Literature) = Unit

    override fun handle(lodging: Lodging) = Unit

    override fun handle(mountainLift: MountainLift) = Unit

    override fun handle(offer: Offer) = Unit

    override fun handle(organization: Organization) = Unit

    override fun handle(poi: Poi) = Unit

    override fun handle(product: Product) = Unit

    override fun handle(region: Region) = Unit

    override fun handle(skiResort: SkiResort) = Unit

    override fun handle(skiRun: SkiRun) = Unit

    override fun handle(sledgingTrack: SledgingTrack) = Unit

    override fun handle(snowShoeingTrack: SnowShoeingTrack) = Unit

    override fun handle(socialGroup: SocialGroup) = Unit

    override fun handle(story: Story) = Unit

    override fun handle(task: Task) = Unit

    override fun handle(teamActivity: TeamActivity) = Unit

    override fun handle(tour: Tour) = Unit

    override fun handle(user: User) = Unit

    override fun handle(webcam: Webcam) = Unit

    override fun handle(winterHikingTrack: WinterHikingTrack) = Unit
}
