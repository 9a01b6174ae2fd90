package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.gozo.R

/**
 * Up to three equally wide columns of quick facts (value over label, pairs of icon and value, a
 * rating or any view), separated by thin dividers. Columns without an item stay empty.
 */
class ThreeColumnQuickFactsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class Column { FIRST, SECOND, THIRD }

    private val columns = Column.values().map { LinearLayout(context).apply { orientation = VERTICAL; gravity = Gravity.CENTER } }
    private val dividers = List(2) { View(context).apply { setBackgroundColor(Color.argb(40, 0, 0, 0)) } }
    private var showDividers = true

    init {
        orientation = HORIZONTAL
        val pad = dp(8)
        setPadding(0, pad, 0, pad)
        // The columns' row sits centred in content_container, which the views holding this one make taller for large fonts.
        val row = LinearLayout(context)
        addView(ConstraintLayout(context).apply {
            id = R.id.content_container
            addView(row, ConstraintLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID; endToEnd = startToStart; topToTop = startToStart; bottomToBottom = startToStart
            })
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        columns.forEachIndexed { i, column ->
            if (i > 0) row.addView(dividers[i - 1], LayoutParams(dp(1), LayoutParams.MATCH_PARENT))
            row.addView(column, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        showThreeColumns()
    }

    private fun dp(value: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    private fun text(value: CharSequence?, highlighted: Boolean, large: Boolean) = TextView(context).apply {
        text = value
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (large) 16f else 12f)
        if (highlighted) setTypeface(typeface, Typeface.BOLD)
    }

    private fun column(column: Column, listener: View.OnClickListener?, clickMarginInDp: Int = 0): LinearLayout =
        columns[column.ordinal].apply {
            removeAllViews()
            setOnClickListener(listener)
            isClickable = listener != null
            val margin = dp(clickMarginInDp)
            setPadding(margin, 0, margin, 0)
        }

    private fun iconRow(@DrawableRes icon: Int?, value: CharSequence?, description: String?, highlighted: Boolean) = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        contentDescription = description
        if (icon != null && icon != 0) addView(ImageView(context).apply { setImageResource(icon) }, LayoutParams(dp(16), dp(16)).apply { marginEnd = dp(4) })
        addView(text(value, highlighted, true))
    }

    fun setShowDividers(show: Boolean) {
        showDividers = show
        dividers.forEachIndexed { i, d -> d.visibility = if (show && columns[i + 1].visibility == VISIBLE) VISIBLE else GONE }
    }

    private fun showColumns(count: Int) {
        columns.forEachIndexed { i, c -> c.visibility = if (i < count) VISIBLE else GONE }
        setShowDividers(showDividers)
    }

    fun showOneColumn() = showColumns(1)
    fun showTwoColumns() = showColumns(2)
    fun showThreeColumns() = showColumns(3)

    /** A value with its label below. */
    @JvmOverloads
    fun setItem(column: Column, value: CharSequence?, label: CharSequence?, highlighted: Boolean = false, listener: View.OnClickListener? = null) {
        column(column, listener).apply {
            addView(text(value, highlighted, true))
            addView(text(label, false, false))
            contentDescription = "$value $label"
        }
    }

    @JvmOverloads
    fun setTextItem(
        column: Column, text: CharSequence?, description: String? = null, highlighted: Boolean = false,
        @DrawableRes icon: Int? = null, listener: View.OnClickListener? = null,
    ) {
        column(column, listener).apply {
            addView(iconRow(icon, text, description, highlighted))
            contentDescription = description ?: text
        }
    }

    @JvmOverloads
    fun setTextPairItem(
        column: Column, firstText: CharSequence?, firstDescription: String?, firstHighlighted: Boolean,
        secondText: CharSequence?, secondDescription: String?, secondHighlighted: Boolean,
        clickable: Boolean = false, clickMarginInDp: Int = 0, listener: View.OnClickListener? = null,
    ) {
        column(column, listener, clickMarginInDp).apply {
            addView(text(firstText, firstHighlighted, true).apply { contentDescription = firstDescription })
            addView(text(secondText, secondHighlighted, false).apply { contentDescription = secondDescription })
            if (clickable && listener == null) isClickable = true
        }
    }

    @JvmOverloads
    fun setIconPairItem(
        column: Column, @DrawableRes firstIcon: Int?, firstText: CharSequence?, firstDescription: String?, firstHighlighted: Boolean,
        @DrawableRes secondIcon: Int?, secondText: CharSequence?, secondDescription: String?, secondHighlighted: Boolean,
        clickable: Boolean = false, clickMarginInDp: Int = 0, listener: View.OnClickListener? = null,
    ) {
        column(column, listener, clickMarginInDp).apply {
            addView(iconRow(firstIcon, firstText, firstDescription, firstHighlighted))
            addView(iconRow(secondIcon, secondText, secondDescription, secondHighlighted))
            if (clickable && listener == null) isClickable = true
        }
    }

    @JvmOverloads
    fun setRatingItem(column: Column, rating: Double, ratingCount: Int, listener: View.OnClickListener? = null) {
        column(column, listener).apply {
            addView(RatingBar(context, null, android.R.attr.ratingBarStyleSmall).apply {
                numStars = 5
                stepSize = 0.5f
                this.rating = rating.toFloat()
                setIsIndicator(true)
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
            addView(text("($ratingCount)", false, false))
            contentDescription = "$rating ($ratingCount)"
        }
    }

    @JvmOverloads
    fun setViewItem(column: Column, view: View, listener: View.OnClickListener? = null) {
        (view.parent as? LinearLayout)?.removeView(view)
        column(column, listener).addView(view)
    }

    @JvmOverloads
    fun setActionItem(column: Column, text: CharSequence?, listener: View.OnClickListener? = null) {
        column(column, listener).addView(text(text, true, true).apply { setTextColor(currentTextColor) })
    }
}
