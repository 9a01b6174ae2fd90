/*
 * Shows one comment above the list of comments under the same ooi, using two child
 * RelatedContentFragment instances, and reacts to what they load. onCreate reads the required ooi
 * id and the create-button flag from the arguments. onCreateView adds both children once, each
 * under its own tag, so that onContentLoaded can tell which one is reporting. When the single
 * comment arrives, the create-answer button gets its label, its visibility and its click handler.
 * When the list arrives with more entries than before, the page scrolls to the bottom, and item
 * actions from both children go to Navigator.
 */
package app.action2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.widget.NestedScrollView
import app.access.UserAccessGate
import app.binding.LayoutHolder
import app.list.EmptyViewConfiguration
import app.menu.Navigator
import app.models.PagedResult
import app.related.RelatedContentFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.MapContainerFragment
import kotlin.jvm.JvmStatic
import app.extensions.canExecuteTransaction

/**
 * A module for a comments detail page.
 *
 * Expects a mandatory "ooi_id" argument.
 * Optional arguments are "show_create_button", "module_title" and "module_title_id".
 */
class CommentAnswersFragment :
    MapContainerFragment(),
    RelatedContentFragment.ItemActionListener,
    RelatedContentFragment.ContentLoadedListener {

    /**
     * Assigned in onCreate before any view is built; reading it before then throws.
     */
    private lateinit var ooiId: String
    private var scrollContainer: NestedScrollView? = null
    private var createAnswerButton: Button? = null
    private var showCreateButton: Boolean = true
    /**
     * Null until the list child first reports, so the first load never scrolls; for example null→3
     * keeps the position, 3→4 scrolls down.
     */
    private var lastCommentCount: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if this instance has the required argument
        ooiId = arguments?.getString(ARG_OOI_ID)
            ?: throw IllegalArgumentException("Must not be started without ooiId argument")

        // Bundle.getBoolean returns false for a missing key, so the true fallback only applies
        // when there are no arguments at all.
        showCreateButton = arguments?.getBoolean(ARG_SHOW_CREATE_BUTTON) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val h = LayoutHolder.inflate(R.layout.fragment_comment_answers_module, inflater, container)

        setupToolbar(h.findView(R.id.toolbar))

        if (canExecuteTransaction()) {
            // The tag lookup keeps the children from being added a second time when the view is
            // recreated and the child manager already holds them.
            if (childFragmentManager.findFragmentByTag(TAG_COMMENT) == null) {
                // Shows only the comment itself, so its first loaded element is the one the create
                // button acts on.
                val fragment = RelatedContentFragment.newBuilder()
                    .withOoiIds(listOf(ooiId))
                    .setSwipeToRefresh(false)
                    .setNestedScrollingEnabled(false)
                    .setShowAnswerButtons(false)
                    .build()

                val emptyViewConfiguration = EmptyViewConfiguration.builder()
                    .image(R.drawable.comments_empty)
                    .message(
                        requireContext()
                            .getString(R.string.notice_no_comments)
                    )
                    .build()

                // Lists the comments under the same ooi; local items go at the bottom, which is
                // why growth scrolls down.
                val listFragment = RelatedContentFragment.newBuilder()
                    .withOoiId(ooiId, 2500)
                    .setEmptyViewConfiguration(emptyViewConfiguration)
                    .setSwipeToRefresh(false)
                    .setInsertLocalItemsAtTop(false)
                    .setNestedScrollingEnabled(false)
                    .setShowAnswerButtons(false)
                    .build()

                childFragmentManager.beginTransaction().run {
                    replace(R.id.comment_fragment_container, fragment, TAG_COMMENT)
                    replace(R.id.comments_fragment_container, listFragment, TAG_COMMENTS)
                    // commitNow applies the transaction at once, so both children exist before the
                    // view is returned.
                    commitNow()
                }
            }
        }

        scrollContainer = h.findView(R.id.scroll_container)
        // Stays hidden until the single comment has loaded in onContentLoaded.
        createAnswerButton = h.findView<Button>(R.id.button_create_answer)?.apply {
            visibility = View.GONE
        }

        markInsetsDirty(h.view)

        return h.view
    }

    override fun onEditClicked(fragment: RelatedContentFragment, item: OoiDetailed) {
        Navigator.toEditComment(this, item, showCreateButton)
    }

    override fun onShowAnswersClicked(fragment: RelatedContentFragment, item: OoiDetailed) {
        Navigator.toCommentAnswers(this, item)
    }

    override fun onAnswerClicked(fragment: RelatedContentFragment, item: OoiDetailed) {
        Navigator.toCreateAnswer(this, item)
    }

    override fun onImageClicked(commentsFragment: RelatedContentFragment, item: OoiDetailed, index: Int) {
        Navigator.toSlideShow(this, item, index, commentsFragment.getImages(item))
    }

    override fun onAuthorClicked(commentsFragment: RelatedContentFragment, item: OoiDetailed, author: Author) {
        Navigator.toUser(this, author)
    }

    override fun onContentLoaded(fragment: RelatedContentFragment, pagerData: PagedResult<OoiDetailed>?) {
        // Both children report through this one callback, so the tag decides which branch runs.
        if (fragment.tag == TAG_COMMENT) {
            // Only the first element counts; a null or empty result leaves the button hidden and
            // without a handler.
            val item = pagerData?.allElements?.firstOrNull()

            if (item is Comment) {
                // A comment with the QUESTION label gets the answerOn text, any other comment gets
                // commentOn.
                createAnswerButton?.text =
                    if (item.hasLabel(Label.QUESTION)) getString(R.string.answerOn) else getString(R.string.commentOn)

                // Even after loading, the button is shown only if the caller allowed it.
                createAnswerButton?.visibility = if (showCreateButton) View.VISIBLE else View.GONE

                createAnswerButton?.setOnClickListener { onCreateAnswerClick(item) }
            }
        } else if (fragment.tag == TAG_COMMENTS) {
            pagerData?.allElements?.let { comments ->
                val count = comments.size
                val lastCount = lastCommentCount
                // The previous count is kept in a local first, because the field is overwritten
                // before the comparison.
                lastCommentCount = count

                // Scroll down when new comments were added
                if (lastCount != null && lastCount < count) {
                    scrollContainer?.fullScroll(View.FOCUS_DOWN)
                }
            }
        }
    }

    /** Create answer button click */
    private fun onCreateAnswerClick(item: Comment) {
        // The callback decides the target: a logged-in user goes to answer creation, anyone else
        // to the login screen.
        UserAccessGate.whenUserPresent(this) { loggedIn ->
            if (loggedIn) {
                Navigator.toCreateAnswer(this, item)
            } else {
                Navigator.toLogin(this)
            }
        }
    }

    companion object {
        private const val TAG_COMMENT = "comment_fragment"
        private const val TAG_COMMENTS = "comments_fragment"

        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_SHOW_CREATE_BUTTON = "show_create_button"
        private const val ARG_MODULE_TITLE = "module_title"
        private const val ARG_MODULE_TITLE_ID = "module_title_id"

        /**
         * @param title (optional) fragment title
         * @param ooiId (mandatory) ID of the ooi to show
         * @param showCreateButton whether the create answer button may be shown
         */
        @JvmStatic
        fun newInstance(
            title: String?,
            ooiId: String,
            showCreateButton: Boolean,
        ): CommentAnswersFragment {
            val args = Bundle()

            if (title != null) {
                args.putString(ARG_MODULE_TITLE, title)
            } else {
                // Without a title, the string id of R.string.details is stored instead, so exactly
                // one of the two title keys is ever set.
                args.putInt(ARG_MODULE_TITLE_ID, R.string.details)
            }

            args.putBoolean(ARG_SHOW_CREATE_BUTTON, showCreateButton)
            args.putString(ARG_OOI_ID, ooiId)

            return CommentAnswersFragment().apply {
                arguments = args
            }
        }
    }
}
