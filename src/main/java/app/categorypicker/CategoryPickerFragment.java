/*
 * Shows a category tree as a selectable list inside a child AlmeRixFragment and reports the chosen
 * categories to a SelectionCallback delegate. Settings travel through the Bundle built by
 * CategoryPickerFragmentBuilder: onCreate reads the flags, onCreateView reads the preselected ids
 * and creates the child picker and the loading view, and onActivityCreated either starts loading
 * through CategoryTreeViewModel or redisplays a tree that is already set. Every tree passes
 * through addShowAllOption and then buildCategoryItems before reaching the picker. Selections come
 * back as item ids, which collectSelectedTrees maps back to CategoryTree nodes. loadingView,
 * almeRixFragment and tree are set during lifecycle callbacks, so the data methods depend on
 * onCreateView having run.
 */
package app.categorypicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.binding.LayoutHolder;
import app.display.DimensionUtils;
import app.duration.ResourceTextBuilder;
import app.live.CategoryFilterType.CategoryTypesCompanion;
import app.ui.fragments.ColorUtils;
import app.ui.fragments.Logger2;
import app.viewmodel.CategoryTreeViewModel;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapContainerFragment;
import com.zendelix.showcase.framework.AlmeRixFragment;
import com.zendelix.showcase.framework.AlmeRixFragment.TreeItem;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.extensions.FragmentExtensionsKt;

public class CategoryPickerFragment extends MapContainerFragment implements Observer<CategoryTree>, AlmeRixFragment.AlmeRixListener {
    /**
     * Argument keys that toBundle writes and onCreate, onCreateView and onActivityCreated read
     * back, so both sides must use these same constants.
     */
    private static final String ARG_PRESELECTED_ITEMS = "preselected_items";
    private static final String ARG_SINGLE_SELECT = "single_select";
    private static final String ARG_AUTOCLOSE_SINGLE_SELECT = "auto_close_on_single_select";
    private static final String ARG_IS_SKIPPABLE = "is_skippable";
    private static final String ARG_CATEGORY_TREE_SOURCE = "tree_source";
    private static final String ARG_CATEGORY_TREE_PRUNED = "tree_pruned";
    private static final String ARG_CATEGORY_TREE_MAPPING = "tree_mapping";
    private static final String ARG_TITLE = "module_title";
    private static final String ARG_USE_RESET_INSTEAD = "use_reset_instead";
    private static final String ARG_SHOW_ALL_IN_ELEMENTS = "show_all_in_elements";
    private static final String ARG_SHOW_ASSUME_BUTTON = "show_assume_button";
    private static final String ARG_HIDE_SINGLE_SELECTION_RADIOBUTTON = "hide_single_selection_radio_button";
    private static final String ARG_DISABLE_CROSS_SUB_SELECTION = "disable_cross_sub_selection";
    private static final String ARG_NAVIGATE_UP = "should_navigate_up";

    /**
     * Tag used to find a child picker that already exists, for example after the fragment is
     * recreated, so that a second one is not added.
     */
    private static final String TAG_PICKER_FRAGMENT = "tree_picker_fragment";

    /**
     * Ids marked as selected when items are built; onCreateView replaces this set when the
     * preselected argument array is present.
     */
    public Set<String> preselectedIds = new HashSet<>();
    /**
     * Ids of the "everything in" entries that addShowAllOption records; buildCategoryItems gets
     * this set as selectableIds, so only these ids are marked selectable. onCreateView empties it
     * again on every view creation.
     */
    public Set<String> showAllIds = new HashSet<>();
    public boolean singleSelect;

    public boolean autoCloseOnSingleSelect;

    public boolean isSkippable;

    public boolean useResetInstead;

    public boolean showAssumeButton;

    public boolean showAllInElements;

    public boolean hideSingleSelectionRadioButton;

    public boolean disableCrossSubSelection;

    public boolean shouldNavigateUp;

    /**
     * Child picker found by tag or created in onCreateView; it holds the TreeItems and reports
     * checks through onItemSelected.
     */
    public AlmeRixFragment almeRixFragment;

    @BaseFragment.Delegation
    public SelectionCallback selectionListener;

