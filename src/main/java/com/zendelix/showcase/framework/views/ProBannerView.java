/*
 * Draws a white rounded-rectangle outline on top of a LinearLayout, with gaps centred in the top
 * and bottom edges. The top gap is 100dp wide and the bottom gap 160dp. onMeasure computes pixel
 * geometry from the measured size and fixed dp values, and onDraw reads those fields, so drawing
 * relies on a measure pass having run first.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.display.DimensionUtils;

public class ProBannerView extends LinearLayout {

    public Paint paint;

    public int width, height;
    public int padding, margin;
    public int innerWidth, innerHeight;
    public int centerX;

    public ProBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public final void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // The stroke is 2dp, converted to pixels so that it looks the same at every density.
        paint.setStrokeWidth(DimensionUtils.dpToPixels(getContext(), 2.0f));
        paint.setStyle(Paint.Style.STROKE);
        // A ViewGroup skips onDraw by default; clearing this flag makes onDraw run.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The top edge starts where the top-left arc ends, at margin + padding, and stops 50dp
        // left of centre. The next line resumes 50dp right of centre, which leaves a 100dp gap.
        canvas.drawLine(
            margin + padding,
            margin,
            centerX - DimensionUtils.dpToPixelSize(getContext(), 50.0f),
            margin,
            paint);
        canvas.drawLine(
            centerX + DimensionUtils.dpToPixelSize(getContext(), 50.0f),
            margin,
            margin + innerWidth - padding,
            margin,
            paint);

        // The bottom edge follows the same pattern with 80dp on each side of centre, which gives a
        // 160dp gap.
        canvas.drawLine(
            margin + padding,
            margin + innerHeight,
            centerX - DimensionUtils.dpToPixelSize(getContext(), 80.0f),
            margin + innerHeight,
            paint);
        canvas.drawLine(
            centerX + DimensionUtils.dpToPixelSize(getContext(), 80.0f),
            margin + innerHeight,
            margin + innerWidth - padding,
            margin + innerHeight,
            paint);

        // The vertical sides are shortened by padding at each end so that the corner arcs can join
        // them.
        canvas.drawLine(
            margin,
            margin + padding,
            margin,
            margin + innerHeight - padding,
            paint);
        canvas.drawLine(
            margin + innerWidth,
            margin + padding,
            margin + innerWidth,
            margin + innerHeight - padding,
            paint);

        // Corner arc boxes are twice the padding, so each arc's radius is the padding and it meets
        // the edges where they start, at every density.
        canvas.drawArc(
            new RectF(margin,
                margin + innerHeight - (2 * padding),
                margin + (2 * padding),
                margin + innerHeight),
            90,
            90,
            false,
            paint);
        // Each arc sweeps 90 degrees. The start angles 90, 0, 180 and 270 pick the bottom-left,
        // bottom-right, top-left and top-right quarters, with angles measured clockwise from the
        // positive x axis on Android's y-down canvas.
        canvas.drawArc(
            new RectF(margin + innerWidth - (2 * padding),
                margin + innerHeight - (2 * padding),
                margin + innerWidth,
                margin + innerHeight),
            0,
            90,
            false,
            paint);
        canvas.drawArc(
            new RectF(margin,
                margin,
                margin + (2 * padding),
                margin + (2 * padding)),
            180,
            90,
            false,
            paint);
        canvas.drawArc(
            new RectF(margin + innerWidth - (2 * padding),
                margin,
                margin + innerWidth,
                margin + (2 * padding)),
            270,
            90,
            false,
            paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first, so getMeasuredWidth and getMeasuredHeight are valid on
        // the next lines.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        padding = DimensionUtils.dpToPixelSize(getContext(), 20.0f);
        margin = DimensionUtils.dpToPixelSize(getContext(), 10.0f);
        // The outline spans margin to margin + innerWidth. At a width of 300px and density 1,
        // padding is 20, margin is 10 and innerWidth is 280, so the edges sit at 10 and 290,
        // giving equal 10px insets.
        innerWidth = width - padding;
        innerHeight = height - padding;
        // The gaps are centred on the full width, which matches the outline's centre because its
        // left and right insets are equal.
        centerX = width / 2;
    }
}
