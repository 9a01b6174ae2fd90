/*
 * Shows creation and change dates, content-reach counts and ranking for an OOI, building on
 * OoiDetailFragment. Two loads run side by side: the base class delivers the detailed object
 * through onDetailedLoaded, and onActivityCreated here observes a content-reach report.
 * showMetaInfo needs both, so whichever arrives last renders the rows. A LoadingStateView in the
 * container tracks the report load and offers reload.
 */
package app.avalanche

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import app.units.format.DateFormatter
import app.units.format.FormatterFactory

class StatisticsFragment : OoiDetailFragment() {

    /**
     * Null until the report observer delivers a non-null report; showMetaInfo renders nothing
     * while it is null.
     */
    private var contentReachReport: ContentReachReport? = null
    private var loadingView: LoadingStateView? = null

    /**
     * Created in onCreateView; when it is null, both date rows show an empty string.
     */
    private var dateFormatter: DateFormatter? = null

    override fun onDetailedLoaded(ooiDetailed: OoiDetailed) {
        showMetaInfo()
    }

    private fun showMetaInfo() {
        // Returns early while the report is missing; the report observer later re-dispatches
        // detailed so this runs again.
        if (contentReachReport == null) return
        val meta = detailed?.meta ?: return
        // Clearing the container also removes the loading view added in onCreateView, so the rows
        // replace it, and repeated calls rebuild the list rather than append to it.
        container?.removeAllViews()
        val context = requireContext()
        // An empty string is shown when the formatter is absent or parseDate yields null; both
        // dates use the same format argument.
        val createdAt = dateFormatter?.parseDate(meta.timestamp.createdAt)?.formatWithZone(131092) ?: ""
        ViewLayoutUtils.addDetailRow(context, container, R.string.cr_createdAt, createdAt)
        val changedAt = dateFormatter?.parseDate(meta.timestamp.changedByClientAt)?.formatWithZone(131092) ?: ""
        ViewLayoutUtils.addDetailRow(context, container, R.string.lastModified_byuser_date, changedAt)

        contentReachReport?.reaches?.let {
            // Each count gets a row only when positive, e.g. teasers 12 and details 0 add a
            // teasers row showing 12 and no details row.
            if (it.teasers > 0) {
                ViewLayoutUtils.addDetailRow(context, container, R.string.cr_teasers, it.teasers.toString())
            }
            if (it.details > 0) {
                ViewLayoutUtils.addDetailRow(context, container, R.string.cr_details, it.details.toString())
            }
            if (it.actions > 0) {
                ViewLayoutUtils.addDetailRow(context, container, R.string.actions, it.actions.toString())
            }
            if (it.downloads > 0) {
                ViewLayoutUtils.addDetailRow(context, container, R.string.print_and_download, it.downloads.toString())
            }
        }

        // The ranking row is added unconditionally, with a gray background.
        ViewLayoutUtils.addDetailRow(context, container, R.string.oaRanking, meta.ranking.toString(), R.color.oa_gray_background)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadingView?.state = LoadingStateView.State.BUSY
        // Only this fragment's own arguments are read, unlike the base class, which prefers the
        // parent's; newInstance puts the id here.
        val ooiId = arguments?.getString("ooi_id") ?: return
        viewModel.loadContentReachReport(ooiId)
                .observe(lifecycleOwner, Observer { contentReachReport: ContentReachReport? ->
                    if (contentReachReport != null) {
                        loadingView?.state = LoadingStateView.State.IDLE
                        this.contentReachReport = contentReachReport
                        // Re-running apply sends detailed back through handle to onDetailedLoaded,
                        // covering the case where the detailed object arrived before the report.
                        detailed?.apply(this)
                    } else {
                        // A null report leaves contentReachReport unchanged and shows the error
                        // state with its reload button.
                        loadingView?.state = LoadingStateView.State.ERRONEOUS
                    }
                })
    }

    private fun onReloadClicked(view: View) {
        // Bound as the loading view's reload listener in onCreateView.
        viewModel.reload()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // super inflates the layout and sets container, which addContainerView below depends on.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        dateFormatter = FormatterFactory.createWithUnits(requireContext()).createDateFormatter()

        val loadingView = LoadingStateView(context).apply {
            setPaddingRelative(0, resources.getDimension(R.dimen.activity_vertical_margin).toInt(), 0, 0)
            setOnReloadClickListener(::onReloadClicked)
        }
        // Added before any data arrives so the busy state set in onActivityCreated is visible;
        // showMetaInfo later clears it away.
        addContainerView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        this.loadingView = loadingView
        return view
    }

    companion object {
        /**
         * Statistics are shown for tours only; premium tours require user access.
         */
        @JvmStatic
        fun hasPremiumAccess(ooiDetailed: OoiDetailed): Boolean {
            if (ooiDetailed.type !== OoiType.TOUR) return false

            val tour: Tour = ooiDetailed as Tour
            return if (!tour.hasLabel(Label.PREMIUM)) {
                true
            }
            else {
                // With the PREMIUM label, access follows isUserAccess; a missing meta or premium
                // object yields false.
                tour.meta?.premium?.isUserAccess() ?: return false
            }
        }

        @JvmStatic
        fun newInstance(id: String): StatisticsFragment {
            val bundle = Bundle()
            // No ooi_type is stored, so the base class loads the detailed object with a null type
            // unless the parent fragment's arguments supply one.
            bundle.putInt("module_title_id", R.string.statistics)
            bundle.putString("ooi_id", id)
            val fragment = StatisticsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
