/*
 * Builds a card in code: a vertical LinearLayout inside the CardView stacks a bold 18 sp header
 * over a ButtonsLayout, whose buttons get a start icon in front of their title.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.display.DimensionUtils
import app.list.SelectionButtonLayout
import com.zendelix.framework.views.SelectionButton

/** My Page card: a bold header above a column of selection buttons, built in code. */
open class CardSection(context: Context, attrs: AttributeSet?) : CardView(context, attrs) {

    val header = TextView(context)
    val additionalButtonsView = ButtonsLayout(context)

    init {
        val padding = DimensionUtils.dpToPixelSize(context, 16f)
        // The bottom padding is half the others, so the header sits closer to the buttons below
        // it.
        header.setPadding(padding, padding, padding, padding / 2)
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        header.setTypeface(header.typeface, Typeface.BOLD)
        additionalButtonsView.visibility = VISIBLE
        // CardView lays its children out as a FrameLayout, so this wrapper is what puts the
        // buttons under the header instead of on top of it.
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(additionalButtonsView)
        })
    }

    /** Buttons of a card carry an icon in front of their title. */
    class ButtonsLayout(context: Context) : SelectionButtonLayout(context) {
        override fun addButtonResWithIndent(titleResId: Int, iconResId: Int): SelectionButton =
            addButtonFromResource(titleResId).apply { setStartIcon(iconResId) }
    }
}
