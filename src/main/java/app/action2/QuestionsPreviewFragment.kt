/*
 * Shows a one-item preview of the questions attached to a related OOI, with buttons to open the
 * full question list and to write a new question. onCreate reads the arguments written by
 * newInstance. onCreateView then embeds a RelatedContentFragment child that queries questions
 * sorted by creation time. When that child reports its loaded page through onContentLoaded, the
 * further-questions button is shown or hidden, and its item callbacks are forwarded to Navigator.
 * refreshComments reaches the same child again through its tag.
 */
package app.action2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.access.UserAccessGate
import app.binding.LayoutHolder
import app.extensions.canExecuteTransaction
import app.fragments.ReviewEditorNavigator
import app.fragments.ReviewListNavigator
import app.list.EmptyViewConfiguration
import app.menu.Navigator
import app.models.PagedResult
import app.occupancy.RelatedQuerySource
import app.related.RelatedContentFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import kotlin.jvm.JvmStatic

class QuestionsPreviewFragment : BaseFragment(), RelatedContentFragment.ItemActionListener,
    RelatedContentFragment.ContentLoadedListener {

    /**
     * Set in onCreate before any view work; onCreateView and both button handlers read it, so it
     * must not be accessed before onCreate has run.
     */
    private lateinit var relatedOoi: RelatedOoi
    /**
     * Passed on to the full list and to the edit navigation, and hides the create button when
     * false.
     */
    private var showCreateButton = true

    /**
     * Kept as a field so that onContentLoaded can toggle it after the view has been built.
     */
    private var showFurtherQuestionsButton: Button? = null
    private var createQuestionButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this argument the fragment throws rather than run with no target; newInstance
        // always stores it.
        val relatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, RELATED_OOI) }
            ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        this.relatedOoi = relatedOoi
        // The arguments are non-null here, because the line above would otherwise have thrown. A
        // missing key therefore reads as Bundle's default false and hides the create button.
        showCreateButton = arguments?.getBoolean(SHOW_CREATE_BUTTON) != false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_questions_and_answers_preview, inflater, container)

        // The child manager restores its children after recreation. Looking up the same tag as
        // FRAGMENT_TAG_QUESTIONS keeps a second list from being added on top of the restored one.
        if (this.canExecuteTransaction() && childFragmentManager.findFragmentByTag("comments_fragment") == null) {
            val emptyViewConfiguration = EmptyViewConfiguration.builder()
                .text(requireContext().getString(R.string.contribution_firstQuestion_text))
                .showButton(false)
                .build()

            // Only one item is visible, and scrolling and swipe refresh are off, so the child acts
            // as a fixed preview rather than a scrolling list.
            val commentsFragment = RelatedContentFragment.newBuilder()
                .setOoiId(relatedOoi.id)
                .setDataSource(
                    RelatedQuerySource(
                        RelatedQuery.builder().id(relatedOoi.id)
                            .type(RelatedQuery.Type.QUESTIONS)
                            .sortBy(RelatedQuery.SortBy.CREATED_AT)
                            .build()
                    ).apply {
                        // Force refresh disables caching, so its value is inverted for setCached;
                        // caching stays off when the argument is absent.
                        setCached(arguments?.getBoolean(FORCE_REFRESH_ON_INITIAL_LOAD, true)?.not() ?: false)
                    }
                )
                .setEmptyViewConfiguration(emptyViewConfiguration)
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled(false)
                .setMaxVisibleItems(1)
                .build()

            // commitNow adds the child synchronously, so a later lookup by tag finds it without
            // waiting for a pending transaction.
            childFragmentManager.beginTransaction()
                .add(
                    R.id.comments_fragment_container,
                    commentsFragment,
                    FRAGMENT_TAG_QUESTIONS
                )
                .commitNow()
        }

        // Starts hidden; onContentLoaded decides whether it appears once the total count is known.
        showFurtherQuestionsButton = layout.findView<Button>(R.id.button_show_further_questions)?.apply {
            visibility = View.GONE
        }
        showFurtherQuestionsButton?.setOnClickListener {
            val fragment = ReviewListNavigator.create(
                ReviewListNavigator.Type.QUESTIONS,
                relatedOoi,
                showCreateButton
            )
            delegate.openFragmentWithTransitions(fragment, null)
        }

        createQuestionButton = layout.findView<Button>(R.id.button_create_question)?.apply {
            if (!showCreateButton) {
                visibility = View.GONE
            }
        }
        createQuestionButton?.setOnClickListener {
            // The login check runs on each tap. A logged-in user goes to the question editor with
            // no existing item, and anyone else is sent to the login screen.
            UserAccessGate.whenUserPresent(this@QuestionsPreviewFragment) { isLoggedIn ->
                if (isLoggedIn) {
                    val fragment = ReviewEditorNavigator.create(
                        null,
                        ReviewEditorNavigator.Type.QUESTION,
                        relatedOoi
                    )
                    delegate.openFragmentWithTransitions(fragment, null)
                } else {
                    Navigator.showLogin(this@QuestionsPreviewFragment)
                }
            }
        }

        return layout.view
    }

    override fun onContentLoaded(fragment: RelatedContentFragment, pagerData: PagedResult<OoiDetailed>?) {
        // The preview shows at most one item, so the button appears only when more exist. A
        // totalCount of 3 shows it, 1 hides it, and a null page or pager counts as 0 and hides it.
        showFurtherQuestionsButton?.visibility =
            if ((pagerData?.pager?.totalCount ?: 0) > 1) View.VISIBLE else View.GONE
    }

    override fun onAnswerClicked(fragment: RelatedContentFragment, item: OoiDetailed) {
        Navigator.answer(this, item)
    }

    override fun onAuthorClicked(fragment: RelatedContentFragment, item: OoiDetailed, author: Author) {
        Navigator.openAuthor(this, author)
    }

    override fun onEditClicked(fragment: RelatedContentFragment, item: OoiDetailed) {
        Navigator.edit(this, item, showCreateButton)
    }

    override fun onImageClicked(fragment: RelatedContentFragment, item: OoiDetailed, imageIndex: Int) {
        Navigator.openImage(this, item, imageIndex, fragment.getImages(item))
    }

    override fun onShowAnswersClicked(fragment: RelatedContentFragment, item: OoiDetailed) {
        Navigator.showAnswers(this, item)
    }

    fun refreshComments() {
        // Runs only while attached and before state is saved. If no child with the tag exists, the
        // as? cast yields null and nothing happens.
        if (!isDetached && !isStateSaved) {
            val fragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_QUESTIONS) as? RelatedContentFragment
            fragment?.releaseViewModel()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
            relatedOoi: RelatedOoi,
            showCreateButton: Boolean,
            forceRefreshOnInitialLoad: Boolean
        ): QuestionsPreviewFragment {
            val args = Bundle().apply {
                BundleUtils.put(this, RELATED_OOI, relatedOoi)
                putBoolean(SHOW_CREATE_BUTTON, showCreateButton)
                putBoolean(FORCE_REFRESH_ON_INITIAL_LOAD, forceRefreshOnInitialLoad)
            }
            return QuestionsPreviewFragment().apply { arguments = args }
        }

        private const val RELATED_OOI = "relatedOoi"

        private const val SHOW_CREATE_BUTTON = "show_create_button"
        private const val FORCE_REFRESH_ON_INITIAL_LOAD = "force_refresh_on_initial_load"

        /**
         * Same string as the literal used in onCreateView's lookup, so the two must change
         * together.
         */
        private const val FRAGMENT_TAG_QUESTIONS = "comments_fragment"
    }

}
