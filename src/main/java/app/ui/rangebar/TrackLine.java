/*
 * Draws the segment of the bar between two thumbs as a straight line at a fixed y.
 */
package app.ui.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.display.DimensionUtils;

public class TrackLine {
	
	public final Paint linePaint;
	public final float lineY;

	public TrackLine(Context context, float y, float strokeWidth, int strokeColor) {
		
		// strokeWidth is taken in dp and converted to pixels here, while TickRuler applies its
		// stroke width unconverted.
		float lineWidth = DimensionUtils.dpToPixels(context, strokeWidth);
		linePaint = new Paint();
		linePaint.setColor(strokeColor);
		linePaint.setStrokeWidth(lineWidth);
		linePaint.setAntiAlias(true);
		
		this.lineY = y;
		
	}

	public void drawSegment(Canvas canvas, Thumb leftThumb, Thumb rightThumb) {
		canvas.drawLine(leftThumb.getX(), lineY, rightThumb.getX(), lineY, linePaint);
	}

}
