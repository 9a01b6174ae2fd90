/*
 * Text span that replaces its characters with a badge: a filled rounded rectangle, an optional
 * stroked border, an optional dot at the left, and the text scaled by relativeSize and centered.
 * getSize measures the scaled text into textBounds and derives dotSize and dotGap. draw reads
 * those fields, so it relies on getSize having run first for the same text, as text layout does.
 * The paint passed in is shared, so draw puts back its size, alignment and color at the end.
 */
package ui.widgets

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.style.ReplacementSpan
import math.MathUtils

class RoundedBadgeSpan : ReplacementSpan {
    private var backgroundColor = 0

    private var foregroundColor = 0

    private var relativeSize = 0f

    /**
     * Written by getSize and read by draw; configure replaces it with a fresh Rect, so it is
     * non-null after construction.
     */
    private var textBounds: Rect? = null

    private var horizontalPadding = 0f

    private var verticalPadding = 0f

    private var borderRadius = 0f

    /**
     * -1 means no dot; since -1 is also the int value of opaque white, a white dot cannot be
     * requested.
     */
    private var dotColor = -1

    /**
     * dotSize and dotGap are recomputed by every getSize call rather than set through configure.
     */
    private var dotSize = 0f

    private var dotGap = 0f

    /**
     * -1 means no border, and the same rule for white applies as for dotColor.
     */
    private var borderColor = -1

    /**
     * -1 keeps the paint's current stroke width when the border is drawn.
     */
    private var borderWidth = -1f

    constructor(
        backgroundColor: Int,
        foregroundColor: Int,
        relativeSize: Float,
        horizontalPadding: Float,
        verticalPadding: Float,
        borderRadius: Float,
        dotColor: Int,
        borderColor: Int,
        borderWidth: Float
    ) {
        configure(
            backgroundColor,
            foregroundColor,
            relativeSize,
            horizontalPadding,
            verticalPadding,
            borderRadius,
            dotColor,
            borderColor,
            borderWidth
        )
    }

    /**
     * textBounds is reset to an empty Rect here, so the text must be laid out again for getSize to
     * measure the new width before the next draw.
     */
    fun configure(
        backgroundColor: Int,
        foregroundColor: Int,
        relativeSize: Float,
        horizontalPadding: Float,
        verticalPadding: Float,
        borderRadius: Float,
        dotColor: Int,
        borderColor: Int,
        borderWidth: Float
    ) {
        this.backgroundColor = backgroundColor
        this.foregroundColor = foregroundColor
        this.relativeSize = relativeSize
        this.textBounds = Rect()
        this.horizontalPadding = horizontalPadding
        this.verticalPadding = verticalPadding
        this.borderRadius = borderRadius
        this.dotColor = dotColor
        this.borderColor = borderColor
        this.borderWidth = borderWidth
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        var fontSize = paint.textSize
        val scaledFontSize = relativeSize * fontSize
        val originalAlignment = paint.textAlign
        val originalColor = paint.color
        paint.color = backgroundColor

        // Vertical center of the line box; for top 10 and bottom 50, mid is 30.
        val mid = top + MathUtils.round((bottom - top) / 2f)

        // Draw the background rectangle
        val textBounds = this.textBounds ?: return
        // The box is textSize + verticalPadding tall, using the unscaled font size, and its width
        // matches what getSize returned. For example, textSize 40, verticalPadding 4 and mid 30
        // give top 30 − 18 − 4 = 8 and bottom 52, so the box is 44 px tall.
        val rect = RectF(
            x,  // Left
            mid - (paint.textSize - verticalPadding) / 2 - verticalPadding,  // Top
            x + textBounds.width() + horizontalPadding * 2 + dotGap,  // Right
            mid + (paint.textSize - verticalPadding) / 2 + verticalPadding // Bottom
        )
        canvas.drawRoundRect(rect, borderRadius, borderRadius, paint)

        // If an optional border color has been supplied, draw a stroked rectangle on the previous filled rectangle
        if (borderColor != -1) {
            if (borderWidth != -1f) paint.strokeWidth = borderWidth
            paint.style = Paint.Style.STROKE
            paint.color = borderColor
            canvas.drawRect(rect, paint)

            paint.color = backgroundColor  // Reset to background color
            paint.style = Paint.Style.FILL  // Reset the Paint Style
        }

        // If an optional notification dot value has been set, draw the dot:
        if (dotColor != -1) {
            paint.color = dotColor
            // The dot sits at the left, its center verticalPadding plus half its size from x,
            // inside the dotGap that getSize reserved (1.5 times dotSize).
            canvas.drawCircle(
                x + verticalPadding + dotSize / 2,
                mid + scaledFontSize / 2 - verticalPadding / 2 - dotSize / 2,
                dotSize / 2, paint
            )
        }

        paint.textSize = scaledFontSize
        paint.textAlign = Paint.Align.CENTER
        paint.color = foregroundColor
        // Center alignment puts the text's middle at x + half the text width + horizontalPadding +
        // dotGap, right of the dot area; the baseline sits half the scaled size below mid, raised
        // by half the vertical padding.
        canvas.drawText(
            text.subSequence(start, end).toString(),
            x + textBounds.width() / 2f + horizontalPadding + dotGap,
            mid + scaledFontSize / 2f - verticalPadding / 2, paint
        )


        paint.textSize = fontSize
        paint.textAlign = originalAlignment  // Restore text alignment
        paint.color = originalColor
    }

    /**
     * Example: relativeSize 0.8 and textSize 20 give a 16 px scaled size. With a dot, dotSize is
     * 9.6 and dotGap 14.4. A 30 px text width and horizontalPadding 6 then give 30 + 12 + 14.4 =
     * 56.4, rounded to an Int. Without a dot both are 0. fm is left untouched, so line height
     * comes from the surrounding text.
     */
    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        val originalFontSize = paint.textSize
        val scaledFontSize = relativeSize * originalFontSize

        dotSize = if (dotColor == -1) 0f else scaledFontSize * 0.6f
        dotGap = (dotSize * 1.5).toFloat()

        // Bounds are measured at the scaled size the badge draws with; the paint size is put back
        // right after.
        paint.textSize = scaledFontSize

        paint.getTextBounds(text.toString(), start, end, textBounds)

        paint.textSize = originalFontSize // Reset to original font size

        return textBounds?.let {
            MathUtils.round(it.width() + horizontalPadding * 2 + dotGap)
        } ?: 0
    }

    companion object
}
