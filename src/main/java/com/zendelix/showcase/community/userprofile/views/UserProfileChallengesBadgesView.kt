/*
 * Shows up to five achievement badge images for a user in a centered, wrapping row. It is reached
 * through render on the social profile and through bindUser on the my-page screen, while
 * bindForYouAnswer does nothing. Both entry points go through loadBadges. That method hides the
 * view for blocked relations, for missing achievements, or when a resource flag disables
 * challenges, and otherwise rebuilds its children from the newest achievements. A click on the
 * layout notifies both the my-page ActionListener and the profile ActionHandler, whichever of them
 * are set.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import app.action.ActionHandler
import app.action.ListenableSource
import app.action.Renderer
import app.action.SocialProfileAction
import app.display.DimensionUtils
import app.mypage2.ActionListener
import app.mypage2.MyPageAction
import app.mypage2.MyPageSection
import app.units.format.FormatterFactory
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User

class UserProfileChallengesBadgesView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : FlexboxLayout(context, attrs),
    Renderer, MyPageSection, ListenableSource {

    /**
     * Set through ListenableSource.addListener on the social profile.
     */
    private var clickListener: ActionHandler? = null

    /**
     * Set through MyPageSection.setActionListener, and notified before clickListener on each
     * click.
     */
    private var badgesListener: ActionListener? = null

    init {
        flexWrap = FlexWrap.WRAP
        flexDirection = FlexDirection.ROW
        justifyContent = JustifyContent.CENTER
        // Wrapping with centered justification keeps a short last row of badges in the middle.
        alignItems = AlignItems.BASELINE
    }

    override fun addListener(listener: ActionHandler) {
        clickListener = listener
    }

    override fun setActionListener(actionListener: ActionListener?) {
        badgesListener = actionListener
    }

    override fun render(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        loadBadges(glideRequests, user)
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?, status: SyncStatus) {
        loadBadges(glideRequests, user)
    }

    override fun bindForYouAnswer(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, forYou: ForYouAnswer?) {
        // Nothing to do, this section is only bound to the user.
    }

    private fun loadBadges(glideRequests: GlideRequests, user: User?) {
        // Handle the blocked cases
        val blocking = (user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user))
        val blocker = (user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user))
        // This returns before removeAllViews, so badges from an earlier render remain as children,
        // hidden with the view.
        if (blocking || blocker) {
            visibility = View.GONE
            return
        }

        // This branch also skips removeAllViews, so old badges stay attached but hidden.
        if (user == null || user.achievements.isNullOrEmpty()
            || !resources.getBoolean(R.bool.challenges__enabled)
        ) {
            visibility = View.GONE
        } else {
            removeAllViews()
            visibility = View.VISIBLE

            // Show the most recently achieved badges first
            val maxBadges = 5
            // Sorting ascending by achievedAt and then reversing gives the newest first, and take
            // then caps the list; seven achievements dated 1 to 7 give 7, 6, 5, 4 and 3.
            for ((index, achievement) in user.achievements
                .sortedBy { it.achievedAt }
                .reversed()
                .take(maxBadges)
                .withIndex()
            ) {
                // Only the first image of each achievement is used. Achievements without an image
                // or an image id are skipped, so fewer than five badges can appear even when there
                // are five or more achievements.
                val image = achievement.achievement.images.firstOrNull()

                if (image != null && image.id != null) {
                    // Each badge is a new ImageView sized 36 dp square, in pixels for this
                    // device's density.
                    val imageView = ImageView(context)
                    val layoutParams = FlexboxLayout.LayoutParams(
                        DimensionUtils.dpToPixelSize(imageView.context, 36f),
                        DimensionUtils.dpToPixelSize(imageView.context, 36f)
                    )

                    // Add margin for every view item except the first
                    if (childCount > 0) {
                        // Every badge after the first drawn one gets the 12 dp gap between the
                        // 36 dp badges.
                        layoutParams.leftMargin = DimensionUtils.dpToPixelSize(imageView.context, 12f)
                    }

                    imageView.layoutParams = layoutParams
                    addView(imageView)

                    // The image is loaded as a small square with alpha at low priority, and the
                    // default badge drawable shows while loading and after a failure.
                    val requestBuilder = glideRequests
                        .load(OAImage.builder(image.id).smallSquare().alpha(true).build())
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .priority(Priority.LOW)
                        .placeholder(R.drawable.ic_badge_default)
                        .error(R.drawable.ic_badge_default)

                    requestBuilder.into(imageView)
                }
            }
        }

        // The listener is attached in both the hidden and the filled branches, but a hidden view
        // receives no clicks.
        setOnClickListener { onBadgesClick(it) }
    }

    private fun onBadgesClick(view: View?) {
        badgesListener?.onAction(MyPageAction.OPEN_COMPLETED_CHALLENGES)
        // Either listener may be null and is then skipped without affecting the other.
        clickListener?.onAction(SocialProfileAction.OPEN_COMPLETED_CHALLENGES)
    }
}
