/*
 * Shows live track-recording statistics in a grid of up to five cells. Each cell holds one
 * generated value view, refreshed from every collected data bundle. After the layout is inflated,
 * initViews finds the cells and collects TrackRecorderFlows.dataCollectorBundle while the
 * lifecycle is at least STARTED, handing each bundle to bindBundle for every TextValueBinder child
 * of every cell. setCellConfig fills cells with views from createCellView, which pairs a label and
 * icon with one companion bind function chosen by TrackStatsType. Cells at indices 2 to 4 fade in
 * or out together as a second line.
 */
package com.zendelix.showcase.trackrecorder.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.repeatOnLifecycle
import app.duration.NumberFormatter
import app.extensions.children
import app.units.format.FormatterFactory
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.category.TrackStatsType
import com.zendelix.showcase.trackrecorder.TrackRecorderFlows
import com.zendelix.showcase.trackrecorder.TrackStatsHelper
import kotlinx.coroutines.launch
import view.datacollector.CallbackTextValueView
import view.datacollector.TextValueBinder
import units.SpeedUnitType

class TrackStatsViewContainer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Assigned only by initViews.
     */
    private var startCellLayout: LinearLayout? = null
    private var endCellLayout: LinearLayout? = null
    /**
     * Null until initViews runs, so every method that reads it does nothing or returns null before
     * then. Holds only the cells that findViewById found, in layout order.
     */
    private var cells: Array<FrameLayout>? = null

    private var dividerVertical: View? = null
    private var dividerHorizontalStart: View? = null
    private var dividerHorizontalEnd: View? = null

    /**
     * These three are set by initDependencies from the constructor, so they are ready before any
     * bundle can be bound.
     */
    private lateinit var oa: OAX
    private lateinit var glideRequests: GlideRequests
    private lateinit var formatter: FormatterFactory

    /**
     * Runs in the constructor, before initViews can start collection, so bindBundle never reads an
     * uninitialized lateinit field.
     */
    init {
        initDependencies(context);
    }

    /**
     * Must be called after the child views exist, because every lookup uses findViewById on this
     * container. Each call also launches another collector in lifecycleScope.
     */
    fun initViews(lifecycle: Lifecycle, lifecycleScope: LifecycleCoroutineScope) {
        startCellLayout = findViewById(R.id.start_cell_layout)
        endCellLayout = findViewById(R.id.end_cell_layout)
        // filterNotNull drops missing cells and shifts the rest down. If cell_two is absent,
        // cell_three becomes index 1, and setCellConfig and the second-line methods then address
        // different cells.
        cells = arrayOf<FrameLayout?>(
                findViewById(R.id.cell_one),
                findViewById(R.id.cell_two),
                findViewById(R.id.cell_three),
                findViewById(R.id.cell_four),
                findViewById(R.id.cell_five)
        ).filterNotNull().toTypedArray()

        dividerVertical = findViewById(R.id.divider_vertical);
        dividerHorizontalStart = findViewById(R.id.divider_horizontal_start);
        dividerHorizontalEnd = findViewById(R.id.divider_horizontal_end);

        lifecycleScope.launch {
            // repeatOnLifecycle runs the block each time the lifecycle reaches STARTED and cancels
            // it when the lifecycle falls below STARTED. Bundles are therefore only collected and
            // bound while the host is started, and collection restarts after each stop.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // Every emitted bundle rebinds all cells on this coroutine; no emission is
                    // skipped or merged here.
                    TrackRecorderFlows.dataCollectorBundle.collect { bundle ->
                        bindBundle(bundle)
                    }
                }
            }
        }
    }

    /**
     * Public, so calling it again replaces the shared OAX, Glide requests and formatter used by
     * all later bindings.
     */
    fun initDependencies(context: Context) {
        oa = OAX(context)
        glideRequests = OAGlide.with(context)
        formatter = FormatterFactory.createWithUnits(context)

    }

    /**
     * Each cell's children are filtered to those implementing TextValueBinder, and each one
     * receives the shared dependencies plus the bundle. Other child views are left untouched, and
     * nothing happens before initViews because cells is null.
     */
    private fun bindBundle(bundle: DataCollectorBundle) {
        cells?.let { cellArray ->
            for (i in cellArray.indices) {
                val binders = cellArray[i].children.filterIsInstance<TextValueBinder>().toList()
                for (binder in binders) {
                    binder.bind(oa, glideRequests, formatter, bundle)
                }
            }
        }
    }

    /**
     * An index outside the found cells is ignored by getOrNull. With five cells, a sixth config
     * entry at index 5 is dropped.
     */
    private fun setCell(index: Int, cellConfig: CellConfig) {
        cells?.getOrNull(index)?.let { cell ->
            val view = createCellView(context, cellConfig)
            // Removing old content first keeps exactly one generated view per cell. The new view
            // is not bound here, so it shows live values only once the next bundle reaches
            // bindBundle.
            cell.removeAllViews()
            cell.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        }
    }

    // Cells at index 2..4 form the second line.
    fun showCells() {
        // Needs at least five found cells, because slice(2..4) throws IndexOutOfBoundsException on
        // a shorter array.
        cells?.slice(2..4)?.forEach { view ->
            view.visibility = View.VISIBLE
            // Alpha is reset to 0 before the fade, so the line always fades in from fully
            // transparent, even when it was already visible.
            view.alpha = 0.0F
            // The view's ViewPropertyAnimator keeps its listener between animate() calls. Clearing
            // it stops a HideCellListener left by hideCells from setting GONE when this fade-in
            // ends.
            view.animate().alpha(1.0F).setDuration(50).setListener(null)
        }
    }

    /**
     * Same five-cell precondition as showCells. The cells stay VISIBLE during the 50 ms fade and
     * become GONE only when it ends.
     */
    fun hideCells() {
        cells?.slice(2..4)?.forEach { view ->
            view.alpha = 1.0F
            // Each cell gets its own listener, so each one hides itself when its own fade ends.
            view.animate().alpha(0.0F).setDuration(50).setListener(HideCellListener(view))
        }

    }

    fun isSecondLineHidden(): Boolean {
        val view = cells?.getOrNull(2)
        return !(view != null && view.visibility == View.VISIBLE)

    }

    /**
     * Null when initViews has not run or fewer than three cells were found. Otherwise it returns
     * the current laid-out height of the cell at index 2.
     */
    fun getSecondLineHeight(): Int? {
        return cells?.getOrNull(2)?.height
    }

    /**
     * A null list changes nothing. Entry i configures cell i, and cells beyond the list's size
     * keep their current content.
     */
    fun setCellConfig(cellConfigList: List<CellConfig>?) {
        cellConfigList?.let { list ->
            list.withIndex().forEach { (index, value) ->
                setCell(index, value)
            }
        }
    }

    /**
     * GONE, unlike alpha 0, also removes the faded cell from layout, so the second line stops
     * taking space.
     */
    private class HideCellListener(val layout: FrameLayout) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            layout.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Every branch builds a CallbackTextValueView from the label, an icon id, the small flag
         * and a function literal. The literal captures this context and forwards the TextView,
         * bundle and formatter to one bind function. When showIcon is false, -1 is passed in place
         * of a drawable id.
         */
        private fun createCellView(context: Context, cellConfig: CellConfig): View {
            val label = TrackStatsHelper.getStatsTypeLabel(cellConfig.trackStatsType, context)
            val small = cellConfig.small
            // Used by the current speed, max speed, average pace, pace, acceleration and course
            // branches.
            val defaultIcon = R.drawable.ic_speedometer_16dp


            return when (cellConfig.trackStatsType) {
                TrackStatsType.CURRENT_SPEED -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) defaultIcon else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindCurrentSpeed(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.AVERAGE_SPEED -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_average_16dp else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindAverageSpeed(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.TOTAL_AVERAGE_SPEED -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_average_16dp else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindTotalAverageSpeed(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.MOVEMENT_TIME -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_clock_16dp else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindMovementTime(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.RECORDING_TIME -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_clock_16dp else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindRecordingTime(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.TOTAL_DISTANCE -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_highest_point else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindTotalDistance(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.CURRENT_ALTITUDE -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_highest_point else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindCurrentAltitude(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.MAX_SPEED -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) defaultIcon else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindMaxSpeed(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.AVERAGE_MINUTES_PER_METER -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) defaultIcon else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindAverageMinutesPerMeter(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.CLIMB_RATE -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_highest_point else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindClimbRate(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.TOTAL_ASCENT -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_highest_point else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindTotalAscent(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.TOTAL_DESCENT -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_highest_point else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindTotalDescent(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.MINUTES_PER_METER -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) defaultIcon else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindMinutesPerMeter(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.PAUSE_TIME -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_clock_16dp else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindPauseTime(context, textview, bundle, formatter)
                    })
                }
                TrackStatsType.MIN_ALTITUDE -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_lowest_point  else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindMinAltitude(context, textview, bundle, formatter)
                    })

                }

                TrackStatsType.MAX_ALTITUDE -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) R.drawable.ic_highest_point else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindMaxAltitude(context, textview, bundle, formatter)
                    })
                }

                TrackStatsType.ACCELERATION -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) defaultIcon else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindAcceleration(context, textview, bundle, formatter)
                    })
                }
                TrackStatsType.COURSE -> {
                    CallbackTextValueView(context, label, if (cellConfig.showIcon) defaultIcon else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindCourse(context, textview, bundle, formatter)
                    })
                }
                else -> {
                    CallbackTextValueView(
                            context, label, if (cellConfig.showIcon) R.drawable.ic_clock_16dp else -1, small, fun(textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
                        bindPlaceholder( textview, bundle, formatter)
                    })
                }
            }
        }

        /**
         * The current speed in meters per second is formatted as pace, so this shows the same
         * input as bindCurrentSpeed in a different unit type.
         */
        private fun bindMinutesPerMeter(context: Context, textView: TextView, dataCollectorBundle: DataCollectorBundle, formatter: FormatterFactory){
            textView.text = formatter.createSpeedFormatter().setSpeedMetersPerSecond(dataCollectorBundle.currentSpeed).setSpeedType(SpeedUnitType.PACE).format()
            // Spoken text is the label followed by the displayed value.
            textView.contentDescription = context.getString(R.string.track_minutespermeter) + " " + textView.text

        }

        private fun bindPauseTime(context:Context, textView:TextView, dataCollectorBundle: DataCollectorBundle, formatter: FormatterFactory){
            // Display text and spoken text come from two separate duration formatters over the
            // same milliseconds: formatWithOptions for the screen and formatWords for
            // accessibility.
            textView.text = formatter.createDurationFormatter().measureMillis(dataCollectorBundle.pausedMilliseconds).formatWithOptions(true)
            textView.contentDescription = context.getString(R.string.tacho_pause_time) + " " + formatter.createDurationFormatter().measureMillis(dataCollectorBundle.pausedMilliseconds).formatWords(true)

        }

        private fun bindMinAltitude(context:Context, textView:TextView, dataCollectorBundle: DataCollectorBundle, formatter: FormatterFactory){
            textView.text = String.format(formatter.createAltitudeFormatter().format(dataCollectorBundle.minAltitude))
            textView.contentDescription = context.getString(R.string.tacho_minimum_altitude) + " " + textView.text

        }
        /**
         * Reads maxAltitude and otherwise matches bindMinAltitude, including the label-plus-text
         * description.
         */
        private fun bindMaxAltitude(context:Context, textView:TextView, dataCollectorBundle: DataCollectorBundle, formatter: FormatterFactory){
            textView.text = String.format(formatter.createAltitudeFormatter().format(dataCollectorBundle.maxAltitude))
            textView.contentDescription = context.getString(R.string.tacho_maximum_altitude) + " " + textView.text

        }

        private fun bindAcceleration(context: Context, textView: TextView, dataCollectorBundle: DataCollectorBundle, formatter: FormatterFactory){
            // The acceleration value goes through the distance formatter, and "/s²" is appended.
            // The shown unit therefore follows whatever distance unit that formatter produces.
            textView.text = formatter.createDistanceFormatter().setDistanceMeters(dataCollectorBundle.acceleration).format() + "/s\u00b2"
            textView.contentDescription = context.getString(R.string.tacho_acceleration) + " " + textView.text
        }

        private fun bindCourse(context:Context, textView:TextView, dataCollectorBundle: DataCollectorBundle, formatter: FormatterFactory){
            // The bundle's bearing, in degrees, is formatted by the angle formatter.
            textView.text = formatter.createAngleFormatter().setDegrees(dataCollectorBundle.bearing).format()
            textView.contentDescription = context.getString(R.string.tacho_course) + " " + textView.text
        }
        /**
         * The bundle and formatter are ignored. The text is always "--", and contentDescription is
         * not set.
         */
        private fun bindPlaceholder(textView:TextView, bundle: DataCollectorBundle, formatter: FormatterFactory){
            textView.text = "--"

        }



        private fun bindCurrentSpeed(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            // The speed formatter is given the bundle's current speed in meters per second, with
            // no speed type set.
            textview.text = formatter.createSpeedFormatter().setSpeedMetersPerSecond(bundle.currentSpeed).format()
            textview.contentDescription = context.getString(R.string.accessibility_current_speed) + " " + textview.text

        }

        private fun bindAverageSpeed(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            textview.text = formatter.createSpeedFormatter().setSpeedMetersPerSecond(bundle.averageSpeed).format()
            textview.contentDescription = context.getString(R.string.accessibility_average_speed) + " " + textview.text
        }


        /**
         * Reads totalAverageSpeed but uses the same accessibility label as bindAverageSpeed, so
         * both cells are announced with the same prefix.
         */
        private fun bindTotalAverageSpeed(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            textview.text = formatter.createSpeedFormatter().setSpeedMetersPerSecond(bundle.totalAverageSpeed).format()
            textview.contentDescription = context.getString(R.string.accessibility_average_speed) + " " + textview.text
        }

        /**
         * Moved time uses formatWithOptions on screen and formatWords for accessibility, like
         * bindPauseTime.
         */
        private fun bindMovementTime(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            textview.text = formatter.createDurationFormatter().measureMillis(bundle.movedMilliseconds).formatWithOptions(true)
            textview.contentDescription = context.getString(R.string.nav_dashboard_label_movtime) + " " + formatter.createDurationFormatter().measureMillis(bundle.movedMilliseconds).formatWords(true)
        }

        private fun bindRecordingTime(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            // Unlike moved and paused time, recorded time is displayed with formatClock. The
            // spoken form still uses formatWords.
            textview.text = formatter.createDurationFormatter().measureMillis(bundle.recordedMilliseconds).formatClock()
            textview.contentDescription = context.getString(R.string.tacho_recording_time) + " " + formatter.createDurationFormatter().measureMillis(bundle.recordedMilliseconds).formatWords(true)

        }

        private fun bindTotalDistance(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            // Total distance goes through formatDistance rather than the builder-style
            // setDistanceMeters used by bindAcceleration.
            textview.text = String.format(formatter.createDistanceFormatter().formatDistance(bundle.totalDistance))
            textview.contentDescription = context.getString(R.string.distance) + " " + textview.text
        }

        private fun bindCurrentAltitude(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            textview.text = String.format(formatter.createAltitudeFormatter().format(bundle.currentAltitude))
            textview.contentDescription = context.getString(R.string.nav_dashboard_label_currentaltitude) + " " + textview.text
        }

        /**
         * Same formatting path as bindCurrentSpeed, applied to maxSpeed.
         */
        private fun bindMaxSpeed(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            textview.text = formatter.createSpeedFormatter()
                    .setSpeedMetersPerSecond(bundle.maxSpeed)
                    .format()
            textview.contentDescription = context.getString(R.string.track_speedMax) + " " + textview.text
        }


        /**
         * Average speed in meters per second is shown as pace, matching bindMinutesPerMeter's
         * label and unit type but reading averageSpeed.
         */
        private fun bindAverageMinutesPerMeter(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            textview.text = formatter.createSpeedFormatter()
                    .setSpeedMetersPerSecond(bundle.averageSpeed)
                    .setSpeedType(SpeedUnitType.PACE)
                    .format()

            textview.contentDescription = context.getString(R.string.track_minutespermeter) + " " + textview.text
        }



        /**
         * Climb rate is passed through the altitude formatter's format, the same call used for
         * altitude values.
         */
        private fun bindClimbRate(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            textview.text = String.format(formatter.createAltitudeFormatter().format(bundle.climbRate))
            textview.contentDescription = context.getString(R.string.tacho_climb_rate) + " " + textview.text
        }

        private fun bindTotalAscent(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            // Ascent and descent use formatAscentDescent instead of the altitude formatter's plain
            // format.
            textview.text = String.format( formatter.createAltitudeFormatter().formatAscentDescent(bundle.totalAscent))
            textview.contentDescription = context.getString(R.string.ascend) + " " + textview.text
        }

        private fun bindTotalDescent(context: Context, textview: TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) {
            textview.text = String.format( formatter.createAltitudeFormatter().formatAscentDescent(bundle.totalDescent))
            textview.contentDescription = context.getString(R.string.descend) + " " + textview.text
        }

    }

    /**
     * Describes one cell: which statistic it shows, the small flag and whether an icon is
     * requested. setCellConfig applies a list of these by position.
     */
    data class CellConfig(val trackStatsType: TrackStatsType, val small: Boolean, val showIcon: Boolean) {
        /**
         * Overrides the generated toString so the printed name reads TrackStatsCellConfig, while
         * the field values are printed unchanged.
         */
        override fun toString(): String = "TrackStatsCellConfig(trackStatsType=$trackStatsType, small=$small, showIcon=$showIcon)"
    }
}
