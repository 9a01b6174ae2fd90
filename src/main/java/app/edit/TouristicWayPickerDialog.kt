/*
 * Shows touristic ways from TouristicWaysViewModel in a child AlmeRixFragment and reports the
 * current selection to a SelectionListener as PlatformDataObject items. Builder writes the options
 * into arguments, and onCreate reads them back. onCreateView finds or adds the child picker and
 * can add an assume button. onActivityCreated shows a busy state and observes the data, and
 * onTouristicWaysLoaded either fills the picker, with preselected ids ticked, or shows a reload
 * error. Each selection event maps the picker's selected ids back to the loaded objects.
 */
package app.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.viewmodel.TouristicWaysViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.AlmeRixFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import app.extensions.canExecuteTransaction

class TouristicWayPickerDialog : MapContainerFragment(), AlmeRixFragment.AlmeRixListener {

    /**
     * These four flags come only from arguments and default to false when the key or the arguments
     * are missing.
     */
    private var singleSelect: Boolean = false
    private var autoCloseOnSingleSelect: Boolean = false
    private var showAssumeButton: Boolean = false
    private var hideSingleSelectionRadioButton: Boolean = false

    private lateinit var viewModel: TouristicWaysViewModel

    private var loadingStateView: LoadingStateView? = null

    private var almeRixFragment: AlmeRixFragment? = null

    @BaseFragment.ListenerField
    private var listener: SelectionListener? = null

    /**
     * Ids to mark as selected when items are first set; empty when the argument is absent.
     */
    private lateinit var preselectedItems: List<String>

    /**
     * Last loaded list. It is kept so that selection ids can be turned back into full objects, and
     * it is null while loading or after an error.
     */
    private var touristicWays: List<PlatformDataObject>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(TouristicWaysViewModel::class.java)

