/*
 * Rebuilds the facility's reachability section inside the container each time handle is called. It
 * adds a row for the reachability type when one is present, then a medium-weight title and a body
 * text view rendered from HTML. The container is cleared first, so repeated calls replace the
 * views instead of adding to them. newInstance passes the title resource and the entry id through
 * the fragment arguments.
 */
package app.fragments

import android.os.Bundle
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.ViewLayoutUtils
import app.avalanche.OoiDetailFragment
import app.display.DimensionUtils
import app.ui.fragments.TextViewHelper
import app.extensions.setMediumTypeface

/**
 * Shows the reachability type and the reachability text of a facility.
 */
class ReachabilityFragment2 : OoiDetailFragment() {

    override fun handle(facility: Facility) {
        // Clearing first keeps the views from being duplicated when handle runs again.
        container?.removeAllViews()

        // Reachability type

        facility.reachabilityType?.let { reachabilityType ->
            ViewLayoutUtils.addClickableRow(
                requireContext(),
                container as LinearLayout?,
                R.string.reachability,
                reachabilityType.title
            )
        }

        // Text

        val horizontalPadding = DimensionUtils.dpToPixelSize(requireContext(), 16f)
        // Both text views share 16 dp horizontal and 6 dp vertical padding, converted to pixels.
        val verticalPadding = DimensionUtils.dpToPixelSize(requireContext(), 6f)

        val titleTextView = TextView(requireContext()).apply {
            text = getString(R.string.reachability_text)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_default).toFloat())
            setMediumTypeface()
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }

        val detailTextView = TextView(requireContext()).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_default).toFloat())
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }

        // A missing text becomes an empty string, so the title and an empty body view are still
        // added.
        TextViewHelper.setHtmlText(detailTextView, facility.texts?.reachabilityText ?: "")

        container?.addView(titleTextView)
        container?.addView(detailTextView)
    }

    companion object {

        /**
         * Creates a reachability fragment for the provided [detailed][OoiDetailed].
         */
        @JvmStatic
        fun newInstance(detailed: OoiDetailed): ReachabilityFragment2 {
            val arguments = Bundle().apply {
                // The title resource id and the entry id are the only arguments.
                putInt("module_title_id", R.string.reachability)
                putString("ooi_id", detailed.id)
            }

            return ReachabilityFragment2().apply { setArguments(arguments) }
        }
    }
}
