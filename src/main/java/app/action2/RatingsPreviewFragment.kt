/*
 * Displays a summary of the ratings an OOI has received (average, count and one percentage bar per
 * star level) above an embedded RelatedContentFragment that lists reviews sorted by creation time,
 * at most two inline. All inputs come from the argument bundle written by newInstance and read in
 * onCreate, so onCreateView relies on onCreate having run first. The class implements the child
 * list's listener interfaces: onContentLoaded reveals a "further reviews" button once more than
 * two reviews exist, and item actions are forwarded to Navigator. Tapping the summary or that
 * button opens the full review list, while the create button goes through a login check before
 * opening the review editor.
 */
package app.action2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.PercentageView
import com.zendelix.showcase.framework.views.RatingView
import app.access.UserAccessGate
import app.binding.LayoutHolder
import app.duration.ResourceTextBuilder
import app.fragments.ReviewEditorNavigator
import app.fragments.ReviewListNavigator
import app.list.EmptyViewConfiguration
import app.menu.Navigator
import app.models.PagedResult
import app.occupancy.RelatedQuerySource
import app.related.RelatedContentFragment
import app.extensions.canExecuteTransaction
import math.MathUtils
import java.text.DecimalFormat

/**
 * Shows a preview for the reviews of a single OOI with the options to
 * navigate to the full list or create a new review.
 */
