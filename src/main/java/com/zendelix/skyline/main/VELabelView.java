/*
 * Measures a label and paints it into a canvas the caller sizes. getLabelWidth and getLabelHeight
 * give the bitmap size for the current texts, and draw fills it. The box takes the canvas height
 * minus the stem. The stem runs from the box's horizontal centre down to the bottom of the canvas,
 * where the named point is. setName must come first, because measuring and drawing both read the
 * stored texts.
 */
package com.zendelix.skyline.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.main.opengl.labels.Label3D;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.misc.ScreenUtils;

/**
 * Draws a skyline label: a rounded box with the name and a smaller second line, on a stem down
 * to the point it names. The label sits at the left of the bitmap.
 */
public class VELabelView {
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int padding;
    private final int stem;
    private String title = "";
    private String subtitle = "";

    public VELabelView(Context context) {
        // Sizes are converted from dp to pixels, so the label scales with screen density.
        padding = ScreenUtils.dp(6, context);
        stem = ScreenUtils.dp(14, context);
        titlePaint.setTextSize(ScreenUtils.dpF(15, context));
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The title colour is read once, here. A later readConfigBundle does not change views that
        // already exist.
        titlePaint.setColor(UserSettings.getInstance().getTextColor());
        subtitlePaint.setTextSize(ScreenUtils.dpF(12, context));
        subtitlePaint.setColor(Color.DKGRAY);
        boxPaint.setColor(Color.argb(230, 255, 255, 255));
        boxPaint.setStrokeWidth(ScreenUtils.dpF(2, context));
    }

    public void setName(String title, String subtitle) {
        this.title = title != null ? title : "";
        this.subtitle = subtitle != null ? subtitle : "";
    }

    public int getLabelWidth() {
        // The wider of the two lines plus padding on both sides. For example, a 80.3 px title, a
        // 60 px subtitle and 12 px padding give 81 + 24 = 105.
        return (int) Math.ceil(Math.max(titlePaint.measureText(title), subtitlePaint.measureText(subtitle))) + 2 * padding;
    }

    public int getLabelHeight() {
        // Both line spacings, padding above and below, and the stem below the box.
        return (int) Math.ceil(titlePaint.getFontSpacing() + subtitlePaint.getFontSpacing()) + 2 * padding + stem;
    }

    public void draw(Canvas canvas, VEBaseMarkerViewModel model, Label3D label) {
        // Clamped to the canvas, so a narrow bitmap cuts the box off instead of drawing past its
        // edge.
        float width = Math.min(getLabelWidth(), canvas.getWidth());
        float boxBottom = canvas.getHeight() - stem;
        canvas.drawRoundRect(new RectF(0, 0, width, boxBottom), padding, padding, boxPaint);
        // ALIGN_EDGE puts left-aligned text at the padding inset; every other alignment centres
        // the text in the box.
        float x = model != null && model.getHorizontalAlignment() == VEBaseMarkerViewModel.ALIGN_EDGE ? padding : width / 2f;
        // The stem uses boxPaint, so it has the same translucent white and the 2 dp stroke.
        canvas.drawLine(width / 2f, boxBottom, width / 2f, canvas.getHeight(), boxPaint);
        titlePaint.setTextAlign(x == padding ? Paint.Align.LEFT : Paint.Align.CENTER);
        subtitlePaint.setTextAlign(titlePaint.getTextAlign());
        // ascent is negative, so this baseline puts the top of the title at the padding. The
        // subtitle's baseline then sits below the title's descent plus its own ascent.
        float y = padding - titlePaint.ascent();
        canvas.drawText(title, x, y, titlePaint);
        canvas.drawText(subtitle, x, y + titlePaint.descent() - subtitlePaint.ascent(), subtitlePaint);
    }
}
