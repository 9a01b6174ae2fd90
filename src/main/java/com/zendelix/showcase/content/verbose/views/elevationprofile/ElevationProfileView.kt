/*
 * Draws an altitude-over-distance chart. setChartDataWithoutLength filters and thins the route
 * coordinates and builds cumulative distances. onDraw maps distances to x through the visible
 * range, and altitudes to y between the minimum and maximum of route and template. A touch is
 * turned back into a distance, snapped to the nearest route point and reported through
 * onMarkerMoved. Set the route before setRelatedItems, since POI markers store distances measured
 * on the points loaded at that moment.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.action2.ActionRequest
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.ElevationProfileMode
import com.zendelix.sdk.objects.ooi.RelatedPoi
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.navigation.asLocation

/**
 * Elevation profile chart: altitude over distance of a route, with the user's position, an
 * optional template route and a highlighted range. Touching the chart moves a marker along the
 * route and reports the position to the [Listener]s.
 */
class ElevationProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface Listener {
        fun onAttached()
        fun onDetached()
        fun onSelectionBoundsChanged(bbox: BoundingBox)
        fun onInteractionEnded()
        fun onInteractionStarted()
        fun onHighlightLocations(locations: List<ApiLocation>, hexColorString: String)
        fun onHelpRequested(key: String, action: ActionRequest.Action)
        fun onMarkerMoved(location: ApiLocation?, markerTitle: String?)
        fun onSnippetSelected(ooiSnippet: OoiSnippet)
        fun onActivated() {}
        fun onDeactivated() {}
    }

    /** A POI shown above the profile; lower ranks are preferred when markers overlap. */
    class PoiMarker(val distance: Double, val title: String?, val rank: Int)

    private val listeners = mutableListOf<Listener>()
    private var points: List<ApiLocation> = emptyList()
    /**
     * Cumulative distance from the first point to each point, with the same indices as points; the
     * last entry is the route length.
     */
    private var distances = DoubleArray(0)
    private var templatePoints: List<ApiLocation> = emptyList()
    private var userFraction = Double.NaN
    /**
     * Visible window as fractions of the total length; 0 and 1 show the whole route.
     */
    private var rangeStart = 0.0
    private var rangeEnd = 1.0
    /**
     * Index into points of the touch marker, or -1 when none is shown.
     */
    private var markerIndex = -1
    private var isStatic = false
    private var simplification = true
    private var withWayInfo = false
    private var withPois = false
    private var modes: List<ElevationProfileMode> = emptyList()
    private val poiMarkers = mutableListOf<PoiMarker>()

    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2 * density; color = Color.rgb(60, 120, 200) }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(60, 60, 120, 200) }
    private val templatePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2 * density; color = Color.GRAY }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2 * density; color = Color.RED }

    fun addListener(listener: Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun setSimplificationEnabled(enabled: Boolean) { simplification = enabled; invalidate() }
    fun setWithWayInfo(enabled: Boolean) { withWayInfo = enabled; invalidate() }
    fun setWithPois(enabled: Boolean) { withPois = enabled; invalidate() }
    fun setStatic(enabled: Boolean) { isStatic = enabled }

    fun applyModes(modes: List<ElevationProfileMode>) {
        this.modes = modes
        invalidate()
    }

    fun setData(tour: Tour?) = setChartDataWithoutLength(tour?.geoJson, null)

    fun setData(track: Track?) = setChartDataWithoutLength(track?.geoJson, null)

    /** Shows the profile of [geoJson]; the distances are computed from the coordinates. */
    fun setChartDataWithoutLength(geoJson: GeoJson?, title: String?) {
        val coordinates = geoJson?.joinedCoordinates().orEmpty().filter { !it.altitude.isNaN() }
        // Above MAX_POINTS with simplification on, only every n-th point stays, where n is size /
        // MAX_POINTS + 1. For example, 1200 points give n = 3 and keep indices 0, 3, ..., 1197,
        // which is 400 points.
        points = if (simplification && coordinates.size > MAX_POINTS) coordinates.filterIndexed { i, _ -> i % (coordinates.size / MAX_POINTS + 1) == 0 } else coordinates
        distances = DoubleArray(points.size)
        // Points without altitude were dropped before this, so the distance bridges them with one
        // straight step between their neighbours.
        for (i in 1 until points.size) distances[i] = distances[i - 1] + points[i - 1].asLocation().distanceTo(points[i].asLocation())
        // An old marker index may not fit the new points, so it is cleared, and the zoom returns
        // to the whole route.
        markerIndex = -1
        resetZoom()
    }

    fun applyTemplate(template: GeoJson?, title: String?) {
        templatePoints = template?.joinedCoordinates().orEmpty().filter { !it.altitude.isNaN() }
        // Without a route of its own, the template is loaded as the route too.
        if (points.isEmpty()) setChartDataWithoutLength(template, title) else invalidate()
    }

    fun setRelatedItems(snippets: List<OoiSnippet>, relatedPois: List<RelatedPoi>) {
        poiMarkers.clear()
        // The position in snippets becomes the rank, and snippets without a point are skipped.
        // With no route loaded, nearestIndex is null, so nothing is added.
        snippets.forEachIndexed { rank, snippet ->
            val point = snippet.point ?: return@forEachIndexed
            nearestIndex(point)?.let { poiMarkers.add(PoiMarker(distances[it], snippet.title, rank)) }
        }
        invalidate()
    }

    /** The user's position as fraction (0 to 1) of the route length; NaN hides it. */
    fun setUserDistance(fraction: Double) {
        userFraction = fraction
        invalidate()
    }

    fun setUserDistance(fraction: Float) = setUserDistance(fraction.toDouble())

    fun showPercentRange(start: Double, end: Double) {
        rangeStart = start
        rangeEnd = end
        invalidate()
    }

    fun resetZoom() = showPercentRange(0.0, 1.0)

    fun resetTouchState() {
        // Listeners learn of a cleared marker only if one was shown.
        if (markerIndex >= 0) listeners.forEach { it.onMarkerMoved(null, null) }
        markerIndex = -1
        invalidate()
    }

    /**
     * Linear search for the route point closest to point; null when there are no points.
     */
    private fun nearestIndex(point: ApiLocation): Int? =
        points.indices.minByOrNull { points[it].asLocation().distanceTo(point.asLocation()) }

    private val total: Double get() = distances.lastOrNull() ?: 0.0

    private fun xOf(distance: Double): Float {
        val from = total * rangeStart
        // A zero-length route or range falls back to a span of 1, so nothing divides by zero.
        // Example: length 10000, range 0.25 to 0.75 and 1000 px of content width put distance 5000
        // at 500 px right of paddingLeft.
        val span = (total * (rangeEnd - rangeStart)).takeIf { it > 0 } ?: 1.0
        return (paddingLeft + (distance - from) / span * (width - paddingLeft - paddingRight)).toFloat()
    }

    private fun yOf(altitude: Double, min: Double, max: Double): Float {
        val h = height - paddingTop - paddingBottom
        // Higher altitudes get smaller y. With min 200, max 700 and 500 px of height, altitude 450
        // lands 250 px below paddingTop. A range under 1 is raised to 1, so a flat route draws
        // along the bottom.
        return (paddingTop + h - (altitude - min) / (max - min).coerceAtLeast(1.0) * h).toFloat()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listeners.toList().forEach { it.onAttached() }
    }

    override fun onDetachedFromWindow() {
        listeners.toList().forEach { it.onDetached() }
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // A single point cannot form a line, so nothing is drawn.
        if (points.size < 2) return
        // Route and template share one altitude scale, so the two curves can be compared.
        val all = points + templatePoints
        val min = all.minOf { it.altitude }
        val max = all.maxOf { it.altitude }
        val path = Path()
        points.forEachIndexed { i, p -> if (i == 0) path.moveTo(xOf(distances[i]), yOf(p.altitude, min, max)) else path.lineTo(xOf(distances[i]), yOf(p.altitude, min, max)) }
        // A copy of the line is closed down to the bottom edge and filled, then the line itself is
        // drawn on top.
        canvas.drawPath(Path(path).apply {
            lineTo(xOf(total), (height - paddingBottom).toFloat())
            lineTo(xOf(0.0), (height - paddingBottom).toFloat())
            close()
        }, fillPaint)
        canvas.drawPath(path, linePaint)
        if (templatePoints.size > 1) {
            // The template has no distances of its own, so its points are spread evenly over the
            // route length: 5 points over 8000 are placed every 2000.
            val step = total / (templatePoints.size - 1)
            val template = Path()
            templatePoints.forEachIndexed { i, p -> if (i == 0) template.moveTo(xOf(0.0), yOf(p.altitude, min, max)) else template.lineTo(xOf(i * step), yOf(p.altitude, min, max)) }
            canvas.drawPath(template, templatePaint)
        }
        // Circles sit in a row near the top and are drawn in ascending rank, so a higher rank
        // paints over a lower one at the same x.
        if (withPois) poiMarkers.sortedBy { it.rank }.forEach { canvas.drawCircle(xOf(it.distance), paddingTop + 4 * density, 3 * density, linePaint) }
        if (!userFraction.isNaN()) canvas.drawLine(xOf(total * userFraction), paddingTop.toFloat(), xOf(total * userFraction), (height - paddingBottom).toFloat(), markerPaint)
        if (markerIndex in points.indices) {
            val x = xOf(distances[markerIndex])
            canvas.drawLine(x, paddingTop.toFloat(), x, (height - paddingBottom).toFloat(), markerPaint)
            canvas.drawCircle(x, yOf(points[markerIndex].altitude, min, max), 4 * density, markerPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets the touch go to other views; returning true below keeps the rest of
        // the gesture coming here.
        if (isStatic || points.size < 2 || !isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over a drag across the chart.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Listeners are notified from a copy of the list, so one may register another
                // listener during the call without disturbing the loop.
                listeners.toList().forEach { it.onActivated(); it.onInteractionStarted() }
                moveMarker(event.x)
            }
            MotionEvent.ACTION_MOVE -> moveMarker(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listeners.toList().forEach { it.onInteractionEnded(); it.onDeactivated() }
        }
        return true
    }

    private fun moveMarker(x: Float) {
        val from = total * rangeStart
        val span = total * (rangeEnd - rangeStart)
        // This is the inverse of xOf: x at the left content edge maps to the range start and x at
        // the right edge to its end. A content width under 1 is treated as 1.
        val distance = from + (x - paddingLeft) / (width - paddingLeft - paddingRight).coerceAtLeast(1) * span
        val index = distances.indices.minByOrNull { kotlin.math.abs(distances[it] - distance) } ?: return
        // Listeners hear only of moves to a different point.
        if (index == markerIndex) return
        markerIndex = index
        invalidate()
        listeners.toList().forEach { it.onMarkerMoved(points[index], null) }
    }

    private companion object {
        const val MAX_POINTS = 500
    }
}
