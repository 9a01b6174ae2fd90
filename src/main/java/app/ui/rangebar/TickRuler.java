/*
 * Draws a horizontal track from startX to endX at centerY with evenly spaced vertical ticks, and
 * maps a thumb's x to the nearest tick. Spacing is worked out once from the width and tick count.
 */
package app.ui.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.display.DimensionUtils;

public class TickRuler {
	
	public final float startX;
	public final float endX;
	public final float tickTop;
	public final float tickBottom;
	public final Paint linePaint;
	public final float centerY;
	public int tickCount;
	public float tickSpacing;

	public TickRuler(final Context context, float left, float centerY, float width, int tickCount, float tickHeight, float strokeWidth, int strokeColor) {
		
        this.startX = left;
        this.endX = left + width;
		this.centerY = centerY;
		// The stored count is the number of intervals: 5 ticks give 4 intervals and a spacing of
		// width / 4. A count of 1 leaves 0 intervals and a spacing of Infinity.
		this.tickCount = tickCount - 1;
		this.tickSpacing = width / this.tickCount ;
		
		// tickHeight is in dp and gives the vertical length of each tick, split evenly above and
		// below centerY.
		float tickWidth = DimensionUtils.dpToPixels(context, tickHeight);
		this.tickTop = centerY - tickWidth / 2;
		this.tickBottom = centerY + tickWidth / 2;
		
		linePaint = new Paint();
		linePaint.setColor(strokeColor);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setAntiAlias(true);
		
	}
	
	public void drawTrack(Canvas canvas){
		canvas.drawLine(this.startX, this.centerY, this.endX, this.centerY, linePaint);
		drawTicks(canvas);
	}

	public final void drawTicks(Canvas canvas) {
		for(int i=0; i< tickCount; i++){
			float tickX = startX + i * tickSpacing;
			canvas.drawLine(tickX, tickTop, tickX, tickBottom, linePaint);
		}
		// The loop stops one short, so the last tick is placed at endX itself.
		canvas.drawLine(endX, tickTop, endX, tickBottom, linePaint);
	}
	
	public float getStartX(){
		return startX;
	}

	public float getEndX() {
		return endX;
	}

	public float snapToThumb(Thumb selectedThumb) {
		int index = nearestIndex(selectedThumb);
		return startX + index * tickSpacing;
	}
	
	public int nearestIndex(Thumb selectedThumb) {
		// Adding half the spacing before truncating rounds to the nearest tick: with startX 0 and
		// spacing 50, x 74 gives 1 and x 76 gives 2. Nothing clamps the index, so callers keep x
		// within the track.
		return (int) ((selectedThumb.getX() - startX + tickSpacing / 2) / tickSpacing);
	}

}
