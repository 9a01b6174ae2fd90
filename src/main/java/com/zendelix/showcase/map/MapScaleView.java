/*
 * Draws a map scale bar: a horizontal line split into equal ticked steps, each a rounded distance
 * in the user's unit system, with a label for the total distance. updateScale turns the map's
 * meters per dp into a round step length and its pixel width. dispatchDraw then lays out as many
 * steps as fit the width minus padding. The unit system and formatter come from FormatterFactory.
 * While attached, the view listens to shared preferences and recomputes when the distance unit
 * preference changes, reusing the last meters per dp it was given.
 */
package com.zendelix.showcase.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.zendelix.gozo.R;

import app.time.UnitFactory;
import app.display.DimensionUtils;
import app.units.format.DistanceFormatter;
import app.units.format.FormatterFactory;

import units.UnitSystem;

public class MapScaleView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Desired width of one step, 70dp in pixels. updateScale picks the round distance at or above
   * what this width covers.
   */
  public final float targetWidth = DimensionUtils.dpToPixels(getContext(), 70);
  public final float barHeight = DimensionUtils.dpToPixels(getContext(), 17);
  /**
   * Distance in meters that one step represents; the label multiplies it by the step count.
   */
  public double scaleValue;
  public float barWidth = targetWidth;
  public final Paint paint = new Paint();
  public float horizontalPadding;
  public UnitSystem unitSystem;
  /**
   * Last value passed to updateScale. It is NaN until then, so a preference change doesn't compute
   * a scale before the map has reported one.
   */
  public double metersPerDp;
  public DistanceFormatter distanceFormatter;

  public MapScaleView(Context context, AttributeSet attrs) {
    super(context, attrs);

    paint.setAntiAlias(true);
    paint.setColor(ContextCompat.getColor(getContext(), R.color.oa_gray_4b));
    paint.setStrokeWidth(DimensionUtils.dpToPixels(getContext(), 1));
    paint.setTextSize(DimensionUtils.dpToPixels(getContext(), 12.5f));

    metersPerDp = Double.NaN;

    loadUnitSettings(context);
  }

  public final void loadUnitSettings(final Context context) {
    FormatterFactory formatterFactory = FormatterFactory.create(context);
    unitSystem = formatterFactory.resolvedDistanceUnits();
    distanceFormatter = formatterFactory.createDistanceFormatter();
  }

  /**
   * An optional padding between the map's left and right edge and the scale bar
   */
  public void setHorizontalPadding(float padding) {
    horizontalPadding = padding;
  }

  public void updateScale(double metersPerDp) {
    // factor is meters per pixel. Because targetWidth is 70dp in pixels, widthInMeters equals 70
    // times metersPerDp at any density: at 2 meters per dp it is 140.
    double factor = metersPerDp / DimensionUtils.dpToPixels(getContext(), 1);
    double widthInMeters = targetWidth * factor;
    double exactLength;
    // scale length in meters
    double barWidthVal;
    switch (unitSystem) {
      case IMPERIAL:
        // The ladder works on the value from metersToFeet. Below 3000 it snaps up to 5, 10, 20, 50
        // and so on up to 3000. Beyond that it snaps to 1, 2, 5 and so on up to 3000 times the
        // milesToFeet(1) value, which is the cap. The choice is converted back to meters below.
        double inches = UnitFactory.length().metersToFeet(widthInMeters);
        double smallestUnitInInches = UnitFactory.length().milesToFeet(1);
        if (inches < 5) {
          exactLength = 5;
        } else if (inches < 10) {
          exactLength = 10;
        } else if (inches < 20) {
          exactLength = 20;
        } else if (inches < 50) {
          exactLength = 50;
        } else if (inches < 100) {
          exactLength = 100;
        } else if (inches < 200) {
          exactLength = 200;
        } else if (inches < 500) {
          exactLength = 500;
        } else if (inches < 1000) {
          exactLength = 1000;
        } else if (inches < 2000) {
          exactLength = 2000;
        } else if (inches < 3000) {
          exactLength = 3000;
        } else if (inches < smallestUnitInInches) {
          exactLength = smallestUnitInInches;
        } else if (inches < smallestUnitInInches * 2) {
          exactLength = smallestUnitInInches * 2;
        } else if (inches < smallestUnitInInches * 5) {
          exactLength = smallestUnitInInches * 5;
        } else if (inches < smallestUnitInInches * 10) {
          exactLength = smallestUnitInInches * 10;
        } else if (inches < smallestUnitInInches * 20) {
          exactLength = smallestUnitInInches * 20;
        } else if (inches < smallestUnitInInches * 50) {
          exactLength = smallestUnitInInches * 50;
        } else if (inches < smallestUnitInInches * 100) {
          exactLength = smallestUnitInInches * 100;
        } else if (inches < smallestUnitInInches * 200) {
          exactLength = smallestUnitInInches * 200;
        } else if (inches < smallestUnitInInches * 500) {
          exactLength = smallestUnitInInches * 500;
        } else if (inches < smallestUnitInInches * 1000) {
          exactLength = smallestUnitInInches * 1000;
        } else if (inches < smallestUnitInInches * 2000) {
          exactLength = smallestUnitInInches * 2000;
        } else {
          exactLength = smallestUnitInInches * 3000;
        }

        barWidthVal = UnitFactory.length().feetToMeters(exactLength);

        break;
      case METRIC:
        // Snaps up to the next value in the 1, 2, 5 series, so 140 m becomes 200. From 2,000 km it
        // steps by 1,000 km and stops at 5,000 km.
        if (widthInMeters < 5) {
          barWidthVal = 5;
        } else if (widthInMeters < 10) {
          barWidthVal = 10;
        } else if (widthInMeters < 20) {
          barWidthVal = 20;
        } else if (widthInMeters < 50) {
          barWidthVal = 50;
        } else if (widthInMeters < 100) {
          barWidthVal = 100;
        } else if (widthInMeters < 200) {
          barWidthVal = 200;
        } else if (widthInMeters < 500) {
          barWidthVal = 500;
        } else if (widthInMeters < 1000) {
          barWidthVal = 1000;
        } else if (widthInMeters < 2000) {
          barWidthVal = 2000;
        } else if (widthInMeters < 5000) {
          barWidthVal = 5000;
        } else if (widthInMeters < 10000) {
          barWidthVal = 10000;
        } else if (widthInMeters < 20000) {
          barWidthVal = 20000;
        } else if (widthInMeters < 50000) {
          barWidthVal = 50000;
        } else if (widthInMeters < 100000) {
          barWidthVal = 100000;
        } else if (widthInMeters < 200000) {
          barWidthVal = 200000;
        } else if (widthInMeters < 500000) {
          barWidthVal = 500000;
        } else if (widthInMeters < 1000000) {
          barWidthVal = 1000000;
        } else if (widthInMeters < 2000000) {
          barWidthVal = 2000000;
        } else if (widthInMeters < 3000000) {
          barWidthVal = 3000000;
        } else if (widthInMeters < 4000000) {
          barWidthVal = 4000000;
        } else {
          barWidthVal = 5000000;
        }

        break;
      default:
        barWidthVal = 0;
        break;
    }

    scaleValue = barWidthVal;
    // Step width in pixels is the rounded distance divided by meters per pixel: 200 m at 2 meters
    // per dp gives 100dp in pixels.
    barWidth = (float) (barWidthVal / factor);
    this.metersPerDp = metersPerDp;
    invalidate();
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    // Counts the whole steps that fit between the paddings and centers them. On a 300px canvas
    // with no padding and 100px steps, three steps span 0 to 300.
    final int nbSteps = (int) ((canvas.getWidth() - 2 * horizontalPadding) / barWidth);
    final float x0 = canvas.getWidth() / 2f - (barWidth * nbSteps) / 2f;
    final float x1 = canvas.getWidth() / 2f + (barWidth * nbSteps) / 2f;

    // bar
    canvas.drawLine(x0, barHeight, x1, barHeight, paint);

    // steps
    for (int s = 0; s <= nbSteps; s++) {
      // The first tick moves right and the others move left by half the stroke width, so the end
      // ticks are drawn fully inside the bar.
      final float offset = paint.getStrokeWidth() * (s == 0 ? 1 : -1) / 2;
      canvas.drawLine(barWidth * s + x0 + offset, barHeight * .6f, barWidth * s + x0 + offset, barHeight, paint);
    }

    // label
    String label = distanceFormatter.formatScaled(scaleValue * nbSteps);
    final float labelWith = paint.measureText(label);

    final float offsetToX1 = 2;
    canvas.drawText(label, nbSteps == 1 ? (canvas.getWidth() - labelWith) / 2f : x1 - labelWith - DimensionUtils.dpToPixels(getContext(), offsetToX1), barHeight * .85f, paint);

    super.dispatchDraw(canvas);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registered only while attached, so the preference listener is removed on detach.
    PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the distance unit preference matters. The formatter and unit system are reloaded before
    // recomputing, so the new unit is used.
    if (getContext().getString(R.string.preference_key_app_general_distance_unit_system).equals(key)) {
      loadUnitSettings(getContext());
      if (!Double.isNaN(metersPerDp))
        updateScale(metersPerDp);
    }
  }

  public void setPaintColor(int color) {
    paint.setColor(color);
  }
}
