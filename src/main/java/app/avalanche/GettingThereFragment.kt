/*
 * Builds the "getting there" tab for a detailed object. It adds public-transit, journey and
 * parking text sections with their buttons, then a coordinates view that depends on the observed
 * user. onDetailedLoaded clears the container and rebuilds the sections in a fixed order, and
 * records which ones it added so that later sections know whether to draw a separator above
 * themselves. The journey button either shows a chooser through showApproachDialog or starts
 * navigation at once. A choice made in the chooser comes back through onButtonClick, which calls
 * startRoutingToSnippet and then startRouting.
 */
package app.avalanche

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.access.UserAccessGate
import app.coordinates.CoordinatesHelper
import app.display.StringUtils
import app.duration.ResourceTextBuilder
import app.extensions.snippetHasLabel
import app.extensions.toApiLocation
import app.extensions.toCoordinatesItems
import app.fragments.TravelTimeFormFragment
import app.location.LocationUtils
import app.menu.Navigator
import app.ui.fragments.SnippetFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.views.CoordinatesView
import com.zendelix.showcase.content.verbose.views.HeaderDescriptionView
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.StandardButton
import dialog.AlertDialogFragment

/**
 * Listens for clicks in the approach dialog that this fragment shows itself; the dialog is matched
 * by GETTING_THERE_DIALOG_TAG.
 */
class GettingThereFragment : OoiDetailFragment(), AlertDialogFragment.ButtonListener {

    /**
     * Holds the coordinates view added by the latest user callback, so the next callback can
     * remove it before adding a new one.
     */
    private var shownCoordinatesView: CoordinatesView? = null
    /**
     * Raised once per onDetailedLoaded run; a user callback ignores itself when a newer load has
     * started. After two loads, for example, callbacks registered by load 1 compare 1 with 2 and
     * return.
     */
    private var detailedLoadCount = 0