    /**
     * Taken from the layout in onCreateView and null before that, which showTree checks to detect
     * data that arrives before the view exists.
     */
    public LoadingStateView loadingView;

    /**
     * Last tree handed to the picker, already passed through addShowAllOption; selected ids are
     * resolved against it, and if it is set in onActivityCreated it is redisplayed instead of
     * loaded again.
     */
    public CategoryTree tree;

    public CategoryTreeViewModel viewModel;

    /**
     * Small helper to provide a fluent API for creating new instances of {@link CategoryPickerFragment}
     */
    public static class CategoryPickerFragmentBuilder {

        /**
         * When left null, toBundle writes no source and onActivityCreated starts no load, so the
         * tree has to arrive through showTree.
         */
        public CategoryTypesCompanion treeSource = null;

        public boolean treePruned = false;

        public boolean treeMapping = false;

        public String moduleTitle = "";

        /**
         * When left null, no array is written; otherwise the set goes into the Bundle as a String
         * array.
         */
        public Set<String> preselectedItems = null;

        public boolean singleSelect = false;

        public boolean autoCloseOnSingleSelect = false;

        public boolean isSkippable = false;

        public boolean useResetInstead = false;

        public boolean showAssumeButton = false;

        public boolean showAllInElements = false;

        public boolean hideSingleSelectionRadioButton = false;

        public boolean disableCrossSubSelection = false;

        /**
         * The one option that defaults to true; onCreate also falls back to true when the key is
         * absent.
         */
        public boolean shouldNavigateUp = true;

        /**
         * Create a new {@link CategoryPickerFragmentBuilder}
         */
        public CategoryPickerFragmentBuilder () {

        }

        /**
         * If true the fragment will automatically navigate up after the user assumed the selected items
         * or an auto-closing single selection was made.
         * Defaults to true.
         * @param shouldNavigateUp whether the fragment navigates up automatically
         */
        public CategoryPickerFragmentBuilder setShouldNavigateUp(boolean shouldNavigateUp) {
            this.shouldNavigateUp = shouldNavigateUp;
            return this;
        }

        public CategoryPickerFragmentBuilder setDisableCrossSubSelection (boolean disable) {
            this.disableCrossSubSelection = disable;
            return this;
        }

        /**
         * Set if the selection can be skipped
         */
        public CategoryPickerFragmentBuilder setSkippable(boolean isSkippable) {
            this.isSkippable = isSkippable;
            return this;
        }

        /**
         * Set preselected items
         * @param preselectedItems set of id's
         */
        public CategoryPickerFragmentBuilder setPreselectedItems (Set<String> preselectedItems) {
            this.preselectedItems = preselectedItems;
            return this;
        }

        public CategoryPickerFragmentBuilder setShowAllInElements(boolean showAllInElements) {
            this.showAllInElements = showAllInElements;
            return this;
        }

        public CategoryPickerFragmentBuilder setShowAssumeButton(boolean showAssumeButton) {
            this.showAssumeButton = showAssumeButton;
            return this;
        }

        /**
         * Sets single select mode.
         */
        public CategoryPickerFragmentBuilder setSingleSelect(boolean singleSelect){
            // Also resets autoclose and radio-button hiding to false, so a later call overwrites
            // what setSingleSelectOptions set before.
            setSingleSelectOptions(singleSelect, false, false);
            return this;
        }

        public CategoryPickerFragmentBuilder setSingleSelectAutoClose(boolean singleSelect, boolean autoclose){
            setSingleSelectOptions(singleSelect, autoclose, false);
            return this;
        }

        public CategoryPickerFragmentBuilder setSingleSelectOptions(boolean singleSelect, boolean autoclose, boolean hideSingleSelectionRadioButton){
            this.singleSelect = singleSelect;
            this.autoCloseOnSingleSelect = autoclose;
            this.hideSingleSelectionRadioButton = hideSingleSelectionRadioButton;
            return this;
        }

        public CategoryPickerFragmentBuilder setModuleTitle(String moduleTitle) {
            this.moduleTitle = moduleTitle;
            return this;
        }

        /**
         * Shows the reset menu item instead of the skip menu item in the toolbar.
         * @return this
         */
        public CategoryPickerFragmentBuilder setUseResetInstead(boolean useResetInstead) {
            this.useResetInstead = useResetInstead;
            return this;
        }

