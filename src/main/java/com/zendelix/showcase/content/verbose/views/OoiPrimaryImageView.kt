/*
 * Fills the image header of a detail page with a swipeable image pager for any object type. bind
 * stores the Glide requests and then passes this view, as its OoiDetailedAction, to ooi.apply; the
 * handle overloads below implement that interface. Most types go through showPrimaryImage, which
 * chooses a primary image, binds the pager with an optional overlay icon and reports gallery
 * clicks to the listener. Organizations, images, users, team activities and accessibility reports
 * are handled separately. Webcams also get an embedded WebView whose clients handle fullscreen
 * video and send other links out to external apps.
 */
package com.zendelix.showcase.content.verbose.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.action2.DetailCallback
import app.action2.OoiAction
import app.action2.OoiIdExtractor
import app.avalanche.ui.OoiDetailedView
import androidx.core.content.ContextCompat
import app.gallery.ImageTransforms
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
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
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import app.extensions.activity
import app.extensions.findLogoImage

class OoiPrimaryImageView : ViewPagerPrimaryImageView, OoiDetailedView, HeaderView, OoiDetailedAction {

    private var listener: DetailCallback? = null
    private var ooiId: String? = null
    private var changedByClientAt: String? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Gallery clicks reach this listener only after it has been set; before that, the companion
     * helpers do nothing.
     */
    override fun setListener(listener: DetailCallback) {
        this.listener = listener
    }

    override fun bindImage(
        glideRequests: GlideRequests,
        ooiId: String,
        ooiType: OoiType,
        changedByClientAt: String?,
        primaryImageId: String?,
        point: ApiLocation?
    ) {
        this.ooiId = ooiId
        this.changedByClientAt = changedByClientAt
        // Users get no image here, and organizations wait for handle(Organization). Every other
        // type loads its primary image right away from the ids it is given.
        when {
            ooiType == OoiType.USER -> {
            }
            ooiType == OoiType.ORGANIZATION -> {
                // now set with updated image in bind(OAX, GlideRequests, FormatterFactory, OoiDetailed)
            }
            else -> {

                setPrimaryImage(glideRequests, ooiId, ooiType, changedByClientAt, primaryImageId)
            }
        }
    }

    /**
     * A joint trip has no header image: the view gives its space back.
     */
    override fun handle(teamActivity: TeamActivity) {
        visibility = GONE
    }

    /**
     * The primary image id falls back to the first gallery image. For example, with no
     * primaryImage and images [a, b], image a is used. The click handler is set only when the
     * gallery action is available for this object.
     */
    private fun showPrimaryImage(ooi: OoiDetailed, overlayIconResId: Int = 0) {
        val primaryImageId = ooi.primaryImage?.id ?: ooi.images.firstOrNull()?.id
        val changedByClientAt = ooi.meta?.timestamp?.changedByClientAt
        if (ooi.primaryImage != null && ooi.images.isEmpty()) {
            // avoid calling bindImagesWithOverlay() when we have a PI but no images to swipe
            visibility = GONE
            return
        }
        bindImagesWithOverlay(
            glideRequests,
            ooi.id,
            ooi.type,
            changedByClientAt,
            primaryImageId,
            ooi.findLogoImage()?.id,
            OoiIdExtractor.getGalleryImages(ooi),
            overlayIconResId
        )

        if (OoiAction.OPEN_GALLERY.isAvailable(context, ooi)) {
            itemClickListener = { openGalleryFromImageClick(this@OoiPrimaryImageView, it) }
        }
    }

    override fun bind(oa: OAX, requests: GlideRequests, formatterFactory: FormatterFactory, ooi: OoiDetailed) {
        // The Glide requests are stored before dispatch, because every handler reads
        // glideRequests.
        this.glideRequests = requests

        ooi.apply(this)
    }

    override fun handle(user: User) {
    }

    override fun handle(tour: Tour) {
        // Tours carrying the premium label pass a badge drawable as the overlay, and all other
        // types pass 0.
        showPrimaryImage(tour, if (tour.hasLabel(Label.PREMIUM)) R.drawable.ic_premium_badge_white_trans_200 else 0)
    }

