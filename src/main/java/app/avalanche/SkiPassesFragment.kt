/*
 * Lists a ski resort's passes with their values and ticket prices, once the resort is handed in.
 * isAvailableFor offers the fragment only when the detailed ooi is a ski resort with at least one
 * pass.
 */
package app.avalanche

import android.content.Context
import android.os.Bundle
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.showcase.framework.ViewLayoutUtils

/**
 * The ski passes of a ski resort: per pass its lifts, slope length, free age for children and the
 * adult and child prices of each ticket.
 */
class SkiPassesFragment : OoiDetailFragment() {

    override fun handle(skiResort: SkiResort) {
        // Without an attached context, nothing is added.
        val context = context ?: return
        // A resort without passes adds nothing; each pass and each of its tickets gets its own
        // header.
        skiResort.skiPasses?.forEach { pass ->
            ViewLayoutUtils.addHeaderText(context, container, pass.title, null, true)
            // A count or length of zero or less is left out instead of shown as 0.
            if (pass.liftCount > 0) ViewLayoutUtils.addValueRow(context, container, R.string.skiresort_lifts, pass.liftCount.toString())
            // The length is shown with a km suffix, e.g. 42 gives "42 km".
            if (pass.slopeLength > 0) ViewLayoutUtils.addValueRow(context, container, R.string.skiresort_slopeLength, "${pass.slopeLength} km")
            pass.childFreeUntil?.let { ViewLayoutUtils.addValueRow(context, container, R.string.skiresort_childFreeUntil, it) }
            pass.ticketPriceInfo?.forEach { ticket ->
                ViewLayoutUtils.addHeaderText(context, container, ticket.title, null, false)
                ticket.adultPriceText?.let { ViewLayoutUtils.addValueRow(context, container, R.string.skiresort_adults, it) }
                ticket.childPriceText?.let { ViewLayoutUtils.addValueRow(context, container, R.string.skiresort_children, it) }
            }
        }
    }

    companion object {
        @JvmStatic
        fun isAvailableFor(detailed: OoiDetailed): Boolean = (detailed as? SkiResort)?.skiPasses?.isNotEmpty() == true

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun newInstance(context: Context?) = SkiPassesFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.skiresort_skipasses) }
        }
    }
}
