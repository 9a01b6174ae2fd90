/*
 * Fills a basket card from a BasketSnippet. The init block looks up every view once, and handle
 * then writes each view from the snippet: an overlay icon chosen by basket id, entry count,
 * last-modified date, author, a star chip with its follower count, and a gallery that pages
 * through the basket's items three at a time. onUpdate is the only place the action listener is
 * stored. Star, unstar and gallery-item taps go to that listener as BasketAction values and do
 * nothing before it is set. Each gallery page shows a busy state while its snippets load
 * asynchronously, then replaces it with the loaded snippet views.
 */
package app.snippet.view

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import app.display.DimensionUtils
import app.duration.DateTimeText
import app.duration.ResourceTextBuilder
import app.gallery2.BasketAction
import app.gallery2.SnippetActionListener
import app.ui.fragments.ColorUtils
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.HeightWrapViewPager
import com.zendelix.showcase.framework.views.LoadingStateView

class BasketSnippetHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {
    /**
     * Every view is nullable because the layout may lack its id, and handle reaches each one
     * through a safe call, so a missing view only skips its part of the binding.
     */
    @JvmField
    val image: ImageView?

    @JvmField
    val imageOverlay: ImageView?

    @JvmField
    val categoryImage: ImageView?

    @JvmField
    val regionText: TextView?

    @JvmField
    val categoryText: TextView?

    @JvmField
    val separatorText: TextView?

    @JvmField
    val entriesText: TextView?

    @JvmField
    val lastUpdatedText: TextView?

    @JvmField
    val authorText: TextView?

    @JvmField
    val starredCountChip: Chip?

    @JvmField
    val teaserText: TextView?

    @JvmField
    var galleryContainer: HeightWrapViewPager?

    @JvmField
    var tabDots: TabLayout?
    private var listener: SnippetActionListener? = null
    /**
     * Answers false for every snippet it is given, whatever its content.
     */
    override fun hasCommunityRating(snippet: OoiSnippet): Boolean {
        return false
    }

    /**
     * Runs the base binding first. handle can run again on the same views, so each optional line
     * below sets its visibility in both branches rather than relying on the layout's default.
     */
    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // Region
        regionText?.visibility = View.GONE

        // Separator
        separatorText?.visibility = View.GONE

        // Category
        categoryText?.visibility = View.GONE

        // Background color
        image?.setBackgroundColor(ColorUtils.toColorInt(basketSnippet.getBackgroundColor()))

        // Overlay
        imageOverlay?.visibility = View.VISIBLE
        // The snippet id is compared with the local id of each built-in basket in turn. DEFAULT
        // and any id that matches none of them both get the bookmark icon, so a user-made basket
        // looks like the default one.
        if (BasketId.MY_MAP.localId == basketSnippet.getId()) {
            imageOverlay?.setImageResource(R.drawable.ic_my_map_white_48dp)
        } else if (BasketId.DONE.localId == basketSnippet.getId()) {
            imageOverlay?.setImageResource(R.drawable.ic_checkmark_white_48dp)
        } else if (BasketId.PLANNED.localId == basketSnippet.getId()) {
            imageOverlay?.setImageResource(R.drawable.ic_eye_white_48dp)
        } else if (BasketId.DEFAULT.localId == basketSnippet.getId()) {
            imageOverlay?.setImageResource(R.drawable.ic_bookmark_white_48dp)
        } else {
            imageOverlay?.setImageResource(R.drawable.ic_bookmark_white_48dp)
        }

        // Footer

        // Entries
        entriesText?.setText(
            ResourceTextBuilder.createWithQuantity(
                context,
                R.plurals.entry_quantity,
                basketSnippet.getItems().size
            ).getText()
        )

        // Category image
        categoryImage?.setVisibility(View.GONE)

