/*
 * Embeds a gallery of recommendations near the OOI given in the arguments, found through a nearby
 * query, together with a legal hint that is hidden when the loaded list turns out empty.
 * onCreateView returns no view at all when the app's map viewport is missing or disabled, or when
 * the id or type argument is absent. The number of visible items comes from the screen and item
 * widths, is forced to one under an enlarged font scale, and is multiplied by a random factor.
 * Header and item taps are routed to Navigator.
 */
package app.action2

import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import app.access.OaxSdkFragment
import app.binding.LayoutHolder
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.models.NearbyCategory
import app.models.PagedResult
import app.shell.MapViewport
import kotlin.random.Random
import app.menu.Navigator

class TopPartnerFragment : OaxSdkFragment(),
    SnippetGalleryFragment.HeaderActionListener,
    SnippetListFragment.OnItemClickListener,
    SnippetListFragment.DataLoadedListener {
    /**
     * Assigned in onCreateView; onDataLoaded hides it when the list has no results.
     */
    private var legalHintView: TextView? = null
    override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment) {
        Navigator.openGalleryHeader(this, fragment)
    }

    /**
     * The gallery is built with setShowButton(false), and this callback does nothing.
     */
    override fun onLargeButtonClicked(fragment: SnippetGalleryFragment?) {}
    override fun onItemClick(
        fragment: SnippetListFragment,
        snippet: OoiSnippet,
    ) {
        Navigator.openSnippet(fragment, snippet)
    }

    /**
     * A null page, a missing pager or a total below one all count as empty and hide the hint; any
     * other result leaves the view as it is.
     */
    override fun onDataLoaded(
        fragment: SnippetListFragment,
        pagerData: PagedResult<OoiSnippet>,
    ) {
        if (pagerData == null || pagerData.pager == null || pagerData.pager.totalCount < 1) {
            legalHintView?.visibility = View.GONE
            return
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Without an enabled map viewport the fragment shows no view at all.
        val mapViewport: MapViewport? = OAApplication.getAppState(context)
        if (mapViewport == null || !mapViewport.isEnabled) {
            return null
        }
        val itemLayoutHolder =
            LayoutHolder.inflate(
                R.layout.fragment_top_partner_grid,
                inflater,
                container,
            )
        // Both values come from newInstance; if either is missing, no view is returned.
        val ooiId = arguments?.getString(BUNDLE_KEY_OOI_ID)
        val ooiType =
            arguments?.getSerializable(BUNDLE_KEY_OOI_TYPE) as? OoiType
        legalHintView = itemLayoutHolder.findView(R.id.top_partner_legal_hint)
        if (ooiId == null || ooiType == null) {
            return null
        }
        // Without a context, both widths fall back to 1, which gives one item per row.
        val itemWidth =
            (
                context?.resources?.getDimensionPixelSize(
                    R.dimen.snippet_mode_gallery_large_image_width,
                ) ?: 1
            ).toDouble()
        val totalWidth = (context?.resources?.displayMetrics?.widthPixels ?: 1).toDouble()

        // wenn fontgroeße groß, dann eins pro Zeile, sonst breite/itemWidth (abrunden)
        val maxItems: Int =
            if (Settings.System.getFloat(
                    context?.contentResolver,
                    Settings.System.FONT_SCALE,
                    1f,
                ) > 1
            ) {
                // FONT_SCALE defaults to 1f when unset, so only a scale strictly above 1 forces a
                // single item.
                1
            } else {
                // A 1080 px wide screen with 320 px items gives floor(3.375) = 3; an item wider
                // than the screen gives 0.
                Math.floor(totalWidth / itemWidth).toInt()
            }
        // nextInt(1, 5) excludes the upper bound, so the factor is 1 to 4; with three items per
        // row, the gallery shows up to 3, 6, 9 or 12 items, chosen anew on each view creation.
        val randomFactor = Random.nextInt(1, 5)
        // Recommendations near the OOI are listed without ads, swipe-to-refresh or nested
        // scrolling, and the gallery hides itself when empty.
        val spiSnippetGalleryFragment =
            SnippetGalleryFragment.newBuilder()
                .setDisplay(
                    SnippetListFragment.newBuilder()
                        .setMode(16)
                        .setNearbyQuery(
                            NearbyQuery.builder().id(ooiId).type(ooiType)
                                .categories(
                                    CollectionUtils.wrap(
                                        NearbyCategory.Type.RECOMMENDATIONS.categoryId,
                                    ),
                                )
                                .build(),
                        )
                        .setSwipeToRefresh(false)
                        .setNestedScrollingEnabled2(false)
                        .setOrientation(1)
                        .setEnableAds(false)
                        .setMaxVisibleItems(maxItems * randomFactor),
                )
                .setTitle(getString(R.string.tour_nearbyClassifiedPois))
                .setAutoHideIfEmpty(true)
                .setShowButton(false)
                .build()
        // Using replace means a recreated view swaps a fresh gallery into the container instead of
        // stacking another one.
        childFragmentManager.beginTransaction()
            .replace(
                R.id.top_partner_gallery_container,
                spiSnippetGalleryFragment,
                "top_partner_recommendation_list_fragment",
            )
            .commit()
        return itemLayoutHolder.view
    }

    companion object {
        private const val BUNDLE_KEY_OOI_ID = "ooi_id"
        private const val BUNDLE_KEY_OOI_TYPE = "ooi_type"

        /**
         * Creates a new fragment for the given ooi id and type.
         *
         * @param ooiId The ooi id
         * @param ooiType The [OoiType] of the ooi
         * @return the created fragment
         */
        @JvmStatic
        fun newInstance(
            ooiId: String,
            ooiType: OoiType,
        ): TopPartnerFragment {
            // The type is stored as a Serializable and read back with a safe cast, so any value
            // that is not an OoiType reads as null.
            val fragment = TopPartnerFragment()

            // Save the parameters
            val args = Bundle()
            args.putString(BUNDLE_KEY_OOI_ID, ooiId)
            args.putSerializable(BUNDLE_KEY_OOI_TYPE, ooiType)
            fragment.arguments = args
            return fragment
        }
    }
}
