/*
 * Reserves space above each item whose adapter position is a key of headers and draws one shared
 * header view into that space. getItemOffsets sets the header's caption, measures it and pushes
 * the item down by the header's height. onDraw repeats that binding for every attached child and
 * paints the header just above it. Both methods rebind the same headerView, so its caption is
 * always whatever was set last.
 */
package app.adapters

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.fragments.Logger2
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.ViewLayoutUtils
import app.extensions.children
/**
 * With this class static categories can be used as headers in adapters.
 * A header is drawn on top of every item whose adapter position is a key of [headers].
 * Only vertical layouts are supported.
 */
class AdapterItemDecoration(private val context: Context, private val headers: Map<Int, String>) : RecyclerView.ItemDecoration() {

  /**
   * One header view serves every position; it is inflated without a parent, so it must be measured
   * and laid out by hand before it is sized or drawn.
   */
  private val headerView: View = LayoutInflater
      .from(context)
      .inflate(R.layout.view_header, null, false)

  private val captionView: TextView = headerView.findViewById<TextView>(R.id.header_caption)

  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    super.getItemOffsets(outRect, view, parent, state)
    val position = parent.getChildAdapterPosition(view)
    if (headers.containsKey(position)) {
      captionView.text = headers[position]
      // UNSPECIFIED on both axes lets the header take its natural size; its width is then
      // stretched to the item's measured width by layout().
      headerView.measure(
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
      )
      headerView.layout(0, 0, view.measuredWidth, headerView.measuredHeight)
      // The top offset equals the header height, so the gap matches exactly what onDraw paints
      // into.
      outRect.top = headerView.measuredHeight
    }
  }

  override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    super.onDraw(canvas, parent, state)
    if(ViewLayoutUtils.isDarkMode(context)) {
      headerView.setBackgroundColor(ContextCompat.getColor(context, com.zendelix.gozo.R.color.oa_transparent))
    }
    val layoutManager = parent.layoutManager as? LinearLayoutManager
    // A null layout manager, or one that is not a LinearLayoutManager, yields null here, which is
    // not VERTICAL, so nothing is drawn in those cases either.
    if (layoutManager?.orientation != LinearLayoutManager.VERTICAL){
      Logger2.log(AdapterItemDecoration::class.java.name,
          "Horizontal recyclerView not supported atm")
      return
    }

    for (view in parent.children) {
      val position = parent.getChildAdapterPosition(view)
      if (headers.containsKey(position)) {
        captionView.text = headers[position]
        headerView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        headerView.layout(0, 0, view.measuredWidth, headerView.measuredHeight)

        canvas.save()
        // Example: child top 300 and header height 48 draw the header from y = 252 up to the
        // child; save/restore stops the translation reaching later draws.
        canvas.translate(view.left.toFloat(), view.top.toFloat() - headerView.measuredHeight)
        headerView.draw(canvas)
        canvas.restore()
      }
    }
  }
}
