/*
 * Lists audio guides in a paging list, built on the pager list base with an OoiDetailedViewModel
 * and no ads. The Builder stores the given ids as an IdListSource and an optional empty-view
 * configuration in the arguments. The adapter shows each item as a large snippet card chosen by
 * its type. A tap goes to the listener set on the fragment or, without one, to a parent fragment
 * implementing Listener.
 */
package app.audioguide

import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.gallery2.SnippetAdapter
import app.list.EmptyViewConfiguration
import app.list.PagerListFragment
import app.list.SelectableSnippetAdapter
import app.list.SnippetUtils
import app.occupancy.IdListSource
import app.viewmodel.OoiDetailedViewModel
import app.viewmodel.PagerListViewModel
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.snippet.views.OoiSnippetView

/** Lists the audio guides given by id (the nearby ones); a tap goes to the [Listener]. */
class NearbyAudioGuidesFragment : PagerListFragment<OoiDetailed, NearbyAudioGuidesFragment.Adapter>() {

    interface Listener {
        fun onFragmentItemClick(fragment: NearbyAudioGuidesFragment, item: OoiDetailed)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun shouldShowAd(): Boolean = false

    override fun createAdapter(): Adapter = Adapter(this)

    override fun createViewModel(): PagerListViewModel<OoiDetailed> = ViewModelProvider(this)[OoiDetailedViewModel::class.java]

    /**
     * An explicit listener wins over the parent fragment; with neither, the tap is dropped.
     */
    private fun onItemClicked(item: OoiDetailed) {
        (listener ?: parentFragment as? Listener)?.onFragmentItemClick(this, item)
    }

    /** One large list card with its audio guide badge per guide. */
    class Adapter(private val fragment: NearbyAudioGuidesFragment) : SelectableSnippetAdapter<OoiDetailed>(fragment, null) {
        private val glide = OAGlide.with(fragment)

        /**
         * The type's ordinal serves as the view type, so createOtherViewHolder maps it back
         * through OoiType.values().
         */
        override fun getItemCategory(item: OoiDetailed): Int = item.type.ordinal

        override fun createOtherViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            SnippetAdapter.SnippetViewHolder(OoiSnippetView(parent.context, OoiType.values()[viewType], 2, true, true, true).apply {
                layoutParams = SnippetUtils.createSnippetLayoutParams(parent.context, 2)
            })

        override fun bindItem(item: OoiDetailed, holder: RecyclerView.ViewHolder) {
            val snippetHolder = holder as? SnippetAdapter.SnippetViewHolder ?: return
            // While the adapter has no oax or formatter factory, binding is skipped and the card
            // gets no click listener either.
            snippetHolder.bind(oax ?: return, glide, formatterFactory ?: return, item)
            snippetHolder.setClickListener { fragment.onItemClicked(item) }
        }
    }

    class Builder {
        private var ids: List<String>? = null
        private var emptyViewConfiguration: EmptyViewConfiguration? = null

        /** Without ids nothing is loaded. */
        fun setDataSourceIds(ids: List<String>?) = apply { this.ids = ids }

        fun setEmptyViewConfiguration(configuration: EmptyViewConfiguration?) = apply { emptyViewConfiguration = configuration }

        /**
         * Only what was set goes into the arguments, so an unset empty-view configuration leaves
         * its key absent.
         */
        fun build() = NearbyAudioGuidesFragment().apply {
            arguments = Bundle().apply {
                ids?.let { putParcelable("ooi_data_source", IdListSource(it)) }
                emptyViewConfiguration?.let { putParcelable("empty_view_configuration", it) }
            }
        }
    }
}
