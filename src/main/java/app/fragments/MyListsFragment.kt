/*
 * Shows up to two stacked snippet lists inside one container, below a toolbar. The Builder packs
 * the title, divider flag, auto-hide flag and two data sources into the arguments bundle.
 * onCreateView reads them back and adds the first child list. onDataLoaded adds an optional
 * divider and the second list only after a child tagged first_fragment reports a non-empty result.
 * The tags "first_fragment" and "second_fragment" locate the children and stop either from being
 * added twice.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

import app.occupancy.DataSource2
import app.occupancy.IdListSource
import app.occupancy.RepositoryQuerySource

import app.gallery2.SnippetListFragment
import app.binding.LayoutHolder
import app.models.PagedResult
import app.support.PurchaseSettings
import app.access.UserAccessGate
import app.menu.Navigator
import app.extensions.canExecuteTransaction
import app.ui.fragments.DividerFragment
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.RecyclerConfig

import kotlin.jvm.JvmStatic

/**
 * A module which uses a [SnippetListFragment] to display a list of snippets fetched using an internal [DataSource2].
 *
 * Use the [Builder] to create new instances of this module.
 *
 * <pre class="prettyprint">
 * // Show "my" lists and starred lists
 * MyListsFragment.newBuilder()
 *     .setTitleId(R.string.lists)
 *
 *     // Show "my" lists
 *     .setMyLists(true)
 *     // Hide this module when there are no data
 *     .setAutoHideIfEmpty(true)
 *
 *     // Show starred lists
 *     .setStarredBaskets(true)
 *     // Add a divider between these two modules
 *     .setShowDivider(true)
 *     .build()
 * </pre>
 */
class MyListsFragment : MapContainerFragment(), SnippetListFragment.OnItemClickListener, SnippetListFragment.DataLoadedListener {

    /**
     * Source for the list added in onCreateView. It is reloaded from the arguments each time the
     * view is created and may take over the value of dataSource.
     */
    private var firstSource: DataSource2? = null
    /**
     * Source for the list added after the first one loads; it is null when no second list should
     * appear.
     */
    private var dataSource: DataSource2? = null
    private var showDivider: Boolean = false
    /**
     * Passed to both child list builders, not applied to this fragment itself.
     */
    private var autoHideIfEmpty: Boolean = false

    class Builder {

        private var title: String? = null
        private var firstSource: DataSource2? = null
        private var dataSource: DataSource2? = null
        private var showDivider: Boolean = false
        private var autoHideIfEmpty: Boolean = false

        /**
         * -1 means no resource id was chosen; toBundle then uses R.string.lists if no title string
         * was set either.
         */
        private var titleId = -1

        /**
         * When set to `true` the module will be hidden
         * if there are no lists.
         */
        fun setAutoHideIfEmpty(autoHideIfEmpty: Boolean): Builder {
            this.autoHideIfEmpty = autoHideIfEmpty
            return this
        }

        /**
         * Visually separate this module from other modules.
         */
        fun setShowDivider(showDivider: Boolean): Builder {
            this.showDivider = showDivider
            return this
        }

        /**
         * Use the current user's "my lists" baskets.
         */
        fun setMyLists(showMyLists: Boolean): Builder {
            // A temporary SnippetListFragment is built and its arguments are read back through
            // newBuilderFrom, so the stored source is the one recovered from that fragment's
            // bundle. The query leaves out the MY_MAP and RECENTLY_VIEWED baskets. Passing false
            // clears any source set earlier.
            firstSource = if (showMyLists) {
                SnippetListFragment.newBuilderFrom(SnippetListFragment.newBuilder()
                    .setDataSource(RepositoryQuerySource(
                        BasketsRepositoryQuery.builder()
                            .excludeIds(
                                BasketsRepository.BasketId.MY_MAP.localId,
                                BasketsRepository.BasketId.RECENTLY_VIEWED.localId
                            )
                            .build()
                    ))
                    .build().arguments).dataSource
            } else {
                null
            }

            return this
        }

