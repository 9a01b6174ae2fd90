/*
 * Creates a new privacy zone from a point picked on a map, a title and a preview image of the
 * zone's radius. When the view model holds no zone yet, the fragment opens GeoPickerFragment with
 * itself as target, and the picked GeoJson comes back through onGeoJsonSelected to createZoneAt.
 * The observed zone fills the title field and loads a map snapshot through Glide, with
 * MarkerRadiusTransformation drawing the circle and marker. Title edits flow back through
 * setZoneTitle. Save flushes the watcher, calls addZone and navigates back.
 */
package app.cymevan

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import app.binding.LayoutHolder
import app.menu.Navigator
import app.display.DimensionUtils
import app.fragments.GeoPickerFragment
import app.live.UserMapConfigViewModel
import app.shell.MapSnapshotBitmapLoader
import app.ui.fragments.EditableListener
import app.viewmodel.PrivateZoneViewModel
import kotlin.math.roundToInt

class EditPrivateZoneFragment : MapContainerFragment(), GeoPickerFragment.GeoPickerListener {
	private lateinit var viewModel: PrivateZoneViewModel
	private var textWatcher: EditableListener? = null

	private var leftButton: Button? = null
	private var rightButton: Button? = null
	/**
	 * This flag is saved across recreation. Once it is true, coming back here with no zone in the
	 * view model leaves the screen instead of reopening the picker.
	 */
	private var introductionShown = false
	private var mapImage: ImageView? = null
	private var titleEdit: EditText? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		viewModel = ViewModelProvider(this).get(PrivateZoneViewModel::class.java)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {

		val holder = LayoutHolder.inflate(R.layout.fragment_edit_private_zone, inflater, container)

		setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

		leftButton = holder.findView(R.id.button_left)
		rightButton = holder.findView(R.id.button_right)
		mapImage = holder.findView(R.id.private_zone_map_image)
		updateLayoutParams()
		titleEdit = holder.findEditText(R.id.edit_title)
		// Every edit is forwarded to setZoneTitle; showPrivateZone detaches this watcher while it
		// writes the text itself.
		textWatcher = object : EditableListener() {
			override fun onTextEdited(editable: Editable) {
				viewModel.setZoneTitle(editable.toString())
			}
		}.also {
			titleEdit?.addTextChangedListener(it)
		}

		rightButton?.setOnClickListener { onSaveClick(it) }
		leftButton?.setOnClickListener { onCancelClick(it) }

		markInsetsDirty(holder.view)

		return holder.view
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		viewModel.getPrivateZone().observe(lifecycleOwner) { privateZone ->
			showPrivateZone(privateZone)
		}

		savedInstanceState?.let { introductionShown = it.getBoolean(SHOW_INTRODUCTION_KEY_TAG, introductionShown) }
		// Trace: on a first creation there is no saved state and introductionShown is false, so
		// the flag is set and the picker opens with the introduction. If the user returns without
		// picking, the flag is true and the screen closes.
		if (!viewModel.hasZone()) {
			if (introductionShown) {
				handleNavigationBack()
			} else {
				introductionShown = true
				// Here introductionShown is false, so the saved flag is either absent or false,
				// and the argument works out to true in each case.
				showPrivateZoneDialog(savedInstanceState?.getBoolean(SHOW_INTRODUCTION_KEY_TAG)?.not() ?: true)
			}
		}
	}

	private fun updateLayoutParams() {
		// the computed maximum width is not applied to the layout
		val maxWidth = if (ViewLayoutUtils.isLandscape(requireActivity()) || ViewLayoutUtils.isSplitScreenSupported(requireActivity())) {
			DimensionUtils.dpToPixels(requireActivity(), 400.0f)
				.coerceAtMost(requireActivity().resources.displayMetrics.widthPixels / 2.0f)
				.roundToInt()
		} else {
			requireActivity().resources.displayMetrics.widthPixels
		}
		// px12 holds 4dp in pixels and serves both as the spacing for the item size and as all
		// four margins; index 1 of the size becomes the width and index 2 the height.
		val px12 = DimensionUtils.dpToPixelSize(requireActivity(), 4f)
		val size = PaywallExperiment.calculateItemSize(requireActivity(), px12)
		val params = (mapImage?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
			width = size[1]
			height = size[2]
			setMargins(px12, px12, px12, px12)
		}
		mapImage?.layoutParams = params
	}

