/*
 * Shows a set of images in a ViewPager where swiping changes which one is primary and updates the
 * credit text to match. bindImagesWithOverlay stores the Glide requests and the image list
 * (reversed for right-to-left layouts), chooses a start page from the saved position or the
 * primary image id, and installs a new ImagePagerAdapter. The adapter inflates one page per image;
 * a page shows a YouTube player when the image carries a YouTube id, and falls back to the plain
 * image if that fails. Each page selection calls updateCopyright and setPrimaryImage for that
 * image. SavedState keeps the pager position, and the next bind uses it.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import app.duration.ResourceTextBuilder
import app.ui.fragments.TextViewHelper
import app.extensions.creditPrefixResId

/**
 * This view is "smart" in the sense that it:
 * - updates an author text depending on what page is shown
 * - has a set of images where one of them is the primary at any time, changeable by swiping
 */
open class ViewPagerPrimaryImageView : PrimaryImageView {

    private lateinit var viewPager: ViewPager

    var glideRequests: GlideRequests? = null

    /** List of all images, in left-to-right order */
    private var images: List<Image>? = null
    /**
     * Page index on which the adapter binds the logo; it is only set from a start page that falls
     * inside the list.
     */
    private var currentIndex: Int = 0
    private var logoImage: Image? = null
    /**
     * Restored pager position; once set, it takes precedence over primaryImageId on every later
     * bind.
     */
    private var savedPosition: Int? = null
    /**
     * Read from a resource in initViewPager; when true the images are stored reversed so swiping
     * follows reading direction.
     */
    private var isRightToLeft = false

    var itemClickListener: ((Image) -> Unit)? = null

