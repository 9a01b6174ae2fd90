/*
 * Shows the organization behind an OOI detail: a meta block, a teaser text, social profile links
 * and a more button. bindDetailed first hands this view to the detailed object as its
 * OoiDetailedAction. It then binds the meta block and starts an asynchronous organization load
 * whose result fills the teaser and the social profiles. Of the handle overloads only the Product
 * one has a body, and it is the only place that makes the view visible, after checking that
 * OPEN_SOURCE is available. Clicks are either reported as OoiAction values through the
 * DetailCallback or opened as URLs from the owning fragment.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.findFragment
import app.action.ActionHandler
import app.action.SocialProfileAction
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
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
import com.zendelix.showcase.community.userprofile.views.UserProfileSocialProfilesView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton

/**
 * A view to display organization details (brand).
 */
class BrandView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs), OoiDetailedView, OoiDetailedAction {

    /**
     * These are nullable because findViewById fills them in initViews, and every use goes through
     * a safe call.
     */
    private var metaView: MetaView? = null
    private var moreButton: StandardButton? = null

    private var organisationText: TextView? = null
    private var socialProfilesView: UserProfileSocialProfilesView? = null

    /**
     * Set by setListener. It is read when the more button is clicked and is passed on to metaView.
     */
    private var listener: DetailCallback? = null

    init {
        initViews(context)
    }

    /**
     * The listener is forwarded to metaView right away, and handle(Product) forwards it again.
     * This way the meta block gets it whether setListener runs before or after binding.
     */
    override fun setListener(listener: DetailCallback) {
        this.listener = listener

        metaView?.setDetailsListener(listener)
    }

