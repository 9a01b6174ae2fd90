/*
 * Draws a dimmed overlay with a transparent, rounded selection window and lets the user resize
 * that window by dragging its top-left or bottom-right handle. onSizeChanged must run before
 * drawing or touch handling, because it computes the drag bounds minX/minY/maxX/maxY and creates
 * rectCoords, which onDraw and the touch code index directly. rectCoords is the working copy of
 * the corners; savingRect is re-synced from it after every change and drawn from it. Each drag
 * step reports the window in screen coordinates to the registered listener.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zendelix.gozo.R;
import com.zendelix.showcase.framework.ViewLayoutUtils;

import app.display.DimensionUtils;

public class MapSavingView extends View {

    /**
     * Mirror of rectCoords as a Rect, in this view's own coordinates; nearestCorner and
     * getAbsoluteSavingRect read it, so it has to be refreshed whenever rectCoords changes.
     */
    public Rect savingRect;
    // corner coordinates: left, top, right, bottom
    public int[] rectCoords;
    // The extremes values for rectCoords
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int cornerRadius;
    public int handleRadius;
    /**
     * Corner being dragged in the current gesture; null between gestures.
     */
    public DragCorner activeCorner;
    public Paint strokePaint, clearPaint, shadowPaint;
    public PorterDuffXfermode clearXfermode;

    public OnSavingRectChangedListener savingRectListener;

    /**
     * Called after every drag step, not only when the gesture ends, with the window in screen
     * coordinates.
     */
    public interface OnSavingRectChangedListener {

        void onSavingRectChanged(Rect savingRect);

    }

    public MapSavingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    /**
     * Converts the dp sizes to pixels, so every radius and bound used later is in pixels;
     * clearPaint and shadowPaint fill, strokePaint only outlines the window.
     */
    public final void initPaints(Context context) {
        int strokeWidth = DimensionUtils.dpToPixelSize(context, 2.0f);
        handleRadius = DimensionUtils.dpToPixelSize(context, 12.0f);
        cornerRadius = DimensionUtils.dpToPixelSize(context, 5.0f);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setColor(Color.WHITE);
        clearPaint.setStrokeWidth(strokeWidth);
        //we create a hole in the View
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.WHITE);
        shadowPaint.setShadowLayer(8, 0, 0, context.getColor(R.color.oa_gray_3f));
        shadowPaint.setStrokeWidth(strokeWidth);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(context.getColor(R.color.customer_colors__group_b));
        strokePaint.setStrokeWidth(DimensionUtils.dpToPixelSize(context, 4.0f));

        // On Android 10 and later, force dark is turned off for this view so the system does not
        // recolor the overlay; in dark mode clearPaint is switched to black instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);

            if (ViewLayoutUtils.isDarkMode(context)) {
                clearPaint.setColor(Color.BLACK);
            }
        }

        savingRect = new Rect();
    }

    public final void notifyRectChanged() {
        if (savingRectListener != null) {
            savingRectListener.onSavingRectChanged(getAbsoluteSavingRect());
        }
    }

    /**
     * Euclidean distance from the touch to either handle centre, accepted within 1.8 ×
     * handleRadius; e.g. with handleRadius 24 px a touch up to 43.2 px away still grabs the
     * handle, a larger target than the drawn circle.
     */
    public final boolean isNearHandle(int x, int y) {
        double topLeft = Math.sqrt(Math.pow(x - rectCoords[0], 2) + Math.pow(y - rectCoords[1], 2));
        double bottomRight = Math.sqrt(Math.pow(x - rectCoords[2], 2) + Math.pow(y - rectCoords[3], 2));
        double distance = 1.8 * handleRadius;
        return (topLeft <= distance) || (bottomRight <= distance);
    }

    /**
     * Ties go to TOP_LEFT; used both when a gesture starts and when a move arrives with no active
     * corner.
     */
    public final DragCorner nearestCorner(int x, int y) {
        double topLeft = Math.sqrt(Math.pow(x - savingRect.left, 2) + Math.pow(y - savingRect.top, 2));
        double bottomRight = Math.sqrt(Math.pow(x - savingRect.right, 2) + Math.pow(y - savingRect.bottom, 2));

        if (topLeft <= bottomRight) {
            return DragCorner.TOP_LEFT;
        }
        return DragCorner.BOTTOM_RIGHT;
    }

    /**
     * Offsets the local window by the top-left of this view's visible area on screen; e.g. the
     * view at (0, 200) and the window (51, 51)-(500, 700) give (51, 251)-(500, 900).
     */
    public Rect getAbsoluteSavingRect() {
        Rect parentRect = new Rect();
        getGlobalVisibleRect(parentRect);

        Rect absoluteRect = new Rect();
        absoluteRect.top = parentRect.top + savingRect.top;
        absoluteRect.left = parentRect.left + savingRect.left;
        absoluteRect.bottom = absoluteRect.top + savingRect.height();
        absoluteRect.right = absoluteRect.left + savingRect.width();

        return absoluteRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Resyncs from rectCoords before drawing so the drawn window always matches the current
        // corner values.
        savingRect.set(rectCoords[0], rectCoords[1], rectCoords[2], rectCoords[3]);

        //we paint the canvas with the shadow color
        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.oa_save_map_shadow));
        // CLEAR mode makes the first round rect erase the shadow to transparent instead of
        // painting over it, so the content behind the view shows through; the stroke is drawn
        // afterwards on top of the erased area.
        clearPaint.setXfermode(clearXfermode);

        // draw transparent round rectangle
        canvas.drawRoundRect(savingRect.left, savingRect.top, savingRect.right, savingRect.bottom, cornerRadius, cornerRadius, clearPaint);
        canvas.drawRoundRect(savingRect.left, savingRect.top, savingRect.right, savingRect.bottom, cornerRadius, cornerRadius, strokePaint);

        // Handles are skipped for a window with zero width or height.
        if (savingRect.width() != 0 && savingRect.height() != 0) {
            // draw handle points
            canvas.drawCircle(rectCoords[0], rectCoords[1], handleRadius, shadowPaint);
            canvas.drawCircle(rectCoords[2], rectCoords[3], handleRadius, shadowPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps an inset of handle plus corner radius from every padded edge; e.g. 1080 px width,
        // no padding, handleRadius 36 and cornerRadius 15 give minX 51 and maxX 1029.
        int borderGap = handleRadius + cornerRadius;
        minX = getPaddingLeft() + borderGap;
        minY = getPaddingTop() + borderGap;
        maxX = w - (getPaddingRight() + borderGap);
        maxY = h - (getPaddingBottom() + borderGap);

        // First layout: the window fills the whole allowed area.
        if (rectCoords == null || rectCoords.length < 4) {
            rectCoords = new int[] {
                minX, minY,
                maxX, maxY
            };
        } else {
            // Later resizes keep the window but pull the bottom-right corner inside the new
            // bounds, then keep the top-left at least 1.8 × handleRadius above and left of it
            // without going below minX/minY; e.g. right 1029 shrinking to maxX 700 with
            // handleRadius 36 caps left at 635.
            int newRight = Math.min(rectCoords[2], maxX);
            int newBottom = Math.min(rectCoords[3], maxY);

            int newLeft = (int) Math.max(Math.min(rectCoords[0], Math.round(newRight - 1.8 * handleRadius)), minX);
            int newTop = (int) Math.max(Math.min(rectCoords[1], Math.round(newBottom - 1.8 * handleRadius)), minY);

            rectCoords = new int[] {
                newLeft, newTop,
                newRight, newBottom
            };
        }

        savingRect.set(rectCoords[0], rectCoords[1], rectCoords[2], rectCoords[3]);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Coordinates are clamped before any test, so both the handle hit test and dragging treat
        // touches outside the allowed area as lying on its edge.
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        //we clamp the touch point to the allowed area
        x = Math.max(minX, Math.min(x, maxX));
        y = Math.max(minY, Math.min(y, maxY));

        int action = motionEvent.getAction();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // A corner moves on an axis only if the opposite edge stays more than handleRadius
                // + cornerRadius away; e.g. with extra 51 and the right edge at 500, dragging left
                // to x 460 is ignored (gap 40) and to x 440 is accepted. Each axis is checked on
                // its own, so a diagonal drag can still move along one axis.
                int extra = handleRadius + cornerRadius;
                if (activeCorner == null) {
                    activeCorner = nearestCorner(x, y);
                }
                if (activeCorner == DragCorner.TOP_LEFT) {
                    if (rectCoords[2] > x && Math.abs(rectCoords[2] - x) > extra) {
                        rectCoords[0] = x;
                    }
                    if (rectCoords[3] > y && Math.abs(rectCoords[3] - y) > extra) {
                        rectCoords[1] = y;
                    }
                    savingRect.set(rectCoords[0], rectCoords[1], rectCoords[2], rectCoords[3]);
                    notifyRectChanged();
                    invalidate();
                } else if (activeCorner == DragCorner.BOTTOM_RIGHT) {
                    if (rectCoords[0] < x && Math.abs(rectCoords[0] - x) > extra) {
                        rectCoords[2] = x;
                    }
                    if (rectCoords[1] < y && Math.abs(rectCoords[1] - y) > extra) {
                        rectCoords[3] = y;
                    }
                    savingRect.set(rectCoords[0], rectCoords[1], rectCoords[2], rectCoords[3]);
                    notifyRectChanged();
                    invalidate();
                }
                break;

            // Claims the gesture only when it starts near a handle; returning false means this
            // view receives no further events of that gesture, so touches elsewhere reach the
            // views below.
            case MotionEvent.ACTION_DOWN:
                if (isNearHandle(x, y)) {
                    activeCorner = nearestCorner(x, y);
                    return true;
                } else {
                    return false;
                }

            // Up, cancel and any other action end the drag, so the next gesture picks its corner
            // again.
            default:
                activeCorner = null;
        }
        return true;
    }

    public void setOnSavingRectChangedListener(OnSavingRectChangedListener listener) {
        savingRectListener = listener;
    }

    public enum DragCorner {
        TOP_LEFT,
        BOTTOM_RIGHT
    }
}
