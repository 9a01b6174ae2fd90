/*
 * Paints a colored bar at the left edge of the RecyclerView beside the item at selectedPosition,
 * drawn over the item content. Nothing is drawn until setEnabled(true) is called and a position
 * other than -1 is selected. The setters only store values, so a change shows on the
 * RecyclerView's next draw pass.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.gozo.R;

import app.display.DimensionUtils;

public class SelectionHighlightDecoration extends RecyclerView.ItemDecoration {

    /**
     * -1 means no selection; any other value is compared against the adapter positions of the
     * attached children.
     */
    public int selectedPosition = -1;
    /**
     * Pixels converted from 4dp; the drawn bar is twice this wide.
     */
    public final int highlightWidth;

    public final Paint paint;

    public boolean enabled;
    /**
     * When true, the bar is hidden only while the user is dragging the list, not while it settles
     * after a fling.
     */
    public boolean hideWhileScrolling;

    public SelectionHighlightDecoration(Context context) {
        super();

        paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.customer_colors__group_b));
        highlightWidth = DimensionUtils.dpToPixelSize(context, 4f);

        enabled = false;
        hideWhileScrolling = false;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        super.onDrawOver(c, parent, state);

        if (!enabled || selectedPosition == -1) {
            return;
        }

        for (int i = 0; i < parent.getChildCount(); i++) {

            View child = parent.getChildAt(i);
            int viewPosition = parent.getChildAdapterPosition(child);

            if (viewPosition != selectedPosition) {
                continue;
            }

            // break ends the whole search instead of skipping just this child.
            if (parent.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING && hideWhileScrolling) {
                break;
            }

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bar leaves out the child's top and bottom margins. For example, top 200, height
            // 120 and margins of 8 and 8 give a bar from 208 to 312.
            int top = child.getTop() + layoutParams.topMargin;
            int height = child.getHeight() - layoutParams.topMargin - layoutParams.bottomMargin;

            c.drawRect(0, top, highlightWidth * 2, top + height, paint);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHideWhileScrolling(boolean hideWhileScrolling) {
        this.hideWhileScrolling = hideWhileScrolling;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
