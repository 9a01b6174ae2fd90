/*
 * Renders one recommendation answer from a fragment-scoped view model: a sponsor logo, a header
 * image, a creation time and a nested gallery of recommended snippets. onCreate obtains the view
 * model, onCreateView binds the views, and onActivityCreated sets the loading view to busy and
 * starts observing. Each emitted answer then goes through onChanged, which either shows the error
 * state or fills in every section that has data. The reload button asks the view model to refresh
 * and sets the loading view back to busy, so the next emission arrives through the same onChanged
 * path.
 */
package app.foryou

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.duration.ResourceTextBuilder
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.menu.Navigator
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import app.viewmodel.ForYouViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.image.ImageOptions
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import kotlin.jvm.JvmStatic
import app.extensions.canExecuteTransaction

/**
 * Acts as its own LiveData observer and as the listener for the gallery's header button and its
 * list item clicks.
 */
class ForYouFragment : MapContainerFragment(), SnippetListFragment.OnItemClickListener, SnippetGalleryFragment.HeaderActionListener, Observer<ForYouAnswer?> {

    /**
     * Set in onCreate; onActivityCreated and onReloadClicked depend on it, so it must not be read
     * any earlier.
     */
    private lateinit var viewModel: ForYouViewModel

    /**
     * These view references stay null until onCreateView runs, and the safe calls in onChanged
     * skip any view that is not bound.
     */
    private var contentContainer: ViewGroup? = null
    private var primaryImage: ImageView? = null
    private var createdLabel: TextView? = null

    private var loadingState: LoadingStateView? = null

    private var organisationLogo: ImageView? = null
    private var organisationText: TextView? = null
    private var sponsorLayout: LinearLayout? = null

    /**
     * Describes a vertical, non-refreshing, ad-free list that shows exactly the given ids in the
     * given order.
     */
    private fun buildListConfig(ids: List<String?>): SnippetListFragment.Builder {
        return SnippetListFragment.newBuilder()
                .setIds(ids)
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled2(false)
                .setItemsClickability(true, false)
                .setEnableAds(false)
                .setOrientation(LinearLayout.VERTICAL)
    }


