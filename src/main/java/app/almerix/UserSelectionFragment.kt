/*
 * Shows a list of users loaded through UserResponsiblesViewModel inside a child AlmeRixFragment
 * picker, and reports which of them are selected. Options arrive as Bundle arguments written by
 * the nested Builder. onCreate reads them, and onCreateView then uses them to choose the layout,
 * the search toolbar and the floating button. onActivityCreated marks the loading view busy and
 * observes the view model. Each result either fills the picker, with preselected ids marked, or
 * turns the loading view into an error state with a reload action. Every selection change maps the
 * picker's selected ids back to the loaded snippets and hands them to the SelectionListener.
 */
package app.almerix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider

import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.viewmodel.UserResponsiblesViewModel

import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.AlmeRixFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.SearchToolbar

import app.extensions.canExecuteTransaction

class UserSelectionFragment : MapContainerFragment(),
    SearchToolbar.SearchToolbarListener,
    AlmeRixFragment.AlmeRixListener {

    // Data
    private var snippets: List<UserSnippet>? = null
    /**
     * onCreateView reads this to pick between the search and plain layouts, so it has to be set in
     * onCreate first.
     */
    private var searchEnabled = true

    private var singleSelect = false
    /**
     * This has effect only when singleSelect is also true, as checked in onItemSelected.
     */
    private var autoCloseOnSingleSelect = false
    private var hideSingleSelectRadioButton = false

    /**
     * When true, onCreateView adds the floating action button and 24dp of extra bottom padding to
     * the picker container.
     */
    private var showAssumeButton = false

    private lateinit var viewModel: UserResponsiblesViewModel

    /**
     * This receives the full current selection after each change, not just the item that changed.
     */
    @BaseFragment.Delegation
    private var listener: SelectionListener? = null

    // Parameters
    private lateinit var preselectedItems: Set<String>

    // Views
    private var searchToolbar: SearchToolbar? = null
    private var loadingStateView: LoadingStateView? = null

    private var almeRixFragment: AlmeRixFragment? = null

    /**
     * A null list from the view model is treated as a failed load, and any non-null list, even an
     * empty one, as success.
     */
    private fun onSnippetsLoaded(snippets: List<UserSnippet>?) {
        this.snippets = snippets

        if (snippets != null) {
            loadingStateView?.state = LoadingStateView.State.IDLE

            // For example, with preselected ids {"a"} and users a and b, item a starts selected
            // and item b does not.
            val treeItems = snippets.toSelectableItems(preselectedItems)
            almeRixFragment?.setItems(treeItems)
        } else {
            // The reload click handler is set again on each failure, which replaces the one set by
            // any earlier failure.
            loadingStateView?.apply {
                state = LoadingStateView.State.ERRONEOUS
                setMessage(requireContext().getString(R.string.action_try_reload))
                setOnReloadClickListener { onReloadClicked(it) }
            }
        }
    }

    /**
     * The old items are cleared and the view shows busy before the refresh, so stale entries are
     * not visible. The new result arrives through the observer registered in onActivityCreated,
     * which calls onSnippetsLoaded again.
     */
    private fun onReloadClicked(view: View) {
        almeRixFragment?.clearItems()
        loadingStateView?.state = LoadingStateView.State.BUSY

        viewModel.refresh()
    }

    /**
     * This button exists only when showAssumeButton is set, and clicking it leaves the screen the
     * same way the toolbar back arrow does.
     */
    private fun onFloatingActionClicked(view: View) {
        handleNavigationBack()
    }

    // region SearchToolbarListener

    override fun onQueryChanged(query: String?) {
        // Typing and submitting filter the picker in the same way.
        almeRixFragment?.filterItems(query)
    }

    override fun onQuerySubmitted(query: String?) {
        almeRixFragment?.filterItems(query)
    }

    override fun onAdditionalClicked() {
    }

    override fun onNavigationClicked() {
        handleNavigationBack()
    }

    // endregion

    // region AlmeRixListener

    override fun onItemSelected(
        item: AlmeRixFragment.TreeItem,
        selected: Boolean,
        allSelectedItems: List<AlmeRixFragment.TreeItem>,
    ) {
        // The screen closes first, but the listener is still notified below with the new
        // selection.
        if (singleSelect && autoCloseOnSingleSelect) {
            handleNavigationBack()
        }

        // The selection is read from the picker itself rather than from allSelectedItems, and
        // items with a null id are dropped. If there is no picker, the set is empty.
        val selectedIds = almeRixFragment?.selectedItems?.mapNotNull { it.id }?.toSet().orEmpty()

        // The result follows the order of the loaded snippets, not the order of selection, and it
        // is an empty list if nothing has loaded yet.
        listener?.onResponsiblesChanged(snippets?.filter { it.id in selectedIds }.orEmpty())
    }

    override fun onFocusLost() {
    }

    override fun onFocusGained() {
    }

    // endregion

    // region Fragment lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this fragment, so a recreated fragment gets the same loaded
        // list back.
        viewModel = ViewModelProvider(this).get(UserResponsiblesViewModel::class.java)

        // Get parameters
        searchEnabled = arguments?.getBoolean(ARGUMENT_SEARCH_ENABLED, true) ?: true

        singleSelect = arguments?.getBoolean(ARGUMENT_SINGLE_SELECT, false) ?: false
        autoCloseOnSingleSelect =
            arguments?.getBoolean(ARGUMENT_AUTO_CLOSE_ON_SINGLE_SELECT, false) ?: false

        showAssumeButton = arguments?.getBoolean(ARGUMENT_SHOW_ASSUME_BUTTON, false) ?: false

        hideSingleSelectRadioButton =
            arguments?.getBoolean(ARGUMENT_HIDE_SINGLE_SELECTION_RADIO_BUTTON, false) ?: false

        // A missing array gives an empty set, so nothing starts selected.
        preselectedItems = arguments?.getStringArray(ARGUMENT_PRESELECTED_ITEMS)?.toSet() ?: emptySet()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // onCreateView has already assigned loadingStateView by this point, so this busy state is
        // actually shown.
        loadingStateView?.state = LoadingStateView.State.BUSY

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed and a
        // new view registers its own.
        viewModel.getResponsibles().observe(viewLifecycleOwner, ::onSnippetsLoaded)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Only the search layout has a toolbar, and this fragment becomes its listener for
        // filtering and back navigation.
        val fragmentContainer = if (searchEnabled) {
            LayoutHolder.inflate(R.layout.fragment_container_search_module,
                inflater, container).apply {
                searchToolbar = findView(R.id.search_view)
                searchToolbar?.listener = this@UserSelectionFragment

                searchToolbar?.setArrowOnly(true)
                searchToolbar?.setHint(resources.getString(R.string.search))
            }
        } else {
            LayoutHolder.inflate(R.layout.fragment_container_module,
                inflater, container)
        }

        val coordinator = fragmentContainer.findView<CoordinatorLayout>(R.id.container_module)

        setupToolbar(fragmentContainer.findView(R.id.toolbar))

        loadingStateView = fragmentContainer.findView(R.id.loading_state)

        // A picker already attached under this tag, for example after recreation, is reused so
        // that a second one is not added.
        almeRixFragment = childFragmentManager.findFragmentByTag(TAG_TREE_PICKER_FRAGMENT)
                as AlmeRixFragment?

        if (almeRixFragment == null && canExecuteTransaction()) {
            // If no transaction can run and no picker exists, almeRixFragment stays null, and
            // every later call on it is skipped through safe calls.
            almeRixFragment = AlmeRixFragment.newInstanceWithOptions(
                singleSelect, showAssumeButton, hideSingleSelectRadioButton, true, true, false)
            childFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, almeRixFragment!!, TAG_TREE_PICKER_FRAGMENT)
                .commit()
        }

        // Extra bottom padding when the assume button is shown
        if (showAssumeButton) {
            fragmentContainer.findView<View>(R.id.fragment_container)?.let {
                // The 24dp is added to the existing bottom padding so that the last items can
                // scroll above the button.
                it.setPadding(
                    it.paddingLeft,
                    it.paddingTop,
                    it.paddingRight,
                    it.paddingBottom + DimensionUtils.dpToPixelSize(requireContext(), 24.0f))
            }

            // Passing the coordinator as the root attaches the inflated button to it directly.
            inflater.inflate(R.layout.view_extended_floating_action_button, coordinator)

            coordinator.findViewById<View>(R.id.floating_action_button)
                .setOnClickListener(::onFloatingActionClicked)
        }

        return fragmentContainer.view.apply { markInsetsDirty(this) }
    }

    // endregion

    // region MapContainerFragment

    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        // Returning false means no menu item is handled here.
        return false
    }

    override fun onCollapsedChanged(isCollapsed: Boolean) {
    }

    // endregion

    class Builder {
        /**
         * The defaults match the values onCreate falls back to when an argument is absent.
         */
        private var title = ""
        private var searchEnabled = true

        private var preselectedItems: Set<String>? = null
        private var singleSelect = false
        private var autoCloseOnSingleSelect = false
        private var hideSingleSelectRadioButton = false
        private var showAssumeButton = false

        fun build() = UserSelectionFragment().apply { arguments = createArguments() }

        fun setPreselectedItems(preselectedItems: Set<String>) = apply {
            this.preselectedItems = preselectedItems
        }

        fun setShowAssumeButton(showAssumeButton: Boolean) = apply {
            this.showAssumeButton = showAssumeButton
        }

        /**
         * This also resets auto-close and the hidden radio button to false; use
         * setSelectionOptions to set them.
         */
        fun setSingleSelect(singleSelect: Boolean) = apply {
            setSelectionOptions(singleSelect, false, false)
        }

        fun setSelectionOptions(
            singleSelect: Boolean,
            autoCloseOnSingleSelect: Boolean,
            hideSingleSelectRadioButton: Boolean,
        ) = apply {
            this.singleSelect = singleSelect
            this.autoCloseOnSingleSelect = autoCloseOnSingleSelect
            this.hideSingleSelectRadioButton = hideSingleSelectRadioButton
        }

        fun setTitle(title: String) = apply {
            this.title = title
        }

        /**
         * The preselected ids are written only when set, and onCreate reads a missing array as an
         * empty set.
         */
        private fun createArguments() =
            Bundle().apply {
                putString("module_title", title)
                putBoolean(ARGUMENT_SEARCH_ENABLED, searchEnabled)

                if (preselectedItems != null) {
                    putStringArray(ARGUMENT_PRESELECTED_ITEMS, preselectedItems!!.toTypedArray())
                }

                putBoolean(ARGUMENT_SINGLE_SELECT, singleSelect)
                putBoolean(ARGUMENT_AUTO_CLOSE_ON_SINGLE_SELECT, autoCloseOnSingleSelect)
                putBoolean(ARGUMENT_SHOW_ASSUME_BUTTON, showAssumeButton)
                putBoolean(ARGUMENT_HIDE_SINGLE_SELECTION_RADIO_BUTTON, hideSingleSelectRadioButton)
            }
    }

    /**
     * Each call carries the whole current selection, so an implementation can replace its previous
     * list rather than merge into it.
     */
    interface SelectionListener {
        fun onResponsiblesChanged(responsibles: List<UserSnippet>)
    }

    companion object {
        private const val ARGUMENT_PRESELECTED_ITEMS = "preselected_items"

        private const val ARGUMENT_SEARCH_ENABLED = "search_enabled"

        private const val ARGUMENT_SINGLE_SELECT = "single_select"
        private const val ARGUMENT_AUTO_CLOSE_ON_SINGLE_SELECT = "auto_close_on_single_select"
        private const val ARGUMENT_HIDE_SINGLE_SELECTION_RADIO_BUTTON =
            "hide_single_selection_radio_button"

        private const val ARGUMENT_SHOW_ASSUME_BUTTON = "show_assume_button"

        private const val TAG_TREE_PICKER_FRAGMENT = "tree_picker_fragment"

        fun createBuilder() = Builder()

        /**
         * The list order is kept, and each item is marked selected only when its user id appears
         * in preselectedIds.
         */
        private fun List<UserSnippet>.toSelectableItems(preselectedIds: Set<String>) =
            map { user ->
                AlmeRixFragment.TreeItem(user.title, user.id, null, -1, null)
                    .apply { isSelected = user.id in preselectedIds }
            }
    }
}
