package app.avalanche

import android.os.Bundle
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.showcase.framework.ViewLayoutUtils

/**
 * What a ski resort offers, rated per activity (ski, nordic, hiking, snow park, family, après-ski),
 * followed by its description.
 */
class SkiResortFragment : OoiDetailFragment() {

    override fun handle(skiResort: SkiResort) {
        val context = context ?: return
        skiResort.infogramInfo?.let { info ->
            listOf(
                R.string.skiresort_ski to info.ski, R.string.skiresort_nordic to info.nordic,
                R.string.skiresort_hiking to info.hiking, R.string.skiresort_snowPark to info.snowPark,
                R.string.skiresort_family to info.family, R.string.skiresort_apresSki to info.apresSki,
            ).filter { it.second > 0 }.forEach { (label, rating) ->
                ViewLayoutUtils.addValueRow(context, container, label, "$rating / $MAX_RATING")
            }
        }
        skiResort.texts?.long?.let { ViewLayoutUtils.addHeaderWithText(context, container, R.string.description, it) }
    }

    companion object {
        private const val MAX_RATING = 5

        @JvmStatic
        fun isAvailableFor(detailed: OoiDetailed): Boolean = detailed is SkiResort && detailed.infogramInfo != null

        @JvmStatic
        fun newInstance() = SkiResortFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.theSkiresort) }
        }
    }
}