    override fun handle(track: Track) {
        showPrimaryImage(track)
    }

    override fun handle(poi: Poi) {
        showPrimaryImage(poi)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun handle(webcam: Webcam) {
        showPrimaryImage(webcam)

        val embedUrl = webcam.embedUrl
        // The embed URL doubles as the view tag, so binding the same webcam again finds the
        // existing WebView and does not add a second one.
        if (embedUrl != null && findViewWithTag<View?>(embedUrl) == null) {
            val webview = WebView(context)
            webview.tag = embedUrl
            webview.settings.javaScriptEnabled = true
            // The WebView stays transparent until EmbedWebViewClient.onPageFinished sets the alpha
            // to 1, so a half-loaded page is never shown over the image.
            webview.alpha = 0.0f
            webview.webViewClient = EmbedWebViewClient(webview)
            webview.webChromeClient = EmbedWebChromeClient(webview)
            val frameSize = ImageTransforms.getPortraitSize(context)
            // The height is the second value from the portrait size, while the width fills the
            // parent.
            addView(webview, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, frameSize[1]))

            webview.loadUrl(embedUrl)
        }
    }

    override fun handle(gastronomy: Gastronomy) {
        showPrimaryImage(gastronomy)
    }

    override fun handle(region: Region) {
        showPrimaryImage(region)
    }

    override fun handle(avalancheReport: AvalancheReport) {
        showPrimaryImage(avalancheReport)
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        visibility = GONE
    }

    override fun handle(comment: Comment) {
        showPrimaryImage(comment)
    }

    override fun handle(condition: Condition) {
        showPrimaryImage(condition)
    }

    override fun handle(event: Event) {
        showPrimaryImage(event)
    }

    override fun handle(lodging: Lodging) {
        showPrimaryImage(lodging)
    }

    override fun handle(offer: Offer) {
        showPrimaryImage(offer)
    }

    override fun handle(story: Story) {
        showPrimaryImage(story)
    }

    override fun handle(skiResort: SkiResort) {
        showPrimaryImage(skiResort)
    }

    override fun handle(literature: Literature) {
        showPrimaryImage(literature)
    }

    override fun handle(basket: Basket) {
        showPrimaryImage(basket)
    }

    override fun handle(hut: Hut) {
        showPrimaryImage(hut)
    }

    override fun handle(guide: Guide) {
        showPrimaryImage(guide)
    }

    override fun handle(customPage: CustomPage) {
        showPrimaryImage(customPage)
    }

    override fun handle(landingPage: LandingPage) {
        showPrimaryImage(landingPage)
    }

    override fun handle(knowledgePage: KnowledgePage) {
        showPrimaryImage(knowledgePage)
    }

    override fun handle(organization: Organization) {
        // Organizations use the image marked with the IS_PRIMARY relation, not the first image. If
        // none is marked, a null id is passed.
        val primaryImage = organization.images?.firstOrNull { it.hasRelation(com.zendelix.sdk.objects.ooi.snippet.ImageSnippet.Relation.IS_PRIMARY) }
        setErrorImageResId(R.drawable.user_profile_background_default)
        // The id, type and timestamp are passed as null, so the pager works only from the image
        // list. setErrorImageResId runs first, so the default profile background shows when
        // loading fails.
        bindImagesWithOverlay(
            glideRequests,
            null,
            null,
            null,
            primaryImage?.id,
            null,
            organization.images,
            0
        )
        if (OoiAction.OPEN_GALLERY.isAvailable(context, organization)) {
            // For organizations the whole view handles the click, while the other types use the
            // per-item itemClickListener.
            setOnClickListener { openGalleryFromView(this@OoiPrimaryImageView, it) }
        }
    }

    override fun handle(facility: Facility) {
        showPrimaryImage(facility)
    }

    override fun handle(task: Task) {
        showPrimaryImage(task)
    }

    override fun handle(image: Image) {
        val changedByClientAt = image.meta?.timestamp?.changedByClientAt
        // An Image object is its own primary image, so its id is passed both as the object id and
        // as the primary id.
        bindImagesWithOverlay(
            glideRequests,
            image.id,
            image.type,
            changedByClientAt,
            image.id,
            image.findLogoImage()?.id,
            OoiIdExtractor.getGalleryImages(image),
            0
        )
        if (OoiAction.OPEN_GALLERY.isAvailable(context, image)) {
            itemClickListener = { openGalleryFromImage(this@OoiPrimaryImageView, it) }
        }
    }

