/*
 * Binds a gastronomy snippet: a category line, a teaser capped at two lines, and an open-state
 * label. After layout, refreshLayout shrinks the teaser one line at a time while it overflows the
 * card. Because of that, handle must reset the line cap on every bind.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.showcase.content.verbose.views.PropertyView
import app.extensions.hideIfOutsideParent
internal class GastronomyViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

    private val categoryText: TextView? = contentView.findViewById(R.id.text_category)
    private val separatorText: TextView? = contentView.findViewById(R.id.text_separator)
    private val regionText: TextView? = contentView.findViewById(R.id.text_region)
    private val teaserText: TextView? = contentView.findViewById(R.id.text_teaser)
    private val closedLabel: PropertyView? = contentView.findViewById(R.id.text_closed_label)


    override fun handle(gastronomySnippet: GastronomySnippet) {
        super.handle(gastronomySnippet)

        // Uses let without a safe call, so a null categoryText is still passed on to
        // setCategoryText.
        categoryText.let { setCategoryText(it, separatorText, regionText, gastronomySnippet) }

        teaserText?.let {
            // Reset on each bind, because refreshLayout may have lowered it for an earlier
            // snippet.
            it.maxLines = 2
        }
        setTextOrHide(teaserText, gastronomySnippet.teaserText)


        val openState = gastronomySnippet.openState

        showOpenStateLabel(closedLabel, openState, R.string.openTime_todayOpened)
    }


    override fun refreshLayout() {
        super.refreshLayout()
        teaserText?.let {
            if (it.hideIfOutsideParent(layout)) {
                // Drop one line and show the teaser again when it no longer fits
                val lessLines = it.maxLines - 1
                // Example: with maxLines 2 and overflow, the teaser gets 1 line and shows again;
                // if 1 line still overflows, lessLines is 0 and the teaser stays hidden.
                if (lessLines > 0) {
                    it.maxLines = lessLines
                    setVisibilityIfChanged(it, View.VISIBLE)
                }
            }
        }
    }
}
