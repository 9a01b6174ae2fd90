/*
 * Binds a UserSnippet into the shared snippet card. It fills the region, an affiliation line with
 * an optional verified icon, the published tour count, the follower count, the title, a teaser of
 * up to four lines, and follow and unfollow buttons. Region and tour count are also joined into
 * one spannable string for regionStatsView. The follow buttons call the listener that onUpdate
 * stores, and refreshLayout trims the teaser line by line until it fits.
 */
package app.snippet.view

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.duration.ResourceTextBuilder
import app.follow.FollowViews
import app.gallery2.BasketAction
import app.gallery2.SnippetActionListener
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.framework.views.StandardButton
import app.extensions.hideIfOutsideParent
/**
 * A special case of the [BaseSnippetCard]
 */
class UserSnippetViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

    private val regionView: TextView? = contentView.findViewById(R.id.text_region)
    private val homebaseView: TextView? = contentView.findViewById(R.id.text_homebase_and_organization)
    private val separatorView: TextView? = contentView.findViewById(R.id.text_separator)
    private val regionStatsView: TextView? = contentView.findViewById(R.id.region_and_stats)

    private val statsToursView: TextView? = contentView.findViewById(R.id.text_stats_tours)
    private val statsSeparatorView: TextView? = contentView.findViewById(R.id.text_stats_separator)
    private val followersView: TextView? = contentView.findViewById(R.id.text_stats_followers)

    private val teaserView: TextView? = contentView.findViewById(R.id.text_teaser)
    private var titleView: TextView? = contentView.findViewById(R.id.snippet_title)
    private var followButton: StandardButton? = contentView.findViewById(R.id.follow_button)
    private var followingButton: StandardButton? = contentView.findViewById(R.id.following_button)

    /**
     * User cards never report a community rating, whatever the snippet holds.
     */
    override fun hasCommunityRating(snippet: OoiSnippet): Boolean = false

    override fun handle(userSnippet: UserSnippet) {
        super.handle(userSnippet)

        // Collects the text "region • tours". The trailing bullet added with the region is removed
        // again further down if no tours follow.
        val regionAndStats = SpannableStringBuilder("")

        // Region
        val region = userSnippet.primaryRegion?.title
        region?.let {
            regionView?.visibility = View.VISIBLE
            regionView?.text = region
            regionAndStats.append(region).append(" • ") // Bullet Separator
        } ?: run {
            regionView?.visibility = View.GONE
            separatorView?.visibility = View.GONE
        }

        // Affiliation, not shown for the source with id "1011"
        var affiliation = region
        // The source name is appended only if the source id is not "1011" and the name is not
        // blank. For example, region "Tyrol" with source "Club" gives "Tyrol", a space, the
        // divider string, a space and "Club". With no region the result is just "Club".
        if (userSnippet.meta?.source?.id != "1011" && !userSnippet.meta?.source?.name.isNullOrBlank()) {
            if (!affiliation.isNullOrBlank()) {
                affiliation += " ${context.getString(R.string.text_divider_bullet)} "
            }
            affiliation = if (!affiliation.isNullOrBlank()) {
                affiliation + userSnippet.meta?.source?.name
            } else userSnippet.meta?.source?.name
        }
        if (!affiliation.isNullOrBlank()) {
            homebaseView?.visibility = View.VISIBLE
            homebaseView?.text = affiliation
            if (userSnippet.meta?.source?.labels?.contains(Label.VERIFIED) == true) {
                homebaseView?.ellipsize = null
                // Two spaces are appended, and the span replaces only the second one, at index
                // affiliation.length + 1. The first space stays as a gap before the icon.
                val builder = SpannableStringBuilder("$affiliation  ")
                builder.setSpan(ImageSpan(context, R.drawable.ic_verified), affiliation.length + 1, affiliation.length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                homebaseView?.text = builder
            } else {
                homebaseView?.ellipsize = TextUtils.TruncateAt.END
            }
        } else {
            homebaseView?.visibility = View.GONE
        }

        // Statistics
        val stats = userSnippet.stats
        // The tour count appears only when stats exist and the count is above zero. Otherwise the
        // view is hidden.
        if (stats != null && stats.publishedToursCount > 0) {
            statsToursView?.visibility = View.VISIBLE
            val text = ResourceTextBuilder
                .createWithQuantity(context, R.plurals.tour_quantity, stats.publishedToursCount)
                .text
            statsToursView?.text = text
            regionAndStats.append(text)
        } else {
            statsToursView?.visibility = View.GONE
            // For example, "Tyrol • " with zero tours becomes "Tyrol". An empty builder is left
            // unchanged.
            if (regionAndStats.endsWith(" • ")) regionAndStats.delete(regionAndStats.length - 3, regionAndStats.length)
        }
        regionStatsView?.text = regionAndStats

        // Only the followers view is passed, with hideIfZero set. Its resulting visibility is read
        // below for the separator.
        FollowViews.updateFollowCounts(
            context,
            userSnippet,
            null, null,
            followersView,
            null, null,
            null,
            hideIfZero = true
        )

        // Common
        titleView?.text = userSnippet.title

        // Text lines work-around, see refreshLayout()
        teaserView?.let { teaser ->
            teaser.maxLines = 4
            // Made visible again because a previous refreshLayout on this reused holder may have
            // hidden it.
            teaser.visibility = View.VISIBLE

            setTextOrHide(teaserView, userSnippet.teaserText)
        }

        // This check must run after updateFollowCounts, because it reads the follower view's
        // visibility from that call. The separator shows only when both counts are visible.
        val hasStats = statsToursView?.visibility == View.VISIBLE &&
            followersView?.visibility == View.VISIBLE
        statsSeparatorView?.visibility = if (hasStats) View.VISIBLE else View.GONE

        // The lambdas read listener when they are clicked, not when they are built, so a listener
        // set later through onUpdate is still used.
        FollowViews.updateFollowButtons(
            context,
            userSnippet,
            followButton,
            { listener?.onSnippetAction(userSnippet, BasketAction.SOCIAL_FOLLOW) },
            followingButton,
            { listener?.onSnippetAction(userSnippet, BasketAction.SOCIAL_UNFOLLOW) }
        )
    }

    override fun refreshLayout() {
        super.refreshLayout()
        teaserView?.let { textView ->
            // Reduce the number of lines if the teaser does not fit into the parent container.
            if (teaserView.hideIfOutsideParent(layout)) {
                val maxLines = textView.maxLines - 1
                if (maxLines > 0) {
                    textView.maxLines = maxLines
                    setVisibilityIfChanged(textView, View.VISIBLE)
                }
            }
        }
    }

    /**
     * Set by onUpdate and read only by the follow button callbacks. A null value makes clicks do
     * nothing.
     */
    private var listener: SnippetActionListener? = null

    override fun onUpdate(listener: SnippetActionListener?) {
        super.onUpdate(listener)

        this.listener = listener
    }
}
