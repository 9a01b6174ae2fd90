/*
 * Lays out an icon and a text on a rounded, optionally bordered background built from XML
 * attributes, giving a date-field look while passing clicks to the caller. The constructor
 * inflates the child layout, reads the styled attributes, and then sets icon and text through
 * their properties, which also make the children visible. setOnClickListener copies the listener
 * onto both children, so a tap on either one reaches the same listener.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.shell.StyleableIds
import com.zendelix.gozo.R

class ViewFakeDatePicker : ConstraintLayout {

    var iconView: ImageView? = null
    var textView: TextView? = null

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        applyAttributes(context, attributeSet)
    }

    private fun applyAttributes(context: Context, attributeSet: AttributeSet) {
        // Inflation must come before the findViewById calls, otherwise both child references stay
        // null.
        View.inflate(context, R.layout.view_fake_date_picker, this)
        iconView = findViewById(R.id.date_picker_icon)
        textView = findViewById(R.id.date_picker_text)

        val ta = context.theme.obtainStyledAttributes(attributeSet, StyleableIds.ViewFakeDatePicker, 0, 0)
        val cornerRadius: Int
        val backgroundColor: Int
        val borderWidth: Int
        var borderColor: Int
        val text: String?
        val iconRes: Int
        // Attributes are read by their position in the styleable array, defaulting to 0, or to
        // null for the text. The finally block recycles the array even if a read throws.
        try {
            text = ta.getString(0)
            cornerRadius = ta.getDimensionPixelSize(5, 0)
            backgroundColor = ta.getColor(3, 0)
            iconRes = ta.getResourceId(4, 0)
            borderWidth = ta.getDimensionPixelSize(2, 0)
            borderColor = ta.getColor(1, 0)
        } finally {
            ta.recycle()
        }

        val bg = GradientDrawable()
        if (cornerRadius > 0)
            bg.cornerRadius = cornerRadius.toFloat()
        if (backgroundColor != 0)
            bg.color = ColorStateList.valueOf(backgroundColor)
        // A missing border colour falls back to white, so a positive border width on its own draws
        // a white stroke.
        if (borderColor == 0)
            borderColor = ContextCompat.getColor(context, R.color.oa_white)
        if (borderWidth > 0 && borderColor != 0)
            bg.setStroke(borderWidth, borderColor)
        background = bg

        // Icon and text are set only when their attributes are present; otherwise the children
        // keep the visibility given by the layout.
        if (iconRes != 0)
            icon = iconRes
        text?.let { this.text = it }
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        textView?.setOnClickListener(l)
        iconView?.setOnClickListener(l)
    }

    /**
     * Setting any value, including 0, makes the icon view visible.
     */
    var icon: Int = 0
        set(value) {
            field = value
            iconView?.setImageResource(field)
            iconView?.isVisible = true
        }

    /**
     * The getter returns the TextView's current text. The setter always makes the TextView
     * visible, even when the value is null.
     */
    var text: String?
        get() = textView?.text?.toString()
        set(value) {
            textView?.text = value
            textView?.isVisible = true
        }
}
