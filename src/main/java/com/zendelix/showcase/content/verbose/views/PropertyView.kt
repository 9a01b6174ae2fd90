package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.zendelix.gozo.R

import app.ui.fragments.TextViewHelper
import app.shell.StyleableIds

/**
 * Simple view that renders a text as a label, optionally with a colored dot
 */
class PropertyView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val textView: TextView

    init {

        View.inflate(context, R.layout.view_property, this)
        textView = findViewById(R.id.property_text_view)

        // Get the text view text size from styleable attributes
        context.theme.obtainStyledAttributes(
            attrs, StyleableIds.PropertyView, defStyleAttr, 0
        ).run {
            try {
                // Index 0 is the first attribute in the PropertyView styleable. A missing or zero
                // size keeps the text size from the layout.
                getDimensionPixelSize(0, 0).let {
                    if (it > 0) textView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        it.toFloat()
                    )
                }
            } finally {
                // The typed array must be recycled even if reading throws, hence the finally
                // block.
                recycle()
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Force dark is only available from API 29. Disabling it keeps the explicit label
            // colors from being inverted by the system.
            textView.isForceDarkAllowed = false
        }
    }

    /**
     * Clear the text to reset
     */
    fun reset() {
        clearText()
    }

    /**
     * Sets the view text to the empty string
     */
    fun clearText() {
        textView.text = ""
    }

    fun showResourceWithDot(
        @StringRes textRes: Int,
        @ColorInt backgroundColor: Int,
        @ColorInt textColor: Int,
        @ColorInt dotColor: Int,
        small: Boolean
    ) {
        renderText(resources.getString(textRes), backgroundColor, textColor, small, dotColor)
    }

    @JvmOverloads
    fun showResource(
        @StringRes textRes: Int,
        @ColorInt backgroundColor: Int,
        @ColorInt textColor: Int,
        small: Boolean = false
    ) {
        renderText(resources.getString(textRes), backgroundColor, textColor, small)
    }

    fun showPlainText(
        text: String,
        @ColorInt backgroundColor: Int,
        @ColorInt textColor: Int
    ) {
        renderText(text, backgroundColor, textColor)
    }

    fun showText(
        text: String,
        @ColorInt backgroundColor: Int,
        @ColorInt textColor: Int,
        small: Boolean
    ) {
        renderText(text, backgroundColor, textColor, small)
    }

    fun showTextWithDot(
        text: String,
        @ColorInt backgroundColor: Int,
        @ColorInt textColor: Int,
        small: Boolean,
        @ColorInt dotColor: Int
    ) {
        renderText(text, backgroundColor, textColor, small, dotColor)
    }

    // A dot or border color of -1 is passed through unchanged to the helper. Small chooses the
    // smaller label variant.
    fun renderText(
        text: String,
        @ColorInt backgroundColor: Int,
        @ColorInt textColor: Int,
        small: Boolean = false,
        @ColorInt dotColor: Int = -1,
        @ColorInt borderColor: Int = -1
    ) {
        // Clearing first lets the helpers append to an empty text instead of stacking onto a
        // previous label.
        clearText()

        if (small) {
            TextViewHelper.addSmallDotLabel(
                context, textView, text, backgroundColor, textColor, dotColor, borderColor
            )
        } else {
            TextViewHelper.addDotLabel(
                context, textView, text, backgroundColor, textColor, dotColor, borderColor
            )
        }
    }

    /**
     * Shows a black text on gray background with a colored dot
     *
     * @param textRes The text resource to be added
     * @param dotColor The color of the dot
     */
    @JvmOverloads
    fun showGrayResourceWithDot(
        @StringRes textRes: Int,
        @ColorInt dotColor: Int,
        small: Boolean = false
    ) {
        // Show the text in black on the gray divider color
        renderText(
            resources.getString(textRes),
            ContextCompat.getColor(context, R.color.oa_gray_divider),
            ContextCompat.getColor(context, R.color.oa_black), small, dotColor
        )
    }

    /**
     * Shows a black text on gray background
     *
     * @param textRes The text resource to be added
     */
    @JvmOverloads
    fun showGrayResource(@StringRes textRes: Int, small: Boolean = false) {
        // Delegates so that gray resource and gray text share the same colors.
        showGrayText(resources.getString(textRes), small)
    }

    /**
     * Shows a black text on gray background
     *
     * @param text The text to be added
     */
    fun showGrayText(text: String, small: Boolean) {
        // Show the text on gray background
        renderText(
            text, ContextCompat.getColor(context, R.color.oa_gray_divider),
            ContextCompat.getColor(context, R.color.oa_black), small
        )
    }
}
