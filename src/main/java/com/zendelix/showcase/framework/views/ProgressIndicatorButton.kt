package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

/** A button-like bar that shows a progress in percent, filled with a second colour up to the progress. */
class ProgressIndicatorButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var percentage = 0.0
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(76, 175, 80) }
    private val rect = RectF()

    init {
        gravity = Gravity.CENTER
    }

    fun setPercentage(percentage: Number) {
        this.percentage = percentage.toDouble().coerceIn(0.0, 100.0)
        text = "${this.percentage.toInt()} %"
        invalidate()
    }

    fun setColors(@ColorRes progressColor: Int, @ColorRes backgroundColor: Int) {
        progressPaint.color = ContextCompat.getColor(context, progressColor)
        backgroundPaint.color = ContextCompat.getColor(context, backgroundColor)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint)
        rect.right = (width * percentage / 100).toFloat()
        canvas.drawRoundRect(rect, radius, radius, progressPaint)
        super.onDraw(canvas)
    }
}
