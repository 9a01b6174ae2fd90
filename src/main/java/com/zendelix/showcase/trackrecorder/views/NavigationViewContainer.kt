/*
 * Shows route progress on a card over the map while the recorder is in navigation mode, moving it
 * with the map's top inset and fading it in or out. bindViews stores the delegates and child
 * views, then collects the route-course and mode flows while the lifecycle is STARTED. Mode
 * changes go to updateVisibility, and route updates go to bindRouteCourse. applyUiState and
 * setMaxY change the shared offsetY and maxY, which updatePosition combines and clamps; height
 * changes re-run positioning and ask the insets delegate to update. Margins and corner radius are
 * set once on attach, from orientation and screen height.
 */
package com.zendelix.showcase.trackrecorder.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.repeatOnLifecycle
import app.display.DimensionUtils
import app.extensions.activity
import app.evlanor.SpeedDialOptions
import app.menu.PaddingChange
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.navigation.NavigationFlows
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.navigation.views.RouteCourseCrossingView
import com.zendelix.showcase.trackrecorder.TrackRecorderFlows
import com.zendelix.showcase.trackrecorder.TrackStatsHelper
import com.zendelix.showcase.trackrecorder.TrackTemplates
import kotlinx.coroutines.launch
import kotlin.math.min

class NavigationViewContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : CardView(context, attrs) {

    private lateinit var oa: OAX
    private lateinit var formatter: FormatterFactory

    private var uiDelegate: MapContainerFragment.InsetsProvider? = null
    private var mapDelegate: MapContainerFragment.MapController? = null

    // current state
    private var navigating = false
    /**
     * Shift below the top margin, set in applyUiState as the builder's top inset minus the visible
     * top offset.
     */
    private var offsetY = 0
    /**
     * Lowest allowed bottom edge for the card; while it stays at Int.MAX_VALUE the clamp in
     * updatePosition never limits anything.
     */
    private var maxY = Int.MAX_VALUE
    private var animator: Animator? = null
    /**
     * True while a fade-out runs, when visibility is still VISIBLE, so updateVisibility can tell
     * it must reverse the fade.
     */
    private var fadingOut = false

    // Route course
    private var routeCourseView: RouteCourseCrossingView? = null
    private var remainingDistance: TextView? = null
    private var remainingTime: TextView? = null
    private var remainingIcon: View? = null

    /**
     * Runs at construction because bindRouteCourse reads oa and formatter, and lateinit would
     * throw if they were unset.
     */
    init {
        initServices(context)
    }

    private fun initServices(context: Context) {
        oa = OAX(context)
        formatter = FormatterFactory.createWithUnits(context)
    }

