/*
 * Lets the user pick a point by moving the map under a fixed centre. On first creation the camera
 * is animated to the initial point, if any. Apply reads the camera target and reports it as a
 * GeoJson point; delete reports null. Both then navigate back. All settings live in the arguments
 * bundle, filled by newInstance or create.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.LayoutHolder
import app.extensions.toPoint
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.utils.parcelable.stubs.ApiLocationWrapper
import com.zendelix.sdk.utils.parcelable.stubs.CategoryWrapper
import com.zendelix.showcase.framework.MapContainerFragment

/**
 * Lets the user pick a point on the map: the map is centred on the initial point, the point
 * under the crosshair is taken on "apply" and handed to the [GeoPickerListener] (the target
 * fragment, else the parent fragment).
 */
class GeoPickerFragment : MapContainerFragment() {

    enum class GeometryType { POINT }

    /** Receives the picked geometry, null when it was removed. Implementations override one name. */
    interface GeoPickerListener {
        /**
         * The default forwards to all five named callbacks, each empty by default, so an
         * implementer overrides whichever one it uses. Overriding this method instead replaces the
         * fan-out.
         */
        fun onGeometryChanged(fragment: GeoPickerFragment, geoJson: GeoJson?) {
            onGeoJsonSelected(fragment, geoJson)
            onGeoJsonPicked(fragment, geoJson)
            onPointChanged(fragment, geoJson)
            onPointSelected(fragment, geoJson)
            onPointPicked(fragment, geoJson)
        }

        fun onGeoJsonSelected(fragment: GeoPickerFragment, geoJson: GeoJson?) {}
        fun onGeoJsonPicked(fragment: GeoPickerFragment, geoJson: GeoJson?) {}
        fun onPointChanged(fragment: GeoPickerFragment, geoJson: GeoJson?) {}
        fun onPointSelected(fragment: GeoPickerFragment, geoJson: GeoJson?) {}
        fun onPointPicked(fragment: GeoPickerFragment, geoJson: GeoJson?) {}
    }

    /**
     * The target fragment is preferred over the parent and is looked up on each call; if neither
     * implements the interface, picks are dropped.
     */
    private val listener: GeoPickerListener?
        get() = (targetFragment ?: parentFragment) as? GeoPickerListener

    /**
     * Read from the wrapper that newInstance stores; null when no initial input was given.
     */
    val initialPoint: ApiLocation?
        get() = arguments?.getParcelable<ApiLocationWrapper>(ARG_POINT)?.value()

    val category: Category?
        get() = arguments?.getParcelable<CategoryWrapper>(ARG_CATEGORY)?.value()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_geo_picker, inflater, container)
        toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)
        // Without a title argument the generic "select location" text is shown.
        setToolbarTitle2(arguments?.getString(ARG_TITLE) ?: getString(R.string.select_location))
        arguments?.getString(ARG_SUBTITLE)?.let { setToolbarSubtitle2(it) }
        holder.findView<View>(R.id.button_apply).setOnClickListener { pick() }
        holder.findView<View>(R.id.button_delete).apply {
            // The default is true when the key is missing. The button also needs an initial point,
            // so with allowDelete true but no initial input it stays hidden.
            visibility = if (arguments?.getBoolean(ARG_ALLOW_DELETE, true) == true && initialPoint != null) View.VISIBLE else View.GONE
            setOnClickListener {
                // Null tells the listener the geometry was removed.
                listener?.onGeometryChanged(this@GeoPickerFragment, null)
                handleNavigationBack()
            }
        }
        holder.view.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener(holder, this))
        return holder.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapController?.setMapFullscreen(true)
        val point = initialPoint
        // Only on first creation, so a recreated fragment does not move a camera the user already
        // panned.
        if (savedInstanceState == null && point != null) {
            withMapInteraction { map ->
                map.animateCameraTo(CameraPosition.Builder().target(LatLng(point.latitude, point.longitude)).zoom(PICK_ZOOM).build())
            }
        }
    }

    /** Takes the point at the map centre. */
    private fun pick() {
        withMapInteraction { map ->
            val target = map.cameraPosition?.target ?: return@withMapInteraction
            val location = ApiLocation.builder().latitude(target.latitude).longitude(target.longitude).build()
            // The camera target is the map centre, so the reported point is whatever lies under
            // the crosshair.
            listener?.onGeometryChanged(this, location.toPoint())
            handleNavigationBack()
        }
    }

    companion object {
        private const val ARG_TYPE = "geometry_type"
        private const val ARG_POINT = "initial_point"
        private const val ARG_TITLE = "title"
        private const val ARG_SUBTITLE = "subtitle"
        private const val ARG_INTRODUCTION_KEY = "introduction_key"
        private const val ARG_CONDITION_ID = "condition_id"
        private const val ARG_ALLOW_MULTIPLE = "allow_multiple"
        private const val ARG_ALLOW_ROUTING = "allow_routing"
        private const val ARG_ALLOW_EDIT = "allow_edit"
        private const val ARG_ALLOW_DELETE = "allow_delete"
        private const val ARG_NATIVE_MAPS = "show_open_in_native_maps"
        private const val ARG_CONTRIBUTE_POI = "allow_contributing_poi"
        private const val ARG_CATEGORY = "category"
        /**
         * Zoom level used when centring on the initial point.
         */
        private const val PICK_ZOOM = 15.0

        /**
         * JvmOverloads generates Java overloads for the defaulted parameters. Null strings are
         * stored as null values; the point and category are stored only when given.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            type: GeometryType,
            initialInput: ApiLocation?,
            title: String? = null,
            subtitle: String? = null,
            introductionKey: String? = null,
            allowMultiple: Boolean = false,
            allowRouting: Boolean = false,
            allowEdit: Boolean = true,
            allowDelete: Boolean = true,
            category: Category? = null,
        ) = GeoPickerFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TYPE, type.name)
                initialInput?.let { putParcelable(ARG_POINT, ApiLocationWrapper(it)) }
                putString(ARG_TITLE, title)
                putString(ARG_SUBTITLE, subtitle)
                putString(ARG_INTRODUCTION_KEY, introductionKey)
                putBoolean(ARG_ALLOW_MULTIPLE, allowMultiple)
                putBoolean(ARG_ALLOW_ROUTING, allowRouting)
                putBoolean(ARG_ALLOW_EDIT, allowEdit)
                putBoolean(ARG_ALLOW_DELETE, allowDelete)
                category?.let { putParcelable(ARG_CATEGORY, CategoryWrapper(it)) }
            }
        }

        /**
         * Builds through newInstance, which keeps its defaults for multiple, routing, edit and
         * delete. It then adds the condition id and the two option flags to the same bundle.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            geometryType: GeometryType,
            initialPointOfInterest: ApiLocation?,
            conditionId: String? = null,
            title: String? = null,
            subtitle: String? = null,
            showOpenInNativeMapsOption: Boolean = false,
            allowContributingPoi: Boolean = false,
            categoryTree: Category? = null,
        ) = newInstance(geometryType, initialPointOfInterest, title, subtitle, category = categoryTree).apply {
            // The arguments were just set by newInstance, so requireArguments finds them here.
            requireArguments().putString(ARG_CONDITION_ID, conditionId)
            requireArguments().putBoolean(ARG_NATIVE_MAPS, showOpenInNativeMapsOption)
            requireArguments().putBoolean(ARG_CONTRIBUTE_POI, allowContributingPoi)
        }
    }
}
