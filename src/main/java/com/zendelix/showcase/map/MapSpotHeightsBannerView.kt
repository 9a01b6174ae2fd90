/*
 * Fills a banner for a picked location with its coordinates, its straight-line distance from the
 * device's last known location, its altitude and the altitude difference to the device. bind
 * writes the coordinates and distance at once and then starts updateHeight, which looks up both
 * elevations on a background dispatcher and writes the altitude texts and arrow on the main
 * thread. Each bind cancels the previous height job, so an older lookup does not overwrite a newer
 * result. The job runs in the lifecycle scope of the enclosing fragment's safeViewLifecycleOwner.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.location.Location
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.findFragment
import androidx.lifecycle.lifecycleScope

import app.access.UserAccessGate
import app.coordinates.CoordinatesHelper
import app.duration.NumberFormatter
import app.extensions.toApiLocation
import app.extensions.toCoordinatesItems
import app.extensions.toLocation
import app.location.LocationUtils
import app.units.format.AltitudeFormatter
import app.units.format.CoordinateFormatter
import app.units.format.DistanceFormatter
import app.units.format.FormatterFactory

import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.framework.BaseFragment

import tiles.TileNameCollector

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MapSpotHeightsBannerView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private var coordinatesText: TextView
    private var distanceText: TextView
    private var altitudeText: TextView
    private var altitudeDifferenceText: TextView
    private var altitudeDifferenceImage: ImageView

    private var distanceFormatter: DistanceFormatter
    private var altitudeFormatter: AltitudeFormatter
    private var unitFormatter: CoordinateFormatter

    /**
     * Shared instance, set up with the application context in init and used for both elevation
     * lookups.
     */
    private var tileNameCollector: TileNameCollector

    /**
     * The running height lookup, kept so the next bind can cancel it.
     */
    private var heightJob: Job? = null

    init {
        // Inflates into this layout, so every findViewById below needs its id in
        // view_map_spot_height.
        inflate(context, R.layout.view_map_spot_height, this)

        coordinatesText = findViewById(R.id.coordinates_text)
        distanceText = findViewById(R.id.distance_text)
        altitudeText = findViewById(R.id.altitude_text)
        altitudeDifferenceText = findViewById(R.id.altitude_difference_text)
        altitudeDifferenceImage = findViewById(R.id.altitude_difference_image)

        val formatterFactory = FormatterFactory.create(context)
        distanceFormatter = formatterFactory.createDistanceFormatter()
        altitudeFormatter = formatterFactory.createAltitudeFormatter()
        unitFormatter = formatterFactory.createCoordinateFormatter()

        tileNameCollector = TileNameCollector.getInstance()
        tileNameCollector.init(context.applicationContext)
    }

    /**
     * Shows the coordinates of [newLocation], its distance to the current location and the height difference.
     */
    fun bind(fragment: BaseFragment, newLocation: ApiLocation) {
        // Without a last known location, or with either location invalid, bind returns and the
        // banner keeps its earlier texts.
        val localLocation = LocationUtils.getLastKnownLocation(context)?.toApiLocation()

        if (localLocation == null || !newLocation.isValid || !localLocation.isValid) {
            return
        }
        // The default coordinate items, replaced below for pro users.
        var coordinates: List<CoordinatesItem?> = newLocation.toCoordinatesItems(context)

        // coordinates holds the pro items only if whenProUser calls back before the next line
        // reads it.
        UserAccessGate.whenProUser(fragment) { isProUser ->
            if (isProUser) {
                coordinates = CoordinatesHelper.buildCoordinateItems(context, coordinates, newLocation)
            }
        }
        // Shows only the first item; an empty list gives null text.
        coordinatesText.text = coordinates.firstOrNull()?.value

        // distanceBetween writes the distance in meters into result[0], which is then formatted.
        val result = floatArrayOf(0f)
        Location.distanceBetween(
            localLocation.latitude,
            localLocation.longitude,
            newLocation.latitude,
            newLocation.longitude,
            result
        )
        distanceText.text = String.format(
            distanceFormatter.formatDistance(result[0].toDouble()),
            NumberFormatter.groupedWhole()
        )

        updateHeight(newLocation, localLocation)
    }

    /**
     * Returns the altitude of pickedLocation and the whole-meter difference pickedLocation minus deviceLocation, truncated toward zero;
     * for example 812.7 and 790.2 give 812.7 and 22. The difference is Int.MIN_VALUE when either
     * elevation is unknown.
     */
    private suspend fun getHeightData(pickedLocation: Location, deviceLocation: Location): Pair<Double, Int> {
        // Both elevation lookups run on the Default dispatcher, off the main thread.
        return withContext(Dispatchers.Default) {
            val pickedAltitude = tileNameCollector.getElevation(pickedLocation, true)
            val deviceAltitude = tileNameCollector.getElevation(deviceLocation, true)
            Pair(pickedAltitude, if (pickedAltitude.isNaN() || deviceAltitude.isNaN()) Int.MIN_VALUE else (pickedAltitude - deviceAltitude).toInt())
        }
    }

    private fun updateHeight(pickedLocation: ApiLocation, deviceLocation: ApiLocation) {
        // Cancelling first keeps one height lookup running per banner.
        heightJob?.cancel()
        // findFragment throws if this view is not inside a fragment; the job is cancelled when
        // that lifecycle ends.
        heightJob = (this.findFragment<BaseFragment>()).safeViewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val (altitude, diff) = getHeightData(pickedLocation.toLocation(), deviceLocation.toLocation())

            // A NaN altitude shows "?" for both values, and the arrow below is cleared for an
            // unknown diff.
            if (altitude.isNaN()) {
                altitudeText.text = "?"
                altitudeDifferenceText.text = "?"
            } else {
                altitudeText.text = String.format(
                    altitudeFormatter.format(altitude),
                    NumberFormatter.groupedWhole()
                )
                // The difference is shown without its sign, so -15 and 15 both read 15 and only
                // the arrow tells them apart.
                altitudeDifferenceText.text = if (diff == Int.MIN_VALUE) "?" else String.format(
                    altitudeFormatter.formatWholeMeters(abs(diff)),
                    NumberFormatter.groupedWhole()
                )
            }

            // A NaN altitude always comes with an unknown diff, so the arrow is cleared; for
            // example diff 22 shows a caret up and -15 a caret down.
            altitudeDifferenceImage.setImageResource(
                when {
                    diff == Int.MIN_VALUE -> 0
                    diff == 0 -> R.drawable.ic_equal
                    diff > 0 -> R.drawable.ic_caret_up
                    else -> R.drawable.ic_caret_down
                }
            )
        }
    }
}
