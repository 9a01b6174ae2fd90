/*
 * Renders one feed entry as a header image, a collection button and, when the entry carries
 * content ids, a paged carousel with dot indicators. bind() is the entry point and returns early
 * for items that are not a ForYouFeedItem. It picks one of two modes from whether contentIds is
 * null: without ids the button shows a two-line title with a lowercase entry count and the image
 * is clickable; with ids the image is made non-clickable and the pager gets a fresh
 * ForYouPagerAdapter that splits the ids into pages of three. Clicks go through
 * Analytics2.trackClick before reaching the listener set by setOnFeedItemClickListener, and
 * initViews must run (it does, in the constructor) before bind reads the child views.
 */
package feed.view

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.display.DimensionUtils
import app.duration.ResourceTextBuilder
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.units.format.FormatterFactory
import com.bumptech.glide.Priority
import com.google.android.material.tabs.TabLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.ForYouFeedItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.content.feed.views.LazyViewPager
import com.zendelix.showcase.framework.RecyclerConfig
import com.zendelix.showcase.framework.views.StandardButton
import java.util.Locale
import transitions.ImageUrls.SharedElementProvider

/**
 * A feed item view for the "For You" type.
 */
class ForYouItemView : ConstraintLayout, SharedElementProvider {

    /**
     * The child view fields stay null until initViews finds them, and a lookup may still yield
     * null, which is why every use goes through a safe call.
     */
    private var imageView: ImageView? = null
    private var collectionButton: StandardButton? = null
    private var viewPager: LazyViewPager? = null
    private var tabDots: TabLayout? = null
    /**
     * Read only when a click happens, not captured in bind, so replacing it also changes what the
     * already installed click lambdas forward to.
     */
    private var onFeedItemClickListener: View.OnClickListener? = null

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    /**
     * Returns an empty list whatever the extras, so this view offers no shared elements for
     * transitions.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        return ArrayList()
    }

    fun bind(
        oa: OAX,
        fragmentManager: FragmentManager,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        feedItem: FeedItem
    ) {
        // Other item types are ignored silently, leaving whatever an earlier bind set on this
        // possibly recycled view.
        if (feedItem !is ForYouFeedItem) {
            return
        }

        imageView?.let {
            // The image is requested from the item's image id at max size with alpha, at LOW
            // priority relative to other Glide requests.
            glideRequests
                .load(OAImage.builder(feedItem.image.id).max().alpha(true).build())
                .priority(Priority.LOW)
                .into(it)
        }

        // A null contentIds selects the button-only mode; any non-null list, even an empty one,
        // selects the pager mode below.
        if (feedItem.contentIds == null) {
            // Highlighted title
            val buttonTitle = SpannableString(feedItem.buttonText + System.lineSeparator())
            // Appended sub title
            val buttonSubtitle = SpannableString(
                ResourceTextBuilder
                    .createWithResource(context, R.string.snippet_list_entries)
                    .withValue(feedItem.itemCount.toString())
                    .getText().lowercase(Locale.getDefault())
            )
            // Configure the subtitle span
            buttonSubtitle.setSpan(
                RelativeSizeSpan(1.0f),
                0,
                buttonSubtitle.length,
                0
            )
            buttonSubtitle.setSpan(
                StyleSpan(Typeface.NORMAL),
                0,
                buttonSubtitle.length,
                0
            )
            // Combine the title and subtitle
            collectionButton?.text = SpannableStringBuilder.valueOf(buttonTitle).append(buttonSubtitle)
            // Click listener to trigger tracking.
            imageView?.setOnClickListener { v ->
                Analytics2.trackClick(false)
                // The image click records trackClick(false) and then forwards the image view
                // itself, not the button, to the feed listener.
                onFeedItemClickListener?.onClick(v)
            }
        } else {
            // Pager mode shows only the plain button text; clearing the listener and the clickable
            // flag undoes the image click left by an earlier bind of a recycled view.
            collectionButton?.text = feedItem.buttonText
            imageView?.setOnClickListener(null)
            imageView?.isClickable = false
        }

        // Both are hidden first so a view reused from a pager item does not keep showing the old
        // pager when rebound to an item without ids.
        viewPager?.visibility = View.GONE
        tabDots?.visibility = View.GONE
        feedItem.contentIds?.let {
            viewPager?.let {
                // Numeric item ids become the pager's view id and others get a generated id;
                // FragmentStatePagerAdapter adds its fragments into the container by view id, so
                // distinct ids keep pagers of different items apart.
                it.id = feedItem.id.toIntOrNull() ?: View.generateViewId()
                it.visibility = View.VISIBLE
                // A new adapter is built on every bind; together with POSITION_NONE, pages from a
                // previous item are rebuilt rather than reused.
                it.setAdapterLazy(
                    ForYouPagerAdapter(
                        fragmentManager,
                        CollectionUtils.asIdList(feedItem.contentIds)
                    )
                )
                // Keeps up to three pages on each side of the current one alive.
                it.offscreenPageLimit = 3
            }
            tabDots?.visibility = View.VISIBLE
            // With autoRefresh true the dots follow later adapter changes on the pager.
            tabDots?.setupWithViewPager(viewPager, true)
        }

        // Set in both modes; trackClick receives true only in pager mode, then the button view is
        // forwarded.
        collectionButton?.setOnClickListener { v ->
            Analytics2.trackClick(feedItem.contentIds != null)
            onFeedItemClickListener?.onClick(v)
        }
    }

    /**
     * Stored only and used on the next click; null stops forwarding while tracking still runs.
     */
    fun setOnFeedItemClickListener(onFeedItemClickListener: View.OnClickListener?) {
        this.onFeedItemClickListener = onFeedItemClickListener
    }

