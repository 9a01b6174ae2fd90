/*
 * Turns a list of FeedItem objects into rows, choosing one of three view holders from each item's
 * type ordinal and handing every click back to one optional FeedItemClickListener. The adapter
 * builds a single GlideRequests from the fragment and passes it to every holder together with the
 * fragment's child FragmentManager and the inherited oax and formatterFactory. Click lambdas read
 * itemClickListener only when a click happens, so the listener may be set before or after binding.
 * The FeedItemComparator installed at construction treats two items as the same only when both
 * their action times and their last-modified timestamps match.
 */
package app.feed

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PagingRecyclerViewAdapter
import app.display.StringUtils
import app.gallery2.BasketAction
import app.gallery2.SnippetActionListener
import app.list.SelectableSnippetAdapter
import app.task.ui.CommentItemView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.feed.ChronicleActor
import com.zendelix.sdk.objects.feed.CommentFeedItem
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment
import feed.view.FeedItemView
import feed.view.ForYouItemView
import feed.view.WhoToFollowView
import app.extensions.feedItemContent
import app.units.format.FormatterFactory

/**
 * The Boolean is copied into every generic feed row at bind time, and the parent gets this
 * fragment with a null second argument.
 */
class FeedItemAdapter(
    private val fragment: BaseFragment,
    private val useDifferentBackgroundColorForNotificationFeedItems: Boolean
) : SelectableSnippetAdapter<FeedItem>(fragment, null) {

    /**
     * Created once in init from the fragment, so every holder loads images through the same
     * request manager.
     */
    private val glideRequests: GlideRequests

    /**
     * Stays null until setItemClickListener is called, and until then every forwarded click is
     * dropped by the safe calls below.
     */
    private var itemClickListener: FeedItemClickListener? = null

    init {
        this.glideRequests = OAGlide.with(fragment)
        // The comparator must be installed before the parent compares any items.
        setComparator(FeedItemComparator())
    }

    fun setItemClickListener(itemClickListener: FeedItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    /**
     * The category is the enum ordinal, and createOtherViewHolder tests the same ordinals, so both
     * sides stay in step even if the enum is reordered.
     */
    override fun getItemCategory(item: FeedItem): Int {
        return item.type.ordinal
    }

    /**
     * Only WHO_TO_FOLLOW and FOR_YOU get their own views; every other type, comments included,
     * falls through to the generic FeedItemView.
     */
    override fun createOtherViewHolder(parent: ViewGroup, itemViewType: Int): RecyclerView.ViewHolder {
        return if (itemViewType == FeedItem.Type.WHO_TO_FOLLOW_FEED_ITEM.ordinal) {
            WhoToFollowViewHolder(WhoToFollowView(parent.context))
        } else if (itemViewType == FeedItem.Type.FOR_YOU_FEED_ITEM.ordinal) {
            ForYouViewHolder(ForYouItemView(parent.context))
        } else {
            FeedItemViewHolder(FeedItemView(parent.context))
        }
    }

    /**
     * Generic rows get all their listeners before bind, so if oax or formatterFactory is null the
     * early return leaves the listeners set but the content unbound.
     */
    override fun bindItem(item: FeedItem, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is FeedItemViewHolder) {
            viewHolder.setUseNotificationColors(useDifferentBackgroundColorForNotificationFeedItems)
            // Item ids are shown exactly while selection mode is on.
            viewHolder.setDebugShowIds(isSelectionEnabled)
            viewHolder.setAuthorClickListener { v -> onAuthorClick(item, this, v) }
            viewHolder.setCommentClickListener { v -> onCommentClick(item, this, v) }
            viewHolder.setAnswerClickListener { v -> onAnswerClick(item, this, v) }
            viewHolder.setImageClickListener { index -> onImageClick(item, this, index) }
            viewHolder.setFeedItemClickListener { v -> onFeedItemClick(this, item, v) }
            // A callback with a null action is ignored, so the listener only ever sees a non-null
            // BasketAction.
            viewHolder.setSnippetActionListener { snippet, action -> if (action != null) onSnippetAction(this, item, snippet, action) }
            viewHolder.bind(oax ?: return, fragment.childFragmentManager, glideRequests, formatterFactory ?: return, item)
        } else if (viewHolder is WhoToFollowViewHolder) {
            viewHolder.bind(oax ?: return, fragment.childFragmentManager, glideRequests, formatterFactory ?: return, item)
        } else if (viewHolder is ForYouViewHolder) {
            viewHolder.bind(oax ?: return, fragment.childFragmentManager, glideRequests, formatterFactory ?: return, item)
            // The listener is set after bind here, so an early return on a null oax or
            // formatterFactory leaves this row without a click listener.
            viewHolder.setFeedItemClickListener { v -> onForYouItemClick(this, item, v) }
        }
    }

    /**
     * Both feed item paths end in onFeedItemClicked, so a listener cannot tell a For You click
     * from a generic row click.
     */
    private fun onForYouItemClick(
            adapter: FeedItemAdapter?,
            item: FeedItem,
            v: View) {
        val listener = adapter?.itemClickListener
        listener?.onFeedItemClicked(item)
    }

    /**
     * When the header has both an organization and an actor, only the organization is reported.
     * When the header is null or has neither, nothing is reported.
     */
    private fun onAuthorClick(item: FeedItem, adapter: FeedItemAdapter, v: View) {
        val organization = item.header?.chronicleOrganization
        val author = item.header?.chronicleActor

        if (organization != null) {
            adapter.itemClickListener?.onOrganizationClicked(organization)
        } else if (author != null) {
            adapter.itemClickListener?.onAuthorClicked(author)
        }
    }

    /**
     * The type check and the safe cast must both pass, so an item tagged COMMENT_FEED_ITEM that is
     * not a CommentFeedItem is ignored quietly.
     */
    private fun onCommentClick(item: FeedItem, adapter: FeedItemAdapter, v: View) {
        if (item.type != FeedItem.Type.COMMENT_FEED_ITEM) return

        val comment = (item as? CommentFeedItem)?.comment
        if (comment != null) {
            adapter.itemClickListener?.onCommentClicked(comment)
        }
    }

    /**
     * Answering is offered only for comments whose labels contain Label.QUESTION, and a null label
     * list counts as not a question.
     */
    private fun onAnswerClick(item: FeedItem, adapter: FeedItemAdapter, v: View) {
        if (item.type != FeedItem.Type.COMMENT_FEED_ITEM) return

        val comment = (item as? CommentFeedItem)?.comment
        if (comment?.labels?.contains(Label.QUESTION) == true) {
            // This is the same comment as above, passed on as the question being answered.
            val question = (item as? CommentFeedItem)?.comment
            if (question != null) {
                adapter.itemClickListener?.onAnswerClicked(question)
            }
        }
    }

    /**
     * Only comment items carry images here, so image taps on other item types are dropped.
     */
    private fun onImageClick(item: FeedItem, adapter: FeedItemAdapter, index: Int) {
        if (item.type != FeedItem.Type.COMMENT_FEED_ITEM) return

        val comment = (item as? CommentFeedItem)?.comment
        if (comment != null) {
            // For example, with three images, indexes 0 to 2 are passed on, and 3 or -1 is dropped
            // before it reaches the listener.
            if (index >= 0 && index < comment.images.size) {
                adapter.itemClickListener?.onImageClicked(comment.images, index)
            }
        }
    }

    private fun onFeedItemClick(adapter: FeedItemAdapter?, item: FeedItem, v: View) {
        adapter?.itemClickListener?.onFeedItemClicked(item)
    }

    private fun onSnippetAction(adapter: FeedItemAdapter?, item: FeedItem, snippet: OoiSnippet, action: BasketAction) {
        adapter?.itemClickListener?.onSnippetAction(item, snippet, action)
    }

    /**
     * Receives every user action that the adapter forwards. Each method is called on the main
     * thread from a view click.
     */
    interface FeedItemClickListener {
        fun onCommentClicked(comment: Comment)

        fun onAuthorClicked(author: ChronicleActor)

        fun onAnswerClicked(question: Comment)

        fun onOrganizationClicked(organization: OrganizationSnippet)

        fun onImageClicked(images: List<Image>, index: Int)

        fun onSnippetAction(item: FeedItem, snippet: OoiSnippet, action: BasketAction)

        fun onFeedItemClicked(item: FeedItem)
    }

    /**
     * This holder only passes values through to its FeedItemView, and the view does the binding
     * and the click handling.
     */
    class FeedItemViewHolder(val view: FeedItemView) : RecyclerView.ViewHolder(view) {

        fun bind(oa: OAX,
                 fragmentManager: androidx.fragment.app.FragmentManager,
                 glideRequests: GlideRequests,
                 formatter: FormatterFactory,
                 feedItem: FeedItem) {
            view.bindFeedItem(oa, fragmentManager, glideRequests, formatter, feedItem)
        }

        fun setDebugShowIds(debugShowIds: Boolean) {
            view.debugShowIds = debugShowIds
        }

        fun setAnswerClickListener(onAnswerClickListener: View.OnClickListener?) {
            view.onAnswerClickListener = onAnswerClickListener
        }

        fun setAuthorClickListener(onAuthorClickListener: View.OnClickListener?) {
            view.onAuthorClickListener = onAuthorClickListener
        }

        fun setCommentClickListener(onCommentClickListener: View.OnClickListener?) {
            view.onCommentClickListener = onCommentClickListener
        }

        fun setFeedItemClickListener(onFeedItemClickListener: View.OnClickListener) {
            view.onFeedItemClickListener = onFeedItemClickListener
        }

        fun setImageClickListener(onImageClickListener: CommentItemView.ImageClickListener?) {
            view.onImageClickListener = onImageClickListener
        }

        fun setSnippetActionListener(snippetActionListener: SnippetActionListener?) {
            view.onSnippetActionListener = snippetActionListener
        }

        fun setUseNotificationColors(enabled: Boolean) {
            view.useDifferentColorForNotificationFeedItems = enabled
        }
    }

    /**
     * This row takes no listeners, so taps inside it never reach FeedItemClickListener.
     */
    class WhoToFollowViewHolder(val view: WhoToFollowView) : RecyclerView.ViewHolder(view) {
        fun bind(oa: OAX,
                 fragmentManager: androidx.fragment.app.FragmentManager,
                 glideRequests: GlideRequests,
                 formatter: FormatterFactory,
                 feedItem: FeedItem) {
            view.bind(oa, fragmentManager, glideRequests, formatter, feedItem)
        }
    }

    /**
     * Unlike the generic holder, it passes the click listener to the view through a setter method
     * rather than a property.
     */
    class ForYouViewHolder(val view: ForYouItemView) : RecyclerView.ViewHolder(view) {

        fun bind(oa: OAX,
                 fragmentManager: androidx.fragment.app.FragmentManager,
                 glideRequests: GlideRequests,
                 formatter: FormatterFactory,
                 feedItem: FeedItem) {
            view.bind(oa, fragmentManager, glideRequests, formatter, feedItem)
        }

        fun setFeedItemClickListener(onFeedItemClickListener: View.OnClickListener) {
            view.setOnFeedItemClickListener(onFeedItemClickListener)
        }
    }

    /**
     * An ItemComparator for [FeedItem].
     */
    class FeedItemComparator<T : FeedItem> : PagingRecyclerViewAdapter.ItemComparator<T> {

        /**
         * Two items match only when their header action times agree and their content
         * last-modified timestamps agree, so an edited item with the same action time still counts
         * as changed.
         */
        override fun isSame(first: T?, second: T?): Boolean {
            // Values are read again once they are known to be present
            val actionTime = if (first?.header?.actionTime != null) first?.header?.actionTime else null
            val otherActionTime = if (second?.header?.actionTime != null) second?.header?.actionTime else null

            // let yields null when first is null, so a null item compares with nulls for both
            // values.
            val lastModified = first?.let {
                if (it.feedItemContent?.meta?.timestamp?.lastModifiedAt != null) it.feedItemContent?.meta?.timestamp?.lastModifiedAt else null
            }
            val otherLastModified = second?.let {
                if (it.feedItemContent?.meta?.timestamp?.lastModifiedAt != null) it.feedItemContent?.meta?.timestamp?.lastModifiedAt else null
            }

            // Both comparisons use StringUtils.equalsNullSafe and must both succeed for the items
            // to count as the same.
            return StringUtils.equalsNullSafe(actionTime, otherActionTime) &&
                    StringUtils.equalsNullSafe(lastModified, otherLastModified)
        }
    }
}
