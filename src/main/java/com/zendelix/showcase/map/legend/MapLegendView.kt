/*
 * Shows the legends loaded for a set of map overlays in a frame holding a vertical list of entry
 * views and an info icon. setOverlays clears the legends and then appends each overlay's legend as
 * its asynchronous load returns. setLegendViewingMode switches between full entries, compact
 * entries and the icon alone. Every change goes through render, which rebuilds the list from the
 * current legends and mode.
 */
package com.zendelix.showcase.map.legend

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.MapLegendEntry
import com.zendelix.sdk.objects.project.map.BaseMapOverlay

/**
 * The legends of the map overlays shown on the map: expanded, dense (compact) or hidden behind a
 * legend icon. A tap asks the [MapLegendListener] to show the full legend.
 */
class MapLegendView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class ViewingMode { EXPANDED, DENSE, HIDE }

    fun interface MapLegendListener {
        fun onLegendClick()
    }

    /**
     * Holds one entry view per loaded legend and is emptied and refilled by each render.
     */
    private val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val icon = ImageView(context).apply { setImageResource(android.R.drawable.ic_dialog_info) }
    private var listener: MapLegendListener? = null
    private var legends: List<MapLegendEntry> = emptyList()
    private var overlayNames: List<BaseMapOverlay.Name?> = emptyList()
    private var viewingMode = ViewingMode.EXPANDED
    /**
     * This class only ever sets it to true, on each accepted mode change; callers read and reset
     * it.
     */
    var legendModeChanged = false

    init {
        addView(content)
        addView(icon)
        // The listener is read at tap time, so setListener may come after construction.
        setOnClickListener { listener?.onLegendClick() }
        // There are no legends yet, so this first render hides the whole view.
        render()
    }

    fun setListener(listener: MapLegendListener?) {
        this.listener = listener
    }

    fun getContentView(): LinearLayout = content

    fun getLegends(): List<MapLegendEntry> = legends

    fun getLegendViewingMode(): ViewingMode = viewingMode

    fun setLegendViewingMode(activity: Activity, mode: ViewingMode) {
        // A finishing activity leaves both the mode and legendModeChanged untouched.
        if (activity.isFinishing) return
        viewingMode = mode
        legendModeChanged = true
        render()
    }

    /** Loads and shows the legends of [overlays]. */
    fun setOverlays(overlays: List<BaseMapOverlay>, activity: Activity) {
        val names = overlays.map { it.overlayName }
        // Lists compare element by element, nulls included, so the same overlays again keep the
        // loaded legends instead of reloading them.
        if (names == overlayNames) return
        overlayNames = names
        // Clearing first hides the view until the first legend of the new overlays arrives.
        legends = emptyList()
        render()
        val oax = OAX(activity)
        // Overlays without a name load nothing, and legends are appended in arrival order rather
        // than overlay order.
        names.filterNotNull().forEach { name ->
            oax.map().loadMapLegends(name).async { loaded ->
                if (loaded != null && overlayNames == names) post {
                    // The identity check lets only the list stored by this call pass, so a load
                    // that finishes after another setOverlays call is dropped.
                    if (overlayNames === names) {
                        legends = legends + loaded
                        render()
                    }
                }
            }
        }
    }

    private fun render() {
        content.removeAllViews()
        val show = legends.isNotEmpty()
        // With no legends the whole frame is GONE, whatever the mode.
        visibility = if (show) VISIBLE else GONE
        icon.visibility = if (show && viewingMode == ViewingMode.HIDE) VISIBLE else GONE
        content.visibility = if (show && viewingMode != ViewingMode.HIDE) VISIBLE else GONE
        if (viewingMode == ViewingMode.HIDE) return
        // Entries are full-size only in EXPANDED mode and compact in DENSE mode.
        legends.forEach { legend ->
            content.addView(LegendEntryView(context, viewingMode == ViewingMode.EXPANDED).apply { setLegend(legend); addValueLabels(legend) })
        }
    }
}
