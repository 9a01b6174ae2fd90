/*
 * Loads the avalanche reports whose ids arrive in the fragment arguments and renders the most
 * dangerous recent one into a ThreeColumnTeaser, or hides the fragment's view when none qualifies.
 * onCreate must run first because it reads the ids and sets up the lateinit view model and date
 * formatter. onCreateView builds the teaser that every later call draws into. onActivityCreated
 * observes the view model's result and hands it to showReports, which filters by date, picks the
 * highest danger level and fills the columns through bindDangerIcon and the date helpers. Tapping
 * a column or the action button opens the report list through openReportList.
 */
package app.action2

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProvider

import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.DangerLevels
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ThreeColumnTeaser

import app.access.OaxSdkFragment
import app.display.DimensionUtils
import app.duration.ResourceTextBuilder
import app.extensions.highestRiskDangerOfSnippet
import app.extensions.orNullIfEmpty
import app.gallery.ImageTransforms
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import app.viewmodel.AvalancheReportViewModel

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.max

/**
 * Fragment showing the current avalanche status of the reports whose ids are passed
 * as a string list in the [ARG_OOI_ID_LIST] argument.
 */
class AvalancheReportFragment : OaxSdkFragment() {

    /**
     * Assigned in onCreate; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: AvalancheReportViewModel
    lateinit var dateFormatter: DateFormatter
    /**
     * Stays null without the argument; then nothing is observed in onActivityCreated and
     * openReportList does nothing.
     */
    var reportIds: ArrayList<String>? = null
    /**
     * The root view returned by onCreateView; all states, columns, icons and texts are written
     * through it.
     */
    var loadingStateView: ThreeColumnTeaser? = null

    // =================================================================================================================
    // onCreate / onCreateView / onActivityCreated
    // =================================================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reportIds = arguments?.getStringArrayList(ARG_OOI_ID_LIST)
        viewModel = ViewModelProvider(this)[AvalancheReportViewModel::class.java]

