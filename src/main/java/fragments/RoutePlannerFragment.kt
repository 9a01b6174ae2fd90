/*
 * Lets the user build a plan and save it as a route. The activity-scoped IdFormatter view model
 * loads the plan and receives new points from map taps and from intent data. Its tour flows back
 * through onChanged, which updates the toolbar subtitle and redraws the tour on the map. The way
 * point list sits in the container and reports clicks through the listener methods. Hiding or
 * showing it triggers an insets update, so createSpeedDialOptions can recompute where the map
 * buttons go. Saving asks for a title, then imports a titled copy of the latest tour as a route.
 */
package fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.evlanor.SpeedDialOptions
import app.extensions.toApiLocation
import app.menu.PaddingChange
import app.fragments.MapModuleFragment
import app.fragments.bottomWithin
import app.fragments.OriginType
import app.routing.split.IdFormatter
import app.routing.split.WayPointsFragment
import app.units.format.FormatterFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.map.MapFragment
import dialog.AlertDialogFragment
import util.isAlive

/**
 * Plans a route: map taps add way points to the planner's tour (routed by the planner view model
 * with the routing options), the way point list edits them, the toolbar shows the statistics and
 * saves the plan as a tour.
 */
class RoutePlannerFragment : MapModuleFragment(), WayPointsFragment.WayPointsListener, Observer<Tour> {