class RatingsPreviewFragment : BaseFragment(),
    RelatedContentFragment.ItemActionListener,
    RelatedContentFragment.ContentLoadedListener {
    /**
     * Required argument; identifies the OOI whose reviews are queried, and is passed on to the
     * full review list and the review editor.
     */
    private lateinit var relatedOoi: RelatedOoi
    /**
     * Average rating shown as text and as stars; a value of zero or below hides the whole summary
     * block.
     */
    private var rating = 0.0
    /**
     * Total number of ratings and the divisor for every star percentage; zero or below hides the
     * summary, so those divisions never run on zero.
     */
    private var ratingCount = 0

    /**
     * The displayed [RatingDetails] as defined by the arguments when creating
     * this fragment via [newInstance].
     */
    private lateinit var ratingDetails: RatingDetails

    /**
     * (Optional)
     * Whether the "create review" button is displayed or not.
     * Defaults to `true`.
     */
    private var showCreateButton = true
    /**
     * These view references are assigned in onCreateView and stay null before that, which is why
     * every access uses a safe call.
     */
    private var ratingText: TextView? = null
    private var ratingView: RatingView? = null
    private var ratingCountText: TextView? = null
    private var fiveStarView: PercentageView? = null
    private var fourStarView: PercentageView? = null
    private var threeStarView: PercentageView? = null
    private var twoStarView: PercentageView? = null
    private var oneStarView: PercentageView? = null
    private var showFurtherReviewsButton: Button? = null
    private var createReviewButton: Button? = null
    /**
     * A missing bundle, related OOI or rating details throws IllegalArgumentException, whereas a
     * missing rating or count falls back to 0, which later hides the summary.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments =
            arguments ?: throw IllegalArgumentException("Must not be started without arguments")
        relatedOoi =
            BundleUtils.getRelatedOoi(
                arguments!!,
                BUNDLE_KEY_RELATED_OOI,
            ) ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        rating = arguments.getDouble(BUNDLE_KEY_RATING, 0.0)
        ratingCount = arguments.getInt(BUNDLE_KEY_RATING_COUNT, 0)
        ratingDetails =
            BundleUtils.getRatingDetails(
                arguments,
                BUNDLE_KEY_RATING_DETAILS,
            ) ?: throw IllegalArgumentException("Must not be started without ratingDetails argument")
        // The arguments are non-null here, so this is the stored value, or false from getBoolean
        // when the key is absent; newInstance always writes it.
        showCreateButton = this.arguments?.getBoolean(BUNDLE_KEY_SHOW_CREATE_BUTTON) ?: true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_ratings_preview, inflater, container)
        // The child list is added only when no fragment with this tag exists and
        // canExecuteTransaction allows it, so recreating the view while the child manager still
        // holds the list does not add a second one.
        if (this.canExecuteTransaction() && childFragmentManager.findFragmentByTag("comments_fragment") == null) {
            // Shown by the child list when the OOI has no reviews yet, with ads turned off.
            val emptyViewConfiguration =
                EmptyViewConfiguration.builder()
                    .setText(requireContext().getString(R.string.comments_firstReviewText))
                    .setShowAd(false)
                    .build()
            val reviewsSource =
                RelatedQuerySource(
                    RelatedQuery.builder()
                        .id(relatedOoi.id)
                        .type(RelatedQuery.Type.REVIEWS)
                        .sortBy(RelatedQuery.SortBy.CREATED_AT)
                        .build(),
                )
            // The force-refresh flag is inverted for setCached, so a caller asking for a
            // refresh on the first load turns caching off here.
            reviewsSource.setCached(!(arguments?.getBoolean(BUNDLE_KEY_FORCE_REFRESH_ON_INITIAL_LOAD, false) ?: false))
            // At most two reviews appear inline, and answer buttons follow the same flag as the
            // create button.
            val commentsFragment =
                RelatedContentFragment.newBuilder()
                    .setDataSource(reviewsSource)
                    .setEmptyViewConfiguration(emptyViewConfiguration)
                    .setSwipeToRefresh(false)
                    .setNestedScrollingEnabled(false)
                    .setMaxVisibleItems(2)
                    .setShowAnswerButtons(showCreateButton)
                    .build()
            // This tag must match the one looked up above and in refreshComments.
            childFragmentManager.beginTransaction()
                .add(R.id.comments_fragment_container, commentsFragment, "comments_fragment")
                .commit()
        }
        val ratingLayout: ViewGroup = layoutHolder.findView(R.id.rating_layout)
        ratingText = layoutHolder.findView(R.id.text_rating)
        ratingView = layoutHolder.findView(R.id.rating_view)
        ratingCountText = layoutHolder.findView(R.id.text_rating_count)
        fiveStarView = layoutHolder.findView(R.id.percentage_view_five_star)
        fourStarView = layoutHolder.findView(R.id.percentage_view_four_star)
        threeStarView = layoutHolder.findView(R.id.percentage_view_three_star)
        twoStarView = layoutHolder.findView(R.id.percentage_view_two_star)
        oneStarView = layoutHolder.findView(R.id.percentage_view_one_star)
        // Both values must be positive for the summary to appear; the count check also guarantees
        // a nonzero divisor for the percentages below.
        if (rating <= 0 || ratingCount <= 0) {
            ratingLayout.visibility = View.GONE
        } else {
            ratingLayout.visibility = View.VISIBLE
            ratingLayout.setOnClickListener { showReviews(it) }
            // The pattern "#.#" keeps at most one decimal and drops a trailing zero, so 4.0 shows
            // as "4", and 4.25 shows as "4.2" under DecimalFormat's default HALF_EVEN rounding.
            ratingText?.text = DecimalFormat("#.#").format(rating)
            ratingView?.setRating(rating)
            ratingCountText?.text = ResourceTextBuilder.create(requireContext())
                .appendInParentheses(ratingCount.toString()).text
            // Each bar is the share of ratings at that star level: with 40 ratings of which 10 are
            // five-star, 10.0 / 40 * 100 gives 25.0, and the result passes through
            // MathUtils.clampPercentage before it is set.
            fiveStarView?.setPercentage(
                MathUtils.clampPercentage(ratingDetails.fiveStar.toDouble() / ratingCount * 100))
            fourStarView?.setPercentage(
                MathUtils.clampPercentage(ratingDetails.fourStar.toDouble() / ratingCount * 100))
            threeStarView?.setPercentage(
                MathUtils.clampPercentage(ratingDetails.threeStar.toDouble() / ratingCount * 100))
            twoStarView?.setPercentage(
                MathUtils.clampPercentage(ratingDetails.twoStar.toDouble() / ratingCount * 100))
            oneStarView?.setPercentage(
                MathUtils.clampPercentage(ratingDetails.oneStar.toDouble() / ratingCount * 100))
        }
        showFurtherReviewsButton = layoutHolder.findView(R.id.button_show_further_reviews)
        // Stays hidden until onContentLoaded reports more than two reviews in total.
        showFurtherReviewsButton?.visibility = View.GONE
        showFurtherReviewsButton?.setOnClickListener { showReviews(it) }
        createReviewButton = layoutHolder.findView(R.id.button_create_review)
        // Only the visibility changes here; the click listener below is attached either way.
        if (!showCreateButton) {
            createReviewButton?.visibility = View.GONE
        }
        createReviewButton?.setOnClickListener { onCreateReviewClicked(it) }
        return layoutHolder.view
    }

    /**
     * Receives the child list's loaded page. The button appears only when the pager's total
     * exceeds two, the inline limit, and a null result or pager hides it again.
     */
    override fun onContentLoaded(
        fragment: RelatedContentFragment,
        pagerData: PagedResult<OoiDetailed>?,
    ) {
        showFurtherReviewsButton?.visibility =
            if (pagerData?.pager !=
                null && pagerData.pager.totalCount > 2
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * The action callbacks below forward the child list's item events to Navigator, with this
     * fragment as the origin of the navigation.
     */
    override fun onShowAnswersClicked(
        fragment: RelatedContentFragment,
        item: OoiDetailed,
    ) {
        Navigator.openAnswers(this, item)
    }

    override fun onAnswerClicked(
        fragment: RelatedContentFragment,
        item: OoiDetailed,
    ) {
        Navigator.openAnswer(this, item)
    }

    override fun onAuthorClicked(
        commentsFragment: RelatedContentFragment,
        item: OoiDetailed,
        author: Author,
    ) {
        Navigator.openAuthor(this, author)
    }

    override fun onImageClicked(
        commentsFragment: RelatedContentFragment,
        ooi: OoiDetailed,
        imageIndex: Int,
    ) {
        // The OOI's full image list is taken from the child fragment and passed together with the
        // tapped index.
        Navigator.openImage(this, ooi, imageIndex, commentsFragment.getImages(ooi))
    }

    override fun onEditClicked(
        fragment: RelatedContentFragment,
        item: OoiDetailed,
    ) {
        Navigator.openEditor(this, item, showCreateButton)
    }

    /**
     * Asks the child list to release its view model. It returns early once this fragment is
     * detached or its state has been saved, and does nothing when the tagged child is missing or
     * is not a RelatedContentFragment.
     */
    fun refreshComments() {
        if (isDetached || isStateSaved) {
            return
        }
        val fragment = childFragmentManager.findFragmentByTag("comments_fragment")
        val commentsFragment = fragment as? RelatedContentFragment
        commentsFragment?.releaseViewModel()
    }

    /**
     * Opens the complete review list for the same OOI, passing on whether creating reviews is
     * offered.
     */
    private fun showReviews(anchor: View) {
        delegate.openFragmentWithTransitions(
            ReviewListNavigator.create(
                ReviewListNavigator.Type.REVIEWS,
                relatedOoi,
                showCreateButton,
            ),
            null,
        )
    }

    /**
     * The login check is handed to UserAccessGate, which calls back with whether a user is logged
     * in.
     */
    private fun onCreateReviewClicked(anchor: View) {
        UserAccessGate.whenUserPresent(this) { isLoggedIn: Boolean -> onReviewLoginResult(isLoggedIn) }
    }

    /**
     * A logged-in user goes straight to the review editor for this OOI; otherwise the login screen
     * opens and no editor is shown.
     */
    private fun onReviewLoginResult(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            delegate.openFragmentWithTransitions(
                ReviewEditorNavigator.create(
                    null,
                    ReviewEditorNavigator.Type.REVIEW,
                    relatedOoi,
                ),
                null,
            )
        } else {
            Navigator.openLogin(this)
        }
    }

    companion object {
        /**
         * (Required)
         * The [RelatedOoi] for which to load the reviews.
         */
        private const val BUNDLE_KEY_RELATED_OOI = "relatedOoi"

        /**
         * (Required)
         * The rating to display.
         */
        private const val BUNDLE_KEY_RATING = "rating"

        /**
         * (Required)
         * The rating count to display.
         */
        private const val BUNDLE_KEY_RATING_COUNT = "rating_count"

        /**
         * (Required)
         * The additional [RatingDetails].
         */
        private const val BUNDLE_KEY_RATING_DETAILS = "rating_details"

        /**
         * (Optional)
         * Whether to show the create button or not.
         */
        private const val BUNDLE_KEY_SHOW_CREATE_BUTTON = "show_create_button"
        /**
         * Optional; read with false as the default, and its inverse sets the data source's caching flag.
         */
        private const val BUNDLE_KEY_FORCE_REFRESH_ON_INITIAL_LOAD = "force_refresh_on_initial_load"

        /**
         * Creates a new ratings preview fragment.
         *
         * @param relatedOoi The associated [RelatedOoi]
         * @param rating The associated rating
         * @param ratingCount The associated rating count
         * @param ratingDetails The associated rating details
         * @param showCreateButton Whether the create button should be shown or not
         * @param forceRefreshOnInitialLoad Whether the initial load should do a refresh from the server
         * @return the created fragment
         */
        @JvmStatic
        fun newInstance(
            relatedOoi: RelatedOoi,
            rating: Double,
            ratingCount: Int,
            ratingDetails: RatingDetails,
            showCreateButton: Boolean,
            forceRefreshOnInitialLoad: Boolean,
        ): RatingsPreviewFragment {
            // Writes every key that onCreate reads: the related OOI and rating details through
            // BundleUtils, the rest as primitives.
            val bundle = Bundle()
            BundleUtils.put(bundle, BUNDLE_KEY_RELATED_OOI, relatedOoi)
            bundle.putDouble(BUNDLE_KEY_RATING, rating)
            bundle.putInt(BUNDLE_KEY_RATING_COUNT, ratingCount)
            bundle.putBoolean(BUNDLE_KEY_SHOW_CREATE_BUTTON, showCreateButton)
            bundle.putBoolean(BUNDLE_KEY_FORCE_REFRESH_ON_INITIAL_LOAD, forceRefreshOnInitialLoad)
            BundleUtils.put(bundle, BUNDLE_KEY_RATING_DETAILS, ratingDetails)
            val fragment = RatingsPreviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
