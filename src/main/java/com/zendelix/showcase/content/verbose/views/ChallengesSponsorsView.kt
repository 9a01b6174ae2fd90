/*
 * Lists the sponsors of a challenge. A single sponsor gets a titled block with a large image, a
 * teaser and a tappable name row between dividers; several sponsors get a title over a horizontal
 * strip of their images. bind resets the view and hands the challenge to addSponsors, which picks
 * the layout and calls the title, image, teaser and row builders, and every tap routes through
 * openOrganization to the DetailCallback. Each sponsor image registers its view and transition
 * name in transitionPairs, which getSharedElements returns for shared element transitions; each
 * bind rebuilds that list.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.util.Pair
import app.action2.DetailCallback
import app.action2.OoiAction
import app.avalanche.ui.OoiDetailedView
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.units.format.FormatterFactory
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequest
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import transitions.ImageUrls
import androidx.core.view.ViewCompat

internal class ChallengesSponsorsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
        OoiDetailedView, ImageUrls.SharedElementProvider {

    private var listener: DetailCallback? = null
    private var glideRequests: GlideRequests? = null
    /**
     * Set by addSponsors and read by openOrganization. It stays null until a challenge with at
     * least one sponsor has been bound, and until then taps do nothing.
     */
    private var challenge: Challenge? = null
    /**
     * Views and transition names of the sponsor images currently shown; bind clears it together
     * with the child views so it never names a removed image.
     */
    private val transitionPairs = mutableListOf<Pair<View, String>>()

    // ---------------------------------------------------------------------------------------------

    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        // Pairs are deduplicated by transition name, keeping the first; if two images receive the
        // same name, only the first view is returned.
        return transitionPairs.distinctBy { it.second }
    }

    // ---------------------------------------------------------------------------------------------

    override fun setListener(listener: DetailCallback?) {
        this.listener = listener
    }

    // ---------------------------------------------------------------------------------------------
    private fun createSponsorImage(sponsor: OrganizationSnippet, setBackground: Boolean, addPadding: Boolean): ImageView {
        val imageView = ImageView(context)
        // Background?
        if (setBackground) {
            imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.oa_gray_f3))
        }
        // Vertical padding?
        if (addPadding) {
            imageView.setPadding(0, DimensionUtils.dpToPixelSize(imageView.context, 20f), 0,
                    DimensionUtils.dpToPixelSize(imageView.context, 20f))
        }
        // Callers reach this only after checking primaryImage?.id, so the id read here is present.
        // The name is set before the pair below is built, because the pair reads it back from the
        // view.
        ViewCompat.setTransitionName(imageView, ImageUrls.transitionName(null, sponsor.primaryImage.id))
        // Because of the safe calls, a null glideRequests (bind not yet run) skips loading, but
        // the image view is still returned and registered.
        glideRequests?.load(
                OAImage.builder(sponsor.primaryImage.id)
                        .alpha(true)
                        .smallSquare()
                        .build()
        )
                ?.priority(Priority.LOW)
                ?.format(DecodeFormat.PREFER_ARGB_8888)
                ?.transition(DrawableTransitionOptions.withCrossFade())
                ?.into(imageView)

        imageView.setOnClickListener { onSponsorImageClicked(imageView) }

        val pair = Pair<View, String>(imageView, ViewCompat.getTransitionName(imageView))
        // Pair equality compares both the view and the name, so the same image view is never
        // listed twice; distinct views sharing a name are filtered later in getSharedElements.
        if (!transitionPairs.contains(pair)) {
            transitionPairs.add(pair)
        }

        return imageView
    }
    // ---------------------------------------------------------------------------------------------
    private fun onSponsorImageClicked(imageView: ImageView) {
        openOrganization()
    }

    private fun onSponsorRowClicked(view: View) {
        openOrganization()
    }

    private fun onSponsorTeaserClicked(view: View) {
        openOrganization()
    }
    // ---------------------------------------------------------------------------------------------
    private fun addSponsorRow(sponsor: OrganizationSnippet, horizontalPadding: Int, verticalPadding: Int) {
        val wrapperLayout = LinearLayout(context)
        wrapperLayout.orientation = HORIZONTAL
        val typedValue = TypedValue()
        // Resolves the theme's selectableItemBackground attribute to a drawable resource so the
        // row shows the standard touch feedback; passing true follows references down to the final
        // resource.
        wrapperLayout.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        wrapperLayout.setBackgroundResource(typedValue.resourceId)
        wrapperLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        // The sponsor image in the row is a square with this dimension on each side, centered
        // vertically.
        val wrapperSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

        if (sponsor.primaryImage?.id != null) {
            val sponsorImageView = createSponsorImage(sponsor, false, false)
            val sponsorImageParams = LinearLayout.LayoutParams(wrapperSize, wrapperSize)
            sponsorImageParams.gravity = Gravity.CENTER_VERTICAL
            wrapperLayout.addView(sponsorImageView, sponsorImageParams)
        }

        val nameTextView = TextView(context)
        nameTextView.text = sponsor.title
        nameTextView.textSize = 16f
        var llParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        llParams.gravity = Gravity.CENTER_VERTICAL
        llParams.marginStart = DimensionUtils.dpToPixelSize(nameTextView.context, 4f)
        wrapperLayout.addView(nameTextView, llParams)

        // The row gets a fixed height computed from 60f, whatever the length of the name.
        val nameViewHeight = DimensionUtils.dpToPixelSize(context, 60f)

        addView(wrapperLayout,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, nameViewHeight))

        setOnClickListener { onSponsorRowClicked(it) }
    }
    // ---------------------------------------------------------------------------------------------

    private fun addSponsorTeaser(sponsor: OrganizationSnippet, horizontalPadding: Int, verticalPadding: Int) {
        val teaserTextView = TextView(context)
        teaserTextView.text = sponsor.teaserText
        teaserTextView.textSize = 16f
        teaserTextView.maxLines = 2
        teaserTextView.ellipsize = TextUtils.TruncateAt.END
        teaserTextView.setBackgroundColor(ContextCompat.getColor(teaserTextView.context, R.color.oa_gray_f3))
        // Top padding is zero so the teaser continues the gray block of the image above it; only
        // the bottom gets the padding computed from 20f.
        teaserTextView.setPadding(horizontalPadding, 0, horizontalPadding, DimensionUtils.dpToPixelSize(teaserTextView.context, 20f))

        teaserTextView.setOnClickListener { onSponsorTeaserClicked(teaserTextView) }

        addView(teaserTextView, LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // ---------------------------------------------------------------------------------------------
    private fun addSectionTitle(text: String, horizontalPadding: Int, verticalPadding: Int) {
        val sectionTitle = TextView(context)
        sectionTitle.text = text
        sectionTitle.textSize = 14f
        sectionTitle.setTextColor(ContextCompat.getColor(sectionTitle.context, R.color.oa_gray_6f))
        sectionTitle.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        addView(sectionTitle, LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    // ---------------------------------------------------------------------------------------------
    private fun openOrganization() {
        // Copying the mutable property into a local lets the compiler smart-cast it to non-null
        // for isAvailable.
        val challenge = challenge
        if (listener != null && challenge != null &&
                OoiAction.OPEN_ORGANIZATION.isAvailable(context, challenge)) {
            listener?.onResult(OoiAction.OPEN_ORGANIZATION)
        }
    }

    // ---------------------------------------------------------------------------------------------
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        if (detailed.type == OoiType.CHALLENGE && detailed is Challenge) {
            this.glideRequests = glideRequests
            // Old children and transition pairs are dropped before rebuilding, so rebinding
            // neither duplicates sponsors nor keeps stale shared elements.
            removeAllViews()
            transitionPairs.clear()
            addSponsors(detailed)
        }
    }

    private fun addSponsors(challenge: Challenge) {
        // With no sponsors nothing is added and visibility is not changed, so after bind the view
        // has no children.
        if (!challenge.sponsoredBy.isNullOrEmpty()) {
            this.challenge = challenge

            val padding = DimensionUtils.dpToPixelSize(context, 16f)
            val smallPadding = DimensionUtils.dpToPixelSize(context, 6f)

            orientation = VERTICAL
            visibility = View.VISIBLE

            // Exactly one sponsor takes the detailed layout; two or more take the image strip. The
            // !! below holds because the size is 1.
            if (challenge.sponsoredBy?.size == 1) {
                // Single sponsor
                val sponsor = challenge.sponsoredBy?.get(0)!!
                addSectionTitle(resources.getString(R.string.sponser_coopWithOurPartner), padding, smallPadding)

                // The large image and the teaser are each optional; the two dividers and the name
                // row are always added.
                if (sponsor.primaryImage?.id != null) {
                    addView(createSponsorImage(sponsor, true, true),
                            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                }

                if (sponsor.teaserText != null) {
                    addSponsorTeaser(sponsor, padding, smallPadding)
                }

                // Passing false for both flags removes the divider's vertical and horizontal
                // margins.
                addView(DividerView(context, false, false), LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                addSponsorRow(sponsor, padding, smallPadding)

                addView(DividerView(context, false, false), LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            } else {
                // Multiple sponsors
                addSectionTitle(resources.getString(R.string.challenges_sponsoredby_multiple), padding, smallPadding)

                val sponsorsContainer = LinearLayout(context)
                sponsorsContainer.orientation = HORIZONTAL
                sponsorsContainer.setBackgroundColor(ContextCompat.getColor(sponsorsContainer.context,
                        R.color.oa_gray_f3))
                sponsorsContainer.setPadding(0, padding, 0, padding)

                // Sponsors without a primary image id are skipped; for example, three sponsors
                // with one lacking an image give a strip of two images.
                for (sponsor in challenge.sponsoredBy!!) {
                    if (sponsor.primaryImage?.id != null) {
                        sponsorsContainer.addView(createSponsorImage(sponsor, true, true),
                                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                    }
                }
                addView(sponsorsContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
        }
    }
}
