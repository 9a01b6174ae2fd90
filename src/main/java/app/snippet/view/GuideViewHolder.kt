/*
 * Binds a guide snippet with a teaser capped at three lines and turns off the community rating for
 * guides. After layout, it trims the teaser one line at a time while the teaser falls outside the
 * card.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import app.extensions.hideIfOutsideParent
internal class GuideViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

    private val teaserText: TextView? = contentView.findViewById(R.id.text_teaser)

    override fun handle(guideSnippet: GuideSnippet) {
        super.handle(guideSnippet)

        teaserText?.let {
            // Reset on each bind, because refreshLayout may have lowered it for an earlier
            // snippet.
            it.maxLines = 3
        }

        setTextOrHide(teaserText, guideSnippet.teaserText)

    }

    /**
     * Every guide reports no community rating, whatever the snippet holds.
     */
    override fun hasCommunityRating(snippet: OoiSnippet): Boolean = false

    override fun refreshLayout() {
        super.refreshLayout()
        teaserText?.let {
            if (it.hideIfOutsideParent(layout)) {
                // Drop one line and show the teaser again when it no longer fits
                val lessLines = it.maxLines - 1
                // Example: 3 lines become 2, then 1; at 1, lessLines is 0 and the teaser stays
                // hidden.
                if (lessLines > 0) {
                    it.maxLines = lessLines
                    setVisibilityIfChanged(it, View.VISIBLE)
                }
            }
        }
    }

}
