/*
 * Binds a hut snippet: a category line, a bed count, an altitude and an open state. The bed count
 * and the altitude are each either filled with formatted text and shown, or hidden with GONE, on
 * every bind.
 */
package app.snippet.view

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.showcase.content.verbose.views.PropertyView

internal class HutViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {
    private val categoryText: TextView? = contentView.findViewById(R.id.text_category)
    private val separatorText: TextView? = contentView.findViewById(R.id.text_separator)
    private val regionText: TextView? = contentView.findViewById(R.id.text_region)
    private val bedCountText: TextView? = contentView.findViewById(R.id.text_bed_count)
    private val altitudeText: TextView? = contentView.findViewById(R.id.text_altitude)
    private val closedLabel: PropertyView? = contentView.findViewById(R.id.text_closed_label)


    override fun handle(hutSnippet: HutSnippet) {
        super.handle(hutSnippet)

        // Uses let without a safe call, so a null categoryText is still passed on.
        categoryText.let { setCategoryText(it, separatorText, regionText, hutSnippet) }

        // A count of zero or below hides the view. Example: 12 goes through formatNumber and then
        // into the bed-count string.
        if (hutSnippet.bedCount > 0) {
            bedCountText?.visibility = View.VISIBLE
            bedCountText?.text =
                    createFormatter(R.string.snippet_bed_count).withValue(formatNumber(hutSnippet.bedCount)).text
        } else {
            bedCountText?.visibility = View.GONE
        }

        // Visibility follows hasAltitude, not the altitude value itself.
        if (hutSnippet.point.hasAltitude()) {
            altitudeText?.visibility = View.VISIBLE
            // The altitude is formatted by altitudeFormatter before it goes into the height
            // string.
            altitudeText?.text = createFormatter(R.string.snippet_height).withValue(
                    altitudeFormatter.format(hutSnippet.point.altitude)).text
        } else {
            altitudeText?.visibility = View.GONE
        }

        val openState = hutSnippet.openState
        showOpenState(closedLabel, openState)

    }
}
