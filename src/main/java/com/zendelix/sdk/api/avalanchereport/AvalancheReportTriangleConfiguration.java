/*
 * Renders a danger triangle into a new bitmap from the values set through the setters; a setter
 * only affects bitmaps created after it. The fill is drawn as rectangles clipped to the triangle's
 * outline: the lower part in the main colour and, in both split modes, the upper half in the
 * secondary colour. Centred texts are drawn next. SPLIT_TEXT_RIGHT narrows the triangle to leave a
 * right-hand column for the additional text. Sizes and positions scale with the bitmap's width and
 * height.
 */
package com.zendelix.sdk.api.avalanchereport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Draws the avalanche danger triangle: the lower part in the main colour, in split modes the upper
 * part in the secondary colour, each with its text, and beside it an optional additional text.
 */
public class AvalancheReportTriangleConfiguration {

    public enum Mode {
        SINGLE,
        SPLIT,
        SPLIT_TEXT_RIGHT
    }

    private final int mWidth;
    private final int mHeight;
    private Mode mMode = Mode.SINGLE;
    private int mTextColor;
    private int mMainColor;
    private String mMainText;
    private int mSecondaryColor;
    private String mSecondaryText;
    private int mAdditionalTextColor;
    private String mAdditionalText;

    public AvalancheReportTriangleConfiguration(int width, int height) {
        // Clamped to at least 1 pixel because Bitmap.createBitmap rejects zero or negative sizes.
        mWidth = Math.max(width, 1);
        mHeight = Math.max(height, 1);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public void setMainColor(int mainColor) {
        mMainColor = mainColor;
    }

    public void setMainText(String mainText) {
        mMainText = mainText;
    }

    public void setSecondaryColor(int secondaryColor) {
        mSecondaryColor = secondaryColor;
    }

    public void setSecondaryText(String secondaryText) {
        mSecondaryText = secondaryText;
    }

    public void setAdditionalTextColor(int additionalTextColor) {
        mAdditionalTextColor = additionalTextColor;
    }

    public void setAdditionalText(String additionalText) {
        mAdditionalText = additionalText;
    }

    public Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        boolean split = mMode != Mode.SINGLE;
        // A width of 200 gives a 120 px triangle and an 80 px column for the additional text.
        float triangleWidth = mMode == Mode.SPLIT_TEXT_RIGHT ? mWidth * 0.6f : mWidth;
        // In SINGLE mode a splitY of 0 lets the main rectangle cover the whole triangle.
        float splitY = split ? mHeight / 2f : 0f;

        Path triangle = new Path();
        triangle.moveTo(0f, mHeight);
        triangle.lineTo(triangleWidth, mHeight);
        triangle.lineTo(triangleWidth / 2f, 0f);
        triangle.close();

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.save();
        // Clipping to the path keeps the rectangles inside the triangle; restore lifts the clip
        // before the texts are drawn.
        canvas.clipPath(triangle);
        fill.setColor(mMainColor);
        canvas.drawRect(0f, splitY, triangleWidth, mHeight, fill);
        if (split) {
            fill.setColor(mSecondaryColor);
            canvas.drawRect(0f, 0f, triangleWidth, splitY, fill);
        }
        canvas.restore();

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A height of 100 gives 25 px main text and 20 px additional text.
        text.setTextSize(mHeight / 4f);
        text.setFakeBoldText(true);
        text.setColor(mTextColor);
        // The lower text sits at 78 % of the height in split modes, inside the lower half, and at
        // 68 % otherwise.
        float lowerCenterY = split ? mHeight * 0.78f : mHeight * 0.68f;
        drawCentered(canvas, mMainText, triangleWidth / 2f, lowerCenterY, text);
        if (split) {
            drawCentered(canvas, mSecondaryText, triangleWidth / 2f, mHeight * 0.38f, text);
        }
        // Drawn only in SPLIT_TEXT_RIGHT with a non-null text, centred in the right column at the
        // split height.
        if (mMode == Mode.SPLIT_TEXT_RIGHT && mAdditionalText != null) {
            text.setFakeBoldText(false);
            text.setColor(mAdditionalTextColor);
            text.setTextSize(mHeight / 5f);
            float available = mWidth - triangleWidth;
            drawCentered(canvas, mAdditionalText, triangleWidth + available / 2f, splitY, text);
        }
        return bitmap;
    }

    private static void drawCentered(Canvas canvas, String value, float centerX, float centerY, Paint paint) {
        if (value == null) {
            return;
        }
        Rect bounds = new Rect();
        paint.getTextBounds(value, 0, value.length(), bounds);
        // Text bounds are measured from the drawing origin and baseline, so subtracting left and
        // bottom centres the glyph box itself on the point; null texts are skipped.
        canvas.drawText(value, centerX - bounds.width() / 2f - bounds.left, centerY + bounds.height() / 2f - bounds.bottom, paint);
    }
}
