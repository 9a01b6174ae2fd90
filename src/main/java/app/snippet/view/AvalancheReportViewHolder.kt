/*
 * Binds an AvalancheReportSnippet into the shared snippet card by adding the formatted report date
 * and a teaser of at most three lines. refreshLayout then shortens that teaser one line at a time
 * whenever it does not fit inside the card.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.duration.DateTimeText
import app.units.format.DateFormatter
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import app.extensions.hideIfOutsideParent
/**
 * A special case of the [BaseSnippetCard]
 */
class AvalancheReportViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

    /**
     * Both views are nullable, so layouts that lack them are skipped silently.
     */
    private val dateView: TextView? = contentView.findViewById(R.id.text_date)
    private val teaserView: TextView? = contentView.findViewById(R.id.text_teaser)

    override fun handle(avalancheSnippet: AvalancheReportSnippet) {
        super.handle(avalancheSnippet)

        // The date goes through the card's dateFormatter, which parses the report date and then
        // formats it with flag set 22.
        dateView?.text = dateFormatter.parseDate(avalancheSnippet.report.date).formatWithFlags(22)

        // Text lines work-around, see refreshLayout()
        teaserView?.maxLines = 3
        // maxLines is reset to 3 before the text is set, because a reused holder may still hold a
        // value lowered by an earlier refreshLayout.
        setTextOrHide(teaserView, avalancheSnippet.teaserText)
    }

    override fun refreshLayout() {
        super.refreshLayout()
        teaserView?.let { textView ->
            // Reduce the number of lines if the teaser does not fit into the parent container.
            if (teaserView.hideIfOutsideParent(layout)) {
                // For example, 3 becomes 2 and then 1. Once the result would be 0, the teaser is
                // left as hideIfOutsideParent set it and is not shown again.
                val maxLines = textView.maxLines - 1
                if (maxLines > 0) {
                    textView.maxLines = maxLines
                    setVisibilityIfChanged(textView, View.VISIBLE)
                }
            }
        }
    }
}