        /**
         * Sets the tree source for the {@link CategoryTree} you want to build the {@link CategoryPickerFragment} with
         * Default will fetch the tree unmapped and pruned.
         * @param treeSource {@link CategoryTypesCompanion}
         * @return this
         */
        public CategoryPickerFragmentBuilder setTreeSource(CategoryTypesCompanion treeSource) {
            // Defaults to an unmapped, pruned tree.
            return setTreeSourceOptions(treeSource, false, true);
        }

        public CategoryPickerFragmentBuilder setTreeSourceOptions(CategoryTypesCompanion treeSource, boolean mappedTree, boolean prunedTree) {
            this.treeSource = treeSource;
            this.treeMapping = mappedTree;
            this.treePruned = prunedTree;
            return this;
        }

        /**
         * Build the {@link Bundle} to create a instance of {@link CategoryPickerFragment}
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();

            if (treeSource != null) {
                bundle.putSerializable(ARG_CATEGORY_TREE_SOURCE, treeSource);
            }

            // Pruned and mapping are written even without a tree source, but onActivityCreated
            // reads them only when a source is present.
            bundle.putBoolean(ARG_CATEGORY_TREE_PRUNED, treePruned);
            bundle.putBoolean(ARG_CATEGORY_TREE_MAPPING, treeMapping);

            bundle.putString(ARG_TITLE, moduleTitle);
            if (preselectedItems != null) {
                bundle.putStringArray(ARG_PRESELECTED_ITEMS, preselectedItems.toArray(new String[0]));
            }

            bundle.putBoolean(ARG_SINGLE_SELECT, singleSelect);
            bundle.putBoolean(ARG_AUTOCLOSE_SINGLE_SELECT, autoCloseOnSingleSelect);
            bundle.putBoolean(ARG_IS_SKIPPABLE, isSkippable);

            bundle.putBoolean(ARG_USE_RESET_INSTEAD, useResetInstead);
            bundle.putBoolean(ARG_SHOW_ASSUME_BUTTON, showAssumeButton);
            bundle.putBoolean(ARG_SHOW_ALL_IN_ELEMENTS, showAllInElements);
            bundle.putBoolean(ARG_HIDE_SINGLE_SELECTION_RADIOBUTTON, hideSingleSelectionRadioButton);
            bundle.putBoolean(ARG_DISABLE_CROSS_SUB_SELECTION, disableCrossSubSelection);
            bundle.putBoolean(ARG_NAVIGATE_UP, shouldNavigateUp);

            return bundle;
        }

        /**
         * Build the instance of {@link CategoryPickerFragment}
         * @return a new instance of {@link CategoryPickerFragment}
         */
        public CategoryPickerFragment build() {
            // Options go in as fragment arguments rather than fields, so they can be read again
            // when the framework recreates the fragment from its arguments.
            final CategoryPickerFragment fragment = new CategoryPickerFragment();
            fragment.setArguments(toBundle());
            return fragment;
        }
    }

    /**
     * Create a new object builder for {@link CategoryPickerFragment}
     * @return {@link CategoryPickerFragmentBuilder}
     */
    public static CategoryPickerFragmentBuilder createBuilder() {
        return new CategoryPickerFragmentBuilder();
    }

    public interface SelectionCallback {
        void onCategorySelectionChanged(List<CategoryTree> selection);
    }

    private boolean onFilterMenuItemSelected(MenuItem item) {
        // Skip and reset do the same thing: they send an empty selection and then navigate back,
        // whatever shouldNavigateUp says.
        if (item.getItemId() == R.id.item_skip || item.getItemId() == R.id.filter_module_menu_reset) {
            selectionListener.onCategorySelectionChanged(new ArrayList<>());
            handleNavigationBack();
            return true;
        }
        return false;
    }

