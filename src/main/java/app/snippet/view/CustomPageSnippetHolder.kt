/*
 * Binds a custom page snippet as the base card plus a teaser of up to three lines, with community
 * rating always turned off. `refreshLayout` trims the teaser one line at a time while it overflows
 * the card.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.extensions.hideIfOutsideParent
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class CustomPageSnippetHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

    private val teaser: TextView? = contentView.findViewById(R.id.text_teaser)

    /**
     * Always false, whatever the snippet holds.
     */
    override fun hasCommunityRating(snippet: OoiSnippet): Boolean {
        return false
    }

    override fun handle(customPageSnippet: CustomPageSnippet) {
        super.handle(customPageSnippet)

        // Reset to 3 on each bind, because `refreshLayout` lowers the limit whenever the teaser
        // overflows.
        teaser?.maxLines = 3
        setTextOrHide(teaser, customPageSnippet.getTeaserText())
    }

    override fun refreshLayout() {
        super.refreshLayout()

        if (teaser != null) {
            // Shrinks the teaser by one line per overflowing pass; at one line it stays as
            // `hideIfOutsideParent` left it.
            if (teaser.hideIfOutsideParent(layout)) {
                val lines = teaser.maxLines - 1
                if (lines > 0) {
                    teaser.maxLines = lines
                    setVisibilityIfChanged(teaser, View.VISIBLE)
                }
            }
        }
    }
}
