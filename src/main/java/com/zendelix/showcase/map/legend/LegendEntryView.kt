/*
 * Builds a vertical view for one `MapLegendEntry` entirely in code. `setLegend` stores the entry
 * and calls `rebuildBlocks`. For each block, `rebuildBlocks` adds a header row whose icon is
 * loaded from an icon-font URL. When `isExpanded` is true, it also adds a column of coloured bars,
 * one per block value, coloured from the value's colour string. Child views carry string tags that
 * encode the block index and value index, so each view can be looked up later.
 */
package com.zendelix.showcase.map.legend

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.display.DensityInfo
import app.display.DimensionUtils.dpToPixelSize
import app.ui.fragments.ColorUtils
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.ooi.MapLegendBlock
import com.zendelix.sdk.objects.ooi.MapLegendEntry

class LegendEntryView(context: Context, private var isExpanded: Boolean) : LinearLayout(context) {

    private var legend: MapLegendEntry? = null
    private var listener: OnLegendValueClickListener? = null

    init {
        setVertical()
    }

    fun setVertical() {
        orientation = VERTICAL
    }

    /**
     * Only adds views and never removes existing children, so each call appends another full set
     * of block views after any already present.
     */
    fun rebuildBlocks() {
        // Read once per rebuild and used to choose the density string sent with every block's icon
        // request.
        val condensedDPI = DensityInfo.fromResources(resources)
        legend?.blocks?.forEachIndexed { i, block ->
            val values = block.values
            // Used only to pick the expanded block layout's width: TEXT blocks wrap their content,
            // while all other block types fill the parent.
            val textLabelsTopMargin = (block.type == MapLegendBlock.Type.TEXT)

            // Header icon
            val blockHeaderLayout = LinearLayout(context).apply {
                orientation = HORIZONTAL
                // The header row has a fixed height of 30dp, and the padding below adds 5dp of
                // space under it.
                layoutParams = LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    dpToPixelSize(context, 30f)
                )
                gravity = Gravity.CENTER_VERTICAL
                foregroundGravity = Gravity.CENTER_VERTICAL
                isBaselineAligned = false
                setPadding(0, 0, 0, dpToPixelSize(context, 5f))

                val iconView = ImageView(context).apply {
                    layoutParams = LayoutParams(
                        dpToPixelSize(context, 20f),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    tag = "blockIcon"

                    // The icon is requested by the block's icon name at the current density, and
                    // the placeholder drawable is shown until Glide finishes loading it.
                    val iconFontUrl = OAX(context).platformData().iconFontIconUrl(
                        IconFontIconQuery.builder()
                            .name(block.icon)
                            .densityString(condensedDPI.densityString()).build()
                    )

                    OAGlide.with(context).load(iconFontUrl)
                        .placeholder(R.drawable.ic_download_24dp_inactive)
                        .into(this)
                }
                addView(iconView)
            }
            addView(blockHeaderLayout)

            // Legend colour graphic
            if (isExpanded) {
                val blockLayout = LinearLayout(context).apply {
                    layoutParams = LayoutParams(
                        if (textLabelsTopMargin) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    orientation = HORIZONTAL
                    // Tagged with the block index, so the third block's layout is tagged
                    // "blockLayout-2".
                    tag = "blockLayout-$i"
                }

                LinearLayout(context).apply {
                    layoutParams = LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    orientation = VERTICAL
                    tag = "legendColors"

                    // Height of each colour block depends on the block's display density
                    val legendGraphicScale = getBlockScale(block)

                    values.forEachIndexed { valueIndex, value ->
                        val legendValueSpace = View(context).apply {
                            layoutParams = LayoutParams(
                                dpToPixelSize(context, 20f),
                                dpToPixelSize(context, legendGraphicScale * 2f)
                            )
                            // The final part of the tag marks the last value: in a block at index
                            // 1 with three values, the bars are tagged
                            // "legendColorBlock-1-0-false", "-1-1-false" and "-1-2-true".
                            tag = "legendColorBlock-$i-$valueIndex-${(valueIndex==values.lastIndex)}"
                            // Opting out of force dark on Android Q and later keeps the system
                            // dark mode from recolouring the legend colours.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                isForceDarkAllowed = false
                            }
                            when {
                                // With a single value, index 0 matches this branch first, so that
                                // bar gets only the top-rounded shape.
                                valueIndex == 0 -> {
                                    setBackgroundResource(R.drawable.legend_rounded_background_top)
                                    ColorUtils.toColorInt(value.color)?.let { color ->
                                        backgroundTintList = ColorStateList.valueOf(color)
                                    }
                                }
                                valueIndex == values.lastIndex -> {
                                    setBackgroundResource(R.drawable.legend_rounded_background_bottom)
                                    ColorUtils.toColorInt(value.color)?.let { color ->
                                        backgroundTintList = ColorStateList.valueOf(color)
                                    }
                                }
                                else -> {
                                    // Middle bars get a plain colour fill; when `toColorInt`
                                    // returns null, no background is set on the bar.
                                    ColorUtils.toColorInt(value.color)?.let {
                                        setBackgroundColor(it)
                                    }
                                }
                            }
                        }
                        addView(legendValueSpace)
                    }
                }.also {
                    // The colour column is nested in `blockLayout`, and `blockLayout` is then
                    // added to this view.
                    blockLayout.addView(it)
                }
                addView(blockLayout)
            }
        }
    }

    fun setListener(listener: OnLegendValueClickListener) {
        this.listener = listener
    }

    /**
     * Setting a legend immediately builds its views, so `isExpanded` must already be fixed when
     * this is called.
     */
    fun setLegend(legend: MapLegendEntry) {
        this.legend = legend
        rebuildBlocks()
    }

    /**
     * Every parameter except `hasFocus` has a default value, so callers can pass only the focus
     * state.
     */
    interface OnLegendValueClickListener {
        fun onLegendValueClicked(
            view: View? = null,
            valueIndex: Int = -1,
            block: MapLegendBlock? = null,
            hasFocus: Boolean
        )
    }

    companion object {

        @JvmStatic
        fun getBlockScale(block: MapLegendBlock): Float {
            // Any display value other than DENSE, including null, gives 8.
            return if (block.display == MapLegendBlock.Display.DENSE) 3f else 8f
        }

    }
}
