/*
 * Draws a translucent overlay and a centred checkmark over each visible recycler item whose
 * snippet id is in a fixed array. These are drawn after the items, so they appear on top. The
 * bitmap, colours and paint are created once in the constructor and reused on every frame. The
 * shared paint's colour and filter are set for each matching item, and the filter is cleared
 * afterwards.
 */
package app.gallery2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import com.zendelix.gozo.R

/**
 * A recycler view item decoration that draws a checkmark over every snippet whose id is in the given list.
 */
internal class SnippetCheckmarkDecoration(context: Context, snippetIdsWithCheckmarkOverlay: Array<String>) : RecyclerView.ItemDecoration() {
    private val snippetIds = snippetIdsWithCheckmarkOverlay
    private val checkmarkBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_checked_round)
    private val overlayColor = ContextCompat.getColor(context, R.color.oa_white_half_transparent)
    private val checkColor = ContextCompat.getColor(context, R.color.progress_button_color_one)
    private val paint = Paint().apply { isAntiAlias = true }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // If the adapter is not a SnippetAdapter, nothing is drawn.
        val adapter = parent.adapter as? SnippetAdapter ?: return

        // Only the currently attached children are visited; with no children the range is empty.
        for (childIndex in 0..parent.childCount - 1) {
            val child = parent.getChildAt(childIndex)
            var viewHolder = parent.getChildViewHolder(child)
            val snippet = adapter.getItem(viewHolder.bindingAdapterPosition)

            // The array is searched linearly for each visible child.
            if (snippet != null && snippetIds.contains(snippet.getId())) {
                // Cover the item with a translucent overlay
                paint.color = overlayColor
                c.drawRect(child.left.toFloat(), child.top.toFloat(), child.right.toFloat(), child.bottom.toFloat(), paint)

                // Draw the checkmark
                paint.color  = checkColor
                // The filter multiplies each channel by checkColor and adds nothing, so white
                // pixels of the bitmap take on checkColor.
                paint.colorFilter = LightingColorFilter(checkColor, 0)

                // Horizontally centred within the item, measured from the child's left edge.
                val left = (child.right - child.left)/ 2F + child.left - checkmarkBitmap.width/ 2F
                // The vertical centre uses integer division, so odd sizes round down: top 100,
                // bottom 301 and a 48px bitmap give 100 + 100 - 24 = 176.
                val top = (child.bottom - child.top)/ 2 + child.top - checkmarkBitmap.height/ 2
                c.drawBitmap(checkmarkBitmap, left, top.toFloat(), paint)
                // The filter is cleared so the next item's overlay rectangle is drawn without the
                // tint.
                paint.colorFilter = null
            }
        }
    }
}