    private void onAssumeClicked(View v) {
        // Selected item ids are collected into a set and resolved against the current tree; with
        // no tree nothing is reported, but navigation still follows shouldNavigateUp.
        final List<TreeItem> selectedItems = almeRixFragment.getSelectedItems();
        // collect all check boxes' ids and pass to delegate
        Set<String> selection = new HashSet<>();
        for (TreeItem item : selectedItems) {
            selection.add(item.getId());
        }

        if (tree != null) {
            selectionListener.onCategorySelectionChanged(collectSelectedTrees(tree.getCategories(), selection));
        }

        if (shouldNavigateUp) {
            handleNavigationBack();
        }
    }

    /**
     * Depth-first search: a node whose id is selected is added without its sub-categories and its
     * subtree is not searched further, while an unselected node has its children searched.
     * Example: for A with children B and C, the selection {A, B} yields [A] and the selection {B}
     * yields [B].
     */
    public final List<CategoryTree> collectSelectedTrees(List<CategoryTree> root, Set<String> selected) {
        List<CategoryTree> selection = new ArrayList<>();
        for (CategoryTree tree : root) {
            if (selected.contains(tree.getId())) {
                // Setting categories to null keeps the node's subtree out of the copy passed to
                // the delegate.
                selection.add(tree.newBuilder().categories(null).build());
            } else if (!tree.getCategories().isEmpty()) {
                selection.addAll(collectSelectedTrees(tree.getCategories(), selected));
            }
        }
        return selection;
    }

    /**
     * Builds one TreeItem per CategoryTree by recursion; leaves get null sub-items, and selected
     * and selectable state come from id membership in the two sets.
     */
    public static List<TreeItem> buildCategoryItems(List<CategoryTree> root, Set<String> selectedIds, Set<String> selectableIds) {
        List<TreeItem> items = new ArrayList<>();
        for (CategoryTree childTree : root) {
            String iconUrl = null;
            if (childTree.getIcon() != null) {
                iconUrl = childTree.getIcon().getId();
            }

            // -1 stands for "no color" when the node has no icon or the icon has no color.
            int colorInt = -1;
            if (childTree.getIcon() != null && childTree.getIcon().getColor() != null) {
                colorInt = ColorUtils.toColorInt(childTree.getIcon().getColor());
            }

            List<TreeItem> subItems = null;
            if (!childTree.getCategories().isEmpty()) {
                subItems = buildCategoryItems(childTree.getCategories(), selectedIds, selectableIds);
            }

            TreeItem item = new TreeItem(childTree.getTitle(), childTree.getId(), iconUrl, colorInt, subItems);

            item.setSelected(selectedIds.contains(childTree.getId()));
            item.setSelectable(selectableIds.contains(childTree.getId()));

            items.add(item);
        }
        return items;
    }

    /**
     * Clears the picker, shows the busy state and asks the view model to refresh; this is the
     * reload handler that onChanged installs on failure.
     */
    public final void onRetryClicked(View v) {
        almeRixFragment.clearItems();
        loadingView.setState(LoadingStateView.State.BUSY);
        viewModel.refresh();
    }

    @Override
    public void onChanged(CategoryTree categoryTree) {
        // A null tree counts as a load failure: the error state with a reload message and a retry
        // handler is shown.
        if (categoryTree != null) {
            loadingView.setState(LoadingStateView.State.IDLE);

            tree = addShowAllOption(categoryTree);

            List<TreeItem> rootItems = buildCategoryItems(tree.getCategories(), preselectedIds, showAllIds);
            almeRixFragment.setItems(rootItems);
        } else {
            loadingView.setState(LoadingStateView.State.ERRONEOUS_ICON);
            loadingView.setMessage(requireContext().getString(R.string.action_try_reload));
            loadingView.setOnReloadClickListener(this::onRetryClicked);
        }
    }