    override fun onDetailedLoaded(detailed: OoiDetailed) {
        // Views and child fragments must not be changed once the fragment is no longer added or its
        // state is saved, so this load is skipped.
        if (!isAdded || isStateSaved) {
            return
        }

        // These flags record which text sections were added; each later section uses them to
        // decide whether to draw a separator, and the coordinates view uses all three.
        var showSeparatorPublicTransit = false
        var showSeparatorGettingThere = false
        var showSeparatorParking = false

        // Cleared first so that a repeated load does not stack duplicate sections.
        container?.removeAllViews()

        val texts = detailed.texts
        if (texts != null) {
            // With the timetable label, the header is added even when publicTransit is null, in
            // which case it has no description, and a timetable button follows it.
            if (detailed.snippetHasLabel(Label.PUBLIC_TRANSPORT_TIME_TABLE)) {
                container?.let { container ->
                    val headerDescriptionView = HeaderDescriptionView(context)
                    headerDescriptionView.setHeaderResource(R.string.publicTransit, true)
                    texts.publicTransit?.let {
                        headerDescriptionView.setDescription(it)
                    }
                    container.addView(headerDescriptionView)
                }

                container?.let { container ->
                    val button = StandardButton(ContextThemeWrapper(requireContext(), R.style.AppTheme_Base_GroupBButton), null)
                    button.isClickable = true
                    button.setOnClickListener {
                        // The legend is built at click time by filling the object's title into the
                        // timetable resource text.
                        val legend = ResourceTextBuilder.createWithResource(button.context, R.string.timetable_to_value)
                            .withValue(detailed.title)
                            .text
                        delegate.openFragmentWithTransitions(TravelTimeFormFragment.newInstance(detailed, legend), null)
                    }
                    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    layoutParams.gravity = Gravity.CENTER
                    layoutParams.marginStart = button.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                    layoutParams.marginEnd = button.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                    button.layoutParams = layoutParams
                    button.text = getString(R.string.timetable_get)
                    button.setTextColor(button.resources.getColor(R.color.oa_gray_27))
                    button.setBackgroundColor(button.resources.getColor(R.color.customer_colors__group_a))
                    container.addView(button)
                }
                // Set even when publicTransit was null, because the header and button were still
                // added.
                showSeparatorPublicTransit = true
            } else {
                // Without the label, the section appears only when the text is non-null; it passes
                // false because nothing is above it.
                texts.publicTransit?.let { publicTransit ->
                    ViewLayoutUtils.addHeaderWithSeparator(requireContext(), container, R.string.publicTransit, publicTransit, false)
                    showSeparatorPublicTransit = true
                }
            }

            // if the current ooi is a tour which is suitable by public transport the label PublicTransportFriendly is added and shown as badge
            if (detailed.type == OoiType.TOUR && (detailed as Tour).hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)) {
                // A divider is added only when a transit section sits above the badge.
                if (showSeparatorPublicTransit) {
                    ViewLayoutUtils.addDivider(requireContext(), container)
                }
                ViewLayoutUtils.addSelectionButton(
                        requireContext(),
                        container,
                        R.string.publicTransportFriendly,
                        R.drawable.ic_bus
                )
            }

            texts.gettingThere?.let { gettingThere ->
                ViewLayoutUtils.addHeaderWithSeparator(requireContext(), container, R.string.journey, gettingThere, showSeparatorPublicTransit)
                showSeparatorGettingThere = true
                // The approach button is added only when the object has a point.
                if (detailed.point != null) {
                    container?.let { container ->
                        val button = StandardButton(ContextThemeWrapper(requireContext(), R.style.AppTheme_Base_GrayD7Button), null)
                        button.isClickable = true
                        button.setOnClickListener {
                            // A true result means the chooser was shown and the choice will arrive
                            // in onButtonClick; otherwise navigation starts straight away. The
                            // fragment's current detailed property is read at click time, not the
                            // loaded parameter.
                            if (!showApproachDialog(this, GETTING_THERE_DIALOG_TAG)) {
                                this.detailed?.let {
                                    startDirectionsActivity(this, it)
                                }
                            }
                        }
                        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        layoutParams.gravity = Gravity.CENTER
                        layoutParams.marginStart = button.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                        layoutParams.marginEnd = button.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                        button.layoutParams = layoutParams
                        button.text = getString(R.string.grp_planApproach)
                        button.setTextColor(button.resources.getColor(R.color.oa_gray_27))
                        button.setBackgroundColor(button.resources.getColor(R.color.oa_gray_e7))
                        container.addView(button)
                    }
                }
            }
            texts.parking?.let { parking ->
                ViewLayoutUtils.addHeaderWithSeparator(requireContext(), container, R.string.parking, parking, showSeparatorGettingThere || showSeparatorPublicTransit)
                showSeparatorParking = true
            }
        }

