/*
 * Draws a page indicator strip below horizontally scrolling items. A band of bottomOffset pixels
 * is reserved under every item and filled with the background color. A centered row of inactive
 * dots is drawn in it, and the active page is marked on top of that row. The active page is the
 * layout manager's first visible item. While that item is partly scrolled off, the mark becomes a
 * rounded pill that slides and stretches toward the next slot. Dot placement mirrors when the
 * resources report right-to-left.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.gozo.R;

import app.display.DimensionUtils;

public class PageIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * One paint is shared by the background, the inactive dots and the active mark; each drawing
     * step sets its color first, so those steps must keep that order.
     */
    public final Paint paint;
    public final float dotRadius;
    public final float dotWidth;
    public final float dotGap;
    public final int backgroundColor;
    public final int activeColor;
    public final int inactiveColor;
    /**
     * Height of the indicator strip, which is also the bottom offset reserved under each item.
     */
    public final int bottomOffset;
    /**
     * Reused on every frame for the sliding active mark.
     */
    public final RectF indicatorRect = new RectF();
    public final boolean rightToLeft;

    public final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * The indicator bar uses the theme's {@link android.R.attr#colorBackground} and a height of 32dp.
     * @param activeColor   Color for active page
     * @param inactiveColor Color for inactive pages
     */
    public PageIndicatorDecoration(Context context, int activeColor, int inactiveColor) {
        // Passing -1 for the background and the offset selects the defaults in the main
        // constructor.
        this(context, -1, activeColor, inactiveColor, -1);
    }

    public PageIndicatorDecoration(Context context, int backgroundColor, int activeColor, int inactiveColor, int bottomOffset) {

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        dotRadius = DimensionUtils.dpToPixelSize(context, 4f);
        // -1 means 32dp; any other value is used as pixels, unchanged.
        this.bottomOffset = bottomOffset == -1 ? DimensionUtils.dpToPixelSize(context, 32f) : bottomOffset;
        dotWidth = DimensionUtils.dpToPixels(context, 16f);
        dotGap = DimensionUtils.dpToPixelSize(context, 4f);
        rightToLeft = context.getResources().getBoolean(R.bool.is_right_to_left);

        if (backgroundColor == -1) {

            TypedValue colorBackground = new TypedValue();

            // The attribute's resourceId is kept so the getColor call below can resolve it like
            // the other ids; if the attribute cannot be resolved, a fixed color resource is used
            // instead.
            if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, colorBackground, true)) {
                // Background color is successfully resolved
                backgroundColor = colorBackground.resourceId;
            } else {
                backgroundColor = R.color.oa_white;
            }
        }

        // All three colors arrive as resource ids and are resolved to color values here.
        this.backgroundColor = ContextCompat.getColor(context, backgroundColor);
        this.activeColor = ContextCompat.getColor(context, activeColor);
        this.inactiveColor = ContextCompat.getColor(context, inactiveColor);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        super.getItemOffsets(outRect, view, parent, state);

        // Every item gets the strip height as its bottom offset, so the strip drawn over the list
        // does not cover item content.
        outRect.bottom = bottomOffset;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        super.onDrawOver(canvas, parent, state);

        if (parent.getAdapter() == null) {
            return;
        }

        int totalItemCount = parent.getAdapter().getItemCount();

        if (parent.getAdapter() instanceof PagingRecyclerViewAdapter) {
            // Don't count the extra entry in adapters that use paging
            --totalItemCount;
        }

        // Don't draw if there's only one page
        if ( totalItemCount <= 1 ) {
            return;
        }

        paint.setColor(backgroundColor);
        // The band spans the full canvas width and the bottom bottomOffset pixels of the parent.
        canvas.drawRect(0, parent.getHeight() - bottomOffset, canvas.getWidth(), parent.getHeight(), paint);

        // center horizontally in the allotted space
        float dotsWidth = dotWidth * totalItemCount + Math.max(0, totalItemCount - 1) * dotGap;
        // For example, with 5 items, dotWidth 16 and dotGap 4, the row is 96px wide; in a 400px
        // parent x is 152. In RTL, x becomes 248, the row's right edge, and the dots are laid out
        // leftwards from it.
        float x = (parent.getWidth() - dotsWidth) / 2;

        if (rightToLeft) {
            x = parent.getWidth() - x;
        }

        // y is the vertical middle of the strip.
        float y = parent.getHeight() - (bottomOffset / 2f);

        drawInactiveDots(canvas, x, y, totalItemCount);

        // find active page (which should be highlighted)
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
        // The layout manager must be a LinearLayoutManager, or the cast above throws.
        int activePosition = linearLayoutManager.findFirstVisibleItemPosition();

        if ( activePosition == RecyclerView.NO_POSITION ) {
            return;
        }

        // Find offset of active page (if the user is scrolling)
        View activeChild = linearLayoutManager.findViewByPosition(activePosition);

        // left is negative while the first visible page is partly scrolled off. For example, left
        // -100 with width 400 gives 0.25 before easing, which the interpolator maps to about 0.15.
        int left = activeChild.getLeft();
        int width = activeChild.getWidth();

        // fraction of the swipe towards the next page, eased by the interpolator
        float swipeOffset = interpolator.getInterpolation((float) (left * -1) / width);

        drawActiveDot(canvas, x, y, activePosition, swipeOffset);
    }

    /**
     * Draws the active mark for position. x is the row start computed in onDrawOver, and
     * percentageToNextDot is the eased swipe fraction, expected between 0 and 1.
     */
    public final void drawActiveDot(Canvas canvas, float x, float y, int position, float percentageToNextDot) {

        paint.setColor(activeColor);

        float step = dotWidth + dotGap;
        // This is the start of the slot for position, stepping leftwards in RTL.
        float activeDotXPos = rightToLeft ? x - (position * step) : x + (position * step);

        if (percentageToNextDot == 0) {

            // At rest the dot is shifted by 2*dotRadius, the same offset drawInactiveDots uses, so
            // it exactly covers that slot's inactive dot.
            float correction = (dotRadius * 2);
            activeDotXPos = rightToLeft ? activeDotXPos - correction : activeDotXPos + correction;

            // We are not moving toward the next item.
            canvas.drawCircle(activeDotXPos, y, dotRadius, paint);
        } else {
            // If (percentageToNextDot < .5) than we are moving toward the next dot. Else we are moving toward the previous dot.
            float activeRange = percentageToNextDot < .5 ? percentageToNextDot : 1 - percentageToNextDot;

            // expand of the width to move toward the next dot.
            float expand = activeRange * step;
            // The pill's near edge is the dot's edge plus the slid distance, and it is 2*dotRadius
            // + expand wide. For example, with step 20, radius 4 and fraction 0.25, expand is 5
            // and the pill spans 9..22 from the slot start. At 0.75 it spans 19..32, and near 1 it
            // reaches the next dot at 24..32.
            if (rightToLeft) {
                indicatorRect.right = activeDotXPos - dotRadius - (step * percentageToNextDot);
                indicatorRect.left = indicatorRect.right - (dotRadius * 2) - expand;
            } else {
                indicatorRect.left = activeDotXPos + dotRadius + (step * percentageToNextDot);
                indicatorRect.right = indicatorRect.left + (dotRadius * 2) + expand;
            }

            // The pill is 2*dotRadius tall and centered on y; a corner radius of dotRadius turns
            // its ends into semicircles.
            indicatorRect.top = y - dotRadius;
            indicatorRect.bottom = indicatorRect.top + 2 * dotRadius;

            canvas.drawRoundRect(indicatorRect, dotRadius, dotRadius, paint);
        }
    }

    /**
     * Draws itemCount dots one step apart, starting at x and going right, or left in RTL; each dot
     * is centered 2*dotRadius into its slot.
     */
    public final void drawInactiveDots(Canvas canvas, float x, float y, int itemCount) {
        paint.setColor(inactiveColor);

        // width of item indicator including padding
        final float step = dotWidth + dotGap;

        for (int i = 0; i < itemCount; i++) {
            canvas.drawCircle(rightToLeft ? x - (dotRadius * 2) : x + (dotRadius * 2), y, dotRadius, paint);

            x = rightToLeft ?
                    x - (1 * step) :
                    x + (1 * step);
        }
    }

}