        /**
         * Use the current user's starred baskets.
         */
        fun setStarredBaskets(showStarredBaskets: Boolean): Builder {
            // Uses the same round trip through a temporary fragment with a starred-baskets query;
            // passing false clears the source.
            dataSource = if (showStarredBaskets) {
                SnippetListFragment.newBuilderFrom(SnippetListFragment.newBuilder()
                    .setDataSource(RepositoryQuerySource(StarredBasketsRepositoryQuery.builder().build()))
                    .build().arguments).dataSource
            } else {
                null
            }

            return this
        }

        /**
         * The resource id of the title's string to use.
         */
        fun setTitleId(titleId: Int): Builder {
            this.titleId = titleId
            return this
        }

        /**
         * The title to use.
         */
        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        /**
         * Build a fragment based on the current settings, with [toBundle] as its arguments.
         *
         * See [toBundle].
         */
        fun build(): MyListsFragment {
            val fragment = MyListsFragment()
            fragment.arguments = toBundle()
            return fragment
        }

        /**
         * Create a bundle based on the current settings.
         */
        fun toBundle(): Bundle {
            val args = Bundle()

            // This default is written back into titleId, so the builder keeps it. For example, a
            // builder with nothing set writes module_title_id = R.string.lists, while
            // setTitle("x") alone writes only module_title.
            if (title == null && titleId == -1) {
                titleId = R.string.lists
            }

            // If both a title id and a title string were set, both keys are written; this bundle
            // does not choose between them.
            if (titleId != -1) {
                args.putInt("module_title_id", titleId)
            }

            if (title != null) {
                args.putString("module_title", title)
            }

            args.putBoolean(ARG_SHOW_DIVIDER, showDivider)

            // Unset sources are stored as null, and onCreateView reads them back as null.
            args.putParcelable(ARG_SECOND_FIRST_SOURCE, firstSource)
            args.putParcelable(ARG_SECOND_DATA_SOURCE, dataSource)
            args.putBoolean("auto_hide_if_empty", autoHideIfEmpty)
            return args
        }

    }

