/*
 * Shows a full-screen compass dialog that turns a dial with orientation readings and lists the
 * current position beneath it. While the dialog is started it is registered as a listener on an
 * AudioGuideManager, and each reading counter-rotates the dial, updates the degree label and the
 * red arc, and may show a throttled calibration toast. Location data comes from a
 * LocationViewModel; bindLocation fills the altitude, accuracy, coordinate and address views and
 * wires the share button. The formatters, sensor and view model are created in onCreate, the views
 * in onCreateView and the observer in onActivityCreated, and later steps rely on the earlier ones.
 */
package app.evlanor

import android.graphics.DashPathEffect
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.access.UserAccessGate
import app.binding.LayoutHolder
import app.coordinates.CoordinatesHelper
import dialog.BaseDialogFragment
import app.duration.CoordinateSystem
import app.duration.OutputFormat
import app.duration.ResourceTextBuilder
import app.permissions.PermissionUtils
import orientation.AudioGuideManager
import app.units.format.AltitudeFormatter
import app.units.format.BearingFormatter
import app.units.format.CoordinateFormatter
import app.units.format.DistanceFormatter
import app.units.format.FormatterFactory
import app.viewmodel.LocationViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.views.CircleView
import com.zendelix.showcase.framework.views.StandardButton
import java.util.Locale
import app.extensions.formatPlaceAddress

class CompassDialog : BaseDialogFragment(), AudioGuideManager.OrientationListener {
    private var closeButton: ImageButton? = null
    /**
     * Wall-clock time in milliseconds of the last calibration toast; starting at 0 lets the first
     * low-accuracy reading show a toast at once.
     */
    private var lastToastTime: Long = 0
    private var rotateLayout: ConstraintLayout? = null
    private var redCircle: CircleView? = null
    /**
     * The compass letters and degree labels gathered in onCreateView; each reading turns them by
     * the opposite of the dial's angle.
     */
    private var directionLabels: ArrayList<View>? = null
    private var degreeLabel: TextView? = null
    /**
     * The four formatters are set in onCreate and must exist before the first reading or location
     * arrives.
     */
    private lateinit var directionFormatter: BearingFormatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var lengthFormatter: DistanceFormatter
    private lateinit var coordinateFormatter: CoordinateFormatter
    private var altitudeView: TextView? = null
    private var addressView: TextView? = null
    private var coordinatesView: TextView? = null
    private var accuracyView: TextView? = null
    private var shareButton: StandardButton? = null
    /**
     * Created in onCreate, then attached in onStart and detached in onStop.
     */
    private lateinit var compassSensor: AudioGuideManager
    private lateinit var viewModel: LocationViewModel