    /**
     * Add show all option to all elements with more than one child category. Result of this method is used to build the tree of {@link TreeItem} to pass to the
     * {@link AlmeRixFragment}
     * @param categoryTree the tree to extend
     * @return the modified {@link CategoryTree}
     */
    public CategoryTree addShowAllOption(CategoryTree categoryTree) {
        // When the option is off, the tree comes back unchanged and showAllIds is left as it is.
        if (!showAllInElements) {
            return categoryTree;
        }

        boolean alreadyContainsAllOption = false;

        List<CategoryTree> out = new ArrayList<>();
        for (CategoryTree child : categoryTree.getCategories()) {
            List<CategoryTree> categories = child.getCategories();
            // Only direct children of the root with two or more sub-categories get an extra entry;
            // deeper levels are never visited.
            if (categories.isEmpty() || categories.size() == 1) {
                // skip, the category has less than two children
                out.add(child);
                continue;
            }

            // The entry is built from the child's own builder, so fields that are not overridden
            // carry over. Its sub-categories and icon are removed, and its title comes from the
            // everything_in string filled with the child's title.
            CategoryTree everythingTree = child.newBuilder()
                    .categories(null)
                    .title(ResourceTextBuilder
                            .createWithResource(requireContext(), R.string.everything_in)
                            .withValue(child.getTitle())
                            .getText())
                    .icon(null)
                    .build();

            // Found by equals: when the tree has already been through this method, as reloadTree
            // does with the stored tree, the id is recorded again and nothing is inserted.
            if (categories.contains(everythingTree)) {
                // the tree already contains the all option
                alreadyContainsAllOption = true;
                showAllIds.add(everythingTree.getId());
                continue;
            }

            showAllIds.add(everythingTree.getId());

            // Puts the entry first in the list taken from getCategories, which is then used to
            // build the child's copy.
            categories.add(0, everythingTree);

            out.add(child.newBuilder()
                    .categories(categories)
                    .build());
        }

        // If any child already had the entry, the original tree is returned and out is discarded,
        // so one entry that already exists stops the rebuild for every child.
        if (alreadyContainsAllOption) {
            return categoryTree;
        }

        return categoryTree
                .newBuilder()
                .categories(out)
                .build();
    }

    public void showTree(CategoryTree categoryTree) {
        this.tree = addShowAllOption(categoryTree);
        // A tree with no top-level categories has nothing to pick, so the fragment navigates back
        // and shows nothing.
        if (this.tree != null && this.tree.getCategories().size() == 0) {
            // if the tree is empty, just navigate back
            handleNavigationBack();
            return;
        }

        // Without a view the tree is kept but not displayed; onActivityCreated later finds tree
        // set and posts reloadTree to show it.
        if (loadingView != null) {
            loadingView.setState(LoadingStateView.State.IDLE);
            if (tree != null) {
                List<TreeItem> rootItems = buildCategoryItems(tree.getCategories(), preselectedIds, showAllIds);
                almeRixFragment.setItems(rootItems);
            }
        } else {
            Logger2.warn(getClass().getName(), "Trying to set data before view was created!");
        }
    }

