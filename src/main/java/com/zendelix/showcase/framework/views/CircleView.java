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
        // The oval is centred on the origin in setCircleRadius, so translating to the centre
        // places the arc in the middle of the view.
        canvas.translate(getWidth() / 2.0f, getHeight() / 2.0f);
        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
    }

    public void setCircleEnd(float endAngle) {
        // The value is used as sweep length in degrees from the start angle, not as an absolute
        // end angle.
        sweepAngle = endAngle;
    }

    public void setCircleRadius(float radius) {
        // The oval is centred on the origin; onDraw moves it to the centre of the current size.
        oval.set(-radius, -radius, radius, radius);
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