    /**
     * Called from init. The view starts GONE, so a view whose only bind is not a Product with
     * OPEN_SOURCE available stays hidden.
     */
    fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_brand_view, this)

        metaView = findViewById(R.id.meta_view)
        moreButton = findViewById(R.id.brand_more_button)
        organisationText = findViewById(R.id.organisation_text)
        socialProfilesView = findViewById(R.id.social_profiles_view)

        visibility = GONE
    }

    override fun bindDetailed(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // Runs before metaView.bind, so for a Product the meta view's author and divider flags are
        // already set when it is bound.
        detailed.apply(this)
        metaView?.bind(oa, glideRequests, formatter, detailed)

        // The organization is loaded only when the detail has a source id. Without one, the teaser
        // and social profiles keep whatever they showed before.
        detailed.meta?.source?.id?.let { organisationId ->
            val organizationSingle = oa
                .contents()
                .loadOrganization(detailed.meta.source.id)
            // The callback runs when the load finishes. If organization is null, the teaser text
            // is set to null and the null organization is still passed to the profiles view and
            // the action listener.
            organizationSingle.async { organization ->
                organisationText?.text = organization?.teaserText

                socialProfilesView?.renderDetailed(oa, glideRequests, formatter, organization)
                // The new listener holds this organization, so profile clicks open this
                // organization's own URLs.
                socialProfilesView?.addListener(SocialProfileActionListener(this, organization))
            }
        }
    }

    /**
     * These overloads do nothing, so binding any of these types never makes the view visible.
     */
    override fun handle(detailed: AccessibilityReport) {}

    override fun handle(detailed: AvalancheReport) {}

    override fun handle(detailed: Basket) {}

    override fun handle(detailed: Challenge) {}

    override fun handle(detailed: Comment) {}

    override fun handle(detailed: Condition) {}

    override fun handle(detailed: CrossCountrySkiRun) {}

    override fun handle(detailed: CustomPage) {}

    override fun handle(detailed: Document) {}

    override fun handle(detailed: Event) {}

    override fun handle(detailed: Facility) {}

    override fun handle(detailed: Gastronomy) {}

    override fun handle(detailed: Guide) {}

    override fun handle(detailed: Hut) {}

    override fun handle(detailed: Image) {}

    override fun handle(detailed: KnowledgePage) {}

    override fun handle(detailed: LandingPage) {}

    override fun handle(detailed: Literature) {}

    override fun handle(detailed: Lodging) {}

    override fun handle(detailed: MountainLift) {}

    override fun handle(detailed: Offer) {}

    override fun handle(detailed: Organization) {}

    override fun handle(detailed: Poi) {}

    override fun handle(detailed: Region) {}

    override fun handle(detailed: SkiResort) {}

    override fun handle(detailed: SkiRun) {}

    override fun handle(detailed: SledgingTrack) {}

    override fun handle(detailed: SnowShoeingTrack) {}

    override fun handle(detailed: SocialGroup) {}

    override fun handle(detailed: Story) {}

    override fun handle(detailed: Task) {}

    override fun handle(detailed: TeamActivity) {}

    override fun handle(detailed: Tour) {}

    override fun handle(detailed: Track) {}

    override fun handle(detailed: User) {}

    override fun handle(detailed: Webcam) {}

    override fun handle(detailed: WinterHikingTrack) {}

    override fun handle(detailed: Product) {
        // When the source action is unavailable nothing changes, and the view keeps its previous
        // visibility, which is GONE after construction. Otherwise the meta view is shown without
        // author and bottom divider, and the more button is wired to report OPEN_SOURCE.
        if (OoiAction.OPEN_SOURCE.isAvailable(context, detailed)) {
            visibility = VISIBLE

            metaView?.setShowAuthor(false)
            metaView?.setShowBottomDivider(false)
            metaView?.visibility = VISIBLE
            metaView?.setDetailsListener(listener)
            moreButton?.setOnClickListener { onMoreClicked(it) }
        }
    }

    /**
     * Reports OPEN_SOURCE through the callback. With no listener set, the click is ignored, and
     * the clicked view is not used.
     */
    private fun onMoreClicked(view: View) {
        listener?.onResult(OoiAction.OPEN_SOURCE)
    }

    /**
     * Turns social profile actions into URL openings for one organization. The owning fragment is
     * passed to OoiAction.openUrl.
     */
    private class SocialProfileActionListener constructor(
        private val view: BrandView, private val organization: Organization?
    ) : ActionHandler {

        override fun onAction(action: SocialProfileAction) {
            // findFragment throws when the view is not inside a fragment, and the cast fails when
            // that fragment is not a BaseFragment. In either case the stack trace is printed and
            // the action is dropped.
            val baseFragment: BaseFragment = try {
                view.findFragment()
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            // Each platform action picks the matching webProfile field. A null organization or
            // profile yields a null URL, which is passed on unchanged. Actions outside this list
            // do nothing.
            when (action) {
                SocialProfileAction.OPEN_SOCIAL_PROFILE_YOUTUBE -> {
                    OoiAction.openUrl(
                        baseFragment, organization?.webProfile?.youtube
                    )
                }
                SocialProfileAction.OPEN_SOCIAL_PROFILE_FACEBOOK -> {
                    OoiAction.openUrl(
                        baseFragment, organization?.webProfile?.facebook
                    )
                }
                SocialProfileAction.OPEN_SOCIAL_PROFILE_INSTAGRAM -> {
                    OoiAction.openUrl(
                        baseFragment, organization?.webProfile?.instagram
                    )
                }
                SocialProfileAction.OPEN_SOCIAL_PROFILE_TWITTER -> {
                    OoiAction.openUrl(
                        baseFragment, organization?.webProfile?.twitter
                    )
                }
                SocialProfileAction.OPEN_SOCIAL_PROFILE_LINKED_IN -> {
                    OoiAction.openUrl(
                        baseFragment, organization?.webProfile?.linkedIn
                    )
                }
                SocialProfileAction.OPEN_SOCIAL_PROFILE_XING -> {
                    OoiAction.openUrl(
                        baseFragment, organization?.webProfile?.xing
                    )
                }
                SocialProfileAction.OPEN_SOCIAL_PROFILE_PINTEREST -> {
                    OoiAction.openUrl(
                        baseFragment, organization?.webProfile?.pinterest
                    )
                }
                SocialProfileAction.OPEN_SOCIAL_PROFILE_TIKTOK -> {
                    OoiAction.openUrl(
                        baseFragment, organization?.webProfile?.tiktok
                    )
                }
                SocialProfileAction.OPEN_SOCIAL_PROFILE_THREADS -> {
                    OoiAction.openUrl(
                        baseFragment, organization?.webProfile?.threads
                    )
                }
                else -> {}
            }
        }
    }
}
