/*
 * Shows a short, non-scrolling preview of a feed, with a bold headline and an optional button that
 * opens the full feed in FeedContainerFragment. onCreate reads the data source and display options
 * from the arguments, and onCreateView uses them to add a child FeedFragment once, under the tag
 * "feed_fragment". As the FeedFragment.DataListener, it can hide its whole view when a loaded page
 * is empty. refreshFeed finds the same tagged child and releases its view model. create and
 * newInstance write the argument Bundle that onCreate reads back.
 */
package app.feed

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.binding.LayoutHolder
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.showcase.framework.BaseFragment
import app.feed2.FeedDataSource
import app.models.PagedResult
import app.extensions.canExecuteTransaction
import app.extensions.setBold
class FeedPreviewFragment : BaseFragment(), FeedFragment.DataListener {

    private lateinit var dataSource: FeedDataSource

    /**
     * When true, onPagerDataReceived hides this fragment's view for an empty result.
     */
    private var hideIfEmpty = false

    private var showSeeAllButton = true
    private var maxVisibleItemCount = defaultMaxVisibleItems
    private var whiteBackground = true
    /**
     * A value of -1 means no title was given; only positive ids replace the headline text.
     */
    private var titleId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bundle.getBoolean without a default gives false for a missing key, so the true fallback
        // applies only when there are no arguments at all.
        showSeeAllButton = arguments?.getBoolean(ARG_SHOW_SEE_ALL_BUTTON) ?: true
        // The default is used both for a missing key and for missing arguments, so an absent count
        // becomes 3.
        maxVisibleItemCount = arguments?.getInt(ARG_MAX_VISIBLE_ITEM_COUNT, defaultMaxVisibleItems)
            ?: defaultMaxVisibleItems
        requireNotNull(arguments?.getParcelable<FeedDataSource>(ARG_DATA_SOURCE)) {
            "Must not be started without dataSource argument"
        }.let {
            dataSource = it
        }
        whiteBackground = arguments?.getBoolean(ARG_WHITE_BACKGROUND, whiteBackground)
            ?: whiteBackground
        hideIfEmpty = arguments?.getBoolean(ARG_HIDE_IF_EMPTY, false) ?: false
        titleId = arguments?.getInt(ARG_TITLE_ID, -1) ?: -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_feed_preview,
            inflater,
            container
        )

        if (canExecuteTransaction() &&
            childFragmentManager.findFragmentByTag("feed_fragment") == null
        ) {
            // A preview cannot scroll or be pulled to refresh, and it shows at most
            // maxVisibleItemCount items. The empty view is copied with its ad turned off, and a
            // null configuration is passed on as null.
            val child = FeedFragment.newBuilder()
                .dataSource(dataSource)
                .emptyViewConfiguration(FeedFragment.createEmptyViewConfiguration(requireContext(), dataSource)
                    ?.toBuilder()
                    ?.setShowAd(false)
                    ?.build()
                )
                .swipeToRefresh(false)
                .nestedScrollingEnabled(false)
                .maxVisibleItems(maxVisibleItemCount)
                .whiteBackground(whiteBackground)
                .build()

            childFragmentManager.beginTransaction()
                .add(R.id.feed_fragment_container, child, "feed_fragment")
                .commit()
        }

        holder.findView<TextView>(R.id.news_headline)?.run {
            setBold()

            // create defaults titleId to R.string.profile_feed_title, while a stored -1 keeps the
            // headline text from the layout.
            if (titleId > 0) {
                text = getString(titleId)
            }
        }

        holder.findView<Button>(R.id.button_see_all_events)?.run {
            visibility = if (showSeeAllButton) View.VISIBLE else View.GONE

            // The button opens FeedContainerFragment with the same data source and title id.
            setOnClickListener {
                onSeeAllClicked(it)
            }
        }

        // With resolveRefs set to true, the theme's colorBackground attribute is resolved to a
        // resource id, which is used when whiteBackground is false.
        val typedValue = TypedValue()
        requireContext().theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)
        holder.view.setBackgroundResource(if (whiteBackground) R.color.oa_white else typedValue.resourceId)

        return holder.view
    }

    override fun onPagerDataReceived(fragment: FeedFragment, pagerData: PagedResult<FeedItem>?) {
        // The view is hidden only when allElements has exactly zero items. A null pagerData or
        // null allElements gives null, not 0, so the view stays visible. A page with 2 items makes
        // it visible again.
        if (hideIfEmpty) {
            view?.let { view ->
                view.visibility = if (pagerData?.allElements?.size == 0) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Does nothing when canExecuteTransaction() is false or when no FeedFragment sits under the
     * tag; otherwise it releases that child's view model.
     */
    fun refreshFeed() {
        if (!canExecuteTransaction()) return

        (childFragmentManager.findFragmentByTag("feed_fragment") as? FeedFragment)?.run {
            releaseViewModel()
        }
    }

    private fun onSeeAllClicked(view: View) {
        // The second argument is passed as null.
        getDelegate().openFragmentWithTransitions(
            FeedContainerFragment.newInstance(dataSource, titleId),
            null
        )
    }

    companion object {

        private const val ARG_SHOW_SEE_ALL_BUTTON = "show_see_all_button"
        private const val ARG_DATA_SOURCE = "feed_item_data_source"
        private const val ARG_MAX_VISIBLE_ITEM_COUNT = "max_visible_item_count"
        private const val ARG_WHITE_BACKGROUND = "white_background"
        private const val ARG_HIDE_IF_EMPTY = "hide_if_empty"
        private const val ARG_TITLE_ID = "module_title_id"

        /**
         * This value is the fallback both in create and when onCreate reads the count.
         */
        @JvmStatic
        val defaultMaxVisibleItems = 3

        /**
         * Returns a [FeedPreviewFragment] instance with the provided parameters set in the
         * argument [Bundle].
         */
        @JvmStatic
        fun newInstance(dataSource: FeedDataSource,
                        showSeeAllButton: Boolean,
                        maxVisibleItemCount: Int,
                        whiteBackground: Boolean): FeedPreviewFragment {

            // Delegates to create, so hideIfEmpty is false and the title is
            // R.string.profile_feed_title.
            return create(dataSource, showSeeAllButton, maxVisibleItemCount, whiteBackground)
        }

        /**
         * Returns a [FeedPreviewFragment] instance with the provided parameters set in the
         * argument [Bundle].
         */
        @JvmStatic
        fun create(dataSource: FeedDataSource,
                   showSeeAllButton: Boolean = true,
                   maxVisibleItemCount: Int = defaultMaxVisibleItems,
                   whiteBackground: Boolean = true,
                   hideIfEmpty: Boolean = false,
                   titleId: Int = R.string.profile_feed_title): FeedPreviewFragment {

            // Every option is stored under the key that onCreate reads back, so a fragment
            // recreated from its arguments keeps its configuration.
            return FeedPreviewFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_DATA_SOURCE, dataSource)
                    putBoolean(ARG_SHOW_SEE_ALL_BUTTON, showSeeAllButton)
                    putInt(ARG_MAX_VISIBLE_ITEM_COUNT, maxVisibleItemCount)
                    putBoolean(ARG_WHITE_BACKGROUND, whiteBackground)
                    putBoolean(ARG_HIDE_IF_EMPTY, hideIfEmpty)
                    putInt(ARG_TITLE_ID, titleId)
                }
            }
        }
    }
}
