/*
 * Shows a paged, scrollable list of feed items whose behaviour comes entirely from a fragment
 * arguments Bundle. The companion Builder writes that Bundle, and build() attaches it before the
 * fragment is shown. createAdapter and onCreateView then read it back, each with its own default
 * for a missing value. createAdapter sets up item colouring, an optional "follow someone new"
 * header, a row limit and click routing, while onCreateView sets the background, optional
 * swipe-to-refresh wrapping, decorations and a scroll listener. Each loaded page stops the refresh
 * spinner and is forwarded to dataListener.
 */
package app.feed

import app.adapters.DividerDecoration
import app.adapters.PagingRecyclerViewAdapter
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.core.content.ContextCompat
import com.zendelix.gozo.R
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.objects.feed.ChronicleActor
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.PushToFeedItem
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.RecyclerConfig
import app.display.DimensionUtils
import app.feed2.FeedDataSource
import app.feed2.OoiFeedSource
import app.feed2.SocialFeedSource
import feed.view.FeedItemView
import app.foryou.ForYouFragment
import app.fragments.OoiDetailsFragment
import app.fragments.UserProfileFragment
import app.fragments.UserSearchFragment
import app.gallery.ImageViewerFragment
import app.list.EmptyViewConfiguration
import app.list.PagerListFragment
import app.menu.Navigator
import app.models.PagedResult
import app.gallery2.BasketAction
import app.gallery2.SnippetActionHandler
import app.gallery2.SnippetListFragment
import app.gallery2.TeaserBadgeDecoration
import transitions.ImageUrls
import app.extensions.feedItemContent
import app.viewmodel.FeedItemViewModel
import app.viewmodel.PagerListViewModel

/**
 * Displays [FeedItem]s in a scrollable list.
 *
 * @see [FeedFragment.newBuilder]
 */
