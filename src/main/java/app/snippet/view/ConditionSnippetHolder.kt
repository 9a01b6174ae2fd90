/*
 * Binds a condition snippet to a card: a date, a region and a teaser of up to three lines. The
 * date comes from `validFrom`, shown inside the "from" text on a light gray background; without
 * it, `dayOfInspection` is shown bare; without either, the date view is hidden. Whether a date is
 * showing decides whether the separator appears next to the region. `refreshLayout` shortens the
 * teaser one line at a time when it overflows the card.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.duration.ResourceTextBuilder
import app.extensions.hideIfOutsideParent
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet

class ConditionSnippetHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

    private val dayOfInspection: TextView? = contentView.findViewById(R.id.text_day_of_inspection)
    private val separator: TextView? = contentView.findViewById(R.id.text_separator)
    private val region: TextView? = contentView.findViewById(R.id.text_region)
    private val teaser: TextView? = contentView.findViewById(R.id.text_teaser)

    override fun handle(conditionSnippet: ConditionSnippet) {
        super.handle(conditionSnippet)

        // Set only when a date is shown; it decides whether the separator is visible once the
        // region is known.
        var haveSomething = false

        // `validFrom` wins over `dayOfInspection` when both are present.
        if (conditionSnippet.validFrom != null) {
            val date = dateFormatter.parseDate(conditionSnippet.validFrom).formatWithFlags(131092)
            dayOfInspection?.visibility = View.VISIBLE

            dayOfInspection?.text = ResourceTextBuilder.createWithResource(context, R.string.date_from_active)
                .withFirst(date)
                .text
            dayOfInspection?.setBackgroundColor(context.getColor(R.color.oa_light_gray))

            haveSomething = true
        } else if (conditionSnippet.dayOfInspection != null) {
            dayOfInspection?.visibility = View.VISIBLE

            dayOfInspection?.text = dateFormatter.parseDate(conditionSnippet.dayOfInspection).formatWithFlags(131092)
            // Clears any background left by an earlier bind that showed `validFrom`.
            dayOfInspection?.background = null

            haveSomething = true
        } else {
            dayOfInspection?.visibility = View.GONE
        }

        val regionCaption = conditionSnippet.primaryRegion?.title

        if (regionCaption != null) {
            region?.text = regionCaption
            region?.visibility = View.VISIBLE
            // With no date shown the separator is hidden.
            if (haveSomething) {
                separator?.visibility = View.VISIBLE
            } else {
                separator?.visibility = View.GONE
            }
        } else {
            region?.visibility = View.GONE
            separator?.visibility = View.GONE
        }

        // Restores the full three lines each bind, since `refreshLayout` may have reduced them.
        teaser?.maxLines = 3
        setTextOrHide(teaser, conditionSnippet.getTeaserText())
    }

    override fun refreshLayout() {
        super.refreshLayout()

        if (teaser != null) {
            // Removes one line per overflowing pass and shows the teaser again. Once the teaser is
            // at one line, it is left as `hideIfOutsideParent` set it.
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