    companion object {

        /**
         * Returns the first image with the IS_BACKGROUND relation, or null when the list is null
         * or no image has it.
         */
        @JvmStatic
        fun findBackgroundImage(images: List<Image>?): Image? = images?.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND) }
    }

    inner class ImagePagerAdapter : PagerAdapter() {

        /**
         * These fields are overwritten on every instantiateItem call, so they point at the most
         * recently inflated page, not at every page.
         */
        private lateinit var imageView: ImageView
        private lateinit var logoView: ImageView
        private lateinit var logoCardView: CardView
        private lateinit var youtubePlayerView: YouTubePlayerView

        override fun getCount(): Int {
            return images?.size ?: 0
        }

        override fun isViewFromObject(view: View, someObject: Any): Boolean {
            // instantiateItem returns the inflated layout itself as the page key, so identity
            // comparison is enough.
            return view == someObject
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layout = LayoutInflater.from(context)?.inflate(R.layout.view_ooi_image_slider_page,
                container, false) as ViewGroup

            // View references
            imageView = layout.findViewById(R.id.ooi_image_slider_page_image)
            logoView = layout.findViewById(R.id.ooi_image_slider_page_logo)
            logoCardView = layout.findViewById(R.id.ooi_image_slider_page_logo_card_view)
            youtubePlayerView = layout.findViewById(R.id.youtube_player_view)
            // Local copies pin this page's views, because the fields may point at another page by
            // the time a player callback runs.
            val pageImageView = imageView
            val pagePlayerView = youtubePlayerView

            images?.get(position)?.let { image ->
                if (image.videoInfo?.youtubeId != null) {
                    youtubePlayerView.isVisible = true
                    imageView.isVisible = false
                    try {

                        // findFragment throws when the container is not inside a fragment; the
                        // catch below then shows the image instead of the video.
                        container.findFragment<Fragment>().lifecycle.run {
                            addObserver(youtubePlayerView)
                        }
                        youtubePlayerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                            override fun onReady(youTubePlayer: YouTubePlayer) {
                                image.videoInfo?.youtubeId?.let {
                                    // Cues rather than loads, so the video starts at 0 seconds
                                    // only when the user presses play.
                                    youTubePlayer.cueVideo(it, 0f)
                                }
                            }

                            override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
                                // Open image if video could not be loaded
                                imageView = pageImageView
                                youtubePlayerView = pagePlayerView
                                bindImage(image)
                            }
                        })
                        youtubePlayerView.setOnClickListener { onVideoClick(image, it) }
                    } catch (exception: Exception) {
                        bindImage(image)
                    }

                } else {
                    bindImage(image)

                    // Bind logo only on the initially selected page
                    if (position == currentIndex) {
                        logoImage?.let(this::bindLogo)
                    }
                }
            }
            container.addView(layout)
            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            container.removeView(someObject as View)
            // Release the YouTube player
            val player = (someObject as View).findViewById<YouTubePlayerView>(R.id.youtube_player_view)
            runCatching { container.findFragment<Fragment>().lifecycle.removeObserver(player) }
            player.release()
        }

        /** Loads the image into the page's image view */
        private fun bindImage(image: Image) {
            // Without Glide requests nothing is changed, so a video page keeps its player visible.
            val requests = glideRequests ?: return

            youtubePlayerView.isVisible = false
            imageView.isVisible = true

            // Bind image
            val requestBuilder = requests.load(OAImage.builder(image.id).max().build())
                .placeholder(placeHolderOrDefault)
                .error(getErrorImageOrDefault())

            requestBuilder.into(imageView)

            imageView.setOnClickListener { onImageClick(image, it) }
        }

        /** Loads the logo into the logo card */
        private fun bindLogo(logo: Image) {
            // The listener below hides the logo views captured here, so a failed load hides the
            // logo on the page it was started for.
            val requests = glideRequests ?: return
            val pageLogoView = logoView
            val pageLogoCardView = logoCardView
            logoCardView.isVisible = true

            // Bind logo
            val requestBuilder = requests.load(OAImage.builder(logo).mediumSquare().alpha(true).build())
                .priority(Priority.LOW)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        pageLogoView.isVisible = false
                        pageLogoCardView.isVisible = false
                        // Returning false lets Glide continue with its normal handling, which here
                        // applies the placeholder or the error state.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }
                })

            requestBuilder.into(logoView)
        }

        private fun onVideoClick(image: Image, view: View) {
            itemClickListener?.invoke(image)
        }

        private fun onImageClick(image: Image, view: View) {
            itemClickListener?.invoke(image)
        }
    }

    constructor(context: Context) : super(context) {
        initViewPager()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViewPager()
    }

    override fun bindImagesWithOverlay(
        glideRequests: GlideRequests?,
        ooiId: String?,
        ooiType: OoiType?,
        changedByClientAt: String?,
        primaryImageId: String?,
        logoImageId: String?,
        images: List<Image>?,
        @DrawableRes overlayIconResId: Int
    ) {
        this.glideRequests = glideRequests

        // A missing primary image hides the whole view and skips storing the images, so the pager
        // keeps its previous content.
        if (primaryImageId == null) {
            isVisible = false
            return
        }

        if (logoImageId != null) {
            logoImage = Image.builder().id(logoImageId).build()
        }

        images?.let {
            this.images = if (isRightToLeft) it.reversed() else it
            viewPager.adapter?.notifyDataSetChanged()
            viewPager.isVisible = true
            // indexOfFirst returns -1 when no id matches, and the range checks below then leave
            // currentIndex and the current page unchanged; for example ids [a, b, c] with primary
            // b give page 1, and reversed [c, b, a] also give 1.
            val pageIndex = savedPosition ?: this.images?.indexOfFirst { it.id == primaryImageId } ?: 0
            if (pageIndex in it.indices) {
                currentIndex = pageIndex
            }
            // A new adapter is set on every bind, so all pages are inflated again for the new
            // list.
            viewPager.adapter = ImagePagerAdapter()
            if (pageIndex in it.indices) {
                viewPager.currentItem = pageIndex
            }
        }
        // The logo id is passed on as null; the logo is shown through bindLogo on the selected
        // page instead.
        super.bindImagesWithOverlay(glideRequests, ooiId, ooiType, changedByClientAt, primaryImageId, null, images, overlayIconResId)
    }

    override fun setPrimaryImage(
        glideRequests: GlideRequests,
        ooiId: String?,
        ooiType: OoiType?,
        lastModified: String?,
        primaryImageId: String?
    ) {
        this.glideRequests = glideRequests
        // Same rule as in bindImagesWithOverlay: no primary image id hides the view before the
        // base class is asked to load anything.
        if (primaryImageId == null) {
            isVisible = false
            return
        }
        super.setPrimaryImage(glideRequests, ooiId, ooiType, lastModified, primaryImageId)
    }

    /**
     * When showCopyright is false, the text view is left as it is.
     */
    fun updateCopyright(image: Image, textView: TextView?) {
        val texts = getCreditTexts(image)
        if (showCopyright) {
            val creditsText = TextUtils.join(", ", texts)
            // INVISIBLE rather than GONE keeps the text's space in the layout; with no credit
            // texts the HTML is never set because the && stops first.
            textView?.let { tv ->
                tv.visibility =
                    if (texts.isNotEmpty() &&
                        TextViewHelper.setHtmlWithGetter(tv, ResourceTextBuilder.createWithResource(context, image.creditPrefixResId()).withValue(creditsText).text)
                    ) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    fun initViewPager() {
        // Must run before the first bind, since the right-to-left flag and the pager reference are
        // both used there.
        isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)
        viewPager = findViewById(R.id.primary_image_slider_view_pager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Each page selection refreshes the credit line and makes the selected image
                // primary, passing its id both as object id and as primary image id.
                images?.get(position)?.let { image ->
                    updateCopyright(image, textAuthor)
                    glideRequests?.let { setPrimaryImage(it, image.id, image.type, image.meta?.timestamp?.lastModifiedAt, image.id) }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // Clicks on the view as a whole report the image on the current page, like clicks on the
        // page content do.
        setOnClickListener { clickedView -> handleClick(clickedView) }
    }

    // Persists the position of the current page
    override fun onRestoreInstanceState(state: Parcelable) {
        // The restored position is not applied to the pager here; bindImagesWithOverlay reads it
        // when it picks the start page.
        val savedState = state as SavedState
        super.onRestoreInstanceState(savedState.superState)
        savedPosition = savedState.savedPosition
    }

    override fun onSaveInstanceState(): Parcelable? {
        // When the base class returns no state, null is returned and no position is saved.
        return super.onSaveInstanceState()?.let { parcelable ->
            SavedState(parcelable).also { savedState ->
                savedState.savedPosition = viewPager.currentItem
            }
        }
    }

    /** Passes the currently shown image to the item click listener */
    private fun handleClick(clickedView: View) {
        images?.also {
            // getOrNull gives null for an empty list or an out-of-range page, so the listener is
            // then not called.
            val image = it.getOrNull(viewPager.currentItem)
            image?.let { itemClickListener?.invoke(it) }
        }
    }

    // Keeps the current page position in the saved instance state
    class SavedState : BaseSavedState {
        /**
         * Pager page index; defaults to 0 when no state was written.
         */
        var savedPosition: Int = 0

        constructor(superState: Parcelable) : super(superState)

        private constructor(parcel: Parcel) : super(parcel) {
            // Read after the base state and in the same order writeToParcel writes it, so the two
            // must change together.
            savedPosition = parcel.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(savedPosition)
        }

        companion object {
            /**
             * Android finds the creator through this static CREATOR field when it restores the
             * state from a parcel.
             */
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