        // This callback may run again when the user changes; each run replaces the coordinates
        // view shown before, and callbacks from earlier loads do nothing.
        val load = ++detailedLoadCount
        UserAccessGate.observeUser(this) { user ->
            if (load != detailedLoadCount) {
                return@observeUser
            }
            // Uses the coordinate list if it is non-empty, otherwise items derived from the point;
            // with neither, coordinates stays null and no view is added.
            var coordinates = detailed.coordinates?.takeIf { it.isNotEmpty() } ?: detailed.point?.let { point ->
                point.toCoordinatesItems(requireContext())
            }

            // For pro users with a point, the items are rebuilt by CoordinatesHelper from the
            // current list and the point.
            if (user?.membership?.isProUser == true && detailed.point != null) {
                coordinates = CoordinatesHelper.buildCoordinateItems(requireContext(), coordinates, detailed.point)
            }

            // Removes the view from the previous callback, so only one coordinates view from this
            // path stays in the container.
            shownCoordinatesView?.let { container?.removeView(it) }
            shownCoordinatesView = null
            if (coordinates != null) {
                val coordinatesView = CoordinatesView(requireContext())
                shownCoordinatesView = coordinatesView
                // The same value goes to both arguments: true when any text section was added
                // above.
                coordinatesView.setTopSeparatorVisible(showSeparatorPublicTransit || showSeparatorGettingThere || showSeparatorParking, showSeparatorPublicTransit || showSeparatorGettingThere || showSeparatorParking)
                container?.addView(coordinatesView)
                coordinatesView.addCoordinateButtons(coordinates, this)
                coordinatesView.addShowOnMapButton {
                    // The back stack is cleared before the snippet activity is started.
                    delegate.clearBackStack()
                    startActivity(IntentFactory.createShowSnippetIntent(requireContext(), SnippetFactory.locationSnippetWithAddress(requireContext(), detailed.point, null, false, coordinates)))
                }
            }
        }
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Only clicks from the approach dialog are handled; any other tag is ignored.
        when (fragment.tag) {
            GETTING_THERE_DIALOG_TAG -> {
                detailed?.let {
                    // which is the index of the chosen item and is passed on unchanged to
                    // startRouting.
                    startRoutingToSnippet(this, it, which)
                }
                // The dialog is dismissed after routing has started, and also when detailed is
                // null.
                dismissDialog(GETTING_THERE_DIALOG_TAG)
            }
        }
    }

    companion object {

        const val GETTING_THERE_DIALOG_TAG = "getting_there_dialog_tag"
        @JvmStatic
        fun hasContent(detailed: OoiDetailed): Boolean {
            // For the tab we need at least coordinates or one of: PublicTransit, GettingThere or Parking.
            return (detailed.coordinates?.isNotEmpty() == true) ||
                    detailed.texts.let { texts ->
                        texts != null && (
                                !(texts.publicTransit).isNullOrBlank() ||
                                        !(texts.gettingThere).isNullOrBlank() ||
                                        !(texts.parking).isNullOrBlank())
                    }
        }

        @JvmStatic
        fun startRoutingToSnippet(fragment: MapContainerFragment, snippet: OoiSnippet, which: Int) {
            startRouting(fragment, snippet.point, which)
        }

        @JvmStatic
        fun startRouting(fragment: MapContainerFragment, endPoint: ApiLocation, which: Int) {
            // Index 0 is the route-planner item and index 1 the third-party item; this is the
            // order in which showApproachDialog lists them when both are present. Any other value
            // does nothing.
            when (which) {
                0 -> {
                    // Plan a route
                    val start = LocationUtils.getLastKnownLocation(fragment.context)?.toApiLocation()
                    // If a last known location exists, the planner runs from it to endPoint;
                    // otherwise endPoint is passed as the first argument and null as the second.
                    if (start != null) {
                        Navigator.openRoutePlanner(fragment, start, endPoint)
                    } else {
                        Navigator.openRoutePlanner(fragment, endPoint, null)
                    }
                }
                1 -> {
                    // Navigate
                    startRouteActivity(fragment, endPoint)
                }
            }
        }

        @JvmStatic
        fun newInstance(): GettingThereFragment {
            val b = Bundle().apply {
                // The title is stored under the "module_title_id" argument key.
                putInt("module_title_id", R.string.journey)
            }
            return GettingThereFragment().apply {
                arguments = b
            }
        }

        @JvmStatic
        fun startRouteActivity(fragment: Fragment, endPoint: ApiLocation) {
            // Builds a navigation intent to endPoint from the fragment's context, so the fragment
            // must be attached.
            fragment.startActivity(IntentFactory.createNavigationIntent(fragment.requireContext(), endPoint))
        }

        @JvmStatic
        fun startDirectionsActivity(fragment: Fragment, snippet: OoiSnippet) {
            // Navigation targets the snippet's point.
            val target = snippet.point
            fragment.startActivity(IntentFactory.createNavigationIntent(fragment.requireContext(), target))
        }

        @JvmStatic
        fun showApproachDialog(fragment: MapContainerFragment, tag: String): Boolean {
            val data = ArrayList<String>()
            // The planner item is added only when the route_planner__enabled resource is true.
            if (fragment.resources.getBoolean(R.bool.route_planner__enabled)) {
                data.add(fragment.getString(R.string.button_title_plan_a_route))
            }
            data.add(fragment.getString(R.string.grp_planApproach_thirdPartyServices))
            // The third-party item is always present, so the dialog appears only when the planner
            // item was also added. With the planner disabled, this returns false and the caller
            // starts navigation directly.
            if (data.size > 1) {
                fragment.showDialog(AlertDialogFragment.builder()
                        .title(fragment.getString(R.string.grp_planApproach))
                        .items(data)
                        .build(),
                    tag
                )
                return true
            }

            return false
        }
    }
}
