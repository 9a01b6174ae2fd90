/*
 * Shows a collapsible elevation panel for tours and tracks: a header with distance, duration,
 * ascent and descent sits above a sliding drawer holding an ElevationProfileView. bindDetailed
 * passes this view to the detailed object's apply, and only the Tour and Track handle overloads do
 * work: they make the view visible, fill the header and hand data to the profile. Callbacks from
 * the inner profile view are relayed to every registered ProfileListener, and profile interactions
 * lock the drawer until they end. Each real visibility change registers a one-shot global layout
 * listener that asks the hosting MainActivity to update once layout settles.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.action2.ActionRequest
import app.action2.DetailCallback
import app.avalanche.ui.OoiDetailedView
import app.display.DimensionUtils
import app.extensions.activity
import app.units.format.FormatterFactory
import com.zendelix.framework.views.SlidingDrawer
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.RelatedPoi
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Product
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.showcase.MainActivity
import kotlin.jvm.JvmStatic

class OoiElevationProfileView constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs), OoiDetailedView, OoiDetailedAction, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Receives every callback of the inner profile view, plus drawer open and close events raised
     * by this panel.
     */
    interface ProfileListener : ElevationProfileView.Listener {
        fun onDrawerOpened()
        fun onDrawerClosed()
    }

    /**
     * Only read by updateMetrics for the duration text and its spoken form, so it must be set
     * before a tour or track is bound to have an effect.
     */
    var metricUnits: Boolean = false
    /**
     * A non-null template is applied to the profile at once, and while it stays set handle(tour)
     * and handle(track) skip setData so the template's data is not overwritten; null instead
     * resets the user distance to NaN.
     */
    var template: GeoJsonFeatureCollection? = null
        set(template) {
            field = template

            if (template != null) {
                profileView!!.applyTemplate(template, null)
            } else {
                profileView!!.setUserDistance(Double.NaN)
            }
        }

    /**
     * Looked up once in init and then dereferenced with !! everywhere, so the inflated layout must
     * contain each of these ids.
     */
    private var headerLayout: ViewGroup? = null
    private var clockText: TextView? = null
    private var descentText: TextView? = null
    private var ascentText: TextView? = null
    private var distanceText: TextView? = null
    private var drawer: SlidingDrawer? = null
    private var handler: RelativeLayout? = null
    private var toggleImage: ImageView? = null
    private var clockImage: ImageView? = null

    private var profileView: ElevationProfileView? = null

    /**
     * Each formatter comes from its own FormatterFactory.create call on the constructor context;
     * the formatter passed to bindDetailed is not used.
     */
    private val distanceFormatter = FormatterFactory.create(context).createDistanceFormatter()
    private val elevationFormatter = FormatterFactory.create(context).createAltitudeFormatter()
    private val durationFormatter = FormatterFactory.create(context).createDurationFormatter()

    /**
     * Filled by addListener without duplicates and iterated in registration order for every
     * relayed event.
     */
    private val listeners = mutableListOf<ProfileListener>()

    /**
     * Zero when the panel is hidden or the drawer is collapsed; otherwise the drawer content's
     * measured height, which is also zero before the first measure pass.
     */
    val drawerHeight: Int
        get() = if (visibility == VISIBLE && isDrawerExpanded) drawer!!.content!!.measuredHeight else 0

    val handlerHeight: Int
        get() = handler!!.measuredHeight

    /**
     * Before the header is measured its height reads 0, so the 22dp default from
     * defaultHeaderHeight is returned instead.
     */
    val headerHeight: Int
        get() {
            val layoutHeight = headerLayout!!.measuredHeight
            return if (layoutHeight == 0) defaultHeaderHeight(context) else layoutHeight
        }

    init {
        // Inflating with this as parent attaches the layout's children directly under this
        // LinearLayout.
        View.inflate(context, R.layout.ooi_details_module_elevation_profile_view, this)

        headerLayout = findViewById(R.id.elevation_profile_header_layout)
        clockText = findViewById(R.id.elevation_clock_text)
        descentText = findViewById(R.id.elevation_descent_text)
        ascentText = findViewById(R.id.elevation_ascent_text)
        distanceText = findViewById(R.id.elevation_distance_text)
        drawer = findViewById(R.id.elevation_profile_sliding_drawer)
        handler = findViewById(R.id.elevation_profile_handler)
        toggleImage = findViewById(R.id.elevation_profile_image_toggle)
        clockImage = findViewById(R.id.elevation_clock_image)
        profileView = findViewById(R.id.elevation_profile)

        // Expanded drawer offset: screen height minus 300dp
        val defaultDrawerOffset =
            context.resources.displayMetrics.heightPixels - DimensionUtils.dpToPixelSize(context, 300f)
        // Example: a 2000px-tall screen at density 3 gives 300dp = 900px, so the expanded offset
        // becomes 1100px; the drawer is only rewritten and refreshed when its current offset
        // differs.
        if (drawer!!.getExpandedOffset() != defaultDrawerOffset) {
            drawer!!.expandedOffset = defaultDrawerOffset
            drawer!!.updateExpandedOffset()
        }

        orientation = VERTICAL
        // Animates child changes such as the handler being shown or hidden in handle(tour).
        layoutTransition = LayoutTransition()

        // Let the drawer take the full screen height
        run {
            // Uses this view's params when present, otherwise a MATCH_PARENT pair; either way the
            // height is then forced to the screen height in pixels before being given to the
            // drawer.
            var params: ViewGroup.LayoutParams? = layoutParams
            if (params == null) {
                params = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                )
            }

            params!!.height = context.resources.displayMetrics.heightPixels
            drawer?.layoutParams = params
        }

        // Header taps toggle the drawer with animation; setEnabled turns this clickability on and
        // off.
        headerLayout!!.setOnClickListener { toggleDrawer(true) }

        // Opening rotates the toggle arrow by 180 degrees before telling listeners.
        drawer!!.setOnDrawerOpenListener {
            rotateToggleImage()
            for (listener in listeners) {
                listener.onDrawerOpened()
            }
        }

        // Closing also clears the profile's touch state and zoom, so the next opening starts from
        // the full, unzoomed profile.
        drawer!!.setOnDrawerCloseListener {
            rotateToggleImage()
            profileView!!.resetTouchState()
            profileView!!.resetZoom()
            for (listener in listeners) {
                listener.onDrawerClosed()
            }
        }

        drawer!!.addOnLayoutChangeListener(
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // Only a width change triggers a relayout, e.g. right going from 720 to 1080
                    // with left at 0; height changes while the drawer slides are ignored.
                    if (Math.abs(left - right) != Math.abs(oldLeft - oldRight)) {
                        // Force redraw of the elevation profile
                        profileView!!.requestLayout()
                    }
                }
            })

        // The profile shows way information and POIs along the route.
        profileView!!.setWithWayInfo(true)
        profileView!!.setWithPois(true)

        // Pure relay: each callback is forwarded unchanged to all ProfileListeners, with drawer
        // locking added around interactions.
        profileView!!.addListener(object : ElevationProfileView.Listener {
            override fun onAttached() {
                for (listener in listeners) {
                    listener.onAttached()
                }
            }

            override fun onDetached() {
                for (listener in listeners) {
                    listener.onDetached()
                }
            }

            override fun onSelectionBoundsChanged(bbox: BoundingBox) {
                for (listener in listeners) {
                    listener.onSelectionBoundsChanged(bbox)
                }
            }

            // The unlock is gated on isEnabled so an interaction ending on a disabled panel does
            // not undo the lock applied by setEnabled(false).
            override fun onInteractionEnded() {
                // Allow the drawer to be opened/closed again/
                if (isEnabled) {
                    drawer!!.unlock()
                }
                for (listener in listeners) {
                    listener.onInteractionEnded()
                }
            }

            override fun onInteractionStarted() {
                // Don't allow the drawer to be opened/closed when working with the profile view
                drawer!!.lock()
                for (listener in listeners) {
                    listener.onInteractionStarted()
                }
            }

            override fun onHighlightLocations(locations: List<ApiLocation>, hexColorString: String) {
                for (listener in listeners) {
                    listener.onHighlightLocations(locations, hexColorString)
                }
            }

            override fun onHelpRequested(key: String, action: ActionRequest.Action) {
                for (listener in listeners) {
                    listener.onHelpRequested(key, action)
                }
            }

            override fun onMarkerMoved(location: ApiLocation?, markerTitle: String?) {
                for (listener in listeners) {
                    listener.onMarkerMoved(location, markerTitle)
                }
            }

            override fun onSnippetSelected(ooiSnippet: OoiSnippet) {
                for (listener in listeners) {
                    listener.onSnippetSelected(ooiSnippet)
                }
            }
        })

        // Any layout change of the profile invalidates the drawer so its slider bar is redrawn.
        profileView!!.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            // Force redraw of the slider-bar
            drawer!!.invalidate()
        }

        // In the layout editor the view stays visible so the preview shows its content.
        if (!isInEditMode) {
            // Hidden by default for a "clean" layout, will be
            // shown when an ooi is being bound to this view
            visibility = GONE
        }
    }

    override fun setListener(listener: DetailCallback?) {
        // Callbacks are not used by this view
    }

    override fun handle(accessibilityReport: AccessibilityReport) {}

    /**
     * The OAX, Glide and formatter arguments are ignored; the matching handle overload does all
     * the binding.
     */
    override fun bindDetailed(
        oax: OAX?,
        glideRequests: GlideRequests?,
        formatter: FormatterFactory?,
        detailed: OoiDetailed
    ) {
        detailed.apply(this)
    }

    /**
     * Duplicates are detected with contains, i.e. by equality, so registering the same listener
     * twice still yields one callback per event.
     */
    fun addListener(listener: ProfileListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    // Registered in setVisibility
    override fun onGlobalLayout() {
        // Removing itself first makes this run once per registration; setVisibility adds it again
        // on the next real change. Hosts other than MainActivity are not notified.
        viewTreeObserver.removeOnGlobalLayoutListener(this)
        (activity() as? MainActivity)?.update()
    }

    /**
     * Duration precedence: moving time (only when useMovingTimeIfAvailable is set), then the
     * client edit's minimal duration if above 0, then the metrics' minimal duration, then 0.
     * Example: client edit minimal 0 and metrics minimal 5400 gives 5400. For elevation, the
     * client edit's whole elevation object wins whenever present, even if its ascent is null,
     * which then shows 0. Distance prefers track distance, then length, then 0.
     */
    private fun updateMetrics(metrics: Metrics?, clientEdit: TourClientEdit?, useMovingTimeIfAvailable: Boolean) {
        val movingDuration = if (useMovingTimeIfAvailable) metrics?.duration?.moving else null
        val duration: Double =
            movingDuration ?: clientEdit?.metrics?.duration?.minimal?.takeIf { it > 0 } ?: metrics?.duration?.minimal
            ?: 0.0
        val elevation = clientEdit?.metrics?.elevation ?: metrics?.elevation
        val ascent = elevation?.ascent ?: 0
        val descent = elevation?.descent ?: 0
        // Drives the clock icon, so the moving-time icon appears only when a moving duration was
        // actually used.
        val isMovingTimeAvailable = movingDuration != null
        val distance = metrics?.distance?.track ?: metrics?.length ?: 0

        distanceText!!.text = distanceFormatter.formatWholeDistance(distance)

        // The visible text uses the compact options format while the content description uses the
        // worded form for screen readers.
        clockText!!.text = durationFormatter.measureMinutes(duration).formatWithOptions(metricUnits, true)
        clockText!!.contentDescription = durationFormatter.measureMinutes(duration).formatWords(metricUnits)

        ascentText!!.text = elevationFormatter.formatAscentDescent(ascent.toDouble())
        descentText!!.text = elevationFormatter.formatAscentDescent(descent.toDouble())
        clockImage!!.setImageResource(
            if (isMovingTimeAvailable)
                R.drawable.ic_clock_moving_time_16dp
            else
                R.drawable.ic_clock_16dp
        )
    }

    private fun rotateToggleImage() {
        // rotationBy is relative, so each open or close adds 180 degrees and the arrow alternates
        // direction.
        toggleImage!!.animate().rotationBy(180f)
    }

    val isDrawerExpanded: Boolean
        get() = drawer!!.isOpened()

    /**
     * Passed straight to the profile, which places these snippets and POIs along the route.
     */
    fun setSnippetsAndPois(snippets: List<OoiSnippet>, relatedPois: List<RelatedPoi>) {
        profileView!!.setRelatedItems(snippets, relatedPois)
    }

    /**
     * Header clickability and the drawer lock both follow the enabled state, so a disabled panel
     * can be neither tapped nor dragged open or closed.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        if (isEnabled) {
            headerLayout!!.isClickable = true
            drawer!!.unlock()
        } else {
            headerLayout!!.isClickable = false
            drawer!!.lock()
        }
    }

    /**
     * Padding is redirected to the header only; this LinearLayout's own padding is left unchanged.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        headerLayout!!.setPadding(left, top, right, bottom)
    }

    fun setSimplificationEnabled(enabled: Boolean) {
        profileView!!.setSimplificationEnabled(enabled)
    }

    fun setStaticEnabled(enabled: Boolean) {
        profileView!!.setStatic(enabled)
    }

    /**
     * Only a real change registers the layout listener, so repeated binds that set VISIBLE again
     * do not stack listeners or trigger extra updates.
     */
    override fun setVisibility(visibility: Int) {
        if (this.getVisibility() != visibility) {
            // Listen for layout changes
            viewTreeObserver.addOnGlobalLayoutListener(this)

            super.setVisibility(visibility)
        }
    }

    /**
     * All types other than Tour and Track leave the panel untouched, so it stays GONE unless a
     * tour or track is bound.
     */
    override fun handle(avalancheReport: AvalancheReport) {}

    override fun handle(basket: Basket) {}

    override fun handle(challenge: Challenge) {}

    override fun handle(comment: Comment) {}

    override fun handle(condition: Condition) {}

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(document: Document) {}

    override fun handle(event: Event) {}

    override fun handle(facility: Facility) {}

    override fun handle(gastronomy: Gastronomy) {}

    override fun handle(guide: Guide) {}

    override fun handle(hut: Hut) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(literature: Literature) {}

    override fun handle(lodging: Lodging) {}

    override fun handle(mountainLift: MountainLift) {}

    override fun handle(offer: Offer) {}

    override fun handle(organization: Organization) {}

    override fun handle(poi: Poi) {}

    override fun handle(product: Product) {}

    override fun handle(region: Region) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(skiRun: SkiRun) {}

    override fun handle(sledgingTrack: SledgingTrack) {}

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {}

    override fun handle(socialGroup: SocialGroup) {}

    override fun handle(story: Story) {}

    override fun handle(task: Task) {}

    override fun handle(teamActivity: TeamActivity) {}

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {}

    override fun handle(winterHikingTrack: WinterHikingTrack) {}

    /**
     * The handler is hidden for a tour labelled premium unless its premium meta grants user
     * access; missing premium meta counts as no access. Moving time is not preferred here, and the
     * client edit's metrics may override the tour's.
     */
    override fun handle(tour: Tour) {
        visibility = VISIBLE
        var showPremium = false
        tour.meta?.premium?.let { showPremium = it.isUserAccess }
        handler!!.visibility = if (tour.hasLabel(Label.PREMIUM) && !showPremium) GONE else VISIBLE
        updateMetrics(tour.metrics, tour.clientEdit, false)

        // When a template is set, the profile shows the template's data instead
        if (template == null) {
            profileView!!.setData(tour)
        }
    }

    /**
     * Tracks always show the handler, have no client edit, and prefer moving time when their
     * metrics carry it.
     */
    override fun handle(track: Track) {
        visibility = VISIBLE
        handler!!.visibility = VISIBLE
        updateMetrics(track.metrics, null, true)

        // Same as above
        if (template == null) {
            profileView!!.setData(track)
        }
    }

    companion object {

        // Header height used before the header has been measured
        @JvmStatic
        fun defaultHeaderHeight(context: Context?): Int {
            // Example: at density 2.0 this is 44px; a null context yields 0.
            return if (context != null) DimensionUtils.dpToPixelSize(context, 22f).toInt() else 0
        }
    }

    fun setPercentRange(percentStart: Double, percentEnd: Double) {
        // Accepts only start in [0, 1), end in (0, 1] with end greater than start and neither NaN;
        // e.g. 0.2 to 0.5 is shown, while 0.5 to 0.5 or 0.3 to 0.2 is silently ignored.
        if (!percentStart.isNaN() && !percentEnd.isNaN() && percentStart < 1.0 && percentEnd <= 1.0 && percentStart >= 0.0 && percentEnd > 0.0 && percentEnd > percentStart) {
            profileView!!.showPercentRange(percentStart, percentEnd)
        }
    }

    /**
     * Chooses open or close from the drawer's current state, with animate picking the animated or
     * immediate variant.
     */
    fun toggleDrawer(animate: Boolean) {
        if (drawer!!.isOpened()) {
            if (animate) {
                drawer!!.animateClose()
            } else {
                drawer!!.close()
            }
        } else {
            if (animate) {
                drawer!!.animateOpen()
            } else {
                drawer!!.open()
            }
        }
    }
}
