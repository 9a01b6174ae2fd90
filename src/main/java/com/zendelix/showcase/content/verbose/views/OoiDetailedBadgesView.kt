/*
 * Builds a card of badge rows for a detailed item and fills it through the item's handle
 * callbacks. bind clears the container, removes its click listener and hides the card, then calls
 * detailed.apply(this). Only the challenge and organization overloads have bodies, so every other
 * item type leaves the card hidden. Organizations get label badges through addBadge. Challenges
 * get either a progress block (quick facts, percentage bar, leaderboard text) or, without a
 * participant, a wrapping row of remotely loaded icons. Each row is followed by an inflated
 * divider line, and clicks are reported to the listener as OoiAction values.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.bumptech.glide.Priority
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Product
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.PercentageView
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView

import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import androidx.core.content.ContextCompat
import app.challenge.ui.ChallengeTextFormatter
import app.display.DimensionUtils
import app.units.format.FormatterFactory

import collections.CollectionUtils2

/**
 * Shows the badges of organizations and the progress or icons of challenges.
 */
class OoiDetailedBadgesView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs), OoiDetailedView, OoiDetailedAction {

    /**
     * Receives the OoiAction of badge info clicks and progress clicks. The companion helpers call
     * it with ?. at click time, so while it is null a click does nothing.
     */
    @JvmField
    var listener: DetailCallback? = null
    /**
     * Parent of every generated row. It is assigned in initViews during construction, so it is set
     * before any outside bind or add call can reach it.
     */
    lateinit var badgeContainer: LinearLayout
    /**
     * Edge length in pixels of each badge icon, computed once from 48dp and used for both width
     * and height.
     */
    val badgeIconSize: Int = DimensionUtils.dpToPixelSize(context, 48f)

    /**
     * Runs after the property initializers above, so badgeIconSize already exists while
     * badgeContainer is assigned here.
     */
    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Passing this as the root attaches the layout's children to this view itself, which is
        // why findViewById on this finds the container next.
        inflate(context, R.layout.ooi_details_module_badges_view, this)

        badgeContainer = findViewById(R.id.badges_view_container)

