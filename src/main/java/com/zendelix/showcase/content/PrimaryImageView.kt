/*
 * Shows an object's primary image, or a static map of the object when no image id is given,
 * together with an image-count badge, an optional overlay icon and a credit line. The constructors
 * inflate the layout through initView, which must run before any other method touches the lateinit
 * views. The view stays INVISIBLE until bindImagesWithOverlay or setPrimaryImage (with an id)
 * makes it visible. loadImage and bindImagesWithOverlay share the needsLoad flag: a load just
 * before a bind stops the bind from loading the same image again. The placeholder and error
 * drawables fall back to a default whenever their ids are 0.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.Pair
import androidx.core.content.ContextCompat
import app.duration.ResourceTextBuilder
import app.extensions.creditPrefixResId
import app.ui.fragments.TextViewHelper
import com.bumptech.glide.Priority
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.signature.ObjectKey
import transitions.ImageUrls
import androidx.core.view.ViewCompat
import java.util.Locale

/**
 * Implements SharedElementProvider so a screen transition can animate the image and the count
 * badge.
 */
open class PrimaryImageView : ConstraintLayout, ImageUrls.SharedElementProvider {

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    lateinit var image: ImageView
    private lateinit var iconOverlay: ImageView
    private lateinit var textImageCount: TextView
    lateinit var textAuthor: TextView

    private var needsLoad = false
    private var textImageCountVisible = false
    /**
     * The getter gets a different JVM name so it does not clash with the explicit getShowCopyright
     * function below.
     */
    @get:JvmName("isShowCopyright")
    protected var showCopyright = false
        private set

    private var placeHolderResId: Int = 0
    private var errorImageResId: Int = 0

    /**
     * Only views that currently have a transition name are returned, so the list can hold zero,
     * one or two pairs.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        return mutableListOf<Pair<View, String>>().apply {
            ViewCompat.getTransitionName(image)?.let { transitionName ->
                add(Pair(image, transitionName))
            }
            ViewCompat.getTransitionName(textImageCount)?.let { transitionName ->
                add(Pair(textImageCount, transitionName))
            }
        }
    }

    /**
     * Collects the author name, short licence name and source name in that order, skipping any
     * that are null. For example, an image with an author "A", no licence and a source "S" gives
     * ["A", "S"], and an image with no meta gives an empty list.
     */
    fun getCreditTexts(image: Image): MutableList<String> {
        val result = mutableListOf<String>()

        image.meta?.author?.name?.let {
            result.add(it)
        }

        image.meta?.license?.short?.let {
            result.add(it)
        }

        image.meta?.source?.name?.let {
            result.add(it)
        }

        return result
    }

    /**
     * An id of 0 means no error drawable was set; the placeholder, or its own default, is used
     * instead.
     */
    fun getErrorImageOrDefault(): Int =
        if (errorImageResId == 0) {
            placeHolderOrDefault
        } else {
            errorImageResId
        }

