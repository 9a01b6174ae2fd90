/*
 * Binds a comment snippet to a card: the last-modified date, a teaser of up to three lines, and a
 * rating shown only for a positive assessment. After layout, `refreshLayout` takes one line off
 * the teaser whenever it no longer fits the card.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.extensions.hideIfOutsideParent
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet

class CommentSnippetHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

    private val createdAt: TextView? = contentView.findViewById(R.id.text_created_at)
    private val teaser: TextView? = contentView.findViewById(R.id.text_teaser)

    override fun handle(commentSnippet: CommentSnippet) {
        super.handle(commentSnippet)

        // `also` returns the date, so the `run` branch runs only when the date chain is null.
        commentSnippet.meta?.timestamp?.lastModifiedAt?.also { date ->
            createdAt?.visibility = View.VISIBLE
            createdAt?.text = dateFormatter.parseDate(date).formatWithFlags(131092)
        } ?: run {
            createdAt?.visibility = View.GONE
        }

        // Reset to 3 on each bind, because `refreshLayout` may have lowered it earlier.
        teaser?.maxLines = 3
        setTextOrHide(teaser, commentSnippet.getTeaserText())

        // An assessment of 0 or less hides the rating and leaves its value untouched.
        ratingView?.visibility = if (commentSnippet.assessment > 0.0) View.VISIBLE else View.GONE
        if (commentSnippet.assessment > 0.0) {
            ratingView?.rating = commentSnippet.assessment.toDouble()
        }
    }

    override fun refreshLayout() {
        super.refreshLayout()

        if (teaser != null) {
            // Each pass that finds the teaser outside the layout drops one line and shows the
            // teaser again, for example 3 to 2 to 1. At one line the count would reach 0, so
            // nothing changes and the teaser stays as `hideIfOutsideParent` left it.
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
