/*
 * Binds an organization snippet to a card. The region and category line is hidden, and a published
 * tour count is shown both as a label with a colored number and as a pluralized summary. The card
 * also gets the follower count, title, teaser and follow or unfollow buttons. Button clicks
 * forward follow or unfollow actions to the listener stored by onUpdate, and they do nothing while
 * that listener is null. refreshLayout trims the teaser one line at a time when the card
 * overflows.
 */
package app.snippet.view

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.duration.ResourceTextBuilder
import app.follow.FollowViews
import app.gallery2.BasketAction
import app.gallery2.SnippetActionListener
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.showcase.framework.views.StandardButton
import app.extensions.hideIfOutsideParent
class OrganizationSnippetViewHolder(
    contentView: ConstraintLayout
) : BaseSnippetCard(contentView) {

    /**
     * These three views are looked up from contentView's root view rather than contentView itself,
     * so they may live outside the card layout.
     */
    private val regionView =
        contentView.rootView.findViewById<TextView?>(R.id.text_region)
    private val categoryView =
        contentView.rootView.findViewById<TextView?>(R.id.text_category)
    private val separatorView = contentView.rootView.findViewById<TextView?>(R.id.text_separator)

    @JvmField
    val regionAndStatsView: TextView? = contentView.findViewById(R.id.region_and_stats)
    private val toursView: TextView? = contentView.findViewById(R.id.text_stats_tours)
    private val statsSeparatorView: TextView? = contentView.findViewById(R.id.text_stats_separator)
    private val followersView: TextView? = contentView.findViewById(R.id.text_stats_followers)

    private val teaserView: TextView? = contentView.findViewById(R.id.text_teaser)

    @JvmField
    var titleView: TextView? = contentView.findViewById(R.id.snippet_title)

    @JvmField
    var followButton: StandardButton? = contentView.findViewById(R.id.follow_button)

    @JvmField
    var followingButton: StandardButton? = contentView.findViewById(R.id.following_button)

    var listener: SnippetActionListener? = null

    override fun handle(organizationSnippet: OrganizationSnippet) {
        super.handle(organizationSnippet)

        categoryView?.visibility = View.GONE
        separatorView?.visibility = View.GONE
        regionView?.visibility = View.GONE

        // Stats: number of tours
        if (organizationSnippet.getStats() != null && organizationSnippet.getStats()!!.publishedToursCount > 0) {
            toursView?.visibility = View.VISIBLE
            regionAndStatsView?.visibility = View.VISIBLE

            // The label gets a trailing space before the number. For example, a count of 5 yields
            // the tours label, a space, then "5", with only the "5" colored by R.color.oa_gray_27.
            val toursTextLabel = SpannableString(context.getString(R.string.tours) + " ")
            val toursCount = organizationSnippet.getStats()!!.publishedToursCount
            val toursTextNumber = SpannableString(toursCount.toString())
            toursTextNumber.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.oa_gray_27
                    )
                ), 0, toursTextNumber.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val toursText = SpannableStringBuilder()
                .append(toursTextLabel)
                .append(toursTextNumber)

            toursView?.text = toursText

            // The summary view gets the plural resource text for the same count, set separately
            // from the styled toursView text.
            regionAndStatsView?.text = ResourceTextBuilder
                .createWithQuantity(
                    context,
                    R.plurals.tour_quantity,
                    toursCount
                )
                .text
        } else {
            toursView?.visibility = View.GONE
            regionAndStatsView?.visibility = View.GONE
        }

        // Only followersView is passed among the view slots. The separator check below reads
        // followersView's visibility, so this call must come first.
        FollowViews.updateFollowCounts(
            context,
            organizationSnippet,
            null,
            null,
            followersView,
            null,
            null,
            null,
            true
        )

        // Stat follower separator
        statsSeparatorView?.visibility =
            if (toursView?.visibility == View.VISIBLE && followersView?.visibility == View.VISIBLE) {
                View.VISIBLE
            } else {
                View.GONE
            }

        titleView?.text = organizationSnippet.getTitle()

        // Resetting to 3 on every bind undoes any lines that refreshLayout removed for a
        // previously bound snippet.
        teaserView?.maxLines = 3
        teaserView?.let { setTextOrHide(it, organizationSnippet.getTeaserText()) }

        FollowViews.updateFollowButtons(
            context,
            organizationSnippet,
            followButton,
            View.OnClickListener { onFollowClick(organizationSnippet) },
            followingButton,
            View.OnClickListener { onUnfollowClick(organizationSnippet) }
        )
    }

    override fun refreshLayout() {
        super.refreshLayout()

        val teaser: TextView? = teaserView
        // Each time hideIfOutsideParent returns true, one line is removed: for example 3 becomes
        // 2, and the teaser is made visible again. At 1 line the result would be 0, so the teaser
        // is left as that call set it.
        if (teaser != null && teaser.hideIfOutsideParent(layout)) {
            // Drop one teaser line when the card content overflows its parent
            val maxLines = teaser.maxLines - 1
            if (maxLines > 0) {
                teaser.maxLines = maxLines
                setVisibilityIfChanged(teaser, View.VISIBLE)
            }
        }
    }

    private fun onFollowClick(snippet: OrganizationSnippet?) {
        // A null snippet returns before the listener is touched. A null listener skips the call.
        listener?.onSnippetAction(snippet ?: return, BasketAction.SOCIAL_FOLLOW)
    }

    private fun onUnfollowClick(snippet: OrganizationSnippet?) {
        listener?.onSnippetAction(snippet ?: return, BasketAction.SOCIAL_UNFOLLOW)
    }

    /**
     * The stored listener is the one the follow and unfollow click handlers read when a button is
     * tapped.
     */
    override fun onUpdate(listener: SnippetActionListener) {
        super.onUpdate(listener)

        this.listener = listener
    }

    override fun hasCommunityRating(snippet: OoiSnippet): Boolean {
        // Organizations don't have a community rating
        return false
    }
}