    private fun initViews(context: Context) {
        // Attaches the layout's views as children of this view.
        inflate(context, R.layout.list_item_feed_for_you, this)
        // Fills the parent's width and wraps its content height.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        imageView = findViewById(com.huawei.wearengine.R.id.image)
        collectionButton = findViewById(R.id.view_collection_button)
        viewPager = findViewById(R.id.view_pager)

        // Fix the height of the view pager
        viewPager?.setViewPagerHeight(DimensionUtils.dpToPixelSize(context, 324.0f))
        tabDots = findViewById(R.id.tabDots)
    }

    /**
     * A pager adapter variant that shows a gallery fragment per page. A gallery fragment has up to 3 snippet cards.
     */
    private inner class ForYouPagerAdapter(
        fragmentManager: FragmentManager,
        private val ids: List<String?>
    ) : FragmentStatePagerAdapter(
        fragmentManager
    ) {

        /** The padding of all 4 edges of a recycler item. */
        private val padding: Int = DimensionUtils.dpToPixelSize(context, 16.0f)

        /**
         * Page p shows ids from 3p to 3p+2; with 7 ids the chunks are [0..2], [3..5] and [6], so
         * page 2 gets a single id, and the chunking is redone on each call.
         */
        override fun getItem(position: Int): Fragment {
            return SnippetGalleryFragment.newBuilder()
                .setDisplay(
                    SnippetListFragment.newBuilder()
                        .setMode(17)
                        .setIds(ids.chunked(3)[position])
                        .setItemsClickability(true, false)
                        .setItemSnappingEnabled(true)
                        .setItemPaddingSides(padding, padding, padding, padding)
                        .setAutoHideIfEmpty(true)
                        .setBackgroundColor(R.color.oa_white)
                        .setOrientation(RecyclerView.VERTICAL)
                        .putArgument(
                            "snippet_click_origin",
                            FeedItem.Type.FOR_YOU_FEED_ITEM.mRawValue
                        )
                        .setDividerConfiguration(
                            RecyclerConfig.newBuilder()
                                .setSpacing(8)
                                .setTopPadding(0)
                                .setFullWidth(false)
                                .setHasHeader(false)
                                .setShowDivider(true)
                                .build()
                        )
                )
                .build()
        }

        override fun getCount(): Int {
            // Ceiling of size divided by three: 7 ids give 9/3 = 3 pages, 6 give 2, 0 give 0,
            // matching the number of chunks so getItem never indexes past the end.
            return (ids.size + 2) / 3
        }

        override fun getItemPosition(item: Any): Int {
            // POSITION_NONE marks every existing page as stale on a data change, so the pager
            // rebuilds all pages instead of keeping old fragments.
            return PagerAdapter.POSITION_NONE
        }
    }
}
