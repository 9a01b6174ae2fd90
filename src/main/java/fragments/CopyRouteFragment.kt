/*
 * Copies a tour into a new plan and then opens that plan in the route planner. The fragment first
 * waits for the source's detailed tour, loaded with its id and optional share token. On the first
 * tour that arrives, it stops listening and builds a plan from the tour's title and the given
 * category. The plan keeps the tour's path, way points, metrics, point and bounding box. When the
 * repository has saved the plan, the container switches to a RoutePlannerFragment for the saved
 * id. detailSource is set while the load is pending, so onDestroyView can unregister a load that
 * never finished.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import app.extensions.canExecuteTransaction
import app.live.OoiDetailLiveData
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.MapContainerFragment
import util.isAlive

/**
 * Copies a route (or plan) into a new plan of the user's in the given category, keeping its path
 * and way points, and then shows the copy in the route planner.
 */
class CopyRouteFragment : MapContainerFragment() {

    /**
     * Set only between registering the loader and the tour's arrival. It is null again once the
     * copy has started or the view is gone.
     */
    private var detailSource: OoiDetailLiveData? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.fragment_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A child fragment already in the container means the copy already ran for this fragment,
        // so a second plan is not created.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) != null) return
        val args = requireArguments()
        // ARG_ID must be present; the !! throws otherwise. The share token may be null.
        val source = OoiDetailLiveData(requireActivity().application, args.getString(ARG_ID)!!, OoiType.TOUR, args.getString(ARG_SHARE_TOKEN)).also { it.register() }
        detailSource = source
        // Values that are not a Tour are skipped, so the copy waits for the detailed tour.
        source.observe(viewLifecycleOwner) { ooi ->
            if (ooi !is Tour) return@observe
            // The loader is detached before copying, so later updates of the same tour cannot
            // create further plans.
            source.removeObservers(viewLifecycleOwner)
            source.unregister()
            detailSource = null
            copy(ooi, args.getString(ARG_CATEGORY_ID))
        }
    }

    override fun onDestroyView() {
        detailSource?.unregister()
        detailSource = null
        super.onDestroyView()
    }

    private fun copy(tour: Tour, categoryId: String?) {
        val plans = RepositoryManager.instance(requireContext()).plans
        val plan = plans.newItem(bundleOf(ToursRepository.ARG_TITLE to tour.title, ToursRepository.ARG_CATEGORY_ID to categoryId))
            .newBuilder().path(tour.path ?: pathAlong(tour)).waypoints(tour.waypoints).metrics(tour.metrics).point(tour.point).bbox(tour.bbox).build()
        // If create returns null, nothing is saved or shown. The replace is committed only while
        // the fragment is alive and can still run a transaction.
        plans.create(plan)?.async { saved ->
            if (saved != null && isAlive && canExecuteTransaction()) {
                childFragmentManager.beginTransaction().replace(R.id.fragment_container, RoutePlannerFragment.newInstance(saved.id)).commit()
            }
        }
    }

    /** A route from the server has its line but no planner path: the copy's path is its start point and one leg along that line. */
    private fun pathAlong(tour: Tour): TourPath? {
        // The route needs at least two joined coordinates; otherwise the plan gets no path.
        val line = tour.geoJson?.joinedCoordinates()?.takeIf { it.size > 1 } ?: return null
        fun segment(points: List<ApiLocation>, inputType: InputType) = Segment.builder()
            .from(LineString.builder().coordinates(points).build())
            .meta(Segment.Meta.builder().point(points.last()).inputType(inputType).build())
            .build()
        // For a line A, B, C there are two segments: [A] as a manual start with point A, then [A,
        // B, C] as GPX with point C.
        return TourPath.builder().segments(listOf(segment(listOf(line.first()), InputType.MANUAL), segment(line, InputType.GPX))).build()
    }

    companion object {
        private const val ARG_ID = "ooi_id"
        private const val ARG_CATEGORY_ID = "category_id"
        private const val ARG_SHARE_TOKEN = "share_token"

        @JvmStatic
        fun newInstance(tourId: String, categoryId: String?, shareToken: String?) = CopyRouteFragment().apply {
            // The category and share token may be null and are stored as null arguments.
            arguments = bundleOf(ARG_ID to tourId, ARG_CATEGORY_ID to categoryId, ARG_SHARE_TOKEN to shareToken)
        }
    }
}
