/*
 * Shows a compact row of route facts: distance, an optional duration, altitude, and a way type
 * with a color swatch. Construction inflates the layout, looks up the child views, then tints the
 * background, text and icons once for dark or light mode. Callers pass all facts through
 * showFacts, which hands each value to a private setter. Each setter updates its view only when
 * the value differs from the one last stored.
 */
package view.elevation

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.ViewLayoutUtils
import app.ui.fragments.ColorUtils

class ElevationQuickFactsView @JvmOverloads constructor(
    context: Context
) : LinearLayout(context) {

    /**
     * This must stay above the property initializers below, because Kotlin runs init blocks and
     * initializers in declaration order; without the inflate first, findViewById would find no
     * children.
     */
    init {
        View.inflate(context, R.layout.view_elevation_profile_quick_facts, this)
    }

    private val distanceView = findViewById<TextView>(R.id.distance_text)

    private val durationView = findViewById<TextView>(R.id.duration_text)

    private val altitudeView = findViewById<TextView>(R.id.altitude_text)

    private val wayTypeView = findViewById<TextView>(R.id.waytype_text)

    private val wayTypeIcon = findViewById<View?>(R.id.waytype_icon)

    private val durationIcon = findViewById<View>(R.id.duration_icon)

    /**
     * These hold the last values pushed to the views. They all start null, so a first call with a
     * null value changes nothing.
     */
    private var distance: String? = null

    private var duration: String? = null

    private var altitude: String? = null

    private var wayType: String? = null

    private var wayTypeColor: String? = null

    /**
     * Colors are chosen only here, from the dark mode state at construction; this class never
     * reapplies them.
     */
    init {
        // Background, text and icon colors follow the dark mode setting
        findViewById<ConstraintLayout>(R.id.container).backgroundTintList =
            ColorStateList.valueOf(context.getColor(if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_black else R.color.oa_gray_f3))
        distanceView.setTextColor(context.getColor(if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_white else R.color.oa_black))
        durationView.setTextColor(context.getColor(if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_white else R.color.oa_black))
        altitudeView.setTextColor(context.getColor(if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_white else R.color.oa_black))
        wayTypeView.setTextColor(context.getColor(if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_white else R.color.oa_black))
        findViewById<ImageView?>(R.id.altitude_icon)?.setColorFilter(context.getColor(if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_white else R.color.oa_black))
        findViewById<ImageView?>(R.id.distance_icon)?.setColorFilter(context.getColor(if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_white else R.color.oa_black))
        findViewById<ImageView?>(R.id.duration_icon)?.setColorFilter(context.getColor(if (ViewLayoutUtils.isDarkMode(context)) R.color.oa_white else R.color.oa_black))
    }

    private fun setAltitude(value : String?) {
        if (altitude != value) {
            altitude = value
            altitudeView?.text = value
        }
    }

    private fun setDistance(value : String?) {
        if (distance != value) {
            distance = value
            distanceView?.text = value
        }
    }

    /**
     * A null duration hides both the text and its icon instead of showing empty text, and a later
     * non-null value shows them again. Because the field starts null, a first null call keeps the
     * inflated visibility.
     */
    private fun setDuration(value : String?) {
        if (duration != value) {
            duration = value
            if (value != null) {
                durationView?.text = value
                durationView?.visibility = View.VISIBLE
                durationIcon?.visibility = View.VISIBLE
            } else {
                durationView?.visibility = View.GONE
                durationIcon?.visibility = View.GONE
            }
        }
    }

    private fun setWayType(value : String?) {
        if (wayType != value) {
            wayType = value
            wayTypeView?.text = value
        }
    }

    /**
     * The string is stored even when ColorUtils.colorValue yields null and no color is applied, so
     * passing the same string again does not retry.
     */
    private fun setWayTypeColor(value : String?) {
        if (wayTypeColor != value) {
            wayTypeColor = value
            ColorUtils.colorValue(value)?.let {
                wayTypeIcon?.setBackgroundColor(it)
            }
        }
    }

    /**
     * This is the only public entry point. Unchanged values cause no view updates.
     */
    fun showFacts(distance: String, duration: String?, altitude: String, wayType: String, wayColor: String) {
        setDistance(distance)
        setDuration(duration)
        setAltitude(altitude)
        setWayType(wayType)
        setWayTypeColor(wayColor)
    }
}