        // Last updated date
        val lastModifiedAt = basketSnippet.getMeta()?.getTimestamp()?.getLastModifiedAt()
        // The timestamp goes through dateFormatter and is shown as a numeric date with the year,
        // inside the snippet_updated string. With no meta, timestamp or value the line is hidden.
        if (lastModifiedAt != null) {
            lastUpdatedText?.setVisibility(View.VISIBLE)
            lastUpdatedText?.setText(
                ResourceTextBuilder.createWithResource(context, R.string.snippet_updated)
                    .withValue(
                        dateFormatter.parseDate(lastModifiedAt).formatWithFlags(
                            DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
                        )
                    ).getText()
            )
        } else {
            lastUpdatedText?.setVisibility(View.GONE)
        }

        // Author
        var author: String? = null
        // The author comes from the meta source when its id is not "1011" and its name is
        // non-blank, and only that case sets verified. Otherwise the meta author's name is used,
        // which may still be null. For example, a source with id "1011" and a name falls through
        // to the author name, unverified.
        var sourceId: String? = null
        var sourceName: String? = null
        var verified = false
        if (basketSnippet.getMeta() != null && basketSnippet.getMeta().getSource() != null) {
            sourceId = basketSnippet.getMeta().getSource().getId()
            sourceName = basketSnippet.getMeta().getSource().getName()
        }
        if ("1011" != sourceId && sourceName != null && !sourceName.isBlank()) {
            author = sourceName
            verified = true
        } else if (basketSnippet.getMeta() != null) {
            author = basketSnippet.getMeta().getAuthor()?.getName()
        }
        // A null author hides the line. When shown, the author gets the verified icon at the end
        // only when the source name supplied it.
        if (author != null) {
            authorText?.setVisibility(View.VISIBLE)
            authorText?.setText(
                ResourceTextBuilder.createWithResource(context, R.string.by_publisher)
                    .withValue(author).getText()
            )
            // Four dp of padding separates the text from the verified icon. Passing 0 for the end
            // drawable clears any icon left from an earlier binding with a verified author.
            authorText?.setCompoundDrawablePadding(DimensionUtils.dpToPixelSize(context, 4f))
            authorText?.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                if (verified) R.drawable.ic_verified else 0,
                0
            )
        } else {
            authorText?.setVisibility(View.GONE)
        }

        // Community rating
        val repositoryManager = RepositoryManager.instance(context)
        // The chip is hidden for any id that BasketId.asBasketId recognizes as a built-in basket,
        // and for content the repository reports as owned by the user.
        if (BasketId.asBasketId(basketSnippet.getId()) != null || repositoryManager.utils()
                .isOwnedContent(basketSnippet)
        ) {
            starredCountChip?.setVisibility(View.GONE)
        } else {
            starredCountChip?.setVisibility(View.VISIBLE)
            // Without community info the count starts from 0.
            val followCount =
                if (basketSnippet.getCommunityInfo() != null) basketSnippet.getCommunityInfo()
                    .getStarredCount() else 0

            // Follower count
            starredCountChip?.setText(formatNumber(followCount))
            starredCountChip?.setContentDescription(
                ResourceTextBuilder.createWithResource(context, R.string.count_follower)
                    .withValue(formatNumber(followCount)).getText()
            )

            val isDarkMode = ViewLayoutUtils.isDarkMode(context)
            // starred comes from the local starred-baskets store, while starredByLoggedInUser
            // comes from the snippet's own data. When the two disagree, the shown count is moved
            // by one. With a count of 10, a local star the snippet does not yet reflect shows 11,
            // and a local unstar the snippet still counts shows 9.
            val starred = repositoryManager.getStarredBaskets().isStarred(basketSnippet)
            // A starred chip uses inverted colours: its background takes the colour that the
            // unstarred branch uses for the tint, and its tint takes the other. It has no stroke,
            // while the unstarred chip gets a 1 dp stroke.
            if (starred) {
                starredCountChip?.setChipBackgroundColor(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context,
                            if (isDarkMode) R.color.oa_white else R.color.oa_gray_27
                        )
                    )
                )
                val tintDrawable = context.getDrawable(R.drawable.ic_faved_star_15dp)
                val tint = context.getColor(if (isDarkMode) R.color.oa_gray_27 else R.color.oa_white)
                if (tintDrawable != null) {
                    // SRC_IN keeps the drawable's shape and paints it entirely in the tint, so the
                    // star matches the chip text.
                    tintDrawable.colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
                }
                starredCountChip?.setChipIcon(tintDrawable)
                starredCountChip?.setTextColor(ColorStateList.valueOf(tint))
                // A tap on a starred chip asks the listener to unstar. The unstarred branch wires
                // the same chip to star instead.
                starredCountChip?.setOnClickListener(View.OnClickListener { view: View? ->
                    onUnstarClick(
                        basketSnippet,
                        view
                    )
                })
                starredCountChip?.setChipStrokeWidth(0f)

                // Starred by us now
                if (!basketSnippet.starredByLoggedInUser()) {
                    // We just added us -- increment displayed follower count locally
                    // until the server responds successfully
                    starredCountChip?.setText(formatNumber(followCount + 1))
                    starredCountChip?.setContentDescription(
                        ResourceTextBuilder.createWithResource(context, R.string.count_follower)
                            .withValue(formatNumber(followCount + 1)).getText()
                    )
                }
            } else {
                // Not starred by us yet
                starredCountChip?.setChipBackgroundColor(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context,
                            if (isDarkMode) R.color.oa_gray_27 else R.color.oa_white
                        )
                    )
                )
                val tintDrawable = context.getDrawable(R.drawable.ic_fav_star_32dp)
                val tint =
                    context.getColor(if (isDarkMode) R.color.oa_white else R.color.oa_gray_27)
                if (tintDrawable != null) {
                    tintDrawable.colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
                }
                starredCountChip?.setChipIcon(tintDrawable)
                starredCountChip?.setTextColor(ColorStateList.valueOf(tint))
                starredCountChip?.setChipStrokeWidth(DimensionUtils.dpToPixels(context, 1f))
                starredCountChip?.setOnClickListener(View.OnClickListener { view: View? ->
                    onStarClick(
                        basketSnippet,
                        view
                    )
                })
            }

            // Unstarred by us now
            if (!starred && basketSnippet.starredByLoggedInUser()) {
                // We just removed us -- decrement displayed follower count locally
                // until the server responds successfully
                starredCountChip?.setText(formatNumber(followCount - 1))
                // The content description repeats the adjusted number, so accessibility services
                // read the same value the chip shows.
                starredCountChip?.setContentDescription(
                    ResourceTextBuilder.createWithResource(context, R.string.count_follower)
                        .withValue(formatNumber(followCount - 1)).getText()
                )
            }
        }

        // Gallery
        val pager = galleryContainer
        if (pager != null) {
            // A new adapter is created on every bind, over the basket's items. The offscreen limit
            // keeps up to three pages on each side alive, so their loads are not repeated while
            // swiping nearby.
            pager.setAdapter(SnippetPagerAdapter(basketSnippet.getItems()))
            pager.setOffscreenPageLimit(3)
            pager.visibility = View.VISIBLE
            pager.setClickable(false)
            pager.setFocusable(false)
            // The pager height is fixed at 324 dp, converted to pixels with the pager's own
            // context.
            pager.setViewPagerHeight(
                DimensionUtils.dpToPixelSize(
                    pager.getContext(), 324f
                )
            )
            tabDots?.setVisibility(View.VISIBLE)
            // Passing true makes the dots rebuild whenever the pager's adapter content changes.
            tabDots?.setupWithViewPager(pager, true)
        }

        // Teaser
        setTextOrHide(teaserText, basketSnippet.getTeaserText())
    }

    /**
     * Stores the listener after the base update. The star handlers and gallery clicks read this
     * field when the tap happens, not when it was bound.
     */
    override fun onUpdate(snippetActionListener: SnippetActionListener?) {
        super.onUpdate(snippetActionListener)
        listener = snippetActionListener
    }

    /**
     * The view argument is not used. The action is sent only if a listener has been stored.
     */
    fun onStarClick(basket: BasketSnippet, view: View?) {
        if (listener != null) {
            listener!!.onSnippetAction(basket, BasketAction.BASKET_STAR)
        }
    }

    fun onUnstarClick(basket: BasketSnippet, view: View?) {
        if (listener != null) {
            listener!!.onSnippetAction(basket, BasketAction.BASKET_UNSTAR)
        }
    }

    private inner class SnippetPagerAdapter(private val items: List<IdObject>) :
        PagerAdapter() {
        /**
         * Pages hold three items each, with the count rounded up. For example, 7 items give
         * ceil(2.33) = 3 pages, 6 items give 2, and 0 items give 0.
         */
        override fun getCount(): Int {
            return kotlin.math.ceil((items.size / 3.toFloat()).toDouble()).toFloat().toInt()
        }

        /**
         * The page layout is added to the container and returned at once with a busy indicator.
         * The asynchronous callback fills it in later.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layout = LinearLayout(context)
            layout.setOrientation(LinearLayout.VERTICAL)
            layout.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )
            val loadingView = LoadingStateView(context)
            layout.addView(loadingView)
            loadingView.setState(LoadingStateView.State.BUSY)
            val oax = OAX(context)
            val glideRequests = OAGlide.with(context)
            val unitsFormatterFactory = FormatterFactory.createWithUnits(context)
            // Each page loads the ids of its own chunk of three, matching getCount. With 7 items,
            // position 2 loads only the seventh item's id.
            oax.contents().loadOoiSnippets(
                items.chunked(3)
                    .get(position).map { abstractOoi -> abstractOoi.getId() }
            ).async { foundSnippets ->
                layout.removeAllViews()
                // removeAllViews has already cleared the indicator, so a null result leaves the
                // page empty.
                if (foundSnippets != null) {
                    var index = 0
                    for (baseSnippet in foundSnippets) {
                        // A fresh OoiSnippetView is made for each loaded snippet and bound with
                        // the page's own OAX, Glide requests and formatter factory.
                        val snippetView = OoiSnippetView(
                            context,
                            baseSnippet.getType(),
                            17
                        )
                        snippetView.bind(oax, glideRequests, unitsFormatterFactory, baseSnippet)
                        snippetView.setOnClickListener(View.OnClickListener { view: View? ->
                            onSnippetClick(
                                baseSnippet,
                                view
                            )
                        })
                        // Dividers between snippets
                        if (index > 0) {
                            layout.addView(DividerView(context))
                        }
                        layout.addView(snippetView)
                        index++
                    }
                }
            }
            container.addView(layout)
            return layout
        }

        /**
         * Reads the outer holder's listener at tap time and forwards the tapped snippet as
         * BASKET_SNIPPET_CLICKED.
         */
        fun onSnippetClick(snippet: OoiSnippet, view: View?) {
            val listener = listener
            listener?.onSnippetAction(snippet, BasketAction.BASKET_SNIPPET_CLICKED)
        }

        /**
         * The page object is the layout that instantiateItem returned, so removing it detaches
         * that whole page.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as? LinearLayout)
        }

        //check current view with the generate object key
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the view itself as the page key, so reference identity is
            // enough.
            return view === `object`
        }
    }

    /**
     * The image, overlay, category, region and separator views are looked up from the root view,
     * so they may sit outside contentView in the same hierarchy. The rest are looked up inside
     * contentView only.
     */
    init {
        image = contentView.rootView.findViewById(R.id.image)
        imageOverlay = contentView.rootView.findViewById(R.id.image_overlay)
        categoryImage = contentView.rootView.findViewById(R.id.image_category)
        regionText = contentView.rootView.findViewById(R.id.text_region)
        categoryText = contentView.rootView.findViewById(R.id.text_category)
        separatorText = contentView.rootView.findViewById(R.id.text_separator)
        entriesText = contentView.findViewById(R.id.text_entries)
        lastUpdatedText = contentView.findViewById(R.id.text_last_updated)
        authorText = contentView.findViewById(R.id.text_author)
        starredCountChip = contentView.findViewById(R.id.text_starred_count)
        teaserText = contentView.findViewById(R.id.text_teaser)
        galleryContainer = contentView.findViewById(R.id.gallery_container)
        tabDots = contentView.findViewById(R.id.tabDots)
    }
}