        // Starts hidden. addIconRow, addChallengeProgress and handle(organization) switch it to
        // VISIBLE once they add content.
        visibility = View.GONE
    }

    override fun setListener(listener: DetailCallback) {
        this.listener = listener
    }

    /**
     * Appends one horizontal badge row: a square icon, a 20sp label and, when verboseAction is
     * given, an info icon that reports that action. A blank label or a zero drawable id adds
     * nothing. The method never changes visibility itself, so callers must show the card.
     */
    fun addBadge(badgeText: String, @DrawableRes badgeImageRes: Int, verboseAction: OoiAction? = null) {
        if (!badgeText.isBlank() && badgeImageRes != 0) {
            val linearLayout = LinearLayout(context)
            linearLayout.orientation = HORIZONTAL
            linearLayout.setVerticalGravity(Gravity.CENTER_VERTICAL)

            val dp16 = DimensionUtils.dpToPixelSize(context, 16f)
            val dp6 = DimensionUtils.dpToPixelSize(context, 6f)
            linearLayout.setPadding(dp16, dp6, dp16, dp6)

            val imageView = ImageView(context)
            imageView.setImageResource(badgeImageRes)
            // Width and height are both badgeIconSize, so badge images are square whatever the
            // drawable's own size.
            linearLayout.addView(imageView, badgeIconSize, badgeIconSize)

            val textView = TextView(context)
            textView.text = badgeText
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            // A 20dp start padding keeps a gap between the icon and the label.
            textView.setPadding(DimensionUtils.dpToPixelSize(textView.context, 20f), 0, 0, 0)
            linearLayout.addView(textView)

            if (verboseAction != null) {
                val infoIcon = ImageView(context)
                infoIcon.setImageResource(R.drawable.ic_info_blue_gray_24dp)
                infoIcon.setOnClickListener { onBadgeInfoClick(this, verboseAction, it) }
                infoIcon.scaleType = ImageView.ScaleType.FIT_END

                linearLayout.addView(infoIcon)

                // MATCH_PARENT width with weight 1 lets the info icon take the space left after
                // the icon and the text. END gravity plus FIT_END then draw it at the row's far
                // edge rather than next to the label.
                val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                layoutParams.weight = 1f
                infoIcon.layoutParams = layoutParams
            }

            // Each badge row is followed by a divider inflated straight into the container, so the
            // last row also ends with a divider.
            badgeContainer.addView(linearLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            inflate(context, R.layout.view_divider_line, badgeContainer)
        }
    }

    /**
     * Adds the three-column view even when the participant has no progress; in that case the
     * columns are left unfilled. With progress, the first two columns are always set and the third
     * only when the formatter returns a completion text.
     */
    fun addChallengeQuickFacts(challenge: Challenge) {
        val quickFactsView = ThreeColumnQuickFactsView(context)

        badgeContainer.addView(quickFactsView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        challenge.challengeParticipant?.progress?.let { progress ->
            val formatter = ChallengeTextFormatter(context)
            val achieved = formatter.formatProgress(progress)
            val remaining = formatter.formatRemaining(challenge.challengeParticipant)
            val completion = formatter.formatCompletion(challenge, challenge.challengeParticipant)

            quickFactsView.setItem(
                ThreeColumnQuickFactsView.Column.FIRST,
                achieved, context.getString(R.string.challenges_achieved),
                false, null
            )

            quickFactsView.setItem(
                ThreeColumnQuickFactsView.Column.SECOND,
                remaining, context.getString(R.string.challenges_remaining),
                false, null
            )

            // A null completion leaves the third column unset.
            completion?.let {
                quickFactsView.setItem(
                    ThreeColumnQuickFactsView.Column.THIRD,
                    it, context.getString(R.string.challenge_progress),
                    false, null
                )
            }
        }
    }

    /**
     * Chooses one icon source. The goal's collecting POIs supply their category icons when that
     * list has entries; otherwise activity icons are used if activities is non-null. Entries
     * without an icon URL are dropped, and if none remain, addIconRow adds nothing and the card
     * stays hidden.
     */
    fun addChallengeIcons(challenge: Challenge) {
        if (!challenge.goal?.collectingPois.isNullOrEmpty()) {
            addIconRow(challenge.goal?.collectingPois?.mapNotNull { it.category?.icon?.url }?.let { CollectionUtils2.toList(it) })
        } else if (challenge.activities != null) {
            addIconRow(challenge.activities?.mapNotNull { it.icon?.url })
        }
    }

    fun addIconRow(imageUrls: List<String>?) {
        // Returning before visibility is touched means an empty or null list never shows the card
        // or adds a stray divider.
        if (imageUrls.isNullOrEmpty()) {
            return
        }

        visibility = View.VISIBLE

        val flexboxLayout = FlexboxLayout(context)

        val dp16 = DimensionUtils.dpToPixelSize(context, 16f)
        val dp6 = DimensionUtils.dpToPixelSize(context, 6f)

        // A wrapping, centred row lets many icons flow onto extra lines rather than overflow one
        // line.
        flexboxLayout.flexWrap = FlexWrap.WRAP
        flexboxLayout.flexDirection = FlexDirection.ROW
        flexboxLayout.justifyContent = JustifyContent.CENTER
        flexboxLayout.alignItems = AlignItems.BASELINE
        flexboxLayout.setPadding(dp16, dp6, dp16, dp6)

        for (imageUrl in imageUrls) {
            // Each icon is 36dp square, and its 6dp right and bottom margins space out both
            // neighbouring icons and wrapped lines.
            val imageSize = DimensionUtils.dpToPixelSize(context, 36f)

            val imageView = ImageView(context)
            imageView.layoutParams = FlexboxLayout.LayoutParams(imageSize, imageSize).apply {
                rightMargin = dp6
                bottomMargin = dp6
            }
            // MULTIPLY by white leaves the icon's colours unchanged in dark mode, while MULTIPLY
            // by gray darkens them for the light theme.
            if (ViewLayoutUtils.isDarkMode(imageView.context)) {
                imageView.setColorFilter(ContextCompat.getColor(imageView.context, R.color.oa_white), PorterDuff.Mode.MULTIPLY)
            } else {
                imageView.setColorFilter(ContextCompat.getColor(imageView.context, R.color.oa_gray), PorterDuff.Mode.MULTIPLY)
            }
            // The view is added before its image arrives. Glide loads into it asynchronously at
            // low priority, so the row lays out at full size with empty slots first.
            flexboxLayout.addView(imageView)

            OAGlide.with(context)
                .load(imageUrl)
                .priority(Priority.LOW)
                .into(imageView)
        }

        badgeContainer.addView(flexboxLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        inflate(context, R.layout.view_divider_line, badgeContainer)
    }

    /**
     * Builds the participant block: quick facts, a divider, a gray panel with a 5dp percentage bar
     * and an optional leaderboard line, and a closing divider. It returns without adding or
     * showing anything when the participant is null or isValid() is false.
     */
    fun addChallengeProgress(challenge: Challenge) {
        // Comparing with != true treats a null participant the same as an invalid one.
        if (challenge.challengeParticipant?.isValid() != true) {
            return
        }

        visibility = VISIBLE

        val dp16 = DimensionUtils.dpToPixelSize(context, 16f)

        // This equals dp16. A quarter of it, by integer division, is the top margin of the bar and
        // of the leaderboard text; at 1.5x density, 16dp is 24px and the margin is 6px.
        val verticalPadding = DimensionUtils.dpToPixelSize(context, 16f)

        addChallengeQuickFacts(challenge)

        val divider = DividerView(context, false, false)
        badgeContainer.addView(divider, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        val layout = LinearLayout(context).apply {
            orientation = VERTICAL
            setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
            setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_f3))
            setPadding(0, verticalPadding, 0, verticalPadding)
        }

        val percentageView = PercentageView(context).apply {
            val percent = ChallengeTextFormatter(context).getCompletionPercent(challenge, challenge.challengeParticipant)
            // A null completion percent draws an empty bar at 0.
            setPercentage(percent ?: 0)
            // Finished challenges switch both bar colours to the disabled pair.
            setColorOne(if (challenge.isFinished()) R.color.progress_button_disabled_color_one else R.color.progress_button_color_one)
            setColorTwo(if (challenge.isFinished()) R.color.progress_button_disabled_color_two else R.color.progress_button_color_two)
            visibility = VISIBLE
        }

        val height = DimensionUtils.dpToPixelSize(context, 5f)
        val percentLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, height).apply {
            topMargin = verticalPadding / 4
            leftMargin = dp16
            rightMargin = dp16
        }
        layout.addView(percentageView, percentLayoutParams)

        // The leaderboard line is added only when the progress carries a message.
        challenge.challengeParticipant?.progress?.leaderboardMessage?.let { leaderboardMessage ->
            val leaderboardView = TextView(context).apply {
                text = leaderboardMessage
                textSize = 16f
                gravity = Gravity.CENTER_HORIZONTAL
            }
            val leaderboardLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = verticalPadding / 4
                leftMargin = dp16
                rightMargin = dp16
            }
            layout.addView(leaderboardView, leaderboardLayoutParams)
        }

        badgeContainer.addView(layout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        inflate(context, R.layout.view_divider_line, badgeContainer)

        // Tapping the container reports OPEN_RELATED_TRACKS. bind resets this listener to null, so
        // it does not outlive a rebind to another item.
        badgeContainer.setOnClickListener { onRelatedTracksClick(this, it) }
    }

    // // OoiDetailedView

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // Clearing views, the click listener and visibility before dispatch lets the same view be
        // rebound without rows from the previous item piling up.
        badgeContainer.removeAllViews()
        badgeContainer.setOnClickListener(null)
        visibility = View.GONE
        // Passes this view to the item as its OoiDetailedAction. Content appears only if this
        // reaches handle(challenge) or handle(organization), the only overloads here with bodies.
        detailed.apply(this)
    }

    // // OoiDetailedAction

    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    /**
     * Like every other empty overload, this adds nothing, so for these item types the card stays
     * hidden after bind.
     */
    override fun handle(avalancheReport: AvalancheReport) {
    }

    override fun handle(basket: Basket) {
    }

    /**
     * Any participant, even an invalid one, selects the progress path, and icons are used only
     * when there is no participant at all. An invalid participant therefore leaves the card empty
     * and hidden.
     */
    override fun handle(challenge: Challenge) {
        if (challenge.challengeParticipant != null) {
            addChallengeProgress(challenge)
        } else {
            addChallengeIcons(challenge)
        }
    }

    override fun handle(comment: Comment) {
    }

    override fun handle(condition: Condition) {
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
    }

    override fun handle(customPage: CustomPage) {
    }

    override fun handle(document: Document) {
    }

    override fun handle(event: Event) {
    }

    override fun handle(facility: Facility) {
    }

    override fun handle(gastronomy: Gastronomy) {
    }

    override fun handle(guide: Guide) {
    }

    override fun handle(hut: Hut) {
    }

    override fun handle(image: Image) {
    }

    override fun handle(knowledgePage: KnowledgePage) {
    }

    override fun handle(landingPage: LandingPage) {
    }

    override fun handle(literature: Literature) {
    }

    override fun handle(lodging: Lodging) {
    }

    override fun handle(mountainLift: MountainLift) {
    }

    override fun handle(offer: Offer) {
    }

    override fun handle(poi: Poi) {
    }

    override fun handle(product: Product) {
    }

    override fun handle(region: Region) {
    }

    override fun handle(skiResort: SkiResort) {
    }

    override fun handle(skiRun: SkiRun) {
    }

    override fun handle(sledgingTrack: SledgingTrack) {
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
    }

    override fun handle(socialGroup: SocialGroup) {
    }

    override fun handle(story: Story) {
    }

    override fun handle(task: Task) {
    }

    override fun handle(teamActivity: TeamActivity) {
    }

    override fun handle(tour: Tour) {
    }

    override fun handle(track: Track) {
    }

    override fun handle(user: User) {
    }

    override fun handle(webcam: Webcam) {
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
    }

    /**
     * Each matching label adds its own row, so an organization with both labels shows two badges.
     * Only the explorers' choice badge gets an info icon, which reports
     * SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE.
     */
    override fun handle(organization: Organization) {
        if (organization.hasLabel(Label.BADGE_EXPLORERS_CHOICE)) {
            val bagdeLabel = resources.getString(R.string.group_bagde_explorersChoice)
            addBadge(bagdeLabel, R.drawable.ic_badge_explorers_choice, OoiAction.SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE)
            // Set here because addBadge never changes visibility.
            visibility = View.VISIBLE
        }

        if (organization.hasLabel(Label.BADGE_ZENDELIX_AWARD)) {
            val bagdeLabel = resources.getString(R.string.group_bagde_zendelixAward)
            addBadge(bagdeLabel, R.drawable.ic_badge_oa_award)
            visibility = View.VISIBLE
        }
    }

    /**
     * The click helpers take the view as a parameter and read its listener only when clicked, so a
     * listener set after the rows were built is still used.
     */
    companion object {
        private fun onBadgeInfoClick(view: OoiDetailedBadgesView, verboseAction: OoiAction, v: View) {
            view.listener?.onResult(verboseAction)
        }

        private fun onRelatedTracksClick(view: OoiDetailedBadgesView, v: View) {
            view.listener?.onResult(OoiAction.OPEN_RELATED_TRACKS)
        }
    }
}
