/*
 * Shows the comments of a related item, sorted by creation time, as an embedded list capped at two
 * entries, with buttons to open the full list and to write a new post. onCreate reads the item and
 * two flags from the arguments newInstance writes. onCreateView adds the list as a tagged child
 * fragment and wires the buttons. The child reports back through the listener methods:
 * onContentLoaded decides whether the show-more button appears, and item clicks go to Navigator.
 * refreshPosts lets the host make the child release its view model.
 */
package app.action2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.access.UserAccessGate
import app.binding.LayoutHolder
import app.fragments.ReviewListNavigator
import app.fragments.ReviewEditorNavigator
import app.list.EmptyViewConfiguration
import app.menu.Navigator
import app.occupancy.RelatedQuerySource
import app.models.PagedResult
import app.related.RelatedContentFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import app.extensions.canExecuteTransaction

class RelatedPostsFragment : BaseFragment(),
    RelatedContentFragment.ItemActionListener,
    RelatedContentFragment.ContentLoadedListener {

    private lateinit var relatedOoi: RelatedOoi
    /**
     * Defaults to true, and is also passed on to the full comment list and to openEditor.
     */
    private var showCreateButton = true

    private var showMoreButton: Button? = null
    private var createPostButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        relatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, ARG_RELATED_OOI) }
            ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        // Bundle.getBoolean returns false for a missing key, so the true fallback applies only
        // when there are no arguments at all.
        showCreateButton = arguments?.getBoolean(ARG_SHOW_CREATE_BUTTON) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = LayoutHolder.inflate(R.layout.fragments_post, inflater, container)
        // The tag check stops a second child from being added when the view is recreated and the
        // child fragment manager already holds the list.
        if (canExecuteTransaction() && null == childFragmentManager.findFragmentByTag(POSTS_FRAGMENT_TAG)) {
            RelatedContentFragment
                .newBuilder()
                .setEmptyViewConfiguration(EmptyViewConfiguration.builder().setText(requireContext().getString(R.string.socialgroups_first_post_text)).setShowAd(false).build())
                .setDataSource(
                    RelatedQuerySource(RelatedQuery.builder()
                        .id(relatedOoi.id)
                        .type(RelatedQuery.Type.COMMENTS)
                        .sortBy(RelatedQuery.SortBy.CREATED_AT)
                        .build()
                    ).apply {
                        // The force-refresh flag is written into isCached inverted, so true
                        // here sets caching off.
                        isCached = !(arguments?.getBoolean(ARG_FORCE_REFRESH_ON_INITIAL_LOAD, false) ?: false)
                    }
                )
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled(false)
                .setMaxVisibleItems(2)
                .build()
                .also { fragment ->
                    childFragmentManager.beginTransaction()
                        .add(R.id.comments_fragment_container, fragment, POSTS_FRAGMENT_TAG)
                        .commit()
                }
        }

        showMoreButton = binder.findView<Button>(R.id.button_show_further_posts).also {
            // Stays hidden until onContentLoaded reports more comments than fit inline.
            it?.visibility = View.GONE
            it?.setOnClickListener {
                delegate.openFragmentWithTransitions(ReviewListNavigator.create(ReviewListNavigator.Type.COMMENTS, relatedOoi, showCreateButton), null)
            }
        }

        createPostButton = binder.findView<Button>(R.id.button_create_post).also {
            if (!showCreateButton) {
                it?.visibility = View.GONE
            }
            it?.setOnClickListener {
                // A present user goes to the post editor for this item; otherwise the login screen
                // opens.
                UserAccessGate.whenUserPresent(this) { userPresent ->
                    if (userPresent) {
                        delegate.openFragmentWithTransitions(
                            ReviewEditorNavigator.create(
                                null,
                                ReviewEditorNavigator.Type.POST,
                                relatedOoi
                            ),
                            null
                        )
                    } else {
                        Navigator.openLogin(this)
                    }
                }
            }
        }

        return binder.view
    }

    override fun onContentLoaded(fragment: RelatedContentFragment, pagerData: PagedResult<OoiDetailed>?) {
        showMoreButton?.visibility = when {
            (pagerData?.pager?.totalCount ?: 0) > 2 -> View.VISIBLE
            else -> View.GONE
        }
    }

    override fun onImageClicked(commentsFragment: RelatedContentFragment, item: OoiDetailed, index: Int) {
        Navigator.openImage(this, item, index, commentsFragment.getImages(item))
    }

    override fun onAuthorClicked(commentsFragment: RelatedContentFragment, item: OoiDetailed, author: Author) {
        Navigator.openAuthor(this, author)
    }

    override fun onShowAnswersClicked(fragment: RelatedContentFragment, item: OoiDetailed) {
        Navigator.showAnswers(this, item)
    }

    override fun onEditClicked(fragment: RelatedContentFragment, item: OoiDetailed) {
        // Forwards showCreateButton so the editor gets the same flag as this fragment.
        Navigator.openEditor(this, item, showCreateButton)
    }

    override fun onAnswerClicked(fragment: RelatedContentFragment, item: OoiDetailed) {
        Navigator.answer(this, item)
    }

    /**
     * Does nothing when a transaction cannot run. A missing child, or one of another type, is
     * skipped by the safe cast.
     */
    fun refreshPosts() {
        if (!canExecuteTransaction()) return

        (childFragmentManager.findFragmentByTag(POSTS_FRAGMENT_TAG) as? RelatedContentFragment)?.releaseViewModel()
    }

    companion object RelatedPostsFactory {
        private const val POSTS_FRAGMENT_TAG = "posts_fragment"
        private const val ARG_RELATED_OOI = "relatedOoi"
        private const val ARG_SHOW_CREATE_BUTTON = "show_create_button"
        private const val ARG_FORCE_REFRESH_ON_INITIAL_LOAD = "force_refresh_on_initial_load"

        @JvmStatic
        fun newInstance(relatedOoi: RelatedOoi, showCreateButton: Boolean, forceRefreshOnInitialLoad: Boolean): RelatedPostsFragment {
            val bundle = Bundle()
            BundleUtils.put(bundle, ARG_RELATED_OOI, relatedOoi)
            bundle.putBoolean(ARG_SHOW_CREATE_BUTTON, showCreateButton)
            bundle.putBoolean(ARG_FORCE_REFRESH_ON_INITIAL_LOAD, forceRefreshOnInitialLoad)
            val fragment = RelatedPostsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
