/*
 * Binds any snippet to a card through `bind`: the base snippet data first, then the category,
 * separator and region row, a top-partner label, and the teaser. `applySnippet` runs last, after
 * these views are filled.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.extensions.isClassifiedPoi
import app.extensions.teaserText
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Snippet card showing category, region, top partner flag and teaser.
 */
class TopPartnerSnippetHolder(
    contentView: ConstraintLayout
) : BaseSnippetCard(contentView) {

    private val container: ConstraintLayout = contentView

    /**
     * Looked up from the root view and nullable, so layouts lacking any of these views are skipped
     * by the `?.` calls.
     */
    private val category: TextView? = contentView.rootView.findViewById(R.id.text_category)
    private val separator: TextView? = contentView.rootView.findViewById(R.id.text_separator)
    private val region: TextView? = contentView.rootView.findViewById(R.id.text_region)
    private val topPartner: TextView? = contentView.rootView.findViewById(R.id.text_top_partner)

    private val teaser: TextView? = contentView.findViewById(R.id.text_teaser)

    /**
     * Works on the general `OoiSnippet` type, so it can bind any snippet type.
     */
    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        snippet: OoiSnippet
    ) {
        super.bindSnippet(oax, glideRequests, formatter, snippet, false)

        setCategoryText(
            category,
            separator,
            region,
            snippet
        )

        // Visible only for snippets that `isClassifiedPoi` reports true; otherwise it is removed
        // from the layout.
        topPartner?.visibility = if (snippet.isClassifiedPoi()) View.VISIBLE else View.GONE

        setTextOrHide(teaser, snippet.teaserText)

        applySnippet(snippet)
    }
}