    private fun showContentFragment(contentIds: List<String>) {
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        val gallery = SnippetGalleryFragment.newBuilder()
                .setAutoHideIfEmpty(true)
                .setShowCountAsSubtitle(true)
                .setDisplay(buildListConfig(contentIds))
                .build()

        // Replacing under a fixed tag swaps out the previous gallery, so repeated emissions do not
        // stack galleries in the container.
        ft.replace(R.id.for_you_content_container, gallery, "for_you_fragment")
        // When no transaction can be run, nothing is committed and the gallery for this emission
        // is not shown.
        if (canExecuteTransaction()) {
            ft.commit()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Busy is set before observing, so the spinner shows until the first answer reaches
        // onChanged.
        loadingState?.setState(LoadingStateView.State.BUSY)
        // The fragment itself is the observer, so every answer emitted by the view model ends up
        // in onChanged.
        viewModel.observeForYou().observe(lifecycleOwner, this)
    }


    override fun onChanged(forYouAnswer: ForYouAnswer?) {
        // A null answer is the error signal: the reloadable error icon is shown and the content is
        // hidden.
        if (forYouAnswer == null) {
            loadingState?.state = LoadingStateView.State.ERRONEOUS_ICON
            contentContainer?.visibility = View.GONE
            return
        }
        //init organisation logo display
        forYouAnswer.sponsoredBy?.let { sponsoredBy ->
            val logoView = organisationLogo

            // The label and sponsor row are shown only when the logo view is bound, even if the
            // sponsor has no image.
            if (logoView != null) {
                organisationText?.visibility = View.VISIBLE
                sponsorLayout?.visibility = View.VISIBLE

                // The logo becomes visible only when the sponsor has a primary image id to turn
                // into a URL.
                sponsoredBy.primaryImage?.id?.let { imageId ->
                    logoView.visibility = View.VISIBLE
                    val imageOptions = ImageOptions.builder()
                            .max()
                            .alpha(true)
                            .build()

                    val imageUrl = oaxClient.image().getImageUrl(imageId, imageOptions)
                    OAGlide.with(this@ForYouFragment)
                            .load(imageUrl)
                            .into(logoView)
                }

                // The click opens the sponsor's organization whether or not a logo image was
                // loaded.
                logoView.setOnClickListener {
                    openOrganization(it, sponsoredBy)
                }
            }
        }
        contentContainer?.visibility = View.VISIBLE
        loadingState?.state = LoadingStateView.State.IDLE
        forYouAnswer.recommendedContents?.let { recommendedContents ->
            val contentPlacements = forYouAnswer.contentPlacements
            val placement = contentPlacements.firstOrNull()

            // Only the first placement is used. For example, contents [A, B, C] with placement P
            // give ids [A, P, B, C], while two contents [A, B] stay [A, B] and P is dropped.
            if (recommendedContents.size > 2 && placement != null) {
                //insert placement at  index 1
                val mutableRecommended = recommendedContents.toMutableList()
                mutableRecommended.add(1, placement)
                val ids = mutableRecommended.map { recommendedContent -> recommendedContent.id }
                showContentFragment(ids)
            } else {
                val ids = recommendedContents.map { recommendedContent -> recommendedContent.id }
                showContentFragment(ids)
            }

        }

        //init header image
        forYouAnswer.image?.let { image ->
            primaryImage?.let { imageView ->
                val imageOptions = ImageOptions.builder()
                        .max()
                        .build()

                // The header image id is turned into a URL with max-size options and loaded into
                // the header view through Glide.
                val imageUrl = oaxClient.image().getImageUrl(image.id, imageOptions)
                OAGlide.with(this@ForYouFragment)
                        .load(imageUrl)
                        .into(imageView)
            }

            primaryImage?.visibility = View.VISIBLE
        }

        //init issue time
        forYouAnswer.meta?.timestamp?.createdAt?.let { createdAt ->
            //format date time
            val formatterFactory = FormatterFactory.createWithUnits(requireContext())
            val formatter: DateFormatter = formatterFactory.createDateFormatter()

            // The timestamp is parsed with its zone and then formatted with the flag value passed
            // here. The resulting text fills the template of the date string resource.
            val forYouTime = formatter.parseDateWithZone(createdAt).formatWithFlags(20)

            createdLabel?.text = ResourceTextBuilder.createWithResource(requireContext(), R.string.foryou_list_date)
                    .withValue(forYouTime)
                    .text
            createdLabel?.visibility = View.VISIBLE
        }
    }


    private fun openOrganization(view: View, organization: Organization) {
        Navigator.showOrganization(this@ForYouFragment, organization, null)
    }

    override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment) {
        Navigator.openFragment(this, fragment)
    }

    override fun onLargeButtonClicked(fragment: SnippetGalleryFragment) {
        // not used
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        Navigator.showSnippet(fragment, snippet)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_for_you_module, inflater, container)

        setupToolbar(layoutHolder.findView<View>(R.id.toolbar) as Toolbar)

        contentContainer = layoutHolder.findView(R.id.content_container)
        primaryImage = layoutHolder.findView(R.id.primary_image)
        createdLabel = layoutHolder.findView(R.id.created_label)
        loadingState = layoutHolder.findView(R.id.loading_state)

        // The reload button is the retry path from the error state that onChanged sets.
        loadingState?.setOnReloadClickListener { v: View? -> onReloadClicked(v) }

        organisationLogo = layoutHolder.findView(R.id.organisation_logo)
        organisationText = layoutHolder.findView(R.id.organisation_text)
        sponsorLayout = layoutHolder.findView(R.id.sponsor_layout)


        // Screen tracking runs only on a fresh creation, not when the fragment is rebuilt from
        // saved state.
        savedInstanceState ?: Analytics2.trackScreen()
        val rootView = layoutHolder.view
        markInsetsDirty(rootView)
        return rootView
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same instance and its data survive configuration
        // changes.
        viewModel = ViewModelProvider(this).get(ForYouViewModel::class.java)
    }

    private fun onReloadClicked(v: View?) {
        viewModel.refreshForYou()
        // Set back to busy so the error icon gives way to the spinner until the refreshed answer
        // arrives.
        loadingState?.setState(LoadingStateView.State.BUSY)
    }

    companion object {
        @JvmStatic
        fun newInstance(): ForYouFragment {
            val arguments = Bundle()
            // Stores the title string resource in the fragment's arguments under the key
            // "module_title_id".
            arguments.putInt("module_title_id", R.string.forYou_title)
            return ForYouFragment().also {
                it.arguments = arguments
            }
        }
    }
}
