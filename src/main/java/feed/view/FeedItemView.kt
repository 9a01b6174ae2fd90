/*
 * Builds its child views in code once and refills them on each bindFeedItem call. Each call sets
 * the header text and background, a comment view for comment items, and the title, image and
 * follow button from the item's content. Views without data are hidden rather than removed, so the
 * child order stays fixed. The header, image and title read their listener properties at click
 * time, while the comment view gets some of them when it is bound.
 */
package feed.view

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.fragment.app.FragmentManager
import app.display.DimensionUtils
import app.duration.DateTimeText
import app.extensions.feedItemContent
import app.gallery2.BasketAction
import app.gallery2.SnippetActionListener
import app.task.ui.CommentItemView
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.feed.CommentFeedItem
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import transitions.ImageUrls.SharedElementProvider

/**
 * A feed row for every feed item type without its own view: who did what and when, the comment
 * (for comment items) and the content it is about, with a follow button for users.
 */
class FeedItemView(context: Context) : LinearLayout(context), SharedElementProvider {

    /**
     * Adds the feed item id as the last header line and passes the same flag on to the comment
     * view.
     */
    var debugShowIds = false
    var useDifferentColorForNotificationFeedItems = false
    var onAnswerClickListener: View.OnClickListener? = null
    var onAuthorClickListener: View.OnClickListener? = null
    var onCommentClickListener: View.OnClickListener? = null
    var onFeedItemClickListener: View.OnClickListener? = null
    var onImageClickListener: CommentItemView.ImageClickListener? = null
    var onSnippetActionListener: SnippetActionListener? = null

    private val padding = DimensionUtils.dpToPixelSize(context, 16f)
    private val headerView = TextView(context)
    private val commentContainer = LinearLayout(context)
    private val imageView = ImageView(context).apply { adjustViewBounds = true; scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context).apply { setTypeface(typeface, Typeface.BOLD) }
    private val followButton = Button(context).apply { setText(R.string.follow) }

    init {
        orientation = VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(padding, padding, padding, padding)
        listOf(headerView, commentContainer, imageView, titleView, followButton).forEach { addView(it) }
        // The lambda reads onAuthorClickListener when clicked, so a listener set after
        // construction still works.
        headerView.setOnClickListener { onAuthorClickListener?.onClick(it) }
        listOf(imageView, titleView).forEach { v -> v.setOnClickListener { onFeedItemClickListener?.onClick(it) } }
    }

    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> =
        if (imageView.visibility == View.VISIBLE && imageView.transitionName != null) listOf(Pair(imageView, imageView.transitionName)) else emptyList()

    fun bindFeedItem(oa: OAX, fragmentManager: FragmentManager, glideRequests: GlideRequests, formatter: FormatterFactory, feedItem: FeedItem) {
        val header = feedItem.header
        val who = header?.chronicleOrganization?.title ?: header?.chronicleActor?.name
        val time = header?.actionTime?.let { DateTimeText.parse(context, it, null).elapsedText() }
        // Up to three lines: actor or organisation with the action title, the elapsed time, and
        // the id when debugShowIds is set. Empty lines are dropped, so without a header the text
        // is empty unless ids are shown.
        headerView.text = listOfNotNull(listOfNotNull(who, header?.actionTitle).joinToString(" "), time, feedItem.id.takeIf { debugShowIds })
            .filter { it.isNotEmpty() }.joinToString("\n")
        val notification = useDifferentColorForNotificationFeedItems && feedItem.displayType == FeedItem.DisplayType.NOTIFICATION
        // 0 is a transparent background, so any notification colour from an earlier bind is
        // cleared.
        setBackgroundColor(if (notification) ContextCompat.getColor(context, R.color.oa_gray_background) else 0)

        // Cleared first, so a comment view from an earlier bind neither stays when this item has
        // none nor stacks with the new one.
        commentContainer.removeAllViews()
        val comment = (feedItem as? CommentFeedItem)?.comment
        if (comment != null) {
            commentContainer.addView(CommentItemView(context, OoiType.COMMENT).apply {
                setDebugShowIds(debugShowIds)
                // These listeners are handed over when the comment view is bound, so set them
                // before bindFeedItem for them to reach it.
                setOnAnswerClickListener(onAnswerClickListener)
                setOnImageClickListener(onImageClickListener)
                // Passes the comment view itself, not the inner view that was clicked, to the
                // author listener.
                setOnAuthorClickListener { onAuthorClickListener?.onClick(this) }
                setOnClickListener { onCommentClickListener?.onClick(it) }
                bind(oa, glideRequests, formatter, comment)
            })
        }

        val content = feedItem.feedItemContent
        titleView.text = content?.title
        titleView.visibility = if (content?.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        val image = content?.primaryImage
        imageView.visibility = if (image == null) View.GONE else View.VISIBLE
        // A name per item id keeps shared-element transitions apart; without an image it is null,
        // so getSharedElements returns an empty list.
        imageView.transitionName = image?.let { "feed_item_image_${feedItem.id}" }
        if (image != null) glideRequests.load(OAImage.builder(image).build()).into(imageView)
        followButton.visibility = if (content?.type == OoiType.USER) View.VISIBLE else View.GONE
        // Set again on each bind, so a click acts on this item's content; the button is visible
        // only for user content.
        followButton.setOnClickListener { content?.let { onSnippetActionListener?.onSnippetAction(it, BasketAction.SOCIAL_FOLLOW) } }
    }
}
