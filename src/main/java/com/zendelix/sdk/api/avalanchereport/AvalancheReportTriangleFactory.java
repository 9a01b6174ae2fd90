/*
 * Draws an avalanche danger triangle as a Bitmap. Each danger level maps to a color resource and a
 * text label, and these are set on an AvalancheReportTriangleConfiguration, which renders the
 * image. The lower level always fills the main area. The higher level and the altitude text are
 * used only when the two levels differ.
 */
package com.zendelix.sdk.api.avalanchereport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zendelix.gozo.R;

/**
 * A factory for creating triangle bitmaps.
 */
public class AvalancheReportTriangleFactory {

  public static Bitmap createTriangleViewBitmap(Context context, int minAltitude, int maxAltitude, int minDangerLevel, int maxDangerLevel,
    @Nullable String maxAltitudeText) {
    final AvalancheReportTriangleConfiguration config = new AvalancheReportTriangleConfiguration(minAltitude, maxAltitude);
    config.setTextColor(Color.WHITE);
    config.setMainColor(getColorForDangerLevel(context, minDangerLevel));
    config.setMainText(getStringForDangerLevel(minDangerLevel));

    // Split the view when the danger levels differ
    if (minDangerLevel != maxDangerLevel) {
      config.setMode(AvalancheReportTriangleConfiguration.Mode.SPLIT);
      config.setSecondaryColor(getColorForDangerLevel(context, maxDangerLevel));
      config.setSecondaryText(getStringForDangerLevel(maxDangerLevel));

      if (maxAltitudeText != null) {
        // This overrides the SPLIT mode set just above, so a split triangle shows the extra text
        // on the right only when maxAltitudeText is non-null.
        config.setMode(AvalancheReportTriangleConfiguration.Mode.SPLIT_TEXT_RIGHT);
        config.setAdditionalTextColor(ContextCompat.getColor(context, R.color.ui_black_87));
        config.setAdditionalText(maxAltitudeText);
      }
    }

    return config.createBitmap();
  }

  private static int getColorForDangerLevel(Context context, int dangerLevel) {
    // For example, level 3 gives risk_3, while 0, 6 or -1 fall through to risk_0.
    switch (dangerLevel) {
      case 1:
        return ContextCompat.getColor(context, R.color.risk_1);
      case 2:
        return ContextCompat.getColor(context, R.color.risk_2);
      case 3:
        return ContextCompat.getColor(context, R.color.risk_3);
      case 4:
        return ContextCompat.getColor(context, R.color.risk_4);
      case 5:
        return ContextCompat.getColor(context, R.color.risk_5);
      default:
        return ContextCompat.getColor(context, R.color.risk_0);
    }
  }

  private static String getStringForDangerLevel(int dangerLevel) {
    // For example, 4 gives "4", while 0 or 7 gives "?", the same range that gets the risk_0 color.
    return dangerLevel > 0 && dangerLevel <= 5 ? Integer.toString(dangerLevel) : "?";
  }
}