    fun initView(context: Context, attrs: AttributeSet?) {
        View.inflate(context, R.layout.view_primary_image, this)

        // The count badge and the credit line are both enabled by default; the setters below can
        // turn them off.
        textImageCountVisible = true
        showCopyright = true

        image = findViewById(R.id.primary_image_image)
        iconOverlay = findViewById(R.id.primary_image_icon_overlay)
        ViewLayoutUtils.matchImageHeight(image)

        textImageCount = findViewById(R.id.primary_image_text_image_count)
        textImageCount.visibility = View.GONE

        textAuthor = findViewById(R.id.primary_image_text_author)

        if (!isInEditMode) {
            visibility = View.INVISIBLE
        }

        // Ripple effect on top of the image
        val attrValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, attrValue, true)
        val rippleResId = attrValue.resourceId
        // The theme's selectable background is set as the image's foreground, so the touch ripple
        // draws over the picture.
        image.foreground = ContextCompat.getDrawable(context, rippleResId)

    }

    /**
     * The simple case: load the primary image, or a static map of the ooi if no image id is given.
     */
    fun loadImage(
        glideRequests: GlideRequests?,
        ooiId: String?,
        ooiType: OoiType?,
        changedByClientAt: String?,
        imageId: String?
    ) {
        // A null request manager skips the call entirely, and needsLoad is then left unchanged.
        glideRequests ?: return

        // Marks that a load was started, so the next bindImagesWithOverlay skips its own load
        // once.
        needsLoad = true

        var request = glideRequests
            .load(
                if (imageId != null) {
                    OAImage
                        .builder(imageId)
                        .max()
                        .build()
                } else {
                    // Currently, this is always a StaticMapImage that represents the ooi itself
                    StaticMapImage
                        .builder(ooiId)
                        .ooiType(ooiType)
                        .max()
                        .build()
                })
            .thumbnail(
                if (imageId != null) {
                    // A real image gets an icon-sized version as a quick thumbnail; a static map
                    // loads without a thumbnail.
                    val iconSizeUrl = OAImage.builder(imageId)
                        .icon()
                        .build()
                    glideRequests.load(iconSizeUrl)
                } else {
                    null
                }
            )
            .priority(Priority.LOW)
            .transition(DrawableTransitionOptions.withCrossFade())

        // Only the static map gets a signature from changedByClientAt. A new timestamp changes
        // Glide's cache key, so the map is fetched again after the object changes rather than
        // served from cache.
        if (changedByClientAt != null && imageId == null) {
            request = request.signature(
                ObjectKey(
                    changedByClientAt
                )
            )
        }

        request
            .placeholder(placeHolderOrDefault)
            .error(getErrorImageOrDefault())
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(image)
    }

    /**
     * The more complex case: the (new) data contains image details. Use it!
     */
    open fun bindImagesWithOverlay(
        glideRequests: GlideRequests?,
        ooiId: String?,
        ooiType: OoiType?,
        changedByClientAt: String?,
        primaryImageId: String?,
        logoImageId: String?,
        images: List<Image>?,
        overlayIconResId: Int
    ) {
        visibility = View.VISIBLE

        // The badge appears only for two or more images and only when enabled. For example, three
        // images show "3", and a single image hides the badge.
        if (images != null && images.isNotEmpty() && images.size > 1 && textImageCountVisible) {
            textImageCount.visibility = View.VISIBLE
            val text = String.format(Locale.getDefault(), "%d", images.size)
            textImageCount.text = text
        } else {
            textImageCount.visibility = View.GONE
        }

        // An id of 0 means no overlay; the overlay is hidden in that case, so one shown
        // earlier does not stay visible.
        if (overlayIconResId != 0) {
            iconOverlay.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    overlayIconResId, null
                )
            )
            iconOverlay.visibility = View.VISIBLE
        } else {
            iconOverlay.visibility = View.GONE
        }

        // Load image - if necessary
        if (!needsLoad) {
            // Loads only if no load was started since the last bind; resetting the flag afterwards
            // makes the next bind load again. For example, setPrimaryImage followed by bindImages
            // loads once, and a second bindImages loads again.
            loadImage(glideRequests, ooiId, ooiType, changedByClientAt, primaryImageId)
        }
        needsLoad = false // reset flag, trigger image load on next run
        val creditTexts = mutableListOf<String>()
        var creditPrefixResId = R.string.photo_credit
        if (primaryImageId != null && images != null && images.isNotEmpty()) {
            // Find the PRIMARY image
            images.firstOrNull {
                // The entry must both match the id and carry the IS_PRIMARY relation; a match on
                // the id alone is not used.
                it.id == primaryImageId && it.hasRelation(ImageSnippet.Relation.IS_PRIMARY)
            }?.let {
                creditTexts.addAll(getCreditTexts(it))
                // The primary image's own prefix replaces the default photo credit text; the
                // fallback to the first image below keeps the default prefix.
                creditPrefixResId = it.creditPrefixResId()
            }
        }

        // Copyright info
        if (showCopyright) {
            // Show the credit string for the primary image
            if (images != null && images.isNotEmpty()) {
                if (creditTexts.size == 0) { // No primary image?
                    // Show the credit string from the first image
                    creditTexts.addAll(getCreditTexts(images[0]))
                }

                // Credits are joined with ", ", so ["A", "S"] becomes "A, S" before it is inserted
                // into the prefix text.
                val creditString = TextUtils.join(", ", creditTexts)
                if (creditTexts.size != 0) {
                    val textBuilder = ResourceTextBuilder.createWithResource(context, creditPrefixResId)
                    val text = textBuilder.withValue(creditString).text
                    // Returns straight away once the text is shown; every other path ends by
                    // hiding the credit line.
                    if (TextViewHelper.setHtmlOrHide(textAuthor, text)) {
                        textAuthor.visibility = View.VISIBLE
                        return
                    }
                }

                // Hide the text (but keep the reserved space)
                textAuthor.visibility = View.INVISIBLE
            } else {
                // Hide the text (but keep the reserved space)
                textAuthor.visibility = View.INVISIBLE
            }
        } else {
            textAuthor.visibility = View.GONE
        }
    }

    /**
     * The more complex case: the (new) data contains image details. Use it!
     */
    fun bindImages(
        glideRequests: GlideRequests?,
        ooiId: String?,
        ooiType: OoiType?,
        changedByClientAt: String?,
        primaryImageId: String?,
        images: List<Image>?
    ) {
        // Same as bindImagesWithOverlay but with no logo and an overlay id of 0, which hides the
        // overlay icon.
        bindImagesWithOverlay(glideRequests, ooiId, ooiType, changedByClientAt, primaryImageId, null, images, 0)
    }

    /**
     * Unlike loadImage, nothing happens without an image id: there is no static-map fallback, and
     * the visibility is left as it is.
     */
    open fun setPrimaryImage(
        glideRequests: GlideRequests,
        ooiId: String?,
        ooiType: OoiType?,
        changedByClientAt: String?,
        primaryImageId: String?
    ) {
        // Load image
        if (primaryImageId != null) {
            visibility = View.VISIBLE

            loadImage(glideRequests, ooiId, ooiType, changedByClientAt, primaryImageId)
        }
    }

    /**
     * An id of 0 means no placeholder was set, and the default image snippet drawable is used.
     */
    val placeHolderOrDefault: Int get() =
        if (placeHolderResId == 0) {
            R.drawable.ic_image_snippet_fg_48dp
        } else {
            placeHolderResId
        }

    /**
     * Visibility changes at once, but the next bind can still set the credit line to INVISIBLE
     * when there is no credit text.
     */
    fun setShowCopyright(show: Boolean) {
        if (show) {
            textAuthor.visibility = View.VISIBLE
        } else {
            textAuthor.visibility = View.GONE
        }
        showCopyright = show
    }

    /**
     * Shows the badge at once even if no count has been set yet; the next bind works out the
     * visibility again from the image list.
     */
    fun setTextImageCountVisible(show: Boolean) {
        if (show) {
            textImageCount.visibility = View.VISIBLE
        } else {
            textImageCount.visibility = View.GONE
        }
        textImageCountVisible = show
    }

    fun getShowCopyright(): Boolean = showCopyright

    /**
     * Passing 0 restores the fallback to the placeholder.
     */
    fun setErrorImageResId(resId: Int) {
        errorImageResId = resId
    }

    fun setPlaceHolderResId(resId: Int) {
        placeHolderResId = resId
    }
}