    override fun handle(document: Document) {
        showPrimaryImage(document)
    }

    override fun handle(challenge: Challenge) {
        showPrimaryImage(challenge)
    }

    override fun handle(socialGroup: SocialGroup) {
        showPrimaryImage(socialGroup)
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        showPrimaryImage(crossCountrySkiRun)
    }

    override fun handle(mountainLift: MountainLift) {
        showPrimaryImage(mountainLift)
    }

    override fun handle(skiRun: SkiRun) {
        showPrimaryImage(skiRun)
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        showPrimaryImage(sledgingTrack)
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        showPrimaryImage(snowShoeingTrack)
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        showPrimaryImage(winterHikingTrack)
    }

    override fun handle(product: Product) {
        showPrimaryImage(product)
    }
    
    companion object {

        /**
         * All three helpers ignore the clicked view or image and only report OPEN_GALLERY. They do
         * nothing when no listener is set.
         */
        private fun openGalleryFromView(view: OoiPrimaryImageView, clicked: View) {
            view.listener?.onResult(OoiAction.OPEN_GALLERY)
        }

        private fun openGalleryFromImage(view: OoiPrimaryImageView, image: Image) {
            view.listener?.onResult(OoiAction.OPEN_GALLERY)
        }

        private fun openGalleryFromImageClick(view: OoiPrimaryImageView, image: Image) {
            view.listener?.onResult(OoiAction.OPEN_GALLERY)
        }
    }

    /**
     * Shows a WebView's fullscreen content, such as video, by adding it over the activity's decor
     * view. It restores the system UI flags when that content closes.
     */
    private class EmbedWebChromeClient(private val webView: WebView) : WebChromeClient() {

        private var customView: View? = null
        private var customViewCallback: CustomViewCallback? = null

        private var savedSystemUiVisibility = 0

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // A second show request while content is already displayed closes the current content
            // instead of replacing it.
            if (customView != null) {
                // view is already created
                onHideCustomView()
                return
            }

            customView = view
            // The current system UI flags are saved here so that onHideCustomView can restore them
            // exactly.
            savedSystemUiVisibility = (webView.activity()?.window?.decorView as FrameLayout).systemUiVisibility
            customViewCallback = callback
            (webView.activity()?.window?.decorView as FrameLayout).addView(customView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

        override fun onHideCustomView() {
            (webView.activity()?.window?.decorView as FrameLayout).removeView(customView)
            customView = null
            (webView.activity()?.window?.decorView as FrameLayout).systemUiVisibility = savedSystemUiVisibility
            // Telling the callback that the view is hidden lets the WebView take back its content.
            // Clearing the callback afterwards stops it from being notified twice.
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
        }
    }

    /**
     * Keeps webcam player pages inside the embedded WebView and sends other links to an external
     * app when one can handle them. It also reveals the WebView once a page has loaded.
     */
    private class EmbedWebViewClient(private val webView: WebView) : WebViewClient() {

        private fun handleUri(uri: Uri?): Boolean {
            // Returning false lets the WebView load the URL itself. This happens for a null URI,
            // for player URLs matching the pattern, and for links with no matching app.
            if (uri == null) return false

            val uriStr = uri.toString()

            val pattern = Regex("https://webcams.windy.com/webcams/public/embed/player/[0-9]*/.*")
            if (pattern.matches(uriStr)) {
                return false
            } else {
                val intent: Intent = IntentFactory.createIfResolvable(webView.context, uri) ?: return false
                // Returning true after starting the activity stops the WebView from loading the
                // link too.
                ContextCompat.startActivity(webView.context, intent, null)
                return true
            }
        }

        /**
         * This is the request-based overload for newer platforms. The deprecated string overload
         * below gives older platforms the same routing.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return handleUri(request?.url)
        }

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUri(if (url != null) Uri.parse(url) else null)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            webView.alpha = 1.0f
        }
    }
}
