/*
 * Hosts a tree picker child fragment filled with one item per searchable content type, and relays
 * every selection change to the listener as the full list of picked types. The arguments carry the
 * preselected and excluded raw type values and the toolbar and single-select switches. The view
 * reads them when it builds its layout and items. In single-select mode a pick first navigates
 * back and only then informs the listener.
 */
package app.pickers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.LayoutHolder
import app.extensions.canExecuteTransaction
import app.filter.FilterItems
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.framework.AlmeRixFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment

/** Lets the user pick the searchable content types; the picked types go to [OnOoiTypesPickedListener]. */
class OoiTypePickerDialog : MapContainerFragment(), AlmeRixFragment.AlmeRixListener {

    interface OnOoiTypesPickedListener {
        fun onOoiTypesSelected(fragment: OoiTypePickerDialog?, selectedOoiTypes: List<@JvmSuppressWildcards OoiType>?)
    }

    @BaseFragment.ListenerField
    private var listener: OnOoiTypesPickedListener? = null

    private var almeRixFragment: AlmeRixFragment? = null

    /**
     * False when there are no arguments or the flag is missing.
     */
    private val singleSelect: Boolean get() = arguments?.getBoolean(ARG_SINGLE_SELECT, false) == true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val showToolbar = arguments?.getBoolean(ARG_SHOW_TOOLBAR, false) == true
        val holder = LayoutHolder.inflate(
            if (showToolbar) R.layout.fragment_container_module else R.layout.fragment_container_module_without_toolbar,
            inflater, container)
        if (showToolbar) holder.findView<Toolbar>(R.id.toolbar)?.let { setupToolbar(it) }

        // A picker that the child fragment manager kept after recreation is reused by its tag, so
        // no second one is added. When a transaction can't run, no picker is made and
        // almeRixFragment stays null.
        var picker = childFragmentManager.findFragmentByTag(TAG_PICKER) as AlmeRixFragment?
        if (picker == null && canExecuteTransaction()) {
            picker = AlmeRixFragment.newInstanceSingleSelect(singleSelect)
            // Items are only built for a new picker, and a reused one keeps its own.
            picker.setItems(createItems())
            childFragmentManager.beginTransaction().replace(R.id.fragment_container, picker, TAG_PICKER).commit()
        }
        almeRixFragment = picker
        markInsetsDirty(holder.view)
        return holder.view
    }

    /** One item for each type that can be searched, without the excluded ones; preselected types start selected. */
    private fun createItems(): List<AlmeRixFragment.TreeItem> {
        val selected = arguments?.getStringArrayList(ARG_SELECTED).orEmpty()
        val excluded = arguments?.getStringArrayList(ARG_EXCLUDED).orEmpty()
        // A type is dropped when it is excluded, when it has no search type, or when no label is
        // found for that search type.
        return OoiType.values().filter { it.mRawValue !in excluded }.mapNotNull { type ->
            val label = SearchType.from(type)?.let { FilterItems.typeLabel(requireContext(), it) } ?: return@mapNotNull null
            // The item id is the raw type value, which onItemSelected turns back into a type.
            AlmeRixFragment.TreeItem(label, type.mRawValue, null, -1, null).apply { this.selected = type.mRawValue in selected }
        }
    }

    override fun onItemSelected(item: AlmeRixFragment.TreeItem, selected: Boolean, allSelectedItems: List<AlmeRixFragment.TreeItem>) {
        // Ids that OoiType.from can't map are skipped. The listener gets every selected type, also
        // after a deselection.
        val types = allSelectedItems.mapNotNull { OoiType.from(it.id) }
        // A single pick closes the picker before the listener is told, so the page the listener opens (the filter's
        // category picker) is not the one the close pops.
        if (singleSelect && selected) handleNavigationBack()
        listener?.onOoiTypesSelected(this, types)
    }

    companion object {
        private const val TAG_PICKER = "ooi_type_picker_fragment"
        private const val ARG_SELECTED = "selected_ooi_types"
        private const val ARG_EXCLUDED = "excluded_ooi_types"
        private const val ARG_SHOW_TOOLBAR = "show_toolbar"
        private const val ARG_SINGLE_SELECT = "single_select"

        /** [selectedTypes] and [excludedTypes] hold OoiType raw values. */
        @JvmStatic
        fun newInstance(selectedTypes: Set<String>?, showToolbar: Boolean, singleSelect: Boolean, excludedTypes: Set<String>?) =
            OoiTypePickerDialog().apply {
                // Null sets become empty lists, so createItems needs no null checks.
                arguments = Bundle().apply {
                    putStringArrayList(ARG_SELECTED, ArrayList(selectedTypes.orEmpty()))
                    putStringArrayList(ARG_EXCLUDED, ArrayList(excludedTypes.orEmpty()))
                    putBoolean(ARG_SHOW_TOOLBAR, showToolbar)
                    putBoolean(ARG_SINGLE_SELECT, singleSelect)
                }
            }
    }
}
