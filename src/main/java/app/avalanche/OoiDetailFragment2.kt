/*
 * Shows an ooi's detail texts as heading-and-text rows once its details have loaded. One section
 * list, built from the texts in a fixed order with only non-blank ones kept, drives both the rows
 * and isAvailableFor. The fragment is therefore offered exactly when it would show something.
 */
package app.avalanche

import android.os.Bundle
import androidx.annotation.StringRes
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.ViewLayoutUtils

/**
 * The details of an ooi: every detail text it has (start, destination, directions, getting
 * there, equipment, safety, tips, opening hours, ...) under its heading.
 */
class OoiDetailFragment2 : OoiDetailFragment() {

    override fun onDetailedLoaded(ooiDetailed: OoiDetailed) {
        // A result arriving after detach or after the state is saved adds nothing.
        if (!isAdded || isStateSaved) return
        val texts = ooiDetailed.texts ?: return
        sections(texts).forEach { (header, text) -> ViewLayoutUtils.addHeaderWithText(requireContext(), container, header, text) }
    }

    companion object {
        /**
         * This order is the order on screen; a null, empty or whitespace-only text drops its
         * heading too, so texts with only a tip give one section.
         */
        private fun sections(texts: Texts): List<Pair<Int, String>> = listOf<Pair<Int, String?>>(
            R.string.startingPoint to texts.startingPoint,
            R.string.destination to texts.destination,
            R.string.directions to texts.directions,
            R.string.gettingThere to texts.gettingThere,
            R.string.publicTransit to texts.publicTransit,
            R.string.parking to texts.parking,
            R.string.equipment to texts.equipment,
            R.string.safetyGuidelines to texts.safetyGuidelines,
            R.string.tip to texts.tip,
            R.string.businessHours to texts.businessHours,
            R.string.additionalInformation to texts.additionalInformation,
        ).mapNotNull { (header, text) -> text?.takeIf { it.isNotBlank() }?.let { header to it } }

        @JvmStatic
        fun isAvailableFor(detailed: OoiDetailed): Boolean = detailed.texts?.let { sections(it).isNotEmpty() } == true

        @JvmStatic
        fun newInstance() = OoiDetailFragment2().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.details) }
        }
    }
}