    fun bindViews(
        uiDelegate: MapContainerFragment.InsetsProvider?,
        mapDelegate: MapContainerFragment.MapController?,
        lifecycle: Lifecycle,
        lifecycleScope: LifecycleCoroutineScope
    ) {
        this.uiDelegate = uiDelegate
        this.mapDelegate = mapDelegate

        // Route Course
        routeCourseView = findViewById(R.id.route_course_crossing_view)
        remainingDistance = findViewById(R.id.remaining_distance)
        remainingTime = findViewById(R.id.remaining_time)
        remainingIcon = findViewById(R.id.remaining_icon)

        // repeatOnLifecycle cancels both collectors when the lifecycle drops below STARTED and
        // relaunches them on return, so the views are not updated while stopped.
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {

                // route course
                launch {
                    NavigationFlows.routeCourseFlow.collect { bindRouteCourse(it) }
                }

                // mode
                launch {
                    TrackRecorderFlows.templateMode.collect {
                        updateNavigating(it == TrackTemplates.RecorderMode.NAVIGATION)
                    }
                }
            }
        }
    }

    /**
     * The cast throws unless the parent uses margin layout params. For example, topY 800 with top
     * margin 36 gives maxY 764, so the card's top is capped at 764 minus its height.
     */
    fun setMaxY(topY: Int) {
        val topMargin = (layoutParams as ViewGroup.MarginLayoutParams).topMargin
        maxY = topY - topMargin
        updatePosition()
    }

    private fun updateNavigating(navigating: Boolean) {
        this.navigating = navigating
        updateVisibility()
    }

    fun applyUiState(uiState: PaddingChange, builder: SpeedDialOptions.SpeedDialOptionsBuilder) {
        // Computed before insetTop is enlarged below, so the offset never includes the card's own
        // height.
        val y = builder.insetTop - DimensionUtils.getVisibleTopOffset(activity())
        // we are only here if nothing is selected.
        if (navigating && mapDelegate?.hasMapSelection() == false && resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // Reserves the card's height so other inset-aware UI sits below it; this uses the same
            // condition as visibility, but only in portrait.
            builder.insetTop += measuredHeight
        }
        // Repositions only when the offset actually changed.
        if (y != offsetY) {
            offsetY = y
            updatePosition()
        }
        updateVisibility()
    }

    private fun updateVisibility() {
        val isVisible = navigating && mapDelegate?.hasMapSelection() == false
        val target = if (isVisible) View.VISIBLE else View.GONE
        // Acts when the target differs from the current visibility, or when the card should show
        // but is mid fade-out, where visibility is still VISIBLE.
        if (visibility != target || (isVisible && fadingOut)) {
            animator?.cancel()
            animator = null
            fadingOut = !isVisible
            if (!isVisible) {
                // Duration scales with the current alpha: from 0.5 it lasts 150 ms, so a
                // half-faded card keeps the same fade rate.
                animator = ObjectAnimator.ofFloat(this@NavigationViewContainer, "alpha", this@NavigationViewContainer.alpha, 0f)
                    .setDuration((300 * this@NavigationViewContainer.alpha).toLong())
                    .also {
                        it.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator?) {}
                            override fun onAnimationRepeat(animation: Animator?) {}
                            override fun onAnimationEnd(animation: Animator?) {
                                // A cancelled fade leaves alpha above zero, so the card stays
                                // VISIBLE when a fade-in takes over.
                                if (this@NavigationViewContainer.alpha == 0f) {
                                    this@NavigationViewContainer.visibility = View.GONE
                                }
                            }

                            override fun onAnimationCancel(animation: Animator?) {}
                        })
                        it.start()
                    }
            } else {
                this@NavigationViewContainer.visibility = View.VISIBLE
                // A fade-in always restarts from alpha 0, even when the fade-out it reverses was
                // only part done.
                animator = ObjectAnimator.ofFloat(this@NavigationViewContainer, "alpha", 0f, 1f)
                    .setDuration(300L)
                    .also {
                        it.start()
                    }
            }

            // Asks the insets provider to recompute 350 ms later, after the 300 ms animation has
            // finished.
            Handler(Looper.getMainLooper()).postDelayed(
                { uiDelegate?.update() },
                350L
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val isShortScreen = TrackStatsHelper.isShortScreen(context)
        val lp = layoutParams as CoordinatorLayout.LayoutParams
        val smallPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()

        // update params
        lp.marginEnd = when {
            // In landscape the end margin covers the part of the screen outside the map fraction,
            // e.g. width 2000 with fraction 0.6 gives 800 px.
            isLandscape -> (resources.displayMetrics.widthPixels * (1.0 - TrackStatsHelper.getMapFraction(context))).toInt()
            isShortScreen -> 0
            else -> smallPadding
        }
        lp.marginStart = if (isShortScreen) 0 else smallPadding
        lp.topMargin = if (isShortScreen) 0 else smallPadding
        lp.bottomMargin = if (isShortScreen) smallPadding / 2 else smallPadding
        // Reassigned so that the changed margins are applied.
        layoutParams = lp

        // update view
        radius = if (isShortScreen) 0f else TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)
        if (isShortScreen) minimumHeight = 0
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only height matters, since both the position clamp and the reserved inset depend on it.
        if (oldh != h) {
            updatePosition()
            uiDelegate?.update()
        }
    }

    private fun updatePosition() {
        val topMargin = (layoutParams as ViewGroup.MarginLayoutParams).topMargin
        // Example: margin 36, offset 100, maxY 700, height 650 gives min(136, 50) = 50, keeping
        // the bottom edge at maxY.
        val y = min(topMargin + offsetY, maxY - height)
        this.y = y.toFloat()
    }

    private fun bindRouteCourse(routeCourse: RouteCourse?) {
        // A null course clears only the labels; their visibility and the crossing view keep their
        // last state.
        if (routeCourse == null) {
            remainingDistance?.text = ""
            remainingTime?.text = ""
        } else {
            // update view
            OAGlide.with(this).let {
                routeCourseView?.bind(oa, it, formatter, routeCourse)
            }

            // update labels
            if (routeCourse.onRoute) {
                remainingDistance?.visibility = View.VISIBLE
                remainingTime?.visibility = View.VISIBLE
                remainingIcon?.visibility = View.VISIBLE
                // update details
                remainingDistance?.text = NavigationUtils.formatDistance(formatter, routeCourse.remainingDistance)
                // update time
                val remainingTime = routeCourse.remainingTimeMillis
                // An unknown time shows a dash and the word for unknown in the spoken description.
                if (remainingTime != null) {
                    this.remainingTime?.text = formatter.createDurationFormatter().measureMillis(remainingTime).format()
                    this.remainingTime?.contentDescription = "${context.getString(R.string.accessibility_remaining_time)} ${formatter.createDurationFormatter().measureMillis(remainingTime).formatWords(false)}"
                } else {
                    this.remainingTime?.text = context.getString(R.string.text_dash)
                    this.remainingTime?.contentDescription = "${context.getString(R.string.accessibility_remaining_time)} ${context.getString(R.string.unknown)}"
                }
            } else {
                // When off route, the remaining labels and the icon are hidden, but their old text
                // is kept.
                remainingDistance?.visibility = View.GONE
                remainingTime?.visibility = View.GONE
                remainingIcon?.visibility = View.GONE
            }
        }
    }
}
