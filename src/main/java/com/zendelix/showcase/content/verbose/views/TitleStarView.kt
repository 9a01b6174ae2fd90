/*
 * Shows an item's title and, for lodging items with a star category, whole stars plus an optional
 * half star ahead of it. bindDetailed routes into bind, which lets the title view fill its text
 * first and then decides visibility from that text and the star category. When the stars show, a
 * posted call indents the title's first line by their measured width so the text starts after
 * them.
 */
package com.zendelix.showcase.content.verbose.views

import app.action2.DetailCallback
import android.content.Context
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.offline.DownloadState
import app.display.DimensionUtils
import app.units.format.FormatterFactory
import kotlin.math.floor
import app.list.SnippetBinder
import app.avalanche.ui.OoiDetailedView

class TitleStarView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs),
    SnippetBinder,
    OoiDetailedView {

    private var titleView: TitleView? = null
    private var ratingView: RatingView? = null
    private var halfStarsView: TextView? = null

    init {

        initViews(context)
    }

    private fun initViews(context: Context) {

        inflate(context, R.layout.ooi_details_module_title_star, this)

        titleView = findViewById(R.id.ooi_detailed_title)
        ratingView = findViewById(R.id.title_stars)
        halfStarsView = findViewById(R.id.title_stars_s)

        ratingView?.visibility = View.GONE
        halfStarsView?.visibility = View.GONE
        // The container stays hidden until bind finds a title or a star category to show.
        visibility = View.GONE
    }

    override fun setListener(listener: DetailCallback?) {

    }

    override fun bind(oax: OAX,
                      glideRequests: GlideRequests,
                      formatter: FormatterFactory,
                      snippet: OoiSnippet) {

        // Title
        titleView?.bind(oax, glideRequests, formatter, snippet)

        titleView?.let { view ->

            val hasText = view.text?.isNotEmpty() == true
            if (hasText) {
                visibility = View.VISIBLE
            }
        }

        // Only a snippet whose type is lodging and that really is a LodgingSnippet yields stars;
        // any other snippet leaves this null and the star views stay hidden.
        val lodgingSnippet = if (snippet?.type == OoiType.LODGING) {
            snippet as? LodgingSnippet
        } else {
            null
        }

        // Reset on every bind so stars from an earlier lodging do not stay visible when the view
        // is bound to an item without a star category.
        ratingView?.visibility = View.GONE
        halfStarsView?.visibility = View.GONE

        lodgingSnippet?.starCategory?.let { starCategory ->

            visibility = View.VISIBLE

            // Posted so the indent is computed after layout, when measuredWidth of the star views
            // is known; run directly it would read zero.
            // The one indent covers the half star too, when it is shown.
            ratingView?.post { indentTitleForStars(this) }

            ratingView?.visibility = View.VISIBLE
            ratingView?.setStarResIds(R.drawable.ic_faved_star_15dp, -1, -1)
            // Whole stars only, for example 3.5 becomes 3; the half is shown by the separate view
            // below.
            ratingView?.rating = floor(starCategory.stars())

            // A 3.5 category gives 3.5 % 1 = 0.5 and shows the half star; 3.0 or any other
            // fraction, such as 3.25, shows none.
            if (starCategory.stars() % 1 == 0.5) {
                halfStarsView?.visibility = View.VISIBLE
            }
        }
    }

    override fun bindDetailed(oax: OAX,
                              glideRequests: GlideRequests,
                              formatter: FormatterFactory,
                              detailed: OoiDetailed?) {

        bind(oax, glideRequests, formatter, detailed as OoiSnippet)
    }

    fun setOfflineDownloadState(offlineDownloadState: DownloadState?) {

    }

    companion object {

        /**
         * Indents the title for the stars
         *
         * @param v the view whose title is indented
         */
        private fun indentTitleForStars(v: TitleStarView) {

            val context = v.context
            // 8 dp converted to pixels for the current display density.
            val normalSpace = DimensionUtils.dpToPixelSize(context, 8f)
            // With no rating view the margin is -8 + 8 = 0; otherwise it is the stars' width plus
            // an 8 dp gap, for example 60 + 16 = 76 px at 2x density, plus any shown half star.
            val leadingMargin = (v.ratingView?.measuredWidth ?: -normalSpace) + normalSpace +
                (v.halfStarsView?.takeIf { it.visibility == View.VISIBLE }?.measuredWidth ?: 0)

            val span = SpannableString(v.titleView?.text)
            // The span covers the whole title and indents only the first line of each paragraph by
            // leadingMargin, with zero for the rest, so wrapped text flows under the stars.
            span.setSpan(LeadingMarginSpan.Standard(leadingMargin, 0), 0, v.titleView?.text?.length ?: 0, 0)
            v.titleView?.text = span

            (v.parent as? View)?.invalidate()
        }
    }
}
