/*
 * Draws one round thumb of a range bar at (x, y) and keeps its selected state and touch target.
 * The fill comes from selectedPaint or normalPaint depending on select()/deselect(), with either a
 * scaled icon or a fitted text label on top, and the icon wins when both are given. Only x changes
 * after construction, through setX. Hit tests use a box around the centre.
 */
package app.ui.rangebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.display.DimensionUtils;

public class Thumb {

	public final Paint normalPaint;
	public final Paint selectedPaint;
	public final String label;
	public Rect textBounds;
	public final Bitmap icon;
	public Paint labelPaint;

	public boolean selected = false;

	public final float radius;
	public final float hitRadius;
	public final float baseRadius;
	public final float scaledRadius;

	public float x;
	public final float y;

	public Thumb(final Context context, float y, int color, int colorSelected, float radius, Bitmap icon, String label, int labelColor) {
		// A radius of -1 selects the 14 dp default, and the result is stored in pixels.
		this.radius = DimensionUtils.dpToPixels(context, radius == -1 ? 14f : radius);

		this.normalPaint = new Paint();
		// A color of -1 selects the default blue, here and for colorSelected.
		this.normalPaint.setColor(color == -1 ? 0xFF33B5E5 : color);
		this.normalPaint.setAntiAlias(true);

		this.selectedPaint = new Paint();
		this.selectedPaint.setColor(colorSelected == -1 ? 0xFF33B5E5 : colorSelected);
		this.selectedPaint.setAntiAlias(true);

		this.baseRadius = this.radius;
		this.scaledRadius = this.radius;

		int touchSize = (int) 24f;
		// This uses the raw dp argument, not the converted radius, so the hit area is never
		// smaller than 24 dp; a -1 radius gives 24, and 30.7 truncates to 30 dp.
		this.hitRadius = DimensionUtils.dpToPixels(context, (int) Math.max(touchSize, radius));

		// Start the thumb one radius away from the left edge
		this.x = this.scaledRadius;

		this.y = y;
		this.icon = icon;
		this.label = label;
		if (this.label != null) {
			this.labelPaint = new Paint();
			this.labelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
			// Unlike the thumb colors, a label color of 0 selects the default.
			this.labelPaint.setColor(labelColor == 0 ? 0xFF33B5E5 : labelColor);
			this.labelPaint.setTextAlign(Paint.Align.CENTER);
			this.labelPaint.setAntiAlias(true);
		}
	}

	/**
	 * Returns the smallest text size whose measured width is at least boxSize, leaving that size
	 * set on paint. An empty text measures 0 and never reaches boxSize, so size 1 is returned.
	 */
	public final int fitTextSize(Paint paint, String text, float boxSize) {
		int textSize = 0;
		do {
			textSize++;
			paint.setTextSize(textSize);
		} while (!text.isEmpty() && paint.measureText(text) < boxSize);
		return textSize;
	}

	public void draw(Canvas canvas) {
		if (selected) {
			canvas.drawCircle(x, y, radius, selectedPaint);
		} else {
			canvas.drawCircle(x, y, radius, normalPaint);
		}
		if (icon != null) {
			// The icon is rescaled on every draw to a square 1.5 times the radius, e.g. 28 px
			// gives 42 px, then centred on (x, y).
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(icon, (int) (radius * 1.5), (int) (radius * 1.5), false);
			canvas.drawBitmap(scaledBitmap, x - scaledBitmap.getWidth() / 2, y - scaledBitmap.getHeight() / 2, null);
		} else if (label != null) {
			if (textBounds == null) {
				// Sizing runs once, since textBounds stays set afterwards: take the smallest size
				// that reaches the radius in width, then step back one so the label stays just
				// under it.
				fitTextSize(this.labelPaint, label, radius);
				labelPaint.setTextSize(labelPaint.getTextSize() - 1);
				labelPaint.getTextBounds(this.label, 0, this.label.length(), textBounds = new Rect());
			}
			// Adding half the text height puts the baseline so the glyphs sit roughly centred on
			// y.
			canvas.drawText(this.label, x, y + textBounds.height() / 2, labelPaint);
		}
	}

	public float getBaseRadius() {
		return baseRadius;
	}

	public float getX() {
		return x;
	}

	/**
	 * The test is a square of side 2 × hitRadius, not a circle, so corners of the box also count
	 * as hits.
	 */
	public boolean isHit(float dx, float dy) {
		return Math.abs(dx - x) <= hitRadius && Math.abs(dy - y) <= hitRadius;
	}

	public boolean isSelected() {
		return selected;
	}

	public void select() {
		this.selected = true;
	}

	public void deselect() {
		this.selected = false;
	}

	public void setX(float x) {
		this.x = x;
	}
}
