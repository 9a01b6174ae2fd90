package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a stroked arc, a full circle by default, whose oval is centred on the view.
 */
public class CircleView extends View {

    public RectF oval;
    public Paint paint;
    public float startAngle;
    public float sweepAngle;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        paint = new Paint();
        oval = new RectF();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        startAngle = 0f;
        sweepAngle = 360f;
    }

    public void setArgb(int alpha, int red, int green, int blue) {
        paint.setARGB(alpha, red, green, blue);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Translating to the centre after the oval was already placed around the centre in
        // setCircleRadius shifts the arc by half the size again.
        canvas.translate(getWidth() / 2.0f, getHeight() / 2.0f);
        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
    }

    public void setCircleEnd(float endAngle) {
        // The value is used as sweep length in degrees from the start angle, not as an absolute
        // end angle.
        sweepAngle = endAngle;
    }

    public void setCircleRadius(float radius) {
        // Uses the current size, so the result is wrong if called before layout (size 0) or if not
        // called again after a resize.
        float width = getWidth() / 2.0f;
        float height = getHeight() / 2.0f;
        oval.set(width - radius, height - radius, width + radius, height + radius);
    }

    public void setCircleStart(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setDash(DashPathEffect dashPathEffect) {
        paint.setPathEffect(dashPathEffect);
    }

    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
    }
}
