/*
 * Shows one location's address, description and coordinate buttons, with actions to plan an
 * approach, show it on the map and share it. onCreate reads the required location and the optional
 * coordinate list, address and description from the arguments that newInstance writes.
 * onCreateView builds the views and draws the coordinate buttons once the pro-user check answers.
 * For pro users whose list has no W3W item, a conversion is requested first and any W3W item it
 * returns is appended. A choice made in the approach dialog comes back through onButtonClick,
 * which starts routing to the location.
 */
package app.action2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.access.UserAccessGate
import app.avalanche.GettingThereFragment
import app.binding.LayoutHolder
import com.zendelix.gozo.R
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.verbose.views.CoordinatesView
import com.zendelix.showcase.framework.views.StandardButton
import dialog.AlertDialogFragment
import kotlin.math.round

class CoordinatesFragment : MapContainerFragment(), AlertDialogFragment.ButtonListener {

    private lateinit var locationPoint: ApiLocation
    private var locationAddress: String? = null
    private var coordinateDescription: String? = null
    /**
     * Mutable so that a W3W item from the conversion can be appended in onCreateView before the
     * buttons are drawn.
     */
    private lateinit var coordinatesList: MutableList<CoordinatesItem>

    private var locationText: TextView? = null
    private var coordinatesView: CoordinatesView? = null
    private var planApproachButton: StandardButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The location is required: a missing arguments bundle or location entry throws here, so
        // every later use of locationPoint can assume it is set.
        locationPoint = arguments?.let { BundleUtils.getApiLocation(it, ARG_LOCATION) }
            ?: throw IllegalArgumentException("Must not be started without location argument")
        // newInstance stores coordinates only when the list is non-empty, so an absent entry falls
        // back to an empty list that can still receive a W3W item.
        coordinatesList = arguments?.let { BundleUtils.getCoordinatesItems(it, ARG_COORDINATES_ITEMS) } ?: mutableListOf()
        locationAddress = arguments?.getString(ARG_LOCATION_ADDRESS)
        coordinateDescription = arguments?.getString(ARG_COORDINATE_DESCRIPTION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = LayoutHolder.inflate(R.layout.fragment_coordinates_module, inflater, container)
        locationText = binder.findView(R.id.location_text)
        coordinatesView = binder.findView(R.id.coordinates_view)
        planApproachButton = binder.findView(R.id.plan_approach_btn)

        // hide or show address
        locationText?.let { locationTextView ->
            locationTextView.visibility = if (!locationAddress.isNullOrBlank()) View.VISIBLE else View.GONE
        }

        locationAddress?.let {
            // set Address and always show coordinates
            locationText?.text = it
            coordinatesView?.setTopSeparatorVisible(true, true)
        }

        coordinateDescription?.let {
            coordinatesView?.setDescription(it)
        }

        planApproachButton?.setOnClickListener {
            GettingThereFragment.showApproachDialog(this, VERBOSE_ACTION_GETTING_THERE_DIALOG)
        }

        // Each branch ends in refreshCoordinatesView. For example, a pro user whose list has no
        // W3W item triggers the conversion and, if the response contains one, ends with that item
        // added to the buttons. A non-pro user gets the stored list as it is.
        UserAccessGate.whenProUser(this) { isProUser ->
            if (isProUser && !coordinatesList.any { it.type == CoordinatesItem.Type.W3W }) {
                oa.platformData().convertCoordinate(locationPoint).async { response ->
                    if (response == null) {
                        // A null response still draws the buttons, from the list as it stood.
                        refreshCoordinatesView()
                        return@async
                    }
                    // If the response has no W3W item, nothing is added; the view is filled either way.
                    response.firstOrNull { it.type == CoordinatesItem.Type.W3W }?.also { w3WCoordinate ->
                        coordinatesList.add(w3WCoordinate)
                    }
                    refreshCoordinatesView()
                }
            } else {
                refreshCoordinatesView()
            }
        }

        val toolbar = binder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        // 13 is the fallback zoom for the share intent. withMapInteraction may replace it with the
        // camera's rounded zoom, so 12.6 becomes 13 and 12.4 becomes 12.
        var zoom = 13
        withMapInteraction { zoom = round(it.cameraPosition.zoom).toInt() }
        val shareIntent = IntentFactory.createShareLocationIntent(requireContext(), locationPoint, zoom, title)
        // When no share intent can be built, the share menu item is hidden instead of getting a
        // click listener.
        if (shareIntent != null) {
            toolbar.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.share) {
                    startActivity(shareIntent)
                    true
                } else false
            }
        } else {
            toolbar.menu.findItem(R.id.share).isVisible = false
        }

        return binder.view.also { markInsetsDirty(it) }
    }

    /**
     * Passes the current coordinatesList and this fragment to the view, then adds a show-on-map
     * button whose click calls delegate.clearBackStack().
     */
    private fun refreshCoordinatesView() {
        coordinatesView?.addCoordinateButtons(coordinatesList, this)

        coordinatesView?.addShowOnMapButton {
            delegate.clearBackStack()
        }
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Only the approach dialog opened by the plan-approach button is handled here. It is
        // dismissed before routing starts with the chosen button index.
        if (VERBOSE_ACTION_GETTING_THERE_DIALOG == fragment.tag) {
            dismissDialog(VERBOSE_ACTION_GETTING_THERE_DIALOG)
            openNavigationApp(which)
        }
    }

    /**
     * Starts routing to [locationPoint], using the option chosen in [which] if there is one
     */
    private fun openNavigationApp(which: Int?) {
        if (which != null) {
            GettingThereFragment.startRouting(this, locationPoint, which)
        } else {
            GettingThereFragment.startRouteActivity(this, locationPoint)
        }
    }

    companion object CoordinatesFragmentFactory {
        private const val ARG_LOCATION = "location"
        private const val ARG_MODULE_TITLE_ID = "module_title_id"
        private const val ARG_MODULE_TOOLBAR_MENU_ID = "module_toolbar_menu_id"
        private const val ARG_COORDINATES_ITEMS = "ARG_COORDINATES_ITEMS"
        private const val ARG_LOCATION_ADDRESS = "ARG_LOCATION_ADDRESS"
        private const val ARG_COORDINATE_DESCRIPTION = "ARG_COORDINATE_DESCRIPTION"
        private const val VERBOSE_ACTION_GETTING_THERE_DIALOG = "verbose_action_getting_there_dialog"

        @JvmStatic
        fun newInstance(location: ApiLocation, locationTitle: String?, locationDescription: String?, coordinates: List<CoordinatesItem>?): CoordinatesFragment {
            val bundle = Bundle().apply {
                BundleUtils.put(this, ARG_LOCATION, location)
                putInt(ARG_MODULE_TITLE_ID, R.string.details)
                putInt(ARG_MODULE_TOOLBAR_MENU_ID, R.menu.share)
                putString(ARG_COORDINATE_DESCRIPTION, locationDescription)
                if (!locationTitle.isNullOrEmpty()) {
                    putString(ARG_LOCATION_ADDRESS, locationTitle)
                }
                if (!coordinates.isNullOrEmpty()) {
                    BundleUtils.putCoordinatesItems(this, ARG_COORDINATES_ITEMS, coordinates)
                }
            }

            return CoordinatesFragment().apply {
                arguments = bundle
            }
        }

    }
}