    /**
     * Rotates the compass to the given azimuth and asks for a calibration when the sensor accuracy is low.
     */
    override fun onOrientationChanged(azimuth: Int, pitch: Float, roll: Float, accuracy: Int) {
        // A negative rotation turns the dial against the heading. For example, at azimuth 90 the
        // layout turns by -90 degrees.
        rotateLayout?.rotation = -azimuth.toFloat()

        // Each label gets +azimuth, the reverse of the dial's turn.
        directionLabels?.forEach { it ->
            it.rotation = azimuth.toFloat()
        }
        // The same formatter is set to the azimuth again before each output, for both the visible
        // text and the accessibility label.
        degreeLabel?.text = directionFormatter.setBearingDegrees(azimuth).formatDirection()
        degreeLabel?.contentDescription = directionFormatter
                .setBearingDegrees(azimuth).formatBearing(OutputFormat.ACCESSIBILITY_LABEL)
        // The arc starts at 270, set in onCreateView, and its end follows the azimuth;
        // invalidate() asks for a redraw with the new end.
        redCircle?.setCircleEnd(azimuth.toFloat())
        redCircle?.invalidate()

        // Low accuracy, or -1, gives a toast at most once per 120000 ms (two minutes). For
        // example, after a toast at time t, a low reading at t+60 s shows nothing, but one at
        // t+121 s shows a new toast.
        if ((accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW || accuracy == -1)
                && System.currentTimeMillis() - lastToastTime > 120000L) {

            lastToastTime = System.currentTimeMillis()

            Toast.makeText(
                    requireContext(),
                    R.string.compass_calibrate_description,
                    Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        PermissionUtils.requestLocationPermission(this)
        // viewModel is assigned in onCreate, which runs before this callback. Each new
        // LocationState is passed to bindLocation.
        viewModel.locationState.observe(lifecycleOwner, Observer { state: LocationViewModel.LocationState? -> bindLocation(state) })
    }

    private fun bindLocation(state: LocationViewModel.LocationState?) {
        // A null state leaves all views as they are.
        if (state == null) return
        val location = state.location
        // When the location has no altitude, the position line gets a dash instead of the "above
        // sea level" text.
        altitudeView?.text = ResourceTextBuilder
                .createWithResource(requireContext(), R.string.my_position)
                .withValue(if (location.hasAltitude()) ResourceTextBuilder
                        .createWithResource(requireContext(), R.string.meter_above_sealevel)
                        .withValue(altitudeFormatter.format(location.altitude))
                        .text else getString(R.string.text_dash)).text
        // Accuracy is shown only when the location has both accuracy and altitude and the accuracy
        // is under 1000. For example, 8 is formatted, while 1200 shows a dash.
        accuracyView?.text = if (location.hasAccuracy() && location.hasAltitude() && location.accuracy < 1000) (ResourceTextBuilder
                .createWithResource(requireContext(), R.string.gps_accuracy_info)
                .withValue(String.format(lengthFormatter.formatWithRules(location.accuracy.toDouble())))
                .text) else getString(R.string.text_dash)
        // Pro members get extra location items appended to a copy of this text inside the
        // user callback below.
        val coordinatesText = state.coordinates.joinToString("\n") { formatCoordinate(it) }
        // The callback starts from coordinatesText every time. Because of this, a repeated user
        // callback never adds the pro items twice.
        UserAccessGate.observeUserOther(this) { user: User? ->
            var stringBuilder = coordinatesText
            // A null user, a missing membership or a non-pro user keeps the plain coordinate text.
            if (user != null) {
                val membership = user.membership
                if (membership != null && membership.isProUser) {
                    stringBuilder = CoordinatesHelper
                            .appendLocationItems(requireContext(), stringBuilder, location)
                }
            }
            coordinatesView?.text = stringBuilder
            // The spoken description is built separately with the coordinate formatter created for
            // Locale.US, in geographic format. It does not depend on the visible text.
            coordinatesView?.contentDescription = coordinateFormatter.setCoordinates(location.latitude, location.longitude).setCoordinateFormat(CoordinateSystem.GEOGRAPHIC).formatAccessible()
            // The address is hidden first and shown again only for a non-blank formatted address.
            // INVISIBLE keeps its layout space.
            addressView?.visibility = View.INVISIBLE
            var addressString: String? = null
            val address = state.geoAddress
            if (address != null) {
                val formattedAddress = address.formatPlaceAddress(", ")
                if (formattedAddress != null) {
                    // The trailing newline puts the address on its own line in front of the
                    // coordinates in the shared text.
                    addressString = formattedAddress + "\n"
                }
            }
            if (addressString != null && !addressString.isBlank()) {
                addressView?.visibility = View.VISIBLE
                addressView?.text = addressString
            }
            Analytics2.trackLocationShown()
            // The share button is hidden when there is no non-blank text to share.
            shareButton?.visibility = if (stringBuilder.isEmpty() || stringBuilder.isBlank()) View.INVISIBLE else View.VISIBLE
            // The listener is replaced on each callback, so a click shares the latest address and
            // coordinates. If there is no address, it uses an empty prefix.
            shareButton?.setOnClickListener { v: View? ->
                Analytics2.trackLocationShared()
                startActivity(IntentFactory.createShareTextIntent(requireContext(), (if (addressString != null) addressString else "") + stringBuilder, getString(R.string.coordinates)))
            }

        }
    }

    private fun formatCoordinate(item: CoordinatesItem): CharSequence {
        return item.title + " " + item.value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.AppTheme_Dialog_FullscreenTransparent
        )
        // The sensor is created here but only delivers readings between onStart and onStop.
        compassSensor = AudioGuideManager.create(requireContext())

        val formatterFactory = FormatterFactory.createWithUnits(requireContext())

        directionFormatter = formatterFactory.createBearingFormatter()
        altitudeFormatter = formatterFactory.createAltitudeFormatter()
        lengthFormatter = formatterFactory.createDistanceFormatter()
        // The coordinate formatter comes from a second factory given Locale.US, not the device
        // default used for the other formatters.
        coordinateFormatter = FormatterFactory.createWithUnits(requireContext(), Locale.US).createCoordinateFormatter()
        // The view model is scoped to this dialog.
        viewModel = ViewModelProvider(this).get(LocationViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_compass_dialog, inflater, container)
        rotateLayout = holder.findView(R.id.compass_rotate_layout) as ConstraintLayout
        val layoutCompassNeedle = holder.findView(R.id.compass_needle) as ImageView
        redCircle = holder.findView(R.id.compass_circle_red) as CircleView
        // All ring sizes scale with the needle drawable's intrinsic height. For example, a height
        // of 450 gives a dash of 10 and a big radius of 463.5.
        val needleSize = layoutCompassNeedle.drawable.intrinsicHeight.toFloat()
        val degreeStroke = needleSize / 45
        val bigRadius = needleSize * 1.03f
        val mediumRadius = needleSize * 1.015f
        // red "arc"
        redCircle?.setArgb(255, 255, 27, 27)
        redCircle?.setCircleRadius(bigRadius)
        redCircle?.setCircleStart(270f)
        redCircle?.setStrokeWidth(needleSize / 16)
        // Each ring is split into equal segments of 2πr / N, each made of a dash of degreeStroke
        // and a gap filling the rest. N = 40, 8 and 4 give a mark every 9, 45 and 90 degrees.
        val dashLength = degreeStroke.toDouble()
        // dual 9 degree arcs
        val smallCircle = holder.findView(R.id.compass_circle_small) as CircleView
        smallCircle.setArgb(255, 200, 200, 200)
        smallCircle.setCircleRadius(bigRadius)
        smallCircle.setStrokeWidth(needleSize / 16)
        // With a radius of 463.5, the circumference is about 2912.3. Divided by 40 that is about
        // 72.8, so each gap is about 62.8.
        smallCircle.setDash(DashPathEffect(floatArrayOf(degreeStroke, (6.283185307179586 * bigRadius / 40 - dashLength).toFloat()), 0f))
        // dual 45 degree arcs
        val mediumCircle = holder.findView(R.id.compass_circle_middle) as CircleView
        mediumCircle.setArgb(255, 255, 255, 255)
        mediumCircle.setCircleRadius(mediumRadius)
        mediumCircle.setStrokeWidth(needleSize / 11)
        mediumCircle.setDash(DashPathEffect(floatArrayOf(degreeStroke, (6.283185307179586 * mediumRadius / 8 - dashLength).toFloat()), 0f))
        // dual 90 degree arcs
        val bigCircle = holder.findView(R.id.compass_circle_big) as CircleView
        bigCircle.setArgb(255, 255, 255, 255)
        bigCircle.setCircleRadius(needleSize)
        bigCircle.setStrokeWidth(needleSize / 8)
        bigCircle.setDash(DashPathEffect(floatArrayOf(degreeStroke, (6.283185307179586 * needleSize / 4 - dashLength).toFloat()), 0f))
        degreeLabel = holder.findView(R.id.compass_degree_label) as TextView
        // position label
        altitudeView = holder.findView(R.id.location_altitude) as TextView
        addressView = holder.findView(R.id.location_address) as TextView
        accuracyView = holder.findView(R.id.location_accuracy) as TextView
        coordinatesView = holder.findView(R.id.location_coordinates) as TextView
        shareButton = holder.findView(R.id.location_btn_share) as StandardButton
        // compile direction labels
        val directionLabelViews = ArrayList<View>()
        directionLabelViews.add(holder.findView(R.id.compass_north))
        directionLabelViews.add(holder.findView(R.id.compass_east))
        directionLabelViews.add(holder.findView(R.id.compass_south))
        directionLabelViews.add(holder.findView(R.id.compass_west))
        directionLabelViews.add(holder.findView(R.id.compass_degree_0))
        directionLabelViews.add(holder.findView(R.id.compass_degree_45))
        directionLabelViews.add(holder.findView(R.id.compass_degree_90))
        directionLabelViews.add(holder.findView(R.id.compass_degree_135))
        directionLabelViews.add(holder.findView(R.id.compass_degree_180))
        directionLabelViews.add(holder.findView(R.id.compass_degree_225))
        directionLabelViews.add(holder.findView(R.id.compass_degree_270))
        directionLabelViews.add(holder.findView(R.id.compass_degree_315))
        directionLabels = directionLabelViews
        // the touch guard consumes all touches
        holder.findView<View>(R.id.view_touch_guard).setOnTouchListener { v: View?, event: MotionEvent? -> true }
        closeButton = holder.findView(R.id.button_close) as ImageButton
        closeButton?.setOnClickListener { v: View? -> dismiss() }
        return holder.view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Null permission entries are dropped before the result is handed on.
        PermissionUtils.handleLocationPermissionResult(requireContext(), requestCode, permissions.filterNotNull().toTypedArray(), grantResults)
    }

    override fun onStart() {
        super.onStart()
        // Readings arrive only while the dialog is started, after onCreateView has set the views.
        compassSensor.addListener(this)
    }

    override fun onStop() {
        // The listener is detached before super.onStop so no reading arrives after the stop.
        compassSensor.removeListener(this)
        super.onStop()
    }

    companion object {
        @JvmStatic
        fun newInstance(): CompassDialog {
            return CompassDialog()
        }
    }
}
