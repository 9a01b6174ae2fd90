/*
 * Lists the user's facility locations and offers a button that opens the editor for a new one. The
 * view is the shared container layout. Its toolbar takes the title from the arguments, and its
 * floating button is relabelled and made visible. The list itself is a SnippetListFragment placed
 * in the container.
 */
package fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import app.binding.LayoutHolder
import app.fragments.EditFacilityModuleFragment
import app.gallery2.SnippetListFragment
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery
import com.zendelix.showcase.framework.MapContainerFragment

/** The user's facility locations, newest first, with a button to add a new one. */
class FacilityLocationsFragment : MapContainerFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)
        // The title comes from newInstance, which reads it from string resources.
        setToolbarTitle2(requireArguments().getString(ARG_TITLE))
        holder.findView<ExtendedFloatingActionButton>(R.id.floating_action_button).apply {
            setText(R.string.create)
            visibility = View.VISIBLE
            // Does nothing when no delegate is attached.
            setOnClickListener { delegate?.openFragmentWithTransitions(EditFacilityModuleFragment.create(), null) }
        }
        // When the fragment manager has restored the list, it is not replaced, which keeps the
        // list's own state.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // Sorts by creation time, newest first. The list offers the delete menu on its items.
            val query = FacilitiesRepositoryQuery.builder().filterQuery(FilterQueryX.builder().set("sortedBy", "createdAt desc").build()).build()
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, SnippetListFragment.newBuilder().setActionMenus(R.menu.delete_menu).setRepositoryQueryWithMode(query, 2500).build())
                .commit()
        }
        // Lets the module recompute its window insets for the newly inflated view.
        markInsetsDirty(holder.view)
        return holder.view
    }

    companion object {
        private const val ARG_TITLE = "title"

        @JvmStatic
        fun newInstance(context: Context) = FacilityLocationsFragment().apply {
            // The title is resolved with the caller's context when the fragment is created.
            arguments = bundleOf(ARG_TITLE to context.getString(R.string.facilityLocation))
        }
    }
}