    /**
     * Holds the activity's instance, so it outlives this fragment's view and is shared with other
     * screens.
     */
    private lateinit var planner: IdFormatter
    private var listContainer: View? = null
    /**
     * The latest tour from onChanged; until the first one arrives, saving is not offered.
     */
    private var tour: Tour? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared with the way point list and with MainActivity's exit check.
        planner = ViewModelProvider(requireActivity())[IdFormatter::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        holder.findView<Toolbar>(R.id.toolbar).let {
            setupToolbar(it)
            it.title = getString(R.string.button_title_plan_a_route)
            // Returning true marks the menu click as handled.
            it.menu.add(R.string.dialog_title_save_tour).setOnMenuItemClickListener { askForTitle(); true }
        }
        // The planner shows the map around its way point list, so its page is not filled.
        holder.view.background = null
        // Kept so the list can be hidden and shown, and measured for the map buttons.
        listContainer = holder.findView(R.id.fragment_container)
        // The list is added only on first creation; a restored list is kept. A null plan id lets
        // the list start a new plan.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, WayPointsFragment.newInstance(arguments?.getString(ARG_OOI_ID), Repository.Type.PLANS, true))
                .commit()
        }
        // Once laid out, the map's buttons move to the part of the map that the page leaves free.
        holder.view.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (top != oldTop || bottom != oldBottom) insetsProvider?.update()
        }
        // Lets the module recompute its window insets for this view.
        markInsetsDirty(holder.view)
        return holder.view
    }

    /**
     * The map shows between the toolbar and the way point list (its map placeholder's part), or below the toolbar
     * while the list is hidden: the map's buttons keep to that part. The activity adds the bottom bar's height.
     */
    override fun createSpeedDialOptions(uiState: PaddingChange): SpeedDialOptions {
        val options = super.createSpeedDialOptions(uiState)
        // Before the first layout the page has zero height, so the base options are returned
        // unchanged.
        val page = view?.takeIf { it.height > 0 } ?: return options
        // When the list is hidden or not shown, there is no placeholder and the end inset is 0.
        val mapPart = listContainer?.takeIf { it.isShown }?.findViewById<View>(R.id.way_point_list_map_dummy)
        // The end inset is the page height minus bottomWithin for the placeholder. For example, a
        // 1000 px page with a value of 600 gives 400. A negative result is raised to 0 below.
        val below = if (mapPart == null) 0 else page.height - bottomWithin(mapPart, page)
        return options.toBuilder().setInsetTop(bottomWithin(page.findViewById(R.id.app_bar), page)).setInsetEnd(below.coerceAtLeast(0)).build()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null id loads a new plan. Each tour the view model emits goes to onChanged while the
        // view lives.
        planner.loadTour(arguments?.getString(ARG_OOI_ID), Repository.Type.PLANS).observe(viewLifecycleOwner, this)
        arguments?.getBundle("intent_data")?.let {
            // The data is removed before it is consumed, so a recreated view does not add the same
            // points again.
            arguments?.remove("intent_data")
            consumeIntentData(it)
        }
    }

    override fun consumeIntentData(intentData: Bundle): Boolean {
        if (intentData.getBoolean("show_exit_dialog")) {
            // The answer is handled in onButtonClick under DIALOG_EXIT.
            showDialog(
                AlertDialogFragment.builder().setPositiveButton(getString(R.string.close)).setNegativeButton(getString(R.string.cancel)).build(),
                DIALOG_EXIT
            )
            return true
        }
        // Each array holds latitude then longitude. Whichever are present are added, start before
        // end.
        val points = listOfNotNull(intentData.getDoubleArray("route_start"), intentData.getDoubleArray("route_end"))
        // With neither array, the base class handles the data.
        if (points.isEmpty()) return super.consumeIntentData(intentData)
        points.forEach { planner.addPoint(ApiLocation.builder().latitude(it[0]).longitude(it[1]).build()) }
        return true
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // The dialog is dismissed for either button. A blank or whitespace-only title saves
        // nothing.
        if (fragment.tag == DIALOG_SAVE) {
            fragment.dismiss()
            val title = fragment.inputText?.trim()
            if (which == DialogInterface.BUTTON_POSITIVE && !title.isNullOrEmpty()) saveAsTour(title)
        } else if (fragment.tag == DIALOG_EXIT) {
            // Any other button keeps the planner open.
            if (which == DialogInterface.BUTTON_POSITIVE) requireActivity().finish()
        } else {
            super.onButtonClick(fragment, which)
        }
    }

    override fun onMapClickConsumed(fragment: MapFragment, point: LatLng): Boolean {
        // Each tap adds a way point. Returning true keeps the tap from the map's own handling.
        planner.addPoint(point.toApiLocation())
        return true
    }

    override fun onChanged(value: Tour) {
        tour = value
        val formatters = FormatterFactory.create(requireContext())
        val metrics = value.metrics
        // Without metrics, the subtitle is cleared. A missing duration or ascent is shown as 0,
        // and the three parts are joined with " · ".
        toolbar?.subtitle = if (metrics == null) null else listOf(
            formatters.createDistanceFormatter().formatWholeDistance(metrics.length),
            formatters.createDurationFormatter().measureMinutes(metrics.duration?.minimal ?: 0.0).format(),
            formatters.createAltitudeFormatter().formatAscentDescent((metrics.elevation?.ascent ?: 0).toDouble()),
        ).joinToString(" · ")
        // Keeps only this tour's detailed drawing, then adds the new version, so earlier versions
        // do not stay on the map.
        withMapInteraction { map -> map.applySnippetChanges(map.getSnippetUpdater().retainDetailedTours(value.id).addDetailedTour(value, null)) }
    }

    override fun onMapDummyClicked(fragment: WayPointsFragment) {
        // Hiding the list frees the map. The insets update moves the map buttons, and a back press
        // brings the list back.
        listContainer?.visibility = View.GONE
        insetsProvider?.update()
    }

    override fun consumeBackPress(): Boolean {
        // A back press restores a hidden list before it can leave the screen.
        if (listContainer?.visibility == View.GONE) {
            listContainer?.visibility = View.VISIBLE
            insetsProvider?.update()
            return true
        }
        return super.consumeBackPress()
    }

    override fun onSegmentSnippetClicked(fragment: WayPointsFragment, index: Int, snippet: OoiSnippet?) {
        // Snippets are null-checked; nothing happens for a null one.
        if (snippet == null) return
        listContainer?.visibility = View.GONE
        insetsProvider?.update()
        // The list is hidden first, so the fitted snippet is not covered.
        withMapInteraction { it.fitToSnippetDefaultZoom(snippet, true, null) }
    }

    /** A plan is saved under a title the user gives: a tour without one is not valid. */
    private fun askForTitle() {
        // No dialog opens until a tour has loaded.
        if (tour == null) return
        showDialog(
            AlertDialogFragment.builder().setTitle(getString(R.string.dialog_title_save_tour)).setTextInput(true)
                .setPositiveButton(getString(R.string.save))
                .setNegativeButton(getString(R.string.cancel)).build(),
            DIALOG_SAVE
        )
    }

    /** Turns the planned plan into a route and opens it. */
    private fun saveAsTour(title: String) {
        // The plan is copied with the new title; the stored tour is not changed.
        val plan = tour?.newBuilder()?.title(title)?.build() ?: return
        // The application context stays usable in the callback after this fragment is gone.
        val context = requireContext().applicationContext
        RepositoryManager.instance(context).routes.importPlan(plan, true)?.async { saved ->
            if (saved != null && isAlive) delegate?.openFragmentWithTransitions(OriginType.newInstance(saved, OriginType.Origin.CONVERT_PLAN, plan.id), null)
            // A route sync is requested whether or not the save returned a route or the fragment
            // is still alive.
            RepositoryManager.instance(context).requestSync(Repository.Type.ROUTES)
        }
    }

    companion object {
        private const val ARG_OOI_ID = "ooi_id"
        private const val DIALOG_EXIT = "route_planner_exit_dialog"
        private const val DIALOG_SAVE = "route_planner_save_dialog"

        @JvmStatic
        @JvmOverloads
        fun newInstance(planId: String? = null) = RoutePlannerFragment().apply { arguments = Bundle().apply { putString(ARG_OOI_ID, planId) } }
    }
}
