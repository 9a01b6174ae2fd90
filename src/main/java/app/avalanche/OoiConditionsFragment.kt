/*
 * Builds a conditions page for one content object. It stacks a gallery slot, a section title, a
 * rules view, a protected-areas list and two more gallery slots inside the inherited container.
 * When onDetailedLoaded receives the object, it fills each slot with a child
 * SnippetGalleryFragment, but only while that slot is still empty. For a Tour it also shows
 * important rules, and starts view-model requests for protected areas and webcams that finish in
 * showProtectedAreas and showNearbyWebcams. Slot ids are made in onCreate and kept in the saved
 * state, so restored child fragments find the same containers. The list and gallery callbacks
 * route clicks to detail screens or OoiActions.
 */
package app.avalanche

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import app.action2.OoiAction
import app.action2.OoiIdExtractor
import app.avalanche.ui.ProtectedAreasView
import app.avalanche.ui.ProtectedAreasView.ProtectedAreasAction
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.fragments.OoiDetailsFragment
import app.fragments.ProtectedAreasFragment
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.menu.Navigator
import app.models.ContentCategories
import app.models.PagedResult
import app.extensions.canExecuteTransaction
import app.extensions.observeForeverOnce
import com.zendelix.gozo.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.verbose.views.OoiDetailedRulesView
import kotlin.jvm.JvmStatic