class FeedFragment :
    PagerListFragment<FeedItem, FeedItemAdapter>(),
    ImageUrls.SharedElementProvider,
    SnippetListFragment.OnItemClickListener,
    SnippetListFragment.FooterActionListener {

    /**
     * Receives every page delivered to onDataLoaded; the parameter is nullable, but onDataLoaded
     * passes its non-null pagerData.
     */
    interface DataListener {
        fun onPagerDataReceived(fragment: FeedFragment, pagerData: PagedResult<FeedItem>?)
    }

    /**
     * Notified from onDataLoaded after the refresh spinner is stopped; when null, loaded pages go
     * to no listener.
     */
    @BaseFragment.Delegation
    var dataListener: DataListener? = null

    override fun createAdapter(): FeedItemAdapter {
        // Defaults to true both when arguments are null and when the key is absent, matching the
        // Builder default.
        val useDifferentColorForNotificationFeedItems =
            arguments?.getBoolean(KEY_USE_DIFFERENT_COLOR_FOR_NOTIFICATION_FEED_ITEMS, true) ?: true

        val adapter = FeedItemAdapter(this, useDifferentColorForNotificationFeedItems)

        (arguments?.getParcelable(KEY_FEED_ITEM_DATA_SOURCE) as FeedDataSource?)?.let { dataSource ->
            if (dataSource is SocialFeedSource) {
                // The header is added only for ACTIVITY or COMBINED social queries, the same test
                // onCreateView uses to attach ScrollListener, which re-shows this header's button
                // when scrolling up.
                if (dataSource.query.type === SocialFeedQuery.Type.ACTIVITY || dataSource.query.type === SocialFeedQuery.Type.COMBINED) {
                    adapter.setHeader(getString(R.string.feedfollow_follow_someone_new), R.drawable.ic_add_to_account_24dp) {
                        Analytics2.trackFollowSomeoneNewClick()
                        delegate.openFragmentWithTransitions(UserSearchFragment.newInstance(), null)
                    }
                }
            }
        }

        // Routes every tap inside a feed row either to delegate.openFragmentWithTransitions or to
        // Navigator, always with no shared-element transitions.
        adapter.setItemClickListener(object : FeedItemAdapter.FeedItemClickListener {
            override fun onCommentClicked(comment: Comment) {
                delegate.openFragmentWithTransitions(
                    OoiDetailsFragment.newInstanceForSnippet(comment),
                    null
                )
            }

            override fun onAuthorClicked(author: ChronicleActor) {
                // An author without an id opens nothing, and the tap is silently dropped.
                val authorId = author.id ?: return

                delegate.openFragmentWithTransitions(
                    UserProfileFragment.newInstanceForUserId(requireContext(), authorId),
                    null
                )
            }

            override fun onAnswerClicked(question: Comment) {
                Navigator.answerQuestion(this@FeedFragment, question)
            }

            override fun onOrganizationClicked(organization: OrganizationSnippet) {
                delegate.openFragmentWithTransitions(
                    OoiDetailsFragment.newInstanceForSnippet(organization),
                    null
                )
            }

            override fun onImageClicked(images: List<Image>, initialPosition: Int) {
                delegate.openFragmentWithTransitions(
                    ImageViewerFragment.newInstance(images, initialPosition),
                    null
                )
            }

            // Only SOCIAL_FOLLOW is tracked; every action, tracked or not, is then handed to
            // SnippetActionHandler with the view model and the owning feed item's id.
            override fun onSnippetAction(item: FeedItem, snippet: OoiSnippet, action: BasketAction) {
                if (action == BasketAction.SOCIAL_FOLLOW) {
                    Analytics2.trackSocialFollow()
                }

                SnippetActionHandler.performSnippetActionForItem(
                    viewModel,
                    this@FeedFragment,
                    snippet,
                    item.id,
                    action
                )
            }

            override fun onFeedItemClicked(item: FeedItem) {
                when (item.type) {
                    // The cast relies on the type tag. Nothing happens if the push has no action
                    // or if IntentFactory returns no resolvable intent for it.
                    FeedItem.Type.PUSH_TO_FEED_ITEM -> {
                        (item as PushToFeedItem).feedPushNotification.pushAction?.also { pushAction ->
                            IntentFactory.createIfResolvableFromUrl(context, pushAction)?.also {
                                startActivity(it)
                            }
                        }
                    }
                    FeedItem.Type.FOR_YOU_FEED_ITEM ->
                        delegate.openFragmentWithTransitions(ForYouFragment.newInstance(), null)
                    else -> {
                        // Other item types open their details only when feedItemContent is
                        // non-null; otherwise the tap does nothing.
                        item.feedItemContent
                            ?.also { Navigator.openDetails(this@FeedFragment, it, null) }
                            ?: return
                    }
                }
            }
        })

        // A stored -1, the Builder default, means no limit, and any negative value is ignored. For
        // example, maxVisibleItems(3) leads to setMaxItems(3), while 0 is accepted and passed on.
        arguments?.getInt(KEY_MAX_VISIBLE_ITEMS, -1)?.also {
            if (it >= 0) {
                adapter.setMaxItems(it)
            }
        }

        return adapter
    }

    /**
     * Footer taps from an embedded SnippetListFragment are tracked and open user search, the same
     * target as the header button.
     */
    override fun onFooterClicked(fragment: SnippetListFragment) {
        Analytics2.trackSnippetListFooterClick()
        delegate.openFragmentWithTransitions(UserSearchFragment.newInstance(), null)
    }

    override fun getSharedElements(vararg obj: Any?): List<Pair<View, String>> {
        val elements = mutableListOf<Pair<View, String>>()
        if (recyclerViewInstance == null) {
            return elements
        }
        // Only a call with exactly one FeedItem is handled. findViewByPosition returns null for
        // rows that are not laid out, so an off-screen item yields an empty list.
        if (obj.size == 1 && obj[0] is FeedItem) {
            val feedItem = obj[0] as FeedItem
            adapter.findPositionById(feedItem.id).takeIf { it != -1 }?.also { position ->
                val view = recyclerViewInstance?.layoutManager?.findViewByPosition(position)
                if (view is FeedItemView) {
                    elements.addAll(view.getSharedElements(feedItem))
                }
            }
        }
        return elements
    }

    /**
     * The origin string is read from the child fragment's arguments and compared with the raw type
     * values. Clicks from any other origin are not tracked but still open the snippet.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Analytics
        if (fragment.arguments?.getString("snippet_click_origin") == FeedItem.Type.FOR_YOU_FEED_ITEM.mRawValue) {
            Analytics2.trackForYouSnippetClick()
        } else if (fragment.arguments?.getString("snippet_click_origin") == FeedItem.Type.WHO_TO_FOLLOW_FEED_ITEM.mRawValue) {
            Analytics2.trackWhoToFollowSnippetClick()
        }

        Navigator.openSnippet(
            fragment,
            snippet
        )
    }

    override fun createViewModel(): PagerListViewModel<FeedItem> {
        // Scoping the provider to this fragment keeps one FeedItemViewModel per fragment across
        // configuration changes.
        return ViewModelProvider(this).get(FeedItemViewModel::class.java)
    }

    override fun onDataLoaded(pagerData: PagedResult<FeedItem>) {
        // The parent is a SwipeRefreshLayout only when onCreateView wrapped the list, so without
        // swipe-to-refresh this step is skipped.
        recyclerViewInstance?.parent?.let {
            if (it is SwipeRefreshLayout) {
                it.isRefreshing = false
            }
        }

        dataListener?.onPagerDataReceived(this, pagerData)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // super.onCreateView creates recyclerViewInstance and emptyContainer, which every step
        // below relies on.
        val view = super.onCreateView(inflater, container, savedInstanceState)

        recyclerViewInstance.let { recyclerViewInstance ->
            recyclerViewInstance.isNestedScrollingEnabled =
                arguments?.getBoolean(KEY_NESTED_SCROLLING_ENABLED, true) ?: true

            val typedValue = TypedValue()
            requireContext().theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)
            // White is used unless arguments exist and explicitly disable it. Null arguments give
            // white, and whiteBackground(false) gives the theme's colorBackground resource.
            val backgroundColor = arguments
                .let { args -> args == null || args.getBoolean(KEY_WHITE_BACKGROUND, true) }
                .let { if (it) R.color.oa_white else typedValue.resourceId }
                .let { ContextCompat.getColor(requireContext(), it) }
            recyclerViewInstance.background = ColorDrawable(backgroundColor)

            arguments.let { args ->
                args == null || args.getBoolean(KEY_SWIPE_TO_REFRESH, true)
            }.also { swipeToRefresh ->
                if (swipeToRefresh) {
                    // The RecyclerView's layout params are captured before it is detached, so both
                    // the swiper and the list take over the same sizing.
                    val layoutParams = recyclerViewInstance.layoutParams

                    val swiper = SwipeRefreshLayout(requireContext()).also {
                        // The distance is given in pixels, not density-independent units.
                        it.setDistanceToTriggerSync(600)
                        it.setOnRefreshListener {
                            viewModel.refresh()
                        }
                    }

                    // The list must leave emptyContainer first, because a View can have only one
                    // parent and addView would throw otherwise. Inserting the swiper at index 0
                    // puts it first in the container's child order.
                    emptyContainer.removeView(recyclerViewInstance)
                    swiper.addView(recyclerViewInstance, layoutParams)
                    emptyContainer.addView(swiper, 0, layoutParams)
                }
            }

            // Decorations draw in the order they are added, so the teaser badge decoration is
            // applied before the dividers.
            requireContext().also { context ->
                recyclerViewInstance.addItemDecoration(
                    TeaserBadgeDecoration(
                        context,
                        R.color.oa_gray_4b
                    )
                )

                recyclerViewInstance.addItemDecoration(
                    DividerDecoration(
                        requireContext(),
                        RecyclerConfig.newBuilder().setShowDivider(true).build(),
                    )
                )

                // Adds 16dp of bottom padding, converted to pixels for the current display, below
                // the last row.
                recyclerViewInstance.setPadding(0, 0, 0, DimensionUtils.dpToPixelSize(context, 16f))
            }

            (arguments?.getParcelable(KEY_FEED_ITEM_DATA_SOURCE) as FeedDataSource?)?.let { dataSource ->
                if (dataSource is SocialFeedSource) {
                    if (dataSource.query.type === SocialFeedQuery.Type.ACTIVITY || dataSource.query.type === SocialFeedQuery.Type.COMBINED) {
                        // Same condition as the header in createAdapter; other feeds have no
                        // header to re-show.
                        recyclerViewInstance.addOnScrollListener(ScrollListener())
                    }
                }
            }
        }

        return view
    }

    /**
     * Ads are never shown in this list.
     */
    override fun shouldShowAd(): Boolean = false

    /**
     * Shows the header button of the first child again while scrolling up.
     */
    class ScrollListener : RecyclerView.OnScrollListener() {

        /**
         * A negative dy means the content is scrolling up. Only the first attached child is
         * checked, and its button is re-shown only if it is the adapter's ButtonViewHolder header.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (dy < 0) {
                val header = recyclerView.getChildAt(0)
                val holder = header?.let { recyclerView.getChildViewHolder(it) }
                if (holder != null && holder is PagingRecyclerViewAdapter.ButtonViewHolder) {
                    holder.show()
                }
            }
        }
    }

    companion object {

        /**
         * buildArguments writes these keys and this fragment reads them back, so a key and its
         * reader must change together.
         */
        private const val KEY_NESTED_SCROLLING_ENABLED = "nested_scrolling_enabled"
        private const val KEY_SWIPE_TO_REFRESH = "swipe_to_refresh"
        private const val KEY_MAX_VISIBLE_ITEMS = "max_visible_items"
        /**
         * buildArguments writes this key only when a configuration was set.
         */
        private const val KEY_EMPTY_VIEW_CONFIGURATION = "empty_view_configuration"
        private const val KEY_FEED_ITEM_DATA_SOURCE = "feed_item_data_source"
        private const val KEY_WHITE_BACKGROUND = "white_background"
        private const val KEY_USE_DIFFERENT_COLOR_FOR_NOTIFICATION_FEED_ITEMS =
            "use_different_color_for_notification_feed_items"

        @JvmStatic
        fun newBuilder(): Builder = Builder()

        /**
         * Picks empty-state texts from the source type. An OoiFeedSource gets only a title, while
         * notification feeds get a title, message and image. Activity and combined feeds also get
         * button text that matches the header label, and any other source returns null.
         */
        @JvmStatic
        fun createEmptyViewConfiguration(
            context: Context,
            dataSource: FeedDataSource
        ): EmptyViewConfiguration? {
            return when (dataSource) {
                is OoiFeedSource -> {
                    EmptyViewConfiguration.builder()
                        .title(context.getString(R.string.list_empty_title))
                        .build()
                }
                is SocialFeedSource -> {
                    when (dataSource.query.type) {
                        SocialFeedQuery.Type.NOTIFICATIONS -> {
                            EmptyViewConfiguration.builder()
                                .message(context.getString(R.string.feedfollow_notification_feed_empty_message))
                                .title(context.getString(R.string.feedfollow_notification_feed_empty_heading))
                                .imageResource(R.drawable.default_empty)
                                .build()
                        }
                        SocialFeedQuery.Type.ACTIVITY, SocialFeedQuery.Type.COMBINED -> {
                            EmptyViewConfiguration.builder()
                                .message(context.getString(R.string.feedfollow_community_feed_empty_message))
                                .title(context.getString(R.string.feedfollow_community_feed_empty_heading))
                                .buttonText(context.getString(R.string.feedfollow_follow_someone_new))
                                .imageResource(R.drawable.default_empty)
                                .build()
                        }
                    }
                }
                else -> null
            }
        }

        /**
         * Instances come from newBuilder. Every default here matches the fallback that
         * createAdapter or onCreateView uses when a key is missing.
         */
        class Builder internal constructor() {

            private var nestedScrollingEnabled = true
            private var swipeToRefresh = true
            /**
             * -1 means unlimited; see the check in createAdapter.
             */
            private var maxVisibleItems = -1
            private var whiteBackground = true

            private var useDifferentColorForNotificationFeedItems = true

            private var emptyViewConfiguration: EmptyViewConfiguration? = null
            /**
             * When never set, null is stored, so the fragment adds neither the header nor
             * ScrollListener.
             */
            private var dataSource: FeedDataSource? = null

            fun nestedScrollingEnabled(nestedScrollingEnabled: Boolean) = apply {
                this.nestedScrollingEnabled = nestedScrollingEnabled
            }

            fun swipeToRefresh(swipeToRefresh: Boolean) = apply {
                this.swipeToRefresh = swipeToRefresh
            }

            fun maxVisibleItems(maxVisibleItems: Int) = apply {
                this.maxVisibleItems = maxVisibleItems
            }

            fun emptyViewConfiguration(configuration: EmptyViewConfiguration?) = apply {
                emptyViewConfiguration = configuration
            }

            fun whiteBackground(whiteBackground: Boolean) = apply {
                this.whiteBackground = whiteBackground
            }

            fun useDifferentColorForNotificationFeedItems(useDifferentColorForNotificationFeedItems: Boolean) =
                apply {
                    this.useDifferentColorForNotificationFeedItems =
                        useDifferentColorForNotificationFeedItems
                }

            fun dataSource(dataSource: FeedDataSource) = apply {
                this.dataSource = dataSource
            }

            /**
             * Arguments are attached right after construction, before the fragment is added
             * anywhere, so both readers see them.
             */
            fun build(): FeedFragment = FeedFragment().also { it.arguments = buildArguments() }

            /**
             * Usable on its own to supply arguments for a separately created FeedFragment. The
             * data source is written even when null, while the empty view configuration is written
             * only if present.
             */
            fun buildArguments(): Bundle {
                return Bundle().apply {
                    putBoolean(KEY_NESTED_SCROLLING_ENABLED, nestedScrollingEnabled)
                    putBoolean(KEY_SWIPE_TO_REFRESH, swipeToRefresh)
                    putInt(KEY_MAX_VISIBLE_ITEMS, maxVisibleItems)
                    emptyViewConfiguration?.let {
                        putParcelable(
                            KEY_EMPTY_VIEW_CONFIGURATION,
                            it
                        )
                    }
                    putParcelable(KEY_FEED_ITEM_DATA_SOURCE, dataSource)
                    putBoolean(KEY_WHITE_BACKGROUND, whiteBackground)
                    putBoolean(
                        KEY_USE_DIFFERENT_COLOR_FOR_NOTIFICATION_FEED_ITEMS,
                        this@Builder.useDifferentColorForNotificationFeedItems
                    )
                }
            }
        }
    }
}
