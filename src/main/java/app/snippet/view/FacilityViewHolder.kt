/*
 * Binds a facility snippet. It shows an open-task indicator whose dot color and text both follow
 * hasOpenTasks. It then shows three optional label/value pairs: last inspection date, last
 * modified date and location number. Each pair is shown together or hidden together. Dates are
 * parsed with dateFormatter and printed in the default locale's medium date style.
 */
package app.snippet.view

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import java.text.DateFormat
import java.util.Date

internal class FacilityViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

    private val openTasksText: TextView? = contentView.findViewById(R.id.text_open_tasks_number)

    private val inspectionLabel: TextView? = contentView.findViewById(R.id.text_last_inspection)
    private val inspectionDateText: TextView? = contentView.findViewById(R.id.text_last_inspection_date)

    private val lastModifiedLabel: TextView? = contentView.findViewById(R.id.text_last_modified)
    private val lastModifiedDateText: TextView? = contentView.findViewById(R.id.text_last_modified_date)

    private val locationLabel: TextView? = contentView.findViewById(R.id.text_location)
    private val locationNumberText: TextView? = contentView.findViewById(R.id.text_location_number)

    override fun handle(facilitySnippet: FacilitySnippet) {
        super.handle(facilitySnippet)

        // The drawable goes in the left slot; zeros leave the top, right and bottom slots empty.
        openTasksText?.setCompoundDrawablesWithIntrinsicBounds(
            if (facilitySnippet.hasOpenTasks()) R.drawable.ic_circle_red else R.drawable.ic_circle_green,
            0,
            0,
            0
        )
        // Uses the same hasOpenTasks check as the icon, so the icon and text always agree.
        openTasksText?.text = context.resources.getString(
            if (facilitySnippet.hasOpenTasks()) R.string.openTasks else R.string.no_open_tasks
        )


        if (facilitySnippet.dayOfInspection != null) {
            inspectionLabel?.visible()
            inspectionDateText?.visible()
            // Parsed only inside this branch, after the null check.
            val inspectionDate =
                dateFormatter.parseDate(facilitySnippet.dayOfInspection)
            // The parsed value's millis become a java.util.Date, formatted in MEDIUM style for the
            // default locale.
            inspectionDateText?.text =
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(inspectionDate.millis))
        } else {
            inspectionLabel?.gone()
            inspectionDateText?.gone()
        }

        // A missing meta or timestamp hides the pair in the same way as a missing date.
        val lastModifiedAt = facilitySnippet.meta?.timestamp?.lastModifiedAt
        if (lastModifiedAt != null) {
            val modifiedDate =
                dateFormatter.parseDate(lastModifiedAt)
            lastModifiedDateText?.text =
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(modifiedDate.millis))
            lastModifiedDateText?.visible()
            lastModifiedLabel?.visible()
        } else {
            lastModifiedDateText?.gone()
            lastModifiedLabel?.gone()
        }


        // Only null hides the pair; an empty string still shows the label beside a blank value.
        if (facilitySnippet.locationNumber != null) {
            locationNumberText?.text = facilitySnippet.locationNumber
            locationNumberText?.visible()
            locationLabel?.visible()
        } else {
            locationNumberText?.gone()
            locationLabel?.gone()
        }
    }
}
