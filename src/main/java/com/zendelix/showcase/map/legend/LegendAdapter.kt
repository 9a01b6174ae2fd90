/*
 * Shows map legend entries in a RecyclerView whose rows are built in code rather than inflated.
 * onCreateViewHolder builds a header (bold title plus close button) above an empty container.
 * onBindViewHolder fills the title, shows the close button when the entry has a key, and refills
 * the container with a LegendEntryView. It then calls addValueLabels to put text labels beside
 * that view's swatches. The close listener is stored on the adapter and read only when a click
 * happens.
 */
package com.zendelix.showcase.map.legend

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.ooi.MapLegendEntry

/** List of map legend entries: a title row with a close button above the entry's legend blocks. */
class LegendAdapter : RecyclerView.Adapter<LegendAdapter.ViewHolder>() {

    fun interface OnKeyClosedListener {
        fun onLegendKeyClosed(key: String)
    }

    class ViewHolder(val root: LinearLayout, val title: TextView, val close: ImageButton, val entryContainer: LinearLayout) : RecyclerView.ViewHolder(root)

    /**
     * Empty until setEntries is called, so the list shows no rows.
     */
    private var entries: List<MapLegendEntry> = emptyList()
    private var keyClosedListener: OnKeyClosedListener? = null

    fun setKeyClosedListener(listener: OnKeyClosedListener?) {
        keyClosedListener = listener
    }

    @android.annotation.SuppressLint("NotifyDataSetChanged")
    fun setEntries(entries: List<MapLegendEntry>) {
        this.entries = entries
        // There is no diffing, so every visible row is rebound after any change.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        // 16dp converted to pixels; at density 2 this gives 32px side padding and 16px top and
        // bottom padding.
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        val title = TextView(context).apply { setTypeface(typeface, Typeface.BOLD) }
        val close = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            background = null
        }
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Width 0 with weight 1 lets the title take the leftover width, which keeps the close
            // button at the end of the row.
            addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(close)
        }
        val entryContainer = LinearLayout(context)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            addView(header)
            addView(entryContainer)
        }
        return ViewHolder(root, title, close, entryContainer)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = entries[position]
        holder.title.text = entry.title
        // Falls back to the title; the key is null only when both values are null, and then the
        // button is hidden.
        val key = entry.helpKey ?: entry.title
        holder.close.visibility = if (key != null) android.view.View.VISIBLE else android.view.View.GONE
        // The listener is looked up at click time, so one set after binding still receives the
        // key.
        holder.close.setOnClickListener { key?.let { keyClosedListener?.onLegendKeyClosed(it) } }
        // Holders are recycled, so the previous entry's view must be cleared before a new one is
        // added.
        holder.entryContainer.removeAllViews()
        holder.entryContainer.addView(LegendEntryView(holder.root.context, true).apply { setLegend(entry); addValueLabels(entry) })
    }
}

/**
 * Puts each value's title beside its colour swatch: LegendEntryView draws only the swatches, in the row it tags
 * "blockLayout-i" for the block i. A label takes its swatch's height; dense blocks' thin swatches, too thin for a
 * line of text, take the height of a normal block's swatch here, so each lines up with its label.
 */
internal fun LegendEntryView.addValueLabels(entry: MapLegendEntry) = entry.blocks?.forEachIndexed { i, block ->
    val density = resources.displayMetrics.density
    // A scale of 5 is raised to 8, giving 16dp, or 32px at density 2; a scale of 12 gives 24dp.
    val height = (LegendEntryView.getBlockScale(block).coerceAtLeast(8f) * 2 * density).toInt()
    // Swatches that are not found under their tag are skipped.
    block.values?.indices?.forEach { j -> findViewWithTag<android.view.View>("legendColorBlock-$i-$j-${j == block.values.lastIndex}")?.layoutParams?.height = height }
    val labels = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    block.values?.forEach { value ->
        labels.addView(TextView(context).apply {
            text = value.title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
            setPadding((6 * density).toInt(), 0, 0, 0)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height))
    }
    // If no row has this tag, the labels are never attached.
    findViewWithTag<LinearLayout>("blockLayout-$i")?.addView(labels)
}
