/*
 * Shows a row of tappable social network icons for a user or organization profile and reports taps
 * as actions. A caller passes a User to render, which hides the whole view if a blocking relation
 * exists in either direction. Otherwise render hands the object to renderDetailed, which passes
 * this view to the object's apply. handle(User) and handle(Organization) are the only overloads
 * that call bindWebProfile, which shows just the icons whose link string is non-null and hides the
 * container when none is shown. Taps go to onClick, which sends a SocialProfileAction to the
 * ActionHandler if one was added, or else an OoiAction to the DetailCallback.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import app.action.ActionHandler
import app.action.ListenableSource
import app.action.SocialProfileAction
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import app.units.format.FormatterFactory

import com.zendelix.framework.views.TagCloudView
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.WebProfile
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

/**
 * Serves both as the view and as the OoiDetailedAction handed to apply, so every handle overload
 * has to be implemented even though most of them are empty.
 */
class UserProfileSocialProfilesView(
    context: Context,
    attrs: AttributeSet?

) : TagCloudView(context, attrs), OoiDetailedView, ListenableSource, View.OnClickListener, OoiDetailedAction {

    /**
     * The nine icon fields are assigned in initDefaults from the inflated layout; because they are
     * lateinit, reading one before init finishes throws.
     */
    lateinit var imageYoutube: ImageView

    lateinit var imageFacebook: ImageView

    lateinit var imageInstagram: ImageView

    lateinit var imageTwitter: ImageView

    lateinit var imageLinkedIn: ImageView

    lateinit var imageXing: ImageView

    lateinit var imagePinterest: ImageView

    lateinit var imageTikTok: ImageView

    lateinit var imageThreads: ImageView

    /**
     * This is the preferred tap target; while it is set, onClick never consults legacyListener.
     */
    private var clickListener: ActionHandler? = null

    /**
     * This is the fallback tap target, used only while clickListener is null.
     */
    private var legacyListener: DetailCallback? = null

    init {
        initDefaults(context)
    }

    private fun initDefaults(context: Context) {
        // Inflates into this view itself, so the findViewById calls below search the children that
        // were just added.
        inflate(context, R.layout.user_profile_social_profiles_view, this)

        imageYoutube = findViewById(R.id.image_youtube)
        imageFacebook = findViewById(R.id.image_facebook)
        imageInstagram = findViewById(R.id.image_instagram)
        imageTwitter = findViewById(R.id.image_twitter)
        imageLinkedIn = findViewById(R.id.image_linkedin)
        imageXing = findViewById(R.id.image_xing)
        imagePinterest = findViewById(R.id.image_pinterest)
        imageTikTok = findViewById(R.id.image_tiktok)
        imageThreads = findViewById(R.id.image_threads)

        // Always hide by default; unhide when we know we have a place to tap
        if (!isInEditMode) {
            // Starts GONE so an empty row takes no space until bindWebProfile finds a link; in the
            // layout editor preview (isInEditMode) it stays visible.
            visibility = View.GONE
        }
    }

    //region Legacy listener

    override fun setDetailCallback(listener: DetailCallback) {
        // Replaces any earlier callback, because only one is kept.
        this.legacyListener = listener
    }

    //endregion

    //region Listener

    override fun addListener(actionHandler: ActionHandler) {
        // Replaces any earlier handler, so only the last ActionHandler added receives taps.
        clickListener = actionHandler
    }

    override fun handle(accessibilityReport: AccessibilityReport) {}

    //endregion

    fun bindWebProfile(webProfile: WebProfile?) {
        // A null webProfile makes every link null, so all icons and then the container end up
        // GONE.
        val isYoutube = bindLinkIcon(imageYoutube, webProfile?.youtube)
        val isFacebook = bindLinkIcon(imageFacebook, webProfile?.facebook)
        var hasData = isFacebook || isYoutube
        // bindLinkIcon is called before the || so that every icon's visibility is updated even
        // after hasData is already true; writing hasData || bindLinkIcon(...) would short-circuit
        // and leave later icons stale. Example: with only instagram set, youtube and facebook give
        // false and this line gives true, then each later false || true keeps hasData true, so the
        // view becomes VISIBLE.
        hasData = bindLinkIcon(imageInstagram, webProfile?.instagram) || hasData
        hasData = bindLinkIcon(imageTwitter, webProfile?.twitter) || hasData
        hasData = bindLinkIcon(imageLinkedIn, webProfile?.linkedIn) || hasData
        // Xing is bound only when the dms__enabled boolean resource is true; otherwise imageXing
        // is not touched, keeps whatever visibility it already had and does not count toward
        // hasData.
        hasData = if (resources.getBoolean(R.bool.dms__enabled)) {
            bindLinkIcon(imageXing, webProfile?.xing) || hasData
        } else {
            hasData
        }
        hasData = bindLinkIcon(imagePinterest, webProfile?.pinterest) || hasData
        hasData = bindLinkIcon(imageTikTok, webProfile?.tiktok) || hasData
        hasData = bindLinkIcon(imageThreads, webProfile?.threads) || hasData
        visibility = if (hasData) View.VISIBLE else View.GONE
    }

    /**
     * Any non-null string counts as a link, including an empty one; returns whether the icon is
     * now shown.
     */
    fun bindLinkIcon(image: ImageView, webProfileString: String?): Boolean {
        val hasData: Boolean
        if (webProfileString != null) {
            image.visibility = View.VISIBLE
            // One listener, this view, serves all icons, and onClick tells them apart by
            // reference.
            image.setOnClickListener(this)
            hasData = true
        } else {
            hasData = false
            // The click listener set by an earlier bind stays attached, but a GONE view gets no
            // taps.
            image.visibility = View.GONE
        }
        return hasData
    }

    override fun renderDetailed(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        ooi: OoiDetailed?
    ) {
        // Nothing is bound when ooi is null; otherwise the object's apply receives this view as
        // its OoiDetailedAction.
        ooi?.apply(this)
    }

    override fun onClick(view: View) {
        // Views are matched by reference (===), and a view that matches none of the nine icons
        // does nothing. If neither listener is set, the tap is ignored.
        if (clickListener != null) {
            when {
                view === imageYoutube -> clickListener?.onAction(SocialProfileAction.OPEN_SOCIAL_PROFILE_YOUTUBE)
                view === imageFacebook -> clickListener?.onAction(SocialProfileAction.OPEN_SOCIAL_PROFILE_FACEBOOK)
                view === imageInstagram -> clickListener?.onAction(SocialProfileAction.OPEN_SOCIAL_PROFILE_INSTAGRAM)
                view === imageTwitter -> clickListener?.onAction(SocialProfileAction.OPEN_SOCIAL_PROFILE_TWITTER)
                view === imageLinkedIn -> clickListener?.onAction(SocialProfileAction.OPEN_SOCIAL_PROFILE_LINKED_IN)
                view === imageXing -> clickListener?.onAction(SocialProfileAction.OPEN_SOCIAL_PROFILE_XING)
                view === imagePinterest -> clickListener?.onAction(SocialProfileAction.OPEN_SOCIAL_PROFILE_PINTEREST)
                view === imageTikTok -> clickListener?.onAction(SocialProfileAction.OPEN_SOCIAL_PROFILE_TIKTOK)
                view === imageThreads -> clickListener?.onAction(SocialProfileAction.OPEN_SOCIAL_PROFILE_THREADS)
            }
        } else {
            if (legacyListener != null) {
                when {
                    // Uses the same icon-to-action mapping as the branch above, but with OoiAction
                    // values for the DetailCallback interface.
                    view === imageYoutube -> legacyListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_YOUTUBE)
                    view === imageFacebook -> legacyListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_FACEBOOK)
                    view === imageInstagram -> legacyListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_INSTAGRAM)
                    view === imageTwitter -> legacyListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_TWITTER)
                    view === imageLinkedIn -> legacyListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_LINKED_IN)
                    view === imageXing -> legacyListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_XING)
                    view === imagePinterest -> legacyListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_PINTEREST)
                    view === imageTikTok -> legacyListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_TIKTOK)
                    view === imageThreads -> legacyListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_THREADS)
                }
            }
        }
    }

    //region Rendering and OoiDetailedAction handlers

    override fun render(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?
    ) {
        // Both checks short-circuit on a null user, so a null user skips the repository lookups
        // and goes on to renderDetailed, which then does nothing.
        val isBlocking =
            user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocker =
            user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user)

        // Hides the container without rebinding the icons, so their earlier state stays as it was
        // behind the hidden parent.
        if (isBlocking || isBlocker) {
            visibility = View.GONE
            return
        }
        // as? gives null instead of throwing if the User is not an OoiDetailed, which makes
        // renderDetailed a no-op and leaves visibility unchanged.
        renderDetailed(
            oa,
            glideRequests,
            formatter,
            user as? OoiDetailed
        )
    }

    /**
     * This and the empty handlers below ignore every other object type, so rendering one of them
     * leaves the view as it was, which is hidden if nothing was bound since init.
     */
    override fun handle(avalancheReport: AvalancheReport) {
    }

    override fun handle(basket: Basket) {
    }

    override fun handle(challenge: Challenge) {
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

    override fun handle(webcam: Webcam) {
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
    }

    /**
     * Binds the user's links; when this is entered through render, the blocking checks have
     * already passed.
     */
    override fun handle(user: User) {
        bindWebProfile(user.webProfile)
    }

    /**
     * Organizations get no blocking check in this view, so their links are bound whenever this
     * overload is called.
     */
    override fun handle(organization: Organization) {
        bindWebProfile(organization.webProfile)
    }

    //endregion
}