	private fun showPrivateZone(privateZone: PrivateZone?) {
		privateZone ?: return
		// The watcher is removed around setText so that loading the zone's title is not sent back
		// to setZoneTitle as an edit.
		titleEdit?.removeTextChangedListener(textWatcher)
		titleEdit?.setText(privateZone.title)
		titleEdit?.addTextChangedListener(textWatcher)

		// A preview is drawn only when the zone has a distance, a map style config is available
		// and the image view exists.
		privateZone.distance?.also { distance ->
			UserMapConfigViewModel.getInstance(requireActivity().application).value
				?.configFor(requireActivity())
				?.also { style ->
					mapImage?.also { imageView ->
						val p1 = privateZone.point
							.destinationPoint(distance * 1.1, 0.0)
							.destinationPoint(distance * 1.1, 270.0)
						val p2 = privateZone.point
							.destinationPoint(distance * 1.1, 90.0)
							.destinationPoint(distance * 1.1, 180.0)
						// p1 moves 1.1 × distance along bearings 0 then 270, and p2 along 90 then
						// 180, giving opposite corners of a square around the point.
						// LatLngBounds.from takes north, east, south and west in that order. For a
						// 100 m distance, each edge lies 110 m from the point.
						val bounds = LatLngBounds.from(p1.latitude, p2.longitude, p2.latitude, p1.longitude)
						val mapSnapshotUri =
							MapSnapshotBitmapLoader
								.uriForSelectedMap(requireContext(), style, bounds)

						// The transformation receives the same bounds and distance, so its circle
						// matches the snapshot's scale.
						OAGlide.with(this)
							.load(PluggableBitmapData.builder().uri(mapSnapshotUri.toString()).build())
							.priority(Priority.LOW)
							.transform(MarkerRadiusTransformation(requireContext(), bounds, distance.toFloat()))
							.placeholder(R.drawable.ic_image_24dp)
							.transition(DrawableTransitionOptions.withCrossFade())
							.into(imageView)
					}
				}
		}
	}

	private fun onSaveClick(view: View) {
		// flush runs before addZone, so any title update it issues comes before the zone is added.
		textWatcher?.flush()
		viewModel.addZone()

		handleNavigationBack()
	}

	private fun onCancelClick(view: View) {
		handleNavigationBack()
	}

	private fun showPrivateZoneDialog(showIntroduction: Boolean, currentPoint: ApiLocation? = null) {
		GeoPickerFragment
			.newInstance(
				GeoPickerFragment.GeometryType.POINT,
				currentPoint,
				null,
				null,
				if (showIntroduction) "private_zone_first_launch" else null
			)
			.also {
				// The target is this fragment, which implements GeoPickerListener and so receives
				// onGeoJsonSelected.
				it.setTargetFragment(this, 0)
				Navigator.openFragment(this, it)
			}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		outState.putBoolean(SHOW_INTRODUCTION_KEY_TAG, introductionShown)
	}

	override fun onGeoJsonSelected(fragment: GeoPickerFragment, geoJson: GeoJson?) {
		// A null selection changes nothing, so the view model still has no zone.
		if (geoJson != null) {
			viewModel.createZoneAt(geoJson)
		}
	}

	companion object Factory {
		private const val SHOW_INTRODUCTION_KEY_TAG = "show_introduction_tag"

		@JvmStatic
		fun newInstance(): EditPrivateZoneFragment {
			val args = Bundle()

			args.putInt("module_title_id", R.string.add_privacyZone)

			return EditPrivateZoneFragment().also { it.arguments = args }
		}
	}
}