    @Override
    public void onItemSelected(TreeItem treeItem, boolean isChecked, List<TreeItem> selectedItems) {
        // pass data to delegate
        if (selectionListener != null && tree != null) {
            // collect all check boxes' ids and pass to delegate
            Set<String> selection = new HashSet<>();
            for (TreeItem item : almeRixFragment.getSelectedItems()) {
                selection.add(item.getId());
            }
            selectionListener.onCategorySelectionChanged(collectSelectedTrees(tree.getCategories(), selection));
            // Closes only when single select, autoclose and navigate-up are all enabled.
            if (singleSelect && autoCloseOnSingleSelect && shouldNavigateUp) {
                handleNavigationBack();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts busy; onChanged or showTree switches the view to idle or error.
        loadingView.setState(LoadingStateView.State.BUSY);

        CategoryTypesCompanion treeSource = null;
        if (getArguments() != null) {
            treeSource = (CategoryTypesCompanion) getArguments().getSerializable(ARG_CATEGORY_TREE_SOURCE);
        }

        // Loads only when a source was given and no tree is set yet; the result comes back to
        // onChanged through the LiveData observed with this fragment as observer.
        if (treeSource != null && tree == null) {
            boolean pruned = getArguments().getBoolean(ARG_CATEGORY_TREE_PRUNED, false);
            boolean mapped = getArguments().getBoolean(ARG_CATEGORY_TREE_MAPPING, false);
            viewModel.loadCategoryTree(treeSource, mapped, pruned).observe(getLifecycleOwner(), this);
        } else if (tree != null) {
            // Posted to the handler so that reloadTree runs after this callback returns rather
            // than inside it.
            getHandler().post(this::reloadTree);
        }
    }

    public final void reloadTree() {
        showTree(tree);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewModelProvider(this) scopes the view model to this fragment, so it is kept across
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(CategoryTreeViewModel.class);

        if (getArguments() != null) {
            // Every fallback matches the builder's default.
            this.singleSelect = getArguments().getBoolean(ARG_SINGLE_SELECT, false);
            this.autoCloseOnSingleSelect = getArguments().getBoolean(ARG_AUTOCLOSE_SINGLE_SELECT, false);
            this.isSkippable = getArguments().getBoolean(ARG_IS_SKIPPABLE, false);
            this.useResetInstead = getArguments().getBoolean(ARG_USE_RESET_INSTEAD, false);
            this.showAssumeButton = getArguments().getBoolean(ARG_SHOW_ASSUME_BUTTON, false);
            this.showAllInElements = getArguments().getBoolean(ARG_SHOW_ALL_IN_ELEMENTS, false);
            this.hideSingleSelectionRadioButton  = getArguments().getBoolean(ARG_HIDE_SINGLE_SELECTION_RADIOBUTTON, false);
            this.disableCrossSubSelection = getArguments().getBoolean(ARG_DISABLE_CROSS_SUB_SELECTION, false);
            this.shouldNavigateUp = getArguments().getBoolean(ARG_NAVIGATE_UP, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);
        CoordinatorLayout containerLayout = (CoordinatorLayout) layoutHolder.findView(R.id.container_module);

        Toolbar toolbar = (Toolbar) layoutHolder.findView(R.id.toolbar);
        setupToolbar(toolbar);

        // The menu appears only when skipping or reset is enabled; if both are set, reset wins.
        if (isSkippable || useResetInstead) {
            toolbar.inflateMenu(useResetInstead ? R.menu.filter_module_menu : R.menu.skip_menu);
            toolbar.setOnMenuItemClickListener(this::onFilterMenuItemSelected);
        }

        loadingView = (LoadingStateView) layoutHolder.findView(R.id.loading_state);

        String[] preSelectedItems = null;
        if (getArguments() != null) {
            preSelectedItems = getArguments().getStringArray(ARG_PRESELECTED_ITEMS);
        }

        if (preSelectedItems != null) {
            this.preselectedIds = new HashSet<>(Arrays.asList(preSelectedItems));
        }
        // Emptied here because addShowAllOption fills it again for each tree it shows.
        this.showAllIds = new HashSet<>();

        // An existing child picker is reused by tag; a new one is created only when no picker
        // exists and the extension allows a transaction, otherwise almeRixFragment can stay null.
        almeRixFragment = (AlmeRixFragment) getChildFragmentManager().findFragmentByTag(TAG_PICKER_FRAGMENT);
        if (almeRixFragment == null && FragmentExtensionsKt.canExecuteTransaction(this)) {
            // Create the picker fragment with the configured options
            almeRixFragment = AlmeRixFragment.newInstanceWithOptions(singleSelect,
                    showAssumeButton, hideSingleSelectionRadioButton, showAllInElements,
                    true, disableCrossSubSelection);
            // commitNow attaches the child at once, so almeRixFragment is usable before this
            // method returns.
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, almeRixFragment, TAG_PICKER_FRAGMENT)
                    .commitNow();
        }

        // add bottom padding for the floating action button
        if (showAssumeButton) {
            final View fragmentContainer = layoutHolder.findView(R.id.fragment_container);
            // Adds 24dp of bottom padding so that the last items can scroll clear of the floating
            // assume button.
            fragmentContainer.setPadding(fragmentContainer.getPaddingLeft(), fragmentContainer.getPaddingTop(), fragmentContainer.getPaddingRight(), fragmentContainer.getPaddingBottom() + DimensionUtils.dpToPixelSize(requireContext(), 24.0f));
            inflater.inflate(R.layout.view_extended_floating_action_button, containerLayout);
            View fabCategory = containerLayout.findViewById(R.id.floating_action_button);
            fabCategory.setOnClickListener(this::onAssumeClicked);
        }

        final View contentView = layoutHolder.getView();
        markInsetsDirty(contentView);
        return contentView;
    }
}
