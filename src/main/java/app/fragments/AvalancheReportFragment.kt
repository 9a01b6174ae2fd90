/*
 * Shows avalanche reports for a list of region ids inside a map container screen. The ids, plus an
 * optional single report id and history index, travel in the arguments bundle built by create.
 * onCreate reads them before onCreateView binds the views, and onActivityCreated starts observing
 * the view model only when an id list was given. Each delivered list either fills the content
 * container with one view per report, or with one expanded view of the selected report or one of
 * its history entries. setLoadingState swaps between the loading view and the swipe-refresh
 * content, and picking a danger level opens a new instance of this screen for that report and
 * index.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.avalanche.AvalancheLegendFragment
import app.avalanche.ui.AvalancheReportView
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import app.viewmodel.AvalancheReportViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView

class AvalancheReportFragment : MapContainerFragment(),
    AvalancheReportView.AvalancheReportViewListener {

    private var avalancheReportIds: ArrayList<String>? = null
    private var avalancheReportId: String? = null
    /**
     * -1 means the current report is shown rather than an entry from its history.
     */
    private var historyReportIndex = -1

    private var coordinatorLayout: CoordinatorLayout? = null
    private var contentContainer: LinearLayout? = null
    private var avalancheContentContainer: LinearLayout? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null

    private lateinit var viewModel: AvalancheReportViewModel
    private lateinit var dateFormatter: DateFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These keys must match the ones written in create, or the fields stay null or -1.
        avalancheReportIds = arguments?.getStringArrayList("ooi_id_list")
        avalancheReportId = arguments?.getString("ooi_id")
        historyReportIndex = arguments?.getInt("history_report_index_to_display", -1) ?: -1
        viewModel = ViewModelProvider(this).get(AvalancheReportViewModel::class.java)
        dateFormatter = FormatterFactory.create(requireContext()).createDateFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_avalanche_report_module, inflater, container)

        coordinatorLayout = holder.view as CoordinatorLayout
        setupToolbar(holder.view.findViewById(R.id.toolbar))

        coordinatorLayout?.run {
            swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
            loadingStateView = findViewById(R.id.loading_state)
            contentContainer = findViewById(R.id.content_container)
            avalancheContentContainer = findViewById(R.id.avalanche_content_container)
        }

        // The 180dp pull distance is converted to pixels for the current screen density.
        swipeRefreshLayout?.setDistanceToTriggerSync(DimensionUtils.dpToPixelSize(requireContext(), 180F))
        swipeRefreshLayout?.setOnRefreshListener { onRefresh() }
        loadingStateView?.setOnReloadClickListener { onReloadClicked(it) }

        markInsetsDirty(holder.view)

        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no id list nothing is requested and the loading state is never set.
        avalancheReportIds?.let {
            setLoadingState(LoadingStateView.State.BUSY)
            viewModel.getAvalancheReports(it).observe(lifecycleOwner) { avalancheReports ->
                handleReportsLoaded(avalancheReports)
            }
        }
    }

    /**
     * A null list is treated as a failed load and shows the error state; an empty list is idle
     * with no report views.
     */
    private fun handleReportsLoaded(avalancheReports: List<AvalancheReport>?) {
        if (avalancheReports != null) {
            setLoadingState(LoadingStateView.State.IDLE)
            showReportList(avalancheReports)
        } else {
            setLoadingState(LoadingStateView.State.ERRONEOUS)
        }
    }

    private fun onRefresh() {
        // The spinner stays on until setLoadingState runs again, which happens when
        // handleReportsLoaded receives the next result.
        swipeRefreshLayout?.isRefreshing = true

        viewModel.refresh()
    }

    private fun onReloadClicked(view: View) {
        setLoadingState(LoadingStateView.State.BUSY)

        viewModel.reload()
    }

    private fun setLoadingState(loadingState: LoadingStateView.State) {
        loadingStateView?.state = loadingState

        // Busy and error states hide the refreshable content so only the loading view is seen;
        // idle states show it again.
        when (loadingState) {
            LoadingStateView.State.IDLE, LoadingStateView.State.IDLE_MESSAGE -> swipeRefreshLayout?.visibility = View.VISIBLE
            LoadingStateView.State.BUSY, LoadingStateView.State.BUSY_MESSAGE -> swipeRefreshLayout?.visibility = View.GONE
            LoadingStateView.State.ERRONEOUS, LoadingStateView.State.ERRONEOUS_MESSAGE, LoadingStateView.State.ERRONEOUS_ICON -> swipeRefreshLayout?.visibility = View.GONE
        }

        // The pull spinner is cleared for every state, including after a failed refresh.
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * showReportList passes maximized as true only when the list holds exactly one report.
     */
    fun addReportView(avalancheReport: AvalancheReport?, maximized: Boolean) {
        val context = requireContext()

        val avalancheReportView = AvalancheReportView(context)
        avalancheReport?.let { avalancheReportView.showAvalancheReport(it, OAGlide.with(this)) }
        avalancheReportView.setExpanded(maximized)
        avalancheReportView.addListener(this)
        avalancheContentContainer?.addView(avalancheReportView)
    }

    fun showReportList(avalancheReports: List<AvalancheReport>) {
        // Clearing first keeps repeated deliveries from the observer from stacking duplicate
        // views.
        avalancheContentContainer?.removeAllViews()

        // With an id, historyReportIndex 2 selects the third history entry; an index past the end
        // gives null, and addSingleReportView then adds nothing.
        if (avalancheReportId?.isNotEmpty() == true) {
            val report = avalancheReports.find { it.id == avalancheReportId }
            val avalancheReport = if (historyReportIndex != -1) {
                report?.history?.getOrNull(historyReportIndex)
            } else {
                report?.report
            }

            coordinatorLayout?.findViewById<View>(R.id.avalanche_report_multiple_reports)?.isVisible = false

            addSingleReportView(avalancheReport, report?.title, report?.meta?.source)
        } else {
            // The multiple-reports marker is shown only for two or more reports.
            coordinatorLayout?.findViewById<View>(R.id.avalanche_report_multiple_reports)?.isVisible = avalancheReports.size > 1
            avalancheReports.forEach { avalancheReport ->
                addReportView(avalancheReport, avalancheReports.size == 1)
            }
        }
    }

    fun addSingleReportView(avalancheReport: Report?, title: String?, source: Source?) {
        // If the report, its title or its source is missing, the container stays empty because
        // showReportList has already cleared it.
        if (avalancheReport == null || title == null || source == null) {
            return
        }

        val context = requireContext()

        val avalancheReportView = AvalancheReportView(context)
        avalancheReportView.bindReport(avalancheReport, title, source, OAGlide.with(this))
        avalancheReportView.setExpanded(true)
        avalancheReportView.addListener(this)
        avalancheContentContainer?.addView(avalancheReportView)
    }

    /**
     * An intent that resolves to an app is started; otherwise the url opens in the in-app web
     * view.
     */
    override fun onSourceClick(url: String) {
        IntentFactory.createIfResolvableFromUrl(context, url)?.let {
            startActivity(it)
        } ?: delegate.navigateTo(WebViewFragment2.createInstance(url), null)
    }

    override fun onLegendClick() {
        delegate.navigateTo(AvalancheLegendFragment.newInstance(), null)
    }

    /**
     * This avalancheReportId parameter hides the field of the same name; the new screen keeps the
     * same region id list.
     */
    override fun onDangerLevelSelected(avalancheReportId: String, index: Int) {
        avalancheReportIds?.let{
            delegate.navigateTo(create(it, avalancheReportId, index), null)
        }
    }

    companion object {
        @JvmStatic
        fun create(avalancheReportRegionIds: ArrayList<String>, avalancheReportIdToDisplay: String? = null, historyReportIndexToDisplay: Int = -1) = AvalancheReportFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.avalanche_report)
                putStringArrayList("ooi_id_list", avalancheReportRegionIds)
                avalancheReportIdToDisplay?.let {
                    putString("ooi_id", avalancheReportIdToDisplay)
                }
                putInt("history_report_index_to_display",  historyReportIndexToDisplay)
            }
        }
    }
}
