/*
 * Shows a page widget as the shared title-and-text column, closed by a thin light grey line across
 * the full width.
 */
package pagewidget

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.display.DimensionUtils
import com.zendelix.sdk.objects.project.PageWidgetDividerItem

/** A divider line between widgets, with the item's title and text above it if given. */
class DividerWidgetFragment : PageWidgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        column().apply {
            // The line is a plain view one density-independent pixel tall, converted to pixels for
            // the current screen density.
            addView(View(context).apply { setBackgroundColor(Color.LTGRAY) }, ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPixelSize(context, 1f))
        }

    companion object {
        @JvmStatic
        fun create(item: PageWidgetDividerItem) = DividerWidgetFragment().withItem(item)
    }
}
