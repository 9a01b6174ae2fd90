package app.avalanche.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Rows of protected areas; a tap on a row opens that area, and in the short form a last row
 * opens the whole list.
 */
class ProtectedAreasView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    enum class ProtectedAreasAction { OPEN_PROTECTED_AREAS, OPEN_PROTECTED_AREA }

    init {
        orientation = VERTICAL
    }

    /** Shows the first [MAX_PREVIEW_ITEMS] areas and, when there are more, a row for all of them. */
    fun showItems(items: List<OoiSnippet>, listener: (ProtectedAreasAction, OoiSnippet?) -> Unit) {
        removeAllViews()
        items.take(MAX_PREVIEW_ITEMS).forEach { addRow(it.title, it, listener) }
        if (items.size > MAX_PREVIEW_ITEMS) {
            addRow(context.getString(R.string.showAll), null, listener)
        }
    }

    /** Shows every area; [groupStyle] draws the rows as one group with dividers. */
    fun setSnippets(items: List<OoiSnippet>?, groupStyle: Boolean = false, listener: (ProtectedAreasAction, OoiSnippet?) -> Unit) {
        removeAllViews()
        items.orEmpty().forEach { addRow(it.title, it, listener, groupStyle) }
    }

    private fun addRow(title: String?, snippet: OoiSnippet?, listener: (ProtectedAreasAction, OoiSnippet?) -> Unit, listStyle: Boolean = true) {
        val row = SelectionButton(context)
        if (listStyle) row.applyListStyle()
        row.setText(title)
        row.setOnClickListener {
            listener(if (snippet == null) ProtectedAreasAction.OPEN_PROTECTED_AREAS else ProtectedAreasAction.OPEN_PROTECTED_AREA, snippet)
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    private companion object {
        const val MAX_PREVIEW_ITEMS = 3
    }
}