        // Every report date string is parsed with this formatter, so its zone handling decides all
        // the today/older comparisons below.
        dateFormatter = FormatterFactory
            .createWithUnits(requireContext())
            .createDateFormatter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        loadingStateView = ThreeColumnTeaser(requireContext())
        // The reload handler sets BUSY before asking the view model to reload, so progress is
        // visible while the request runs.
        loadingStateView?.setLoadingStateOnReloadClickListener {
            loadingStateView?.setProgressState(LoadingStateView.State.BUSY)
            viewModel.reload()
        }
        // Starts without additional text; showReports sets the report count only when there is
        // more than one report.
        loadingStateView?.setAdditionalTextOrHide(null)
        loadingStateView?.setTitle(resources.getString(R.string.avalancheReport))
        return loadingStateView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        reportIds?.let {
            // A null result is treated as a failed load and shows ERRONEOUS, while a non-null list
            // switches to IDLE and is rendered.
            viewModel.getAvalancheReports(it).observe(lifecycleOwner) { reports ->
                when (reports != null) {
                    true  -> {
                        loadingStateView?.setProgressState(LoadingStateView.State.IDLE)
                        showReports(reports)
                    }
                    false -> {
                        loadingStateView?.setProgressState(LoadingStateView.State.ERRONEOUS)
                    }
                }
            }
        }
    }

    // =================================================================================================================
    // MISC
    // =================================================================================================================

    /**
     * Shows the most dangerous of the given reports, provided that one of them has a history entry
     * that is valid within the last 4 days; otherwise the view is hidden.
     *
     * If there are multiple reports, their number is shown as additional text.
     */
    fun showReports(reports: List<AvalancheReport>?) {
        // Returns without hiding the view, unlike the empty-list case that reaches the end of the
        // method.
        if (reports == null) return

        /*
         * prepare time comparison by creating a timestamp of 4 days ago
         */
        val now = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, REFERENCE_HOUR_OF_DAY)
        }

        // Only HOUR_OF_DAY is changed, so minutes and seconds stay current: at 14:37:05 the
        // reference becomes 01:37:05 today.
        val timeInMillis = Date(now.timeInMillis).time
        // Four days before the reference, e.g. 01:37:05 four days earlier.
        val cutFrom = timeInMillis - TimeUnit.DAYS.toMillis(PREPEND_DAYS.toLong())

        if (!reports.isNullOrEmpty()) {

            // The first report with a history entry valid past cutFrom triggers rendering of the
            // whole list, and the return below stops the loop, so later reports only matter
            // through the list itself.
            reports.forEach { avalancheReport ->

                val report = avalancheReport.getHistory().firstOrNull {
                    dateFormatter.parseDateWithZone(it.valid.validTo).millis > cutFrom
                }
                if (report != null) {

                    // With three reports, the count template receives "3".
                    if (reports.size > 1) {
                        val info = ResourceTextBuilder
                            .createWithResource(
                                requireContext(),
                                R.string.avalanche_multipleReports_numberOfReports
                            )
                            .withValue(reports.size.toString())
                            .text

                        loadingStateView?.setAdditionalTextOrHide(info)
                    }

                    /*
                     * NOTE: There may be multiple reports for the same region available,
                     * so we grab those for today or those dated after now.
                     */
                    val filteredReports = reports.filter {
                        val parsedDate = dateFormatter.parseDateWithZone(it.report.date)
                        // A report stays in the set if it is dated today or later than the
                        // reference timestamp.
                        DateUtils.isToday(parsedDate.millis) || parsedDate.millis > timeInMillis
                    }

                    // Whenever orNullIfEmpty yields null, all reports are used instead of the
                    // filtered ones.
                    val finalReportSet = filteredReports.orNullIfEmpty() ?: reports

                    /*
                     * Then select the overall most dangerous report for display.
                     */
                    var topmostReport: AvalancheReportSnippet? = null
                    // Starting at 0 means only a report with a level above 0 can be chosen; null
                    // or zero levels leave topmostReport null and nothing is rendered.
                    var topmostLevel = 0
                    finalReportSet.forEach { report ->
                        report.highestRiskDangerOfSnippet()?.let { danger ->
                            val level = max(danger.dangerLevels.bottom, danger.dangerLevels.top)
                            // The strict comparison keeps the earlier report on ties: levels 2, 3,
                            // 3 select the second report.
                            if (level > topmostLevel) {
                                topmostReport = report
                                topmostLevel = level
                            }
                        }
                    }

                    /*
                     * In case there is one most dangerous level found, get all dangerous object for this report.
                     */
                    topmostReport?.let { topReport ->

                        /*
                         * Grab the dangers per daytime of the report.
                         */
                        val validTo = topReport.report.date
                        val dangers = topReport.report.dangers

                        // firstOrNull takes only the first danger per daytime; further dangers
                        // with the same daytime are ignored.
                        var forenoonDanger: Danger? = dangers.firstOrNull {
                            it.daytime == Daytime.FORENOON
                        }
                        var afternoonDanger: Danger? = dangers.firstOrNull {
                            it.daytime == Daytime.AFTERNOON
                        }
                        val allDayDanger: Danger? = dangers.firstOrNull {
                            it.daytime == Daytime.ALLDAY
                        }

                        /*
                         * Keep those information fully detached of the report above,
                         * so they can hold other display dates than the validTo ones.
                         */
                        var firstColumnDate = when (forenoonDanger?.daytime) {
                            Daytime.ALLDAY -> formatDateString(validTo)
                            else           -> ResourceTextBuilder
                                .createWithResource(
                                    requireContext(),
                                    R.string.avalanche_weekdayForenoon
                                )
                                .withValue(formatDateString(validTo))
                                .text
                        }

                        var secondColumnDate = when (afternoonDanger?.daytime) {
                            Daytime.ALLDAY -> formatDateString(validTo)
                            else           -> ResourceTextBuilder
                                .createWithResource(
                                    requireContext(),
                                    R.string.avalanche_weekdayAfternoon
                                )
                                .withValue(formatDateString(validTo))
                                .text
                        }

                        // Without both half-day dangers a single column is shown: e.g. FORENOON
                        // plus ALLDAY puts the ALLDAY danger in the first column, drops the
                        // afternoon and labels it with the plain relative date.
                        if (forenoonDanger == null || afternoonDanger == null) {

                            /*
                             * no date spanning needed
                             */
                            forenoonDanger = when (allDayDanger != null) {
                                true -> allDayDanger
                                else -> forenoonDanger
                            }

                            afternoonDanger = null
                            firstColumnDate = formatDateString(validTo)
                        }

                        /*
                         * Rename date for today
                         */
                        val validToTimestamp = dateFormatter.parseDateWithZone(validTo).millis
                        // A report dated today or at or after the reference timestamp keeps its
                        // columns; an older one moves the afternoon danger, if any, into the first
                        // column and fills the second with a placeholder labelled as today.
                        if (DateUtils.isToday(validToTimestamp) || timeInMillis <= validToTimestamp) {
                        } else {

                            forenoonDanger = when (afternoonDanger != null) {
                                true -> afternoonDanger
                                else -> forenoonDanger
                            }
                            // With levels 0/0, bindDangerIcon passes 0 and 0 to the icon loader
                            // and DangerLevelFormatter falls into its else branch, since 0 is not
                            // in 1 to 5.
                            afternoonDanger = Danger.builder()
                                .daytime(Daytime.ALLDAY)
                                .dangerLevels(DangerLevels.builder().top(0).bottom(0).build())
                                .build()
                            secondColumnDate = requireContext().getString(R.string.today)
                        }

                        loadingStateView?.run {

                            // bindDangerIcon returns on a null danger, so the first icon is left
                            // as it was when forenoonDanger is null.
                            bindDangerIcon(firstIcon, forenoonDanger)
                            afternoonDanger?.let { bindDangerIcon(secondIcon, it) }
                        }

                        // Columns are set only for non-null dangers; a null afternoonDanger
                        // reaches the elvis branch and hides the second column.
                        forenoonDanger?.run {
                            // The subtitle is the numeric date with year of the report date, not
                            // the relative label.
                            loadingStateView?.setFirstColumn(firstColumnDate, formatReportDate(validTo)) {
                                openReportList()
                            }
                        }

                        afternoonDanger?.run {
                            loadingStateView?.setSecondColumn(secondColumnDate, formatReportDate(validTo)) {
                                openReportList()
                            }
                        } ?: loadingStateView?.setSecondColumnVisible(false)

                        /* no third column */
                        loadingStateView?.setThirdColumnVisible(false)

                        // Defaults to the plain report label and switches to the most-recent label
                        // for reports older than today and the reference timestamp.
                        @StringRes var infoText = R.string.avalanche_report

                        /*
                         * Reports older than today are labelled as the most recent report.
                         */
                        topReport.report?.date?.let {
                            val parsedReportDate = dateFormatter.parseDateWithZone(it)

                            if (DateUtils.isToday(parsedReportDate.millis) || parsedReportDate.millis >= timeInMillis) {

                            } else {
                                infoText = R.string.avalanche_mostRecentReport
                            }
                        }

                        loadingStateView?.setActionButton(resources.getString(infoText)) {
                            openReportList()
                        }
                    }
                    // Returning here prevents the fall-through that hides the view.
                    return
                }
            }
        }
        // Reached for an empty list or when no report has a history entry valid after cutFrom.
        view?.visibility = View.GONE
    }

    fun formatReportDate(dateString: String) =
        dateFormatter
            .parseDateWithZone(dateString)
            .formatWithZone(
                DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
            )


    /**
     * A timestamp for tomorrow at 10:00 minus one day falls today, giving the tomorrow string;
     * past or later dates get only the weekday name.
     */
    fun formatRelativeDate(timestamp: Long): String {
        val date = dateFormatter.dateFromMillis(timestamp)
        return when {

            DateUtils.isToday(date.millis)                                             -> requireContext().getString(R.string.today)

            DateUtils.isToday(date.millis - TimeUnit.DAYS.toMillis(1L))                -> requireContext().getString(
                R.string.tomorrow
            )

            else                                                                       -> date.formatWithZone(DateUtils.FORMAT_SHOW_WEEKDAY)
        }
    }

    fun formatDateString(dateString: String) =
        formatRelativeDate(dateFormatter.parseDateWithZone(dateString).millis)

    /**
     * Null view, danger or dangerLevels all leave the image untouched.
     */
    fun bindDangerIcon(view: ImageView?, danger: Danger?) {

        view ?: return
        danger ?: return

        danger.dangerLevels?.run {

            // The description uses only the top level, while the icon below is built from both
            // bottom and top.
            view.contentDescription = DangerLevelFormatter.describeDangerLevel(requireContext(), this)

            // The icon height is fixed at 60dp, converted to pixels for the current display.
            view.layoutParams.height = DimensionUtils
                .dpToPixelSize(requireContext(), 60f)

            ImageTransforms
                .loadAltitudeIcon(
                    requireContext(),
                    OAGlide.with(this@AvalancheReportFragment),
                    bottom,
                    top,
                    null
                )
                .into(view)
        }
    }

    fun openReportList() {

        // Opens the list class from app.fragments with the same ids through the delegate; without
        // ids nothing happens.
        reportIds?.let { delegate.showFragment(app.fragments.AvalancheReportFragment.create(it), null) }
    }

    companion object {

        /**
         * The hour that showReports sets on today's calendar to form the reference timestamp.
         */
        private const val REFERENCE_HOUR_OF_DAY = 1
        /**
         * Number of days subtracted from the reference timestamp to form cutFrom.
         */
        private const val PREPEND_DAYS = 4

        /**
         * Argument Bundle key for the fragments report ids
         */
        const val ARG_OOI_ID_LIST: String = "ooi_id_list"

        /**
         * Creates a new instance with the passed id list
         */
        @JvmStatic
        fun create(reportIds: ArrayList<String>): AvalancheReportFragment {
            // The ids travel in the arguments bundle, which onCreate reads back, so they are
            // available again when the framework recreates the fragment.
            return AvalancheReportFragment()
                .also {
                    it.arguments = Bundle().apply {
                        putStringArrayList(ARG_OOI_ID_LIST, reportIds)
                    }
                }
        }
    }
}
