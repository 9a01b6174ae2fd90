/*
 * Adds a gap before selected RecyclerView items and, when enabled, paints a filled line centered
 * in that gap. getItemOffsets reserves the gap on the item's leading side and onDraw paints into
 * it. Both run the same filters in the same order: a missing adapter, zero spacing, paging entries
 * whose getItem returns null, the first and last position flags, and the optional position set.
 * The line runs across the list's scroll axis, which getDividerOrientation derives from the layout
 * manager.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.showcase.framework.RecyclerConfig;

import app.display.DimensionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Adapter positions that get a divider. Null means every position that passes the other
     * checks; duplicates from the varargs collapse into one entry.
     */
    public final Set<Integer> positions;

    /**
     * Divider orientation used when the layout manager is not a LinearLayoutManager; it is
     * compared against LinearLayoutManager.HORIZONTAL.
     */
    public final int fallbackOrientation;
    /**
     * Gap size in pixels. Zero turns off both the offsets and the drawing.
     */
    public final int spacing;
    public final int thickness;
    /**
     * Pixels trimmed from the start of the drawn line along its length (left for a horizontal
     * line, top for a vertical one); insetEnd trims the opposite end.
     */
    public final int inset;
    public final int insetEnd;
    public final Paint paint;
    /**
     * When false, gaps are still reserved but no line is painted.
     */
    public final boolean drawEnabled;
    public final boolean includeFirst;
    public final boolean includeLast;

    /**
     * Create a new divider decoration.
     *
     * @param context           the local context
     * @param config            the configuration for the divider
     * @param forPositions      an optional varargs array with positions for which to draw dividers
     */
    public DividerDecoration(Context context, RecyclerConfig config, Integer... forPositions) {

        this.spacing = DimensionUtils.dpToPixelSize(context, config.getSpacing());
        this.thickness = DimensionUtils.dpToPixelSize(context, config.getSpanCount());
        this.inset = DimensionUtils.dpToPixelSize(context, config.getTopPadding());
        this.insetEnd = DimensionUtils.dpToPixelSize(context, config.insetEnd);
        this.fallbackOrientation = config.getBottomPadding();
        this.drawEnabled = config.isShowDivider();
        // Null or empty varargs leave positions null, which both checks treat as all positions.
        this.positions = (forPositions == null || forPositions.length <= 0) ? null : new HashSet<>(Arrays.asList(forPositions));

        paint = new Paint();
        // getDividerColor is a color resource id, resolved to a color value once here.
        paint.setColor(ContextCompat.getColor(context, config.getDividerColor()));
        paint.setStyle(Paint.Style.FILL);

        includeFirst = config.hasHeader();
        includeLast = config.isFullWidth();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        super.getItemOffsets(outRect, view, parent, state);

        // Nothing to decorate without an adapter.
        if (parent.getAdapter() == null) {
            return;
        }

        // Without spacing no offsets are added.
        if (spacing == 0) {
            return;
        }

        int viewPosition = parent.getChildAdapterPosition(view);
        int lastPosition = parent.getAdapter().getItemCount();

        // For paging adapters, the content count replaces the item count, and entries whose
        // getItem returns null get no offset.
        if (parent.getAdapter() instanceof PagingRecyclerViewAdapter) {
            PagingRecyclerViewAdapter pagingAdapter = (PagingRecyclerViewAdapter) parent.getAdapter();
            lastPosition = pagingAdapter.getContentCount();
            if (pagingAdapter.getItem(viewPosition) == null) {
                return;
            }
        }

        // Position 0 is skipped unless includeFirst is set, and the position equal to lastPosition
        // is skipped unless includeLast is set.
        if ((!includeFirst && viewPosition == 0) || (!includeLast && viewPosition == lastPosition)) {
            return;
        }

        // The gap goes on the item's leading side: above it for a horizontal divider, otherwise on
        // the left, or on the right in RTL layouts. onDraw paints in these same places.
        if (positions == null || positions.contains(viewPosition)) {
            if (getDividerOrientation(parent) == LinearLayoutManager.HORIZONTAL) {
                outRect.top = spacing;                      // horizontal divider on top
            } else if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                outRect.right = spacing;                    // To the right in right-to-left languages
            } else {
                outRect.left = spacing;                     // To the left
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        super.onDraw(c, parent, state);

        // Nothing to decorate without an adapter.
        if (parent.getAdapter() == null) {
            return;
        }

        if (spacing == 0) {
            return;
        }

        for (int i = 0; i < parent.getChildCount(); i++) {

            View child = parent.getChildAt(i);
            int orientation = getDividerOrientation(parent);

            int viewPosition = parent.getChildAdapterPosition(child);
            int lastPosition = parent.getAdapter().getItemCount();

            if (parent.getAdapter() instanceof PagingRecyclerViewAdapter) {
                PagingRecyclerViewAdapter pagingAdapter = (PagingRecyclerViewAdapter) parent.getAdapter();
                lastPosition = pagingAdapter.getContentCount();
                if (pagingAdapter.getItem(viewPosition) == null) {
                    // This is not a real entry so don't draw decorations
                    continue;
                }
            }

            if ((!includeFirst && viewPosition == 0) || (!includeLast && viewPosition == lastPosition)) {
                continue;
            }

            // Offsets were reserved regardless of drawEnabled, so only the painting is gated here.
            if (drawEnabled) {
                if (positions == null || positions.contains(viewPosition)) {
                    if (orientation == LinearLayoutManager.HORIZONTAL) {
                        // The line is centered in the gap above the child. For example, top 100,
                        // spacing 16 and thickness 2 give a gap of 84..100 and a line from 91 to
                        // 93.
                        float dividerTop = (child.getTop() - spacing) + spacing / 2f - thickness / 2f;
                        float dividerBottom = (child.getTop() - spacing) + spacing / 2f + thickness / 2f;
                        c.drawRect(child.getLeft() + inset, dividerTop,
                                child.getRight() - insetEnd,
                                dividerBottom, paint);
                    } else {
                        // In RTL the gap lies to the right of the child, starting at its right
                        // edge; otherwise it ends at the left edge. For example, in LTR with left
                        // 50, spacing 16 and thickness 2, the gap is 34..50 and the line is
                        // 41..43.
                        float gapStart = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                                ? child.getRight() : child.getLeft() - spacing;
                        float dividerLeft = gapStart + spacing / 2f - thickness / 2f;
                        float dividerRight = gapStart + spacing / 2f + thickness / 2f;
                        c.drawRect(dividerLeft, child.getTop() + inset,
                                dividerRight,
                                child.getBottom() - insetEnd, paint);
                    }
                }
            }
        }
    }

    /**
     * The divider orientation is the flipped orientation of a linear layout manager, else the configured fallback.
     */
    public final int getDividerOrientation(RecyclerView parent) {
        // A list that scrolls vertically gets horizontal dividers between rows, and a horizontal
        // list gets vertical ones.
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return flipOrientation(layoutManager.getOrientation());
        }
        return fallbackOrientation;
    }

    /**
     * Any value other than VERTICAL, including HORIZONTAL, maps to VERTICAL.
     */
    public final int flipOrientation(int orientation) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            return LinearLayoutManager.HORIZONTAL;
        }
        return LinearLayoutManager.VERTICAL;
    }
}