        singleSelect = arguments?.getBoolean("single_select", false) == true
        autoCloseOnSingleSelect = arguments?.getBoolean("auto_close_on_single_select", false) == true
        showAssumeButton = arguments?.getBoolean("show_assume_button", false) == true
        hideSingleSelectionRadioButton = arguments?.getBoolean("hide_single_selection_radio_button", false) == true
        preselectedItems = arguments?.getStringArrayList("preselected_items")?.toList() ?: emptyList<String>()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout provides the toolbar, the coordinator, the loading view and the container for
        // the child picker.
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)

        holder.findView<Toolbar>(R.id.toolbar).also {
            setupToolbar(it)
            it.setTitle(R.string.touristicWays)
        }

        val coordinatorLayout = holder.findView<CoordinatorLayout>(R.id.container_module)

        loadingStateView = holder.findView(R.id.loading_state)

       // Looking the child up by tag first reuses the instance the fragment manager restored,
       // instead of stacking a second picker on recreation.
       var almeRix = childFragmentManager.findFragmentByTag("tree_picker_fragment") as AlmeRixFragment?
        this.almeRixFragment = almeRix
        // The transaction is skipped when state is already saved; almeRixFragment then stays
        // null and later item updates are dropped.
        if (almeRix == null && canExecuteTransaction()) {
            // The first three options follow this dialog's arguments; the others are fixed.
            almeRix = AlmeRixFragment.newInstanceWithOptions(
                singleSelect,
                showAssumeButton,
                hideSingleSelectionRadioButton,
                false,
                false,
                true
            )
            // Assigned before the commit so that a data result arriving before the transaction
            // runs can still call setItems on it.
            this.almeRixFragment = almeRix
            childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, almeRix, "tree_picker_fragment")
                    .commit()
        }


        if (showAssumeButton) {
            // Add some bottom padding to the list container
            holder.findView<View>(R.id.fragment_container)?.apply {
                // The extra bottom padding is added on top of whatever padding the container
                // already has, instead of replacing it.
                val padding =
                    DimensionUtils.dpToPixelSize(requireContext(), 24.0f)
                setPadding(
                    paddingLeft,
                    paddingTop,
                    paddingRight,
                    paddingBottom + padding
                )
            }

            // The floating button is inflated directly into the coordinator and then looked up
            // there by id.
            inflater.inflate(R.layout.view_extended_floating_action_button, coordinatorLayout)
            coordinatorLayout.findViewById<View>(R.id.floating_action_button).setOnClickListener { view ->
                onAssumeClicked(this, view)
            }
        }
        val view = holder.view
        markInsetsDirty(view)
        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Stays busy until the observer below delivers either a list or null.
        loadingStateView?.state = LoadingStateView.State.BUSY

        // Reloads through viewModel.reload arrive through this same observer.
        viewModel.getTouristicWays().observe(lifecycleOwner) { result ->
            onTouristicWaysLoaded(this, result)
        }
    }

    /**
     * Receives the full objects of all selected ways after every selection event, not just the
     * item that changed.
     */
    interface SelectionListener {
        fun onSelectionChanged(touristicWays: List<PlatformDataObject>)
    }

    override fun onItemSelected(item: AlmeRixFragment.TreeItem, selected: Boolean, allSelectedItems: List<AlmeRixFragment.TreeItem>) {
        // Auto-close applies only in single-select mode, and the listener is still notified
        // afterwards.
        if (singleSelect && autoCloseOnSingleSelect) {
            handleNavigationBack()
        }

        // The selection is read from the picker rather than from allSelectedItems. For example,
        // with ways A, B and C loaded and B and C ticked, the listener gets [B, C] in loaded
        // order; if nothing is loaded yet, it gets an empty list.
        val selectedIds = almeRixFragment?.selectedItems?.mapNotNull { it.id }?.toSet() ?: emptySet()
        listener?.onSelectionChanged(touristicWays?.filter { selectedIds.contains(it.id) }.orEmpty())
    }

    companion object {

        fun newBuilder(): Builder {
            return Builder()
        }

        private fun onTouristicWaysLoaded(fragment: TouristicWayPickerDialog, touristicWays: List<PlatformDataObject>?) {
            fragment.touristicWays = touristicWays
            // A null result is treated as a load failure.
            if (touristicWays != null) {
                fragment.loadingStateView?.state = LoadingStateView.State.IDLE
                fragment.almeRixFragment?.setItems(touristicWays.toItemList(preselectedItems = fragment.preselectedItems))
            } else {
                // The reload listener is attached each time an error occurs and leads to
                // onReloadClicked.
                fragment.loadingStateView?.state = LoadingStateView.State.ERRONEOUS
                fragment.loadingStateView?.setMessage(fragment.requireContext().getString(R.string.action_try_reload))
                fragment.loadingStateView?.setOnReloadClickListener { onReloadClicked(fragment, it) }
            }
        }

        /**
         * Clears the old items and goes back to busy before the view model loads again, so stale
         * entries are not shown during the reload.
         */
        private fun onReloadClicked(fragment: TouristicWayPickerDialog, v: View) {
            fragment.almeRixFragment?.clearItems()
            fragment.loadingStateView?.state = LoadingStateView.State.BUSY
            fragment.viewModel.reload()
        }

        /**
         * Confirming only navigates back; the listener has already received each selection change.
         */
        private fun onAssumeClicked(fragment: TouristicWayPickerDialog, v: View) {
            fragment.handleNavigationBack()
        }

        /**
         * Each way becomes a tree item with its title and id. For example, with preselected ["b"],
         * the way with id "b" starts selected and all others start unselected.
         */
        private fun List<PlatformDataObject>.toItemList(preselectedItems: List<String>): List<AlmeRixFragment.TreeItem> {
            return map {
                AlmeRixFragment.TreeItem(it.title, it.id, null, -1, null).apply {
                    selected = preselectedItems.contains(it.id)
                }
            }
        }
    }

    /**
     * Builds the argument bundle that onCreate reads; keys must match on both sides.
     */
    class Builder {

        private var singleSelect: Boolean = false
        private var autoCloseOnSingleSelect: Boolean = false
        private var showAssumeButton: Boolean = false
        private var hideSingleSelectionRadioButton: Boolean = false

        /**
         * Stays null unless set, and then no preselection key is written.
         */
        private var preselectedItems: List<String>? = null

        /**
         * Stored under "module_title"; left unset, it is an empty string.
         */
        private var title: String = ""

        fun withPreselectedItems(preselectedItems: List<String>): Builder {
            this.preselectedItems = CollectionUtils.safeCopy(preselectedItems)
            return this
        }

        fun withAssumeButton(showAssumeButton: Boolean): Builder {
            this.showAssumeButton = showAssumeButton
            return this
        }

        fun withSingleSelect(singleSelect: Boolean): Builder {
            // Resets autoCloseOnSingleSelect and hideSingleSelectionRadioButton to false, so
            // calling it after withSelectionOptions drops those choices.
            withSelectionOptions(singleSelect, false, false)
            return this
        }

        fun withSelectionOptions(
            singleSelect: Boolean,
            autoCloseOnSingleSelect: Boolean,
            hideSingleSelectionRadioButton: Boolean
        ): Builder {
            this.singleSelect = singleSelect
            this.autoCloseOnSingleSelect = autoCloseOnSingleSelect
            this.hideSingleSelectionRadioButton = hideSingleSelectionRadioButton
            return this
        }

        fun withTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun build(): TouristicWayPickerDialog {
            val fragment = TouristicWayPickerDialog()
            fragment.arguments = buildArguments()
            return fragment
        }

        fun buildArguments(): Bundle {
            return Bundle().apply {
                putString("module_title", title)
                // Bundles take string lists only as ArrayList, hence the conversion.
                preselectedItems?.let { putStringArrayList("preselected_items", ArrayList(it)) }
                putBoolean("single_select", singleSelect)
                putBoolean("auto_close_on_single_select", autoCloseOnSingleSelect)
                putBoolean("show_assume_button", showAssumeButton)
                putBoolean("hide_single_selection_radio_button", hideSingleSelectionRadioButton)
            }
        }
    }
}
