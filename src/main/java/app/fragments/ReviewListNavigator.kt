/*
 * Lists the comments of one kind about a related ooi, with Type choosing the query type, the
 * editor kind for new entries and the title. The list is a RelatedContentFragment fed by a
 * RelatedQuerySource sorted by creation time. Its card actions come back through
 * ItemActionListener and are passed to Navigator. The create button is shown only when the
 * arguments ask for it. It opens ReviewEditorNavigator for logged-in users and the login
 * otherwise.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.access.UserAccessGate
import app.binding.LayoutHolder
import app.menu.Navigator
import app.occupancy.RelatedQuerySource
import app.related.RelatedContentFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.MapContainerFragment

/**
 * All reviews, questions, comments or tasks about a related ooi, newest first, with a button to
 * write a new one when asked for.
 */
class ReviewListNavigator : MapContainerFragment(), RelatedContentFragment.ItemActionListener {

    /**
     * COMMENTS and TASKS both create new entries with the POST editor.
     */
    enum class Type(val queryType: RelatedQuery.Type, val editorType: ReviewEditorNavigator.Type, val titleRes: Int) {
        REVIEWS(RelatedQuery.Type.REVIEWS, ReviewEditorNavigator.Type.REVIEW, R.string.reviews),
        QUESTIONS(RelatedQuery.Type.QUESTIONS, ReviewEditorNavigator.Type.QUESTION, R.string.questions),
        COMMENTS(RelatedQuery.Type.COMMENTS, ReviewEditorNavigator.Type.POST, R.string.comments),
        TASKS(RelatedQuery.Type.TASKS, ReviewEditorNavigator.Type.POST, R.string.tasks_and_inspections),
    }

    /**
     * A missing argument defaults to REVIEWS; a name outside the enum makes valueOf throw.
     */
    private val type: Type get() = Type.valueOf(requireArguments().getString(ARG_TYPE, Type.REVIEWS.name))

    /**
     * Read on each access; a missing related ooi throws, so the page has to be made through
     * create.
     */
    private val relatedOoi: RelatedOoi
        get() = BundleUtils.getRelatedOoi(requireArguments(), ARG_RELATED_OOI)
            ?: throw IllegalArgumentException("Must not be started without related ooi")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_review_list, inflater, container)
        toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)
        setToolbarTitle2(getString(type.titleRes))
        holder.findView<View>(R.id.button_create).apply {
            visibility = if (requireArguments().getBoolean(ARG_SHOW_CREATE)) View.VISIBLE else View.GONE
            setOnClickListener { onCreateClicked() }
        }
        // The list is added only on first creation; after recreation the child fragment manager
        // restores it, and replacing it again would reset the list.
        if (savedInstanceState == null) {
            val source = RelatedQuerySource(
                RelatedQuery.builder().id(relatedOoi.id).type(type.queryType).sortBy(RelatedQuery.SortBy.CREATED_AT).build()
            )
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_list, RelatedContentFragment.newBuilder().setDataSource(source).build(), TAG_LIST)
                .commit()
        }
        markInsetsDirty(holder.view)
        return holder.view
    }

    private fun onCreateClicked() {
        // The callback receives whether a user is logged in.
        UserAccessGate.whenUserPresent(this) { isLoggedIn: Boolean ->
            if (isLoggedIn) {
                // A null item makes the editor start a new comment of the list's editor kind about
                // this related ooi.
                delegate?.openFragmentWithTransitions(ReviewEditorNavigator.create(null, type.editorType, relatedOoi), null)
            } else {
                Navigator.openLogin(this)
            }
        }
    }

    // The list's cards report their actions here, as on the item page's preview (RatingsPreviewFragment).
    override fun onShowAnswersClicked(fragment: RelatedContentFragment, item: OoiDetailed) = Navigator.openAnswers(this, item)

    override fun onAnswerClicked(fragment: RelatedContentFragment, item: OoiDetailed) = Navigator.openAnswer(this, item)

    override fun onAuthorClicked(fragment: RelatedContentFragment, item: OoiDetailed, author: Author) = Navigator.openAuthor(this, author)

    override fun onImageClicked(fragment: RelatedContentFragment, item: OoiDetailed, index: Int) =
        Navigator.openImage(this, item, index, fragment.getImages(item))

    override fun onEditClicked(fragment: RelatedContentFragment, item: OoiDetailed) =
        Navigator.openEditor(this, item, requireArguments().getBoolean(ARG_SHOW_CREATE))

    companion object {
        private const val ARG_TYPE = "list_type"
        private const val ARG_RELATED_OOI = "related_ooi"
        private const val ARG_SHOW_CREATE = "show_create_button"
        private const val TAG_LIST = "related_content_list"

        @JvmStatic
        fun create(type: Type, relatedOoi: RelatedOoi, showCreateButton: Boolean) = ReviewListNavigator().apply {
            // The related ooi goes through BundleUtils, which relatedOoi reads back with
            // getRelatedOoi under the same key.
            arguments = Bundle().apply {
                putString(ARG_TYPE, type.name)
                BundleUtils.put(this, ARG_RELATED_OOI, relatedOoi)
                putBoolean(ARG_SHOW_CREATE, showCreateButton)
            }
        }
    }
}