    override fun onDataLoaded(fragment: SnippetListFragment, pagerData: PagedResult<OoiSnippet>) {
        // When canExecuteTransaction reports false, this call adds nothing.
        if (!canExecuteTransaction()) {
            return
        }

        // Only a load from the first list can trigger the second; loads reported by
        // second_fragment are ignored here.
        if ("first_fragment" == fragment.tag) {
            // The second list is added once: only when the first result has at least one element
            // and no second_fragment exists yet. Repeated loads therefore do not duplicate it, and
            // an empty first list adds neither the divider nor the second list.
            if (!pagerData.allElements.isEmpty() &&
                childFragmentManager.findFragmentByTag("second_fragment") == null) {
                val transaction = childFragmentManager.beginTransaction()

                // The divider is added to the same container and transaction before the second
                // list, so it sits between the two lists.
                if (showDivider) {
                    transaction.add(R.id.fragment_container, DividerFragment.newInstance(
                        RecyclerConfig.newBuilder()
                            .setSpacing(64)
                            .setShowDivider(true)
                            .setTopPadding(16)
                            .setBottomPadding(0)
                            .build()
                    ))
                }

                // Without a usable second source nothing is committed, not even the divider
                if ((dataSource as? RepositoryQuerySource)?.query != null ||
                    (dataSource as? IdListSource)?.ids?.isNotEmpty() == true) {
                    // Unlike the first list, this one keeps its action menus. Nested scrolling and
                    // swipe-to-refresh are turned off so the list scrolls with the parent
                    // container.
                    val secondListFragment = SnippetListFragment.newBuilder()
                        .setActionMenus()
                        .setNestedScrollingEnabled2(false)
                        .setSwipeToRefresh(false)
                        .setAutoHideIfEmpty(autoHideIfEmpty)
                        .also { builder ->
                            (dataSource as? RepositoryQuerySource)?.let {
                                builder.setRepositoryQuery(it.query)
                            }
                            (dataSource as? IdListSource)?.let {
                                builder.setIds(it.ids)
                            }
                        }
                        .build()

                    transaction.add(
                        R.id.fragment_container, secondListFragment,

                        "second_fragment"
                    )

                    // commitNow applies the change right away, so a later onDataLoaded finds
                    // second_fragment by its tag.
                    transaction.commitNow()
                }
            }
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        Navigator.openSnippet(fragment, snippet)
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_my_lists_module, inflater, container)

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // Fields are reset from the arguments on every view creation.
        arguments?.let { args ->
            firstSource = args.getParcelable<DataSource2>(ARG_SECOND_FIRST_SOURCE)
            dataSource = args.getParcelable<DataSource2>(ARG_SECOND_DATA_SOURCE)
            showDivider = args.getBoolean(ARG_SHOW_DIVIDER)
            autoHideIfEmpty = args.getBoolean("auto_hide_if_empty")
            // When only starred baskets were requested, they move into the first slot and the
            // second slot is emptied. The divider is turned off because no list follows it.
            if (dataSource != null && firstSource == null) {
                firstSource = dataSource
                dataSource = null
                showDivider = false
            }
        }

        // The toolbar menu is updated from this callback once the pro status is known.
        UserAccessGate.whenProUser(this) { isProUser ->
            updateToolbarMenu(this, toolbar, isProUser)
        }

        // When no transaction can run, or first_fragment is already attached, adding the list is
        // skipped; the container insets are still marked dirty.
        if (!canExecuteTransaction() || childFragmentManager.findFragmentByTag(
                "first_fragment") != null) {
            markInsetsDirty(holder.findView(R.id.fragment_container))
            return holder.view
        }

        // The first list is added only for a RepositoryQuerySource with a non-null query or an
        // IdListSource with non-empty ids. Otherwise the container stays empty, and no
        // first_fragment load can ever bring in the second list.
        if ((firstSource as? RepositoryQuerySource)?.query != null ||
            (firstSource as? IdListSource)?.ids?.isNotEmpty() == true) {
            val firstListFragment = SnippetListFragment.newBuilder()
                .clearActionMenus()
                .setNestedScrollingEnabled2(false)
                .setSwipeToRefresh(false)
                .setAutoHideIfEmpty(autoHideIfEmpty)
                .also { builder ->
                    (firstSource as? RepositoryQuerySource)?.let {
                        builder.setRepositoryQuery(it.query)
                    }
                    (firstSource as? IdListSource)?.let {
                        builder.setIds(it.ids)
                    }
                }
                .build()

            // commitNow makes first_fragment findable straight away, which the tag check above
            // relies on.
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, firstListFragment, "first_fragment")
                .commitNow()
        }

        markInsetsDirty(holder.findView(R.id.fragment_container))
        return holder.view
    }

    companion object {

        /**
         * Inflates the create-basket menu when the user is pro or when pro account upgrades are
         * active in PurchaseSettings.
         */
        private fun updateToolbarMenu(fragment: MyListsFragment, toolbar: Toolbar, isProUser: Boolean) {
            if (isProUser || PurchaseSettings.isProAccountUpgradesActive(fragment.requireContext())) {
                toolbar.inflateMenu(R.menu.create_basket_menu)
            }
        }

        /**
         * Bundle keys that toBundle writes and onCreateView reads; the title and auto-hide keys
         * are written as string literals instead.
         */
        private const val ARG_SHOW_DIVIDER = "ARG_SHOW_DIVIDER"
        private const val ARG_SECOND_FIRST_SOURCE = "ARG_SECOND_FIRST_SOURCE"
        private const val ARG_SECOND_DATA_SOURCE = "ARG_SECOND_DATA_SOURCE"

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

}
