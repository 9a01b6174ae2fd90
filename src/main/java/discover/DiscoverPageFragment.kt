/*
 * Shows a project page from DiscoverPageViewModel as one header fragment plus widget fragments for
 * each basic section. Each combinedResult emission reaches showDiscoverPage. That method compares
 * the page's hashCode with lastLoadedPageHash, which survives instance-state saves, to decide
 * whether to rebuild. On a new page it removes every child fragment, adds the new ones, and on
 * commit switches to the idle state and binds the description views. A null or unchanged page
 * instead runs onPageLoadFailed on commit. Swipe-to-refresh and the reload button call back into
 * the view model, which emits again.
 */
package discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.access.OaxSdkFragment
import projectpage.ProjectPageAction
import projectpage.ProjectPageDescriptionView
import projectpage.ProjectPageListener
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.extensions.canExecuteTransaction
import androidx.core.view.children
import app.gallery.ImageSliderFragment
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.list.PageWidgetFragments
import app.menu.Navigator
import app.ui.fragments.AdLoader
import app.units.format.FormatterFactory
import app.viewmodel.DiscoverPageViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView

class DiscoverPageFragment : OaxSdkFragment(), SnippetListFragment.OnItemClickListener,
    SnippetGalleryFragment.HeaderActionListener, ImageSliderFragment.OnImageClickListener, ProjectPageListener {

    /**
     * Created in onCreate and observed in onActivityCreated, which the fragment lifecycle always
     * runs later, so the observer never sees an uninitialized property.
     */
    lateinit var viewModel: DiscoverPageViewModel
    lateinit var formatter: FormatterFactory

    var discoverPage: ProjectPage? = null
    /**
     * Hash of the last page whose fragments were built, with 0 meaning none. Restoring it in
     * onCreate means a page identical to the one before recreation is not rebuilt, so the child
     * fragments the fragment manager restored are kept instead of being added again.
     */
    var lastLoadedPageHash: Int = 0

    // Views
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var loadingStateView: LoadingStateView? = null
    var contentContainer: ViewGroup? = null
    var adView: AdMobView? = null

    /**
     * Filled in onCreateView from mainContainer's direct children and bound to each loaded page in
     * onPageLoaded.
     */
    var contentItems: MutableList<ProjectPageDescriptionView>? = null
    var mainContainer: LinearLayout? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Each emission pairs the page, as first, with the ad campaign ids, as second.
        viewModel.combinedResult.observe(lifecycleOwner) {
            showDiscoverPage(it.first, it.second)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)[DiscoverPageViewModel::class.java]
        formatter = FormatterFactory.createWithUnits(requireContext())

        if (arguments == null) {
            arguments = Bundle()
        }

        // Falls back to 0 on a first start, so any non-null first page counts as new.
        lastLoadedPageHash = savedInstanceState?.getInt(STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE, 0) ?: 0
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE, lastLoadedPageHash)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_discover_page, inflater, container)

        swipeRefreshLayout = layoutHolder.findView(R.id.swipe_refresh_layout)
        swipeRefreshLayout?.run {
            // The pull distance is given as 180 dp and converted to pixels for the current screen
            // density.
            setDistanceToTriggerSync(DimensionUtils.dpToPixelSize(requireContext(), 180f))
            setOnRefreshListener { onRefreshRequested(this@DiscoverPageFragment) }
        }

        loadingStateView = layoutHolder.findView(R.id.loading_state)
        loadingStateView?.run {
            setOnReloadClickListener {
                onReloadRequested(this@DiscoverPageFragment, it)
            }
            // The view stays busy until the first emission commits and runs onPageLoaded or
            // onPageLoadFailed.
            state = LoadingStateView.State.BUSY
        }

        contentContainer = layoutHolder.findView(R.id.discover_content_container)

        contentItems = ArrayList<ProjectPageDescriptionView>()
        mainContainer = layoutHolder.findView(R.id.discover_content_main_container)
        mainContainer?.apply {
            // Only the left and right padding are replaced with the half side inset. Top and
            // bottom keep their layout values.
            val inset = ViewLayoutUtils.getHalfSideInset(requireActivity())
            setPadding(inset, paddingTop, inset, paddingBottom)
        }

        // Only direct children are checked, so description views nested deeper are not collected.
        mainContainer?.children?.forEach {
            (it as? ProjectPageDescriptionView)?.let { descriptionView ->
                contentItems?.add(descriptionView)
            }
        }

        adView = layoutHolder.findView(R.id.ad_view_top)

        return layoutHolder.view
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        Navigator.openSnippet(fragment, snippet)
    }

    override fun onImageClick(fragment: ImageSliderFragment, imageSet: List<Image>, image: Image) {
        ImageSliderFragment.showImageViewer(this, fragment, imageSet, image)
    }

    override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment) {
        Navigator.openPageFragment(this, fragment)
    }

    override fun onLargeButtonClicked(fragment: SnippetGalleryFragment) = Unit

    override fun onProjectPageAction(action: ProjectPageAction) {
        // Actions are dropped until a page has been shown, because discoverPage is still null
        // then.
        discoverPage?.run { action.execute(this@DiscoverPageFragment, this) }
    }

    /**
     * Builds or keeps the fragments for one emission. All removals and additions share one
     * transaction, so the old and new content switch in a single commit.
     */
    fun showDiscoverPage(discoverPage: ProjectPage?, adsCampaignIds: List<String>?) {
        // An emission that arrives while no transaction can run is dropped without touching
        // lastLoadedPageHash, so the same page still counts as new on the next emission.
        if (!canExecuteTransaction()) {
            return
        }

        val fm = childFragmentManager
        var transaction = fm.beginTransaction()

        // For example, with the last hash at 0 a page hashing to 42 is new. The same page again
        // gives 42 == 42 and is not new. A null page compares null with an Int, which is never
        // equal, so a null page always counts as new and resets the hash to 0.
        val newPageLoad = discoverPage?.hashCode() != lastLoadedPageHash
        lastLoadedPageHash = discoverPage?.hashCode() ?: 0
        this.discoverPage = discoverPage

        // REMOVE OLD FRAGMENTS
        if (newPageLoad) {
            // Every child fragment is removed, including the header and widgets built for the
            // previous page.
            fm.fragments.toList().forEach {
                transaction.remove(it)
            }
        }

        // A null page leaves the removals in place, adds nothing and falls through to the failure
        // callback, which shows the error state.
        if (discoverPage != null && newPageLoad) {
            // ADD HEADER IF AVAILABLE
            if (discoverPage.featured.isNotEmpty()) {
                val headerFragment = SnippetGalleryFragment.newBuilder()
                    .setDisplay(
                        SnippetListFragment.newBuilder()
                            .setMode(7)
                            .setIds(CollectionUtils.asIdList(discoverPage.featured))
                            .setItemSnappingEnabled(true)
                            .setCarouselItemSnappingEnabled(true)
                            .setItemPadding(intArrayOf(0, 0, 0, DimensionUtils.dpToPixelSize(requireContext(), 16f)))
                            .setBackgroundColor(R.color.oa_gray_background)
                            .setOrientation(RecyclerView.HORIZONTAL)
                    )
                    .build()

                transaction.add(R.id.discover_content_header_container, headerFragment, "featured")
            } else if (!adsCampaignIds.isNullOrEmpty()) {
                val adsHeaderFragment = SnippetGalleryFragment.newBuilder()
                    .setDisplay(
                        SnippetListFragment.newBuilder()
                            .setMode(7)
                            .setIds(adsCampaignIds)
                            .setItemSnappingEnabled(true)
                            .setCarouselItemSnappingEnabled(true)
                            .setItemPadding(intArrayOf(0, 0, 0, DimensionUtils.dpToPixelSize(requireContext(), 16f)))
                            .setBackgroundColor(R.color.oa_gray_background)
                            .setOrientation(RecyclerView.HORIZONTAL)
                    )
                    .build()

                transaction.add(R.id.discover_content_header_container, adsHeaderFragment, "adsCampaign")
            } else if (discoverPage.primaryImage != null && discoverPage.images.size == 1) {
                // Only the primary image's id is copied into the new Image passed to the slider.
                val headerImage = Image.builder()
                    .id(discoverPage.primaryImage.id)
                    .build()
                val imageSliderFragment =
                    ImageSliderFragment.newInstance(true, null, null, CollectionUtils.wrap(headerImage))

                transaction.add(R.id.discover_content_header_container, imageSliderFragment, "primaryImage")
            } else if (discoverPage.images.size > 1) {
                val ooiImageSliderFragment = SnippetGalleryFragment.newBuilder()
                    .setDisplay(
                        SnippetListFragment.newBuilder()
                            .setMode(7)
                            .setImages(discoverPage.images)
                            .setItemSnappingEnabled(true)
                            .setItemPadding(intArrayOf(0, 0, 0, DimensionUtils.dpToPixelSize(requireContext(), 16f)))
                            .setBackgroundColor(R.color.oa_gray_background)
                            .setOrientation(RecyclerView.HORIZONTAL)
                    )
                    .build()

                transaction.add(R.id.discover_content_header_container, ooiImageSliderFragment, "images")
            }

            // Each section adds its items to mainContainer under a tag prefix of page hash and
            // section index, such as "42_0_" then "42_1_", so widgets from different sections or
            // pages get distinct tags. The returned transaction replaces the current one, and all
            // later adds go into it.
            discoverPage.basic.forEachIndexed { index, content ->
                if (mainContainer != null) {
                    transaction = PageWidgetFragments.addPageWidgetsToLayout(
                        requireContext(), content.items, discoverPage.type,
                        childFragmentManager, transaction, mainContainer!!,
                        "${discoverPage.hashCode()}_${index}_"
                    )
                }
            }

            // The UI switches to the loaded state only once the commit has actually run, after the
            // new fragments are added.
            transaction.runOnCommit { onPageLoaded(this, discoverPage) }
        } else {
            // This branch also covers an unchanged non-null page, so onPageLoadFailed has to
            // handle that case as well as a missing page.
            transaction.runOnCommit { onPageLoadFailed(discoverPage, this) }
        }

        transaction.commit()
    }

    companion object {

        private const val STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE = "state_last_loaded_project_page_hash_code"

        private fun onReloadRequested(fragment: DiscoverPageFragment, v: View) {
            // Starts a new load and shows the busy state. The result comes back through
            // combinedResult into showDiscoverPage.
            fragment.viewModel.load()
            fragment.loadingStateView?.state = LoadingStateView.State.BUSY
        }

        private fun onPageLoadFailed(discoverPage: ProjectPage?, fragment: DiscoverPageFragment) {
            // A null page hides the content and shows the error icon. A non-null page here matched
            // the last hash, so the existing fragments stay and only the refreshing and loading
            // states are cleared.
            if (discoverPage == null) {
                fragment.contentContainer?.isVisible = false

                fragment.loadingStateView?.state = LoadingStateView.State.ERRONEOUS_ICON

            } else {
                fragment.swipeRefreshLayout?.isRefreshing = false
                fragment.loadingStateView?.state = LoadingStateView.State.IDLE
                fragment.contentContainer?.isVisible = true
            }
        }

        private fun onRefreshRequested(fragment: DiscoverPageFragment) {
            fragment.viewModel.refresh()
        }

        private fun onPageLoaded(fragment: DiscoverPageFragment, discoverPage: ProjectPage?) {
            fragment.swipeRefreshLayout?.isRefreshing = false
            fragment.loadingStateView?.state = LoadingStateView.State.IDLE
            fragment.contentContainer?.isVisible = true

            // Each description view is bound to the page and gets this fragment as its listener,
            // so its actions return through onProjectPageAction.
            fragment.contentItems?.forEach {
                discoverPage?.let { page -> it.bindProjectPage(fragment.oaxClient, fragment.formatter, page) }
                it.setListener(fragment)
                AdLoader.loadAd(fragment, fragment.adView)
            }
        }
    }
}
