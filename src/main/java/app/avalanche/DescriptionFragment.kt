/*
 * Builds a text-description module for a detailed object. newInstance stores the title as a string
 * resource id under "module_title_id". hasDescriptions lets callers decide whether the module has
 * anything to show. Once the detailed data arrives, onDetailedLoaded appends one header-plus-text
 * block per present description to the inherited container, in the order rooms, kitchen, wellness,
 * surroundings.
 */
package app.avalanche

import android.os.Bundle
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.display.StringUtils
import app.extensions.isUnclassifiedPoi
import com.zendelix.showcase.framework.ViewLayoutUtils

/**
 * Displays a poi's text descriptions
 */
class DescriptionFragment : OoiDetailFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): DescriptionFragment {
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.description)

            val fragment = DescriptionFragment()
            fragment.arguments = arguments
            return fragment
        }

        /**
         * True only when the object is not an unclassified poi, has texts, and at least one of the
         * four descriptions contains non-whitespace; for example, texts holding only a
         * roomsDescription of "  " yields false.
         */
        @JvmStatic
        fun hasDescriptions(detailed: OoiDetailed): Boolean =
            !detailed.isUnclassifiedPoi() && detailed.texts != null && (
                    !(detailed.texts?.surroundingsDescription).isNullOrBlank()

                            || !(detailed.texts?.wellnessDescription).isNullOrBlank()
                            || !(detailed.texts?.roomsDescription).isNullOrBlank()
                            || !(detailed.texts?.kitchenDescription).isNullOrBlank()
                    )
    }

    override fun onDetailedLoaded(detailed: OoiDetailed) {
        // View building is skipped when the fragment is detached or its state is already saved,
        // because requireContext throws when the fragment is not added.
        if (isAdded && !isStateSaved) {

            // Unlike hasDescriptions, each block here checks only for null, so a non-null but
            // blank description still gets its header.
            detailed.texts?.let { texts ->
                texts.roomsDescription?.let { roomsDescription ->
                    ViewLayoutUtils.addHeaderWithText(
                        requireContext(), container,
                        R.string.poi_roomsDescription, roomsDescription
                    )
                }

                texts.kitchenDescription?.let { kitchenDescription ->
                    ViewLayoutUtils.addHeaderWithText(
                        requireContext(), container,
                        R.string.poi_kitchenDescription, kitchenDescription
                    )
                }

                texts.wellnessDescription?.let { wellnessDescription ->
                    ViewLayoutUtils.addHeaderWithText(
                        requireContext(), container,
                        R.string.poi_wellnessDescription, wellnessDescription
                    )
                }

                texts.surroundingsDescription?.let { surroundingsDescription ->
                    ViewLayoutUtils.addHeaderWithText(
                        requireContext(), container,
                        R.string.poi_surroundingsDescription, surroundingsDescription
                    )
                }
            }
        }
    }
}
