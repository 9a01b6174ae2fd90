/*
 * Binds an event snippet on top of the base card: a category line, the first upcoming date, a hint
 * when more dates exist, a registration-required marker and organizer texts. Each optional part is
 * set or hidden on every bind, so a reused card carries no old values. Category, separator, region
 * and source views are looked up from the root view, while the rest come from the card's own
 * layout.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.duration.ResourceTextBuilder
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet

internal class EventViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

    /**
     * Looked up from the root view, so these views may sit outside contentView in the same
     * hierarchy.
     */
    private val categoryText: TextView? = contentView.rootView.findViewById(R.id.text_category)
    private val separatorText: TextView? = contentView.rootView.findViewById(R.id.text_separator)
    private val regionText: TextView? = contentView.rootView.findViewById(R.id.text_region)
    private val moreDatesCountText: TextView? = contentView.findViewById(R.id.text_more_dates_count)
    private val dateText: TextView? = contentView.findViewById(R.id.text_date)
    private val preregistrationText: TextView? =
        contentView.findViewById(R.id.text_preregistration_required)
    private val sourceText: TextView? = contentView.rootView.findViewById(R.id.text_source)
    private val organizerText: TextView? = contentView.findViewById(R.id.text_organizer)

    override fun handle(eventSnippet: EventSnippet) {
        super.handle(eventSnippet)

        setCategoryText(categoryText, separatorText, regionText, eventSnippet)

        // Only the first date's text is passed on; an empty list gives null.
        setTextOrHide(dateText, eventSnippet.nextDates.getOrNull(0)?.text)

        // Example: two dates give size 2 > 1, so the other-dates text is passed; one date or a
        // null list gives null.
        setTextOrHide(
            moreDatesCountText,
            if ((eventSnippet.nextDates?.size ?: 0) > 1) context.getString(R.string.snippet_other_dates) else null
        )

        // Both conditions must hold; a null registrationInfo hides the marker.
        preregistrationText?.visibility =
            if (eventSnippet.registrationInfo != null && eventSnippet.registrationInfo.hasLabel(Label.REGISTRATION_REQUIRED)) View.VISIBLE else View.GONE

        val organizerName = eventSnippet.organizer?.name
        // Blank names such as "  " count as missing and take the else branch.
        if (!organizerName.isNullOrBlank()) {
            sourceText?.setText(
                ResourceTextBuilder.createWithResource(context, R.string.snippet_organizer)
                    .withValue(eventSnippet.organizer.name)
                    .text
            )
            organizerText?.visible()
            organizerText?.setText(
                ResourceTextBuilder.createWithResource(context, R.string.by_publisher)
                    .withValue(organizerName)
                    .text
            )
            // All four zeros mean no drawable on any side, which removes icons left on a reused
            // view.
            organizerText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            sourceText?.text = ""
            organizerText?.gone()
        }
    }
}