class OoiConditionsFragment : OoiDetailFragment(),
    SnippetListFragment.OnItemClickListener,
    SnippetListFragment.DataLoadedListener,
    SnippetGalleryFragment.HeaderActionListener {

    /**
     * Id of the FrameLayout that holds the related-conditions gallery. It stays View.NO_ID until
     * onCreate assigns it, so onCreate must run before onCreateView uses it.
     */
    private var conditionsContainerId = View.NO_ID

    /**
     * Ids of the slots for the nearby-conditions gallery and the webcam gallery. They follow the
     * same lifecycle as conditionsContainerId.
     */
    private var nearbyConditionsContainerId = View.NO_ID
    private var nearbyWebcamsContainerId = View.NO_ID

    /**
     * One title shared by the rules view and the protected-areas list. It stays hidden until
     * either of them gets content.
     */
    private var titleView: TextView? = null
    private var rulesView: OoiDetailedRulesView? = null
    private var linksView: ProtectedAreasView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The elvis applies only when there is no saved bundle; a bundle without the key yields 0.
        // Reusing the saved id lets the FragmentManager put a restored child back into a container
        // with the same id.
        conditionsContainerId = savedInstanceState?.getInt(
            STATE_CONDITIONS_CONTAINER_ID
        ) ?: View.generateViewId()

        nearbyConditionsContainerId = savedInstanceState?.getInt(
            STATE_NEARBY_CONDITIONS_CONTAINER_ID
        ) ?: View.generateViewId()

        nearbyWebcamsContainerId = savedInstanceState?.getInt(
            STATE_NEARBY_WEBCAMS_CONTAINER_ID
        ) ?: View.generateViewId()
    }

    override fun onCreateView(inflater: LayoutInflater, layoutContainer: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, layoutContainer, savedInstanceState)

        // The views are added in order below, and that order is the on-screen order, top to
        // bottom.
        container?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_background))
        // 60dp of bottom padding so the last gallery is not flush with the bottom edge.
        container?.setPadding(0, 0, 0, DimensionUtils.dpToPixelSize(requireContext(), 60f))

        container?.addView(
            FrameLayout(requireContext()).apply {
                id = conditionsContainerId

                // Only the first slot gets 20dp of top padding, which separates the page from the
                // header of the base fragment.
                setPadding(0, DimensionUtils.dpToPixelSize(requireContext(), 20f), 0, 0)
            },
            LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            )
        )

        titleView = TextView(context).apply {
            text = context.getString(R.string.protectedAreas)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_title).toFloat())
            setLineSpacing(1f, 1f)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(DimensionUtils.dpToPixelSize(context, 16f), 0, DimensionUtils.dpToPixelSize(context, 16f), DimensionUtils.dpToPixelSize(context, 24f))
            visibility = View.GONE
        }
        container?.addView(
            titleView,
            LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            )
        )

        rulesView = OoiDetailedRulesView(requireContext())
        container?.addView(
            rulesView,
            LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            )
        )

        linksView = ProtectedAreasView(requireContext())
        container?.addView(
            linksView,
            LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            )
        )

        container?.addView(
            FrameLayout(requireContext()).apply {
                id = nearbyConditionsContainerId
            },
            LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            )
        )

        container?.addView(
            FrameLayout(requireContext()).apply {
                id = nearbyWebcamsContainerId
            },
            LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            )
        )

        return view
    }

    /**
     * Each gallery block checks canExecuteTransaction and whether its slot is still empty. A
     * repeated call, or one made after children were restored, therefore adds no second copy.
     */
    override fun onDetailedLoaded(ooiDetailed: OoiDetailed) {
        // Various conditions for the ooi
        if (this.canExecuteTransaction() &&
            childFragmentManager.findFragmentById(conditionsContainerId) == null
        ) {
            // Asks for content of type CONDITIONS related to this object's id.
            val conditionsRelatedQuery = RelatedQuery.builder()
                .id(ooiDetailed.id)
                .types(RelatedQuery.Type.CONDITIONS)
                .build()

            // At most 3 items are shown, and the gallery hides itself when the query returns
            // nothing.
            val conditionsFragment = SnippetGalleryFragment.newBuilder()
                .setTitle(getString(R.string.notices_and_closures))
                .setAutoHideIfEmpty(true)
                .setLargePadding(true)
                .setDisplay(
                    SnippetListFragment.newBuilder()
                        .setRelatedQuery(conditionsRelatedQuery)
                        .setSwipeToRefresh(false)
                        .setNestedScrollingEnabled2(false)
                        .setMaxVisibleItems(3)
                )
                .setMaxVisibleCount(3)
                .setLargeButtonText(getString(R.string.showMoreContents))
                .setShowDivider(true)
                .build()

            // The tag given here is what onHeaderButtonClicked matches on to pick an OoiAction.
            childFragmentManager.beginTransaction()
                .replace(conditionsContainerId, conditionsFragment, TAG_CONDITIONS)
                .commit()
        }

        // Only a Tour has importantRules; for any other type the title and rules view stay hidden.
        if (ooiDetailed is Tour) {
            val importantRules = ooiDetailed.importantRules
            if (!importantRules.isNullOrEmpty()) {
                titleView?.visibility = View.VISIBLE
                rulesView?.showImportantRules(ooiDetailed)
            }
        }

        if (ooiDetailed is Tour) {
            // The Tour object is passed along so the OPEN_PROTECTED_AREAS action can later build
            // its snippet.
            viewModel.getProtectedAreas(ooiDetailed.asSnippet()).observeForeverOnce {
                showProtectedAreas(ooiDetailed, it)
            }
        }

        // Nearby conditions
        if (this.canExecuteTransaction() &&
            childFragmentManager.findFragmentById(nearbyConditionsContainerId) == null
        ) {
            // A nearby search around this object's id and type, limited to the single conditions
            // category id.
            val conditionsNearbyQuery = NearbyQuery.builder()
                .id(ooiDetailed.id)
                .type(ooiDetailed.type)
                .categories(CollectionUtils.wrap(ContentCategories.Category.CONDITIONS.id))
                .build()

            // Like the first gallery, but it is vertical and capped at 2 items.
            val nearbyConditionsFragment = SnippetGalleryFragment.newBuilder()
                .setTitle(getString(R.string.notices_conditions_nearby))
                .setAutoHideIfEmpty(true)
                .setLargePadding(true)
                .setDisplay(
                    SnippetListFragment.newBuilder()
                        .setNearbyQuery(conditionsNearbyQuery)
                        .setSwipeToRefresh(false)
                        .setNestedScrollingEnabled2(false)
                        .setOrientation(LinearLayoutCompat.VERTICAL)
                        .setMaxVisibleItems(2)
                )
                .setMaxVisibleCount(2)
                .setShowDivider(true)
                .setLargeButtonText(getString(R.string.showMoreContents))
                .build()

            childFragmentManager.beginTransaction()
                .replace(nearbyConditionsContainerId, nearbyConditionsFragment, TAG_NEARBY_CONDITIONS)
                .commit()
        }

        // The webcam search needs the Tour's bbox, so other types get no webcam gallery. This
        // check runs before the request; the commit itself happens later in showNearbyWebcams.
        if (this.canExecuteTransaction() &&
            childFragmentManager.findFragmentById(nearbyWebcamsContainerId) == null &&
            ooiDetailed is Tour
        ) {
            viewModel.getWebcams(ooiDetailed.bbox).observeForeverOnce {
                showNearbyWebcams(it)
            }
        }
    }

    /**
     * Required by DataLoadedListener; loaded pages need no extra handling here.
     */
    override fun onDataLoaded(fragment: SnippetListFragment, pagerData: PagedResult<OoiSnippet>) {}

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the three slot ids that onCreate reads back, before the base class writes its own
        // state.
        outState.putInt(STATE_CONDITIONS_CONTAINER_ID, conditionsContainerId)
        outState.putInt(STATE_NEARBY_CONDITIONS_CONTAINER_ID, nearbyConditionsContainerId)
        outState.putInt(STATE_NEARBY_WEBCAMS_CONTAINER_ID, nearbyWebcamsContainerId)

        super.onSaveInstanceState(outState)
    }

    /**
     * A null snippet is ignored; otherwise the detail screen opens for that snippet's id and type.
     */
    override fun onItemClick(fragment: SnippetListFragment?, ooiSnippet: OoiSnippet?) {
        ooiSnippet?.let {
            delegate.openFragmentWithTransitions(
                OoiDetailsFragment.newInstanceForId(it.id, it.type),
                null
            )
        }
    }

    override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment?) {
        // Only the two condition tags are mapped. A header click on the webcam gallery, or a null
        // fragment (null tag), does nothing.
        when (fragment?.tag) {
            TAG_CONDITIONS -> onAction(OoiAction.OPEN_CONDITIONS)
            TAG_NEARBY_CONDITIONS -> onAction(OoiAction.OPEN_NEARBY_CONDITIONS)
        }
    }

    /**
     * Required by HeaderActionListener; the large button needs no action here.
     */
    override fun onLargeButtonClicked(fragment: SnippetGalleryFragment?) {}

    /**
     * Called asynchronously from the webcam observer, so the transaction may run after the
     * fragment state was saved or after it was detached; a detached fragment shows nothing, and
     * a lost commit is redone by onDetailedLoaded since the container is still empty.
     */
    private fun showNearbyWebcams(webcams: List<OoiSnippet>?) {
        if (!isAdded) return
        // The gallery lists the webcams by id in a horizontal row, with no item cap.
        val fragment = SnippetGalleryFragment.newBuilder()
            .setTitle(getString(R.string.nearbyWebcams))
            .setAutoHideIfEmpty(true)
            .setLargePadding(true)
            .setDisplay(
                SnippetListFragment.newBuilder()
                    .setIds(CollectionUtils.asIdList(webcams))
                    .setMode(6)
                    .setSwipeToRefresh(false)
                    .setNestedScrollingEnabled2(false)
                    .setOrientation(LinearLayoutCompat.HORIZONTAL)
            )
            .setShowDivider(true)
            .build()

        // Unlike the other two slots, this commit runs without canExecuteTransaction and tolerates
        // state loss.
        childFragmentManager.beginTransaction()
            .replace(nearbyWebcamsContainerId, fragment, TAG_NEARBY_WEBCAMS)
            .commitAllowingStateLoss()
    }

    private fun showProtectedAreas(ooiDetailed: OoiDetailed, protectedAreas: List<OoiSnippet>?) {
        // A null or empty list leaves both the title and the list hidden.
        if (!protectedAreas.isNullOrEmpty()) {
            titleView?.visibility = View.VISIBLE
            linksView?.showItems(protectedAreas) { action, snippet ->
                when (action) {
                    ProtectedAreasAction.OPEN_PROTECTED_AREAS -> {
                        delegate.openFragmentWithTransitions(
                            ProtectedAreasFragment.create(
                                (ooiDetailed as Tour).asSnippet(),
                                R.string.protectedAreas
                            ),
                            null
                        )
                    }
                    ProtectedAreasAction.OPEN_PROTECTED_AREA -> {
                        // A null snippet is ignored; otherwise that single area opens through
                        // Navigator.
                        snippet?.let { Navigator.openProtectedArea(this, it) }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Each tag doubles as the saved-state key of its slot id, below.
         */
        private const val TAG_CONDITIONS = "conditions_fragment_container_id"
        private const val TAG_NEARBY_CONDITIONS = "nearby_conditions_fragment_container_id"
        private const val TAG_NEARBY_WEBCAMS = "nearby_webcams_fragment_container_id"

        private const val STATE_CONDITIONS_CONTAINER_ID = TAG_CONDITIONS
        private const val STATE_NEARBY_CONDITIONS_CONTAINER_ID = TAG_NEARBY_CONDITIONS
        private const val STATE_NEARBY_WEBCAMS_CONTAINER_ID = TAG_NEARBY_WEBCAMS

        @JvmStatic
        fun newInstance(): OoiConditionsFragment {
            val bundle = Bundle()
            // The only argument is the currentInfos string resource id under module_title_id.
            bundle.putInt("module_title_id", R.string.currentInfos)
            return OoiConditionsFragment().apply {
                arguments = bundle
            }
        }

        @JvmStatic
        fun hasConditions(ooiDetailed: OoiDetailed): Boolean {
            // True if the object has at least one protected-area id, or a community condition
            // count above zero; a missing communityInfo counts as 0. Example: no protected areas
            // and conditionCount 2 gives true, while no protected areas and a null communityInfo
            // gives false.
            return OoiIdExtractor.getProtectedAreaIds(ooiDetailed).isNotEmpty() ||
                    (ooiDetailed.communityInfo?.conditionCount ?: 0) > 0
        }
    }
}
