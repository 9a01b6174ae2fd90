/*
 * Binds an OoiSnippet onto a ConstraintLayout card whose child views may or may not be present, so
 * every lookup is nullable and each use is guarded. bind first resets the views a recycled holder
 * may still show from an earlier snippet. It then fills the teaser, partner, open-state and price
 * views, and finally passes the snippet to applySnippet. The handle overloads add decorations for
 * basket, image and guide snippets on top of those defaults. The iconTarget field connects
 * handle(GuideSnippet) with bind, which cancels any icon load still pending from the previous
 * binding.
 */
package app.snippet.view

import android.text.TextUtils
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.verbose.views.PropertyView
import com.zendelix.showcase.framework.views.ChipView
import app.display.DimensionUtils
import app.duration.ResourceTextBuilder
import app.ui.fragments.ColorUtils
import app.ui.fragments.TextViewHelper
import app.units.format.FormatterFactory
import app.extensions.creditPrefixResId
import app.extensions.isClassifiedPoi
import app.extensions.openState
import app.extensions.priceInfo
import app.extensions.teaserText
class SnippetViewHolder @JvmOverloads constructor(contentView: ConstraintLayout, withTitle: Boolean = true, withCopyright: Boolean = false) :
    BaseSnippetCard(contentView) {
    private val container: ConstraintLayout
    /**
     * findViewById returns null when the inflated layout has no view with that id. This lets one
     * holder serve layouts that contain different subsets of these views.
     */
    private val imageView: ImageView?
    private val overlayImage: ImageView?
    private val categoryText: TextView?
    private val separatorText: TextView?
    private val regionText: TextView?
    private val teaserText: TextView?
    private val chipView: ChipView?
    private val showTitle: Boolean
    private val showCopyright: Boolean
    private val typeIndicator: ImageView?
    private val partnerContainer: LinearLayout?
    private val closedLabel: PropertyView?
    private val priceText: TextView?
    private var iconTarget: SimpleTarget<Drawable>? = null
    /**
     * The order matters here: base binding, then resets, then snippet-wide views, with
     * applySnippet last. Whatever applySnippet changes is therefore applied after these defaults.
     * For example, the title made visible here can still be hidden by a guide chip.
     */
    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, snippet: OoiSnippet) {
        super.bindSnippet(oax, glideRequests, formatter, snippet, false)
        setCategoryText(categoryText, separatorText, regionText, snippet)
        // This gray is the default image background, and handle(BasketSnippet) replaces it with
        // the basket's own color.
        imageView?.setBackgroundColor(ContextCompat.getColor(oax.context, R.color.oa_gray_background))
        // A recycled holder may still show the overlay, indicator or chip from a previous snippet; they
        // are reset here and only turned on again by the matching handle overload.
        overlayImage?.visibility = View.GONE
        typeIndicator?.visibility = View.GONE
        chipView?.visibility = View.GONE
        titleView.visibility = View.VISIBLE
        // The pending request is cleared before the reference is dropped; once it is nulled, it
        // could no longer be cancelled.
        iconTarget?.let { OAGlide.with(context).clear(it) }
        iconTarget = null
        val teaser = snippet.teaserText
        if (teaser != null) {
            teaserText?.visibility = View.VISIBLE
            teaserText?.text = teaser
        } else {
            teaserText?.visibility = View.GONE
        }
        partnerContainer?.visibility = if (snippet.isClassifiedPoi()) View.VISIBLE else View.GONE
        // Each of the three states shows a colored dot with its label. Any other value hides the
        // label.
        val openState = snippet.openState
        if (openState == OpenState.CLOSED) {
            closedLabel?.showGrayResourceWithDot(R.string.openedState_closed,
                    ContextCompat.getColor(context, R.color.oa_open_state_closed), true)
            closedLabel?.visibility = View.VISIBLE
        } else if (openState == OpenState.OPENED) {
            closedLabel?.showGrayResourceWithDot(R.string.openedState_opened,
                    ContextCompat.getColor(context, R.color.oa_open_state_opened), true)
            closedLabel?.visibility = View.VISIBLE
        } else if (openState == OpenState.PARTLY_OPENED) {
            closedLabel?.showGrayResourceWithDot(R.string.partly_open,
                    ContextCompat.getColor(context, R.color.oa_open_state_partly), true)
            closedLabel?.visibility = View.VISIBLE
        } else {
            closedLabel?.visibility = View.GONE
        }
        val priceInfo = snippet.priceInfo
        // This assignment runs even when the price is null, which wipes text left over from a
        // previous snippet.
        priceText?.text = priceInfo?.priceText
        // A visible price tag takes the place of the open-state label
        val priceText = priceInfo?.priceText
        // An empty price string counts as no price. For a price of "", the price tag is hidden and
        // the open-state label set above stays as it was.
        if (priceInfo != null && priceText != null && priceText.length > 0) {
            this.priceText?.visibility = View.VISIBLE
            closedLabel?.visibility = View.GONE
        } else {
            this.priceText?.visibility = View.GONE
        }
        applySnippet(snippet)
    }

    /**
     * Adds a bookmark overlay and tints the image background with the basket color parsed by
     * ColorUtils.
     */
    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)
        imageView?.setBackgroundColor(ColorUtils.parseColor(basketSnippet.backgroundColor))
        if (overlayImage != null) {
            overlayImage.setImageResource(R.drawable.ic_bookmark_white_48dp)
            overlayImage.visibility = View.VISIBLE
        }
    }

    /**
     * This method only ever turns the overlay on, for a YouTube id or valid audio. Hiding it
     * relies on the reset in bind.
     */
    override fun handle(snippet: ImageSnippet?) {
        if (overlayImage != null) {
            val ytid = snippet?.videoInfo?.youtubeId
            if (ytid == null) {
                val audioInfo = snippet?.audioInfo
                if (audioInfo != null && audioInfo.isValid) {
                    overlayImage.setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                    overlayImage.visibility = View.VISIBLE
                }
            } else {
                overlayImage.setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                overlayImage.visibility = View.VISIBLE
            }
        }
        // listOfNotNull drops the missing parts. Author "A", no license and source "S" give the
        // list [A, S], which the join below turns into "A S".
        val photoCredit = listOfNotNull(
                snippet?.meta?.author?.name,
                snippet?.meta?.license?.short, snippet?.meta?.source?.name
        )
        if (!photoCredit.isEmpty() && showCopyright) {
            val text = TextUtils.join(" ", photoCredit)
            // The credit overwrites the category text and is prefixed by a snippet-specific
            // resource. R.string.photo_credit is used only when the snippet is null.
            TextViewHelper.setTrimmedText(categoryText, ResourceTextBuilder.createWithResource(context,
                    if (snippet != null) snippet.creditPrefixResId() else R.string.photo_credit)
                    .withValue(text).text)
        }
        if (!showCopyright && !this.showTitle) {
            categoryText?.visibility = View.GONE
        } else {
            categoryText?.visibility = View.VISIBLE
        }
        if (this.showTitle) {
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }
        if (typeIndicator != null) {
            typeIndicator.visibility = View.VISIBLE
            val resId: Int
            // When both are set, audio takes precedence over video, and the image icon is used
            // when neither is present.
            resId = if (snippet?.audioInfo != null) {
                R.drawable.ic_headphones_white_16dp
            } else if (snippet?.videoInfo != null) {
                R.drawable.ic_video_white_16dp
            } else {
                R.drawable.ic_image_white_16dp
            }
            typeIndicator.setImageResource(resId)
            typeIndicator.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.oa_transparent_dark_gray_background))
            // Pin the indicator to the top start corner of the card
            val params = typeIndicator.layoutParams as LayoutParams
            // The constraints are changed only when the layout has an image. Unsetting bottom and
            // end keeps the indicator from being stretched or centered between opposite
            // constraints.
            if (imageView != null) {
                params.topToTop = container.id
                params.startToStart = container.id
                params.bottomToBottom = LayoutParams.UNSET
                params.endToEnd = LayoutParams.UNSET
            }
            typeIndicator.layoutParams = params
        }
        // Without a region, the category text stretches up to the end of the image
        if (regionText?.visibility == View.GONE) {
            // In ConstraintLayout, a width of 0 means match constraints, so the text fills the
            // space up to the image's end edge.
            val lp = categoryText?.layoutParams as? LayoutParams
            if (lp != null) {
                lp.endToEnd = R.id.image
                lp.width = 0
            }
        } else {
            // This restores wrap-content sizing, because a recycled holder may still carry the
            // stretched constraints from an earlier binding without a region.
            val lp = categoryText?.layoutParams as? LayoutParams
            if (lp != null) {
                lp.endToEnd = LayoutParams.UNSET
                lp.width = LayoutParams.WRAP_CONTENT
            }
        }
    }

    /**
     * The chip replaces the title only when both the chip view and a category icon exist;
     * otherwise the title stays visible.
     */
    override fun handle(guideSnippet: GuideSnippet) {
        super.handle(guideSnippet)
        val icon = guideSnippet.guideCategory?.icon
        if (chipView != null && icon != null) {
            chipView.visibility = View.VISIBLE
            titleView.visibility = View.GONE
            chipView.setColor(ColorUtils.parseColor(icon.color))
            chipView.setText(guideSnippet.title)
            // The icon loads asynchronously; if the holder is rebound before it arrives, the
            // pending request is cleared in bind.
            iconTarget = OAGlide.with(context).load(icon.url).into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // The icon is sized at 24dp, converted to pixels for the current display
                    // density.
                    chipView.setIconDrawable(resource, DimensionUtils.dpToPixelSize(context, 24f))
                }
            })
        }
    }

    /**
     * Each val is assigned exactly once here. A missing view id leaves its field null rather than
     * failing.
     */
    init {
        container = contentView
        imageView = container.findViewById(R.id.image)
        overlayImage = container.findViewById(R.id.image_overlay)
        categoryText = container.findViewById(R.id.text_category)
        separatorText = container.findViewById(R.id.text_separator)
        regionText = container.findViewById(R.id.text_region)
        teaserText = container.findViewById(R.id.text_teaser)
        chipView = container.findViewById(R.id.snippet_chip_view)
        typeIndicator = container.findViewById(R.id.image_type_indicator)
        partnerContainer = container.findViewById(R.id.top_partner_container)
        closedLabel = container.findViewById(R.id.text_closed_label)
        priceText = container.findViewById(R.id.text_price_tag)
        this.showTitle = withTitle
        this.showCopyright = withCopyright
    }
}
