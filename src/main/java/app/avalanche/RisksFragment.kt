/*
 * Shows an object's current risk description. newInstance sets the module title resource, and
 * hasRiskDescription checks for non-empty risk text. onDetailedLoaded adds the text under a header
 * whenever texts exists, then appends an ad view to the same container.
 */
package app.avalanche

import android.os.Bundle
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.ViewLayoutUtils

/**
 * A poi's risks module.
 */
class RisksFragment : OoiDetailFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): RisksFragment {
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.currentRisks)

            val fragment = RisksFragment()
            fragment.arguments = arguments
            return fragment
        }

        @JvmStatic
        fun hasRiskDescription(detailed: OoiDetailed): Boolean {
            // Whitespace-only text counts as present, because isNullOrEmpty is used rather than
            // isNullOrBlank.
            return !detailed.texts?.riskDescription.isNullOrEmpty()
        }
    }

    override fun onDetailedLoaded(detailed: OoiDetailed) {
        if (detailed.texts != null) {
            ViewLayoutUtils.addHeaderWithText(
                requireContext(), container, R.string.currentRisks,
                detailed.texts!!.riskDescription
            )
        }

        // The ad view is appended even when texts is null and no risk header was added.
        ViewLayoutUtils.addAdMobView(this, container, detailed)
    }


}
