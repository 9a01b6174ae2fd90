/*
 * Builds a checkable region row in code, with no layout file. A horizontal LinearLayout holds a
 * vertical title/subtitle column and then a check box. The setters write straight to the child
 * views. regionId is only stored for whoever binds the row.
 */
package ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.display.DimensionUtils

/** A region row: title and subtitle on the left, a check box on the right, and the id of its region. */
class RegionItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val title = TextView(context)
    private val subtitle = TextView(context)
    /**
     * The box takes neither clicks nor focus. Taps reach the row, and the box changes only through
     * setCheckbox.
     */
    private val checkBox = CheckBox(context).apply { isClickable = false; isFocusable = false }

    var regionId: String? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = DimensionUtils.dpToPixelSize(context, 16f)
        // The vertical padding is half the horizontal padding.
        setPadding(padding, padding / 2, padding, padding / 2)
        TextViewCompat.setTextAppearance(title, android.R.style.TextAppearance_Material_Body2)
        TextViewCompat.setTextAppearance(subtitle, android.R.style.TextAppearance_Material_Caption)
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(title)
            addView(subtitle)
        }
        // A width of 0 with weight 1 gives the text column all the width the check box leaves,
        // which keeps the box at the right edge.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(checkBox)
    }

    fun setTitle(text: String?) { title.text = text }

    fun setSubtitle(text: String?) { subtitle.text = text }

    fun setCheckbox(checked: Boolean) { checkBox.isChecked = checked }
}
