/*
 * Debug view that draws a circle and, while the provider reports an azimuth, a needle turned
 * against it so the red half points north, marked "N". While a provider is set, each draw
 * schedules the next one after 100 ms, so the view redraws about ten times a second. Without a
 * provider, only the circle is drawn.
 */
package com.zendelix.skyline.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zendelix.skyline.orientationProvider.SkylineAbstractOrientationProvider;

/** Debug compass: a rose turned by the view azimuth of the orientation provider, north in red. */
public class VECompassView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SkylineAbstractOrientationProvider provider;

    public VECompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOrientationProvider(SkylineAbstractOrientationProvider provider) {
        this.provider = provider;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is 90% of half the shorter side. For example, a 200 x 300 view gets r = 90.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.9f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        // A NaN azimuth skips the needle, but the circle is still drawn.
        double azimuth = provider != null ? provider.getTrueNorthAzimuth() : Double.NaN;
        if (!Double.isNaN(azimuth)) {
            canvas.save();
            // The azimuth is in radians, hence the toDegrees call. Rotating by its negative turns
            // north against the view direction. For example, facing east (π/2) rotates by -90°, so
            // the red half points left.
            canvas.rotate((float) -Math.toDegrees(azimuth), cx, cy);
            paint.setColor(Color.RED);
            canvas.drawLine(cx, cy, cx, cy - r, paint);
            paint.setColor(Color.WHITE);
            canvas.drawLine(cx, cy, cx, cy + r, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(r / 3);
            canvas.drawText("N", cx, cy - r * 0.55f, paint);
            canvas.restore();
        }
        if (provider != null)
            postInvalidateDelayed(100);
    }
}
