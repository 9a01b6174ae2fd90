/*
 * Shows TreeItem rows in a RecyclerView where parent rows expand and collapse and leaf rows are
 * picked by single or multiple selection, reporting each change to an AlmeRixListener. The
 * fragment keeps the full root list and a title-filtered subset, restores both from saved state,
 * and hands the filtered roots to TreeAdapter, which flattens them into visible rows. A parent's
 * selected flag stands for its expanded state, so only leaves count as picks. Behaviour flags
 * travel in the arguments Bundle written by the factory chain and are read back when the view is
 * created.
 */
package com.zendelix.showcase.framework;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.access.OaxSdkFragment;
import app.adapters.DividerDecoration;
import app.binding.LayoutHolder;
import app.display.DimensionUtils;

import com.bumptech.glide.Priority;
import com.zendelix.gozo.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AlmeRixFragment extends OaxSdkFragment {
    @BaseFragment.RestoredField
    public AlmeRixListener listener;
    /**
     * Root items as first handed to setItems; null until then and again after clearItems, which
     * lets setItems accept a new list.
     */
    public List<TreeItem> items;
    /**
     * Roots currently shown: the very same list object as items while no query is active,
     * otherwise a new list of matching roots. This, not items, is what refreshAdapter hands to the
     * adapter.
     */
    public List<TreeItem> filteredItems;
    /**
     * Created in onCreateView, so it is null before the view exists; getSelectedItems dereferences
     * it and must only be called after onCreateView.
     */
    public TreeAdapter adapter;

    /**
     * Each factory fixes one more flag to its default and delegates to the next, ending in
     * newInstanceWithOptions, so a plain newInstance gives multi-select, no bottom spacer, visible
     * radio buttons, show-all handling off, siblings-as-selected on and cross sub-selection
     * allowed.
     */
    public static AlmeRixFragment newInstance() {
        return newInstanceSingleSelect(false);
    }

    public static AlmeRixFragment newInstanceSingleSelect(boolean isSingleSelect) {
        return newInstanceWithBottomSpacer(isSingleSelect, false);
    }

    public static AlmeRixFragment newInstanceWithBottomSpacer(boolean isSingleSelect, boolean isBottomSpacerActive) {
        return newInstanceHidingRadio(isSingleSelect, isBottomSpacerActive, false);
    }

    public static AlmeRixFragment newInstanceHidingRadio(boolean isSingleSelect, boolean isBottomSpacerActive, boolean isHideRadioButtonActive) {
        return newInstanceShowingAll(isSingleSelect, isBottomSpacerActive, isHideRadioButtonActive, false);
    }

    public static AlmeRixFragment newInstanceShowingAll(boolean isSingleSelect, boolean isBottomSpacerActive, boolean isHideRadioButtonActive, boolean isShowAllEnabled) {
        return newInstanceWithOptions(isSingleSelect, isBottomSpacerActive, isHideRadioButtonActive, isShowAllEnabled, true, false);
    }

    /**
     * Stores every flag under the Bundle keys that onCreateView reads back, so the key strings
     * here and there must match; the arguments Bundle survives fragment recreation.
     */
    public static AlmeRixFragment newInstanceWithOptions(boolean isSingleSelect, boolean isBottomSpacerActive, boolean isHideRadioButtonActive, boolean isShowAllEnabled, boolean showAllAsSelected, boolean crossSelectionIsDisabled) {
        Bundle args = new Bundle();
        args.putBoolean("single_select", isSingleSelect);
        args.putBoolean("bottom_spacer", isBottomSpacerActive);
        args.putBoolean("hide_single_selection_radio_button", isHideRadioButtonActive);
        args.putBoolean("is_showing_all_in_elements", isShowAllEnabled);
        args.putBoolean("show_all_in_siblings_as_selected", showAllAsSelected);
        args.putBoolean("disable_cross_sub_selection", crossSelectionIsDisabled);

        AlmeRixFragment fragment = new AlmeRixFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Collects selected leaves from the adapter's full root list, not only visible rows;
     * collectSelectedItems explains how a selected selectable entry replaces its siblings in the
     * result.
     */
    public List<TreeItem> getSelectedItems() {
        return TreeAdapter.getSelectedItemsOf(adapter);
    }

    /**
     * Target of the adapter callback lambda built in onCreateView; a null listener silently drops
     * the event.
     */
    public final void dispatchItemSelected(TreeItem itemChanged, boolean isSelected, List<TreeItem> selectedItems) {
        if (listener != null) {
            listener.onItemSelected(itemChanged, isSelected, selectedItems);
        }
    }

    /**
     * Resets both lists so the next setItems call is accepted; the adapter keeps showing its
     * current rows until refreshAdapter runs.
     */
    public void clearItems() {
        this.items = null;
        this.filteredItems = null;
    }

    /**
     * Before onCreateView the adapter is null and this does nothing; onCreateView pushes the lists
     * itself once it builds the adapter.
     */
    public final void refreshAdapter() {
        if (adapter != null) {
            adapter.setItems(filteredItems);
        }
    }

    public void setItems(List<TreeItem> items) {
        // only the first list is taken, later calls are ignored until clearItems()
        if (this.items == null) {
            this.items = items;
            // Both fields share one list object until filterItems replaces filteredItems.
            this.filteredItems = items;
            refreshAdapter();
        }
    }

    /**
     * Matches root items only, by case-insensitive substring of the title; children are never
     * searched and a root with a null title never matches. For example, query "Bus" becomes "bus"
     * and keeps a root titled "City Bus". A null or empty query restores the unfiltered list
     * object. A non-empty query iterates items, so setItems must have run first.
     */
    public void filterItems(String query) {
        if (query != null && query.length() > 0) {
            filteredItems = new ArrayList<>();
            query = query.toLowerCase();
            for (TreeItem gatewayType : items) {
                if (TreeItem.getTitleOf(gatewayType) != null && TreeItem.getTitleOf(gatewayType).toLowerCase().contains(query)) {
                    filteredItems.add(gatewayType);
                }
            }
        } else {
            filteredItems = items;
        }
        // Pushes the result every time; the adapter rebuilds its rows, and expanded roots stay
        // expanded because expansion lives in each item's selected flag.
        refreshAdapter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys are written together in onSaveInstanceState, and only when items was non-null,
        // so a missing state leaves both lists null.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList("items");
            List<TreeItem> restoredFiltered = savedInstanceState.getParcelableArrayList("filtered_items");
            filteredItems = restoredFiltered;
            if (items != null && restoredFiltered != null) {
                // Rebuild from the restored items so both lists share the same instances.
                filteredItems = new ArrayList<>();
                for (TreeItem item : items) {
                    // contains relies on TreeItem.equals, which compares ids only, so each saved
                    // filtered entry maps to the item with the same id, and filteredItems follows
                    // the order of items.
                    if (restoredFiltered.contains(item)) {
                        filteredItems.add(item);
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_tree_picker, inflater, container);
        RecyclerView recyclerView = layoutHolder.findView(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(requireContext(), RecyclerConfig.newBuilder().size(1).enabled(true).build()));

        // With no arguments Bundle every flag is false, including siblingsSelected, whose default
        // of true applies only when the Bundle exists but lacks the key.
        boolean showingAll = getArguments() != null && getArguments().getBoolean("is_showing_all_in_elements", false);
        boolean siblingsSelected = getArguments() != null && getArguments().getBoolean("show_all_in_siblings_as_selected", true);
        boolean disableCrossSubSelection = getArguments() != null && getArguments().getBoolean("disable_cross_sub_selection", false);
        boolean singleSelect = getArguments() != null && getArguments().getBoolean("single_select", false);
        boolean hideSingleSelectionRadio = (getArguments() != null && getArguments().getBoolean("hide_single_selection_radio_button", false));

        // The lambda routes adapter events through dispatchItemSelected, so it reads the listener
        // field at event time and a listener assigned later still receives them.
        adapter = new TreeAdapter(singleSelect, hideSingleSelectionRadio, showingAll, siblingsSelected, disableCrossSubSelection, (itemChanged, isSelected, allSelected) -> dispatchItemSelected(itemChanged, isSelected, allSelected));
        recyclerView.setAdapter(adapter);

        // Covers items set before the view existed or restored in onCreate; otherwise the adapter
        // starts empty until setItems.
        if (items != null) {
            refreshAdapter();
        }

        View rootView = layoutHolder.getView();

        boolean bottomSpaceActive = getArguments() != null && getArguments().getBoolean("bottom_spacer", false);
        if (bottomSpaceActive) {
            // Adds 60dp of bottom padding below the list, converted to pixels for the device
            // density.
            rootView.setPadding(0, 0, 0, DimensionUtils.dpToPixelSize(requireContext(), 60.0f));
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Skipped when nothing was set. Items parcel recursively with their children and flags;
        // parent links are rebuilt when read back.
        if (items != null) {
            outState.putParcelableArrayList("items", new ArrayList<Parcelable>(items));
            outState.putParcelableArrayList("filtered_items", new ArrayList<Parcelable>(filteredItems));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Flattens the roots into visibleItems in pre-order, placing a parent's children right after
     * it while that parent is expanded (selected). Parent rows toggle expansion; leaf rows toggle
     * selection and apply the cross sub-selection, single-select and show-all rules before
     * reporting to the listener.
     */
    public static class TreeAdapter extends RecyclerView.Adapter<TreeItemViewHolder> {
        /**
         * Roots from the last setItems; selection queries walk this whole tree, including
         * collapsed parts.
         */
        public List<TreeItem> items;
        /**
         * Rows in screen order; each adapter position indexes this list, so every insert or
         * removal here must be paired with the matching notify call.
         */
        public List<TreeItem> visibleItems;
        public AlmeRixListener listener;
        public boolean singleSelect;
        public boolean hideRadioButton;
        /**
         * showingAll turns on the rules that treat the selectable child of a parent as standing
         * for its siblings; siblingsSelected decides whether picking it marks those siblings too
         * or clears them.
         */
        public boolean showingAll;
        public boolean siblingsSelected;
        public boolean disableCrossSubSelection;

        public TreeAdapter(boolean singleSelect, boolean hideRadioButton, boolean showingAll, boolean siblingsSelected, boolean disableCrossSubSelection, AlmeRixListener listener) {
            initialize(singleSelect, hideRadioButton, showingAll, siblingsSelected, disableCrossSubSelection, listener);
        }


        public static List<TreeItem> getSelectedItemsOf(TreeAdapter adapter) {
            return adapter.getSelectedItems();
        }

        /**
         * Copies the roots into the adapter's own list and rebuilds rows, keeping expansion from
         * each parent's flag. With showingAll and siblingsSelected both on, each selected
         * selectable leaf first marks its non-selectable siblings selected, so a group picked
         * through that entry shows fully picked.
         */
        public void setItems(List<TreeItem> items) {
            this.items.clear();
            this.items.addAll(items);
            this.visibleItems.clear();

            if (showingAll && siblingsSelected) {
                for (TreeItem childItem : collectSelectableLeaves(items)) {
                    if (childItem.isSelectable() && childItem.isSelected() && childItem.getParent() != null) {
                        TreeItem parent = childItem.getParent();
                        for (TreeItem parentsChildren : parent.getChildren()) {
                            if (!parentsChildren.isSelectable()) {
                                parentsChildren.setSelected(childItem.isSelected());
                            }
                        }
                    }
                }
            }

            for (TreeItem item : this.items) {
                addVisibleItem(item);
            }
            // Full refresh, because the row list was rebuilt rather than edited in place.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            TreeItem item = visibleItems.get(position);
            // 2 marks a parent row and 1 a leaf row; onCreateViewHolder and onBindViewHolder
            // branch on these same values.
            return item.hasChildren() ? 2 : 1;
        }

        /**
         * Collapses depth-first so the rows under item are then exactly its direct children and
         * one subList removes them. Child i sits at position + i + 1 because earlier siblings are
         * already collapsed. Example: parent at 3, child A at 4 expanded with rows 5 and 6, child
         * B at 7; collapsing A removes 5 to 6, B moves to 5, then rows 4 to 5 go.
         */
        public final void collapseItem(TreeItem item, int position) {
            for (int i = 0; i < item.getChildren().size(); i++) {
                TreeItem child = item.getChildren().get(i);
                if (child.hasChildren() && child.isSelected()) {
                    collapseItem(child, position + i + 1);
                }
            }
            item.setSelected(false);
            visibleItems.subList(position + 1, position + 1 + item.getChildren().size()).clear();
            notifyItemRangeRemoved(position + 1, item.getChildren().size());
        }

        /**
         * Inserts only direct children after the parent's row; the children of a child parent are
         * not added here.
         */
        public final void expandItem(TreeItem item, int position) {
            item.setSelected(true);
            visibleItems.addAll(position + 1, item.getChildren());
            notifyItemRangeInserted(position + 1, item.getChildren().size());
        }

        /**
         * Depth-first list of leaves whose selectable flag is set; parents are descended into but
         * never added.
         */
        public final List<TreeItem> collectSelectableLeaves(List<TreeItem> rootElements) {
            List<TreeItem> result = new ArrayList<>();
            for (TreeItem treeItem : rootElements) {
                if (treeItem.hasChildren()) {
                    result.addAll(collectSelectableLeaves(treeItem.getChildren()));
                } else {
                    if (treeItem.isSelectable()) {
                        result.add(treeItem);
                    }
                }
            }
            return result;
        }

        public final List<TreeItem> getSelectedItems() {
            return collectSelectedItems(items);
        }

        /**
         * Gathers selected leaves depth-first, skipping parents because their flag means expanded.
         * With showingAll and siblingsSelected on, each selected selectable leaf removes its
         * non-selectable siblings, so children All (selectable), X and Y all selected give just
         * [All]. This pruning also runs inside every recursive call, and removeAll matches by id.
         */
        public final List<TreeItem> collectSelectedItems(List<TreeItem> rootElements) {
            List<TreeItem> result = new ArrayList<>();
            for (TreeItem treeItem : rootElements) {
                if (treeItem.hasChildren()) {
                    result.addAll(collectSelectedItems(treeItem.getChildren()));
                } else {
                    if (treeItem.isSelected()) {
                        result.add(treeItem);
                    }
                }
            }

            if (showingAll && siblingsSelected) {
                List<TreeItem> elementsToBeRemoved = new ArrayList<>();
                for (TreeItem item : result) {
                    if (item.isSelectable() && item.getParent() != null) {
                        TreeItem parent = item.getParent();
                        for (TreeItem parentsChildren : parent.getChildren()) {
                            if (!parentsChildren.isSelectable()) {
                                elementsToBeRemoved.add(parentsChildren);
                            }
                        }
                    }
                }
                result.removeAll(elementsToBeRemoved);
            }

            return result;
        }

        /**
         * Pre-order: the item's own row first, then each child's subtree only when the item is a
         * parent marked selected (expanded).
         */
        public final void addVisibleItem(TreeItem item) {
            visibleItems.add(item);
            if (item.hasChildren() && item.isSelected()) {
                for (TreeItem child : item.getChildren()) {
                    addVisibleItem(child);
                }
            }
        }

        /**
         * Used by the constructor; starts with empty lists so getItemCount is 0 until setItems.
         */
        public final void initialize(boolean singleSelect, boolean hideRadioButton, boolean showingAll, boolean siblingsSelected, boolean disableCrossSubSelection, AlmeRixListener listener) {
            this.items = new ArrayList<>();
            this.visibleItems = new ArrayList<>();
            this.listener = listener;
            this.singleSelect = singleSelect;
            this.hideRadioButton = hideRadioButton;
            this.showingAll = showingAll;
            this.siblingsSelected = siblingsSelected;
            this.disableCrossSubSelection = disableCrossSubSelection;
        }

        /**
         * The arrow turns to 0 degrees when collapsing and 180 when expanding, matching the
         * rotation onBindViewHolder derives from the same flag, which is read before collapseItem
         * or expandItem flips it. The holder's current adapter position anchors where rows are
         * removed or inserted.
         */
        public final void onParentClicked(TreeItemViewHolder viewHolder, TreeItem item, View view) {
            TreeItemViewHolder.getImageView(viewHolder).animate().rotation(item.isSelected() ? 0.0f : 180.0f).start();

            boolean collapsed = item.isSelected();
            if (collapsed) {
                collapseItem(item, viewHolder.getAdapterPosition());
            } else {
                expandItem(item, viewHolder.getAdapterPosition());
            }
        }

        /**
         * Toggles a leaf, then applies the enabled rules in order: cross sub-selection,
         * single-select, then show-all. Every item whose flag changed is collected so its row and
         * ancestor rows redraw, and the listener gets the final selection from getSelectedItems.
         */
        public final void onChildClicked(TreeItem item, View view) {
            // we can't de-select an item in single-select mode, so we only run this code if the
            // clicked item is or would be selected. Note that item.setSelected has not yet been
            // called in this if block
            if (singleSelect && item.isSelected()) {
                // handle reselecting same child
                if (singleSelect && item.isSelected() && listener != null) {
                    listener.onItemSelected(item, item.isSelected(), getSelectedItems());
                }
                return;
            }

            item.setSelected(!item.isSelected());

            List<TreeItem> itemsToUpdate = new ArrayList<>();
            itemsToUpdate.add(item);

            // Selecting a leaf clears every selected leaf whose parent is a different object,
            // keeping picks within one group; deselecting changes nothing here.
            if (disableCrossSubSelection && item.isSelected()) {
                List<TreeItem> selectedItems = getSelectedItems();
                for (TreeItem selectedItem : selectedItems) {
                    if (selectedItem.getParent() != item.getParent()) {
                        selectedItem.setSelected(false);
                        itemsToUpdate.add(selectedItem);
                    }
                }
            }

            // Clears every other selected leaf so at most one stays selected; the list is fetched
            // after the cross sub-selection pass has run.
            if (singleSelect && item.isSelected()) {
                List<TreeItem> selectedChildren = getSelectedItems();
                for (TreeItem selectedChild : selectedChildren) {
                    if (selectedChild != item) {
                        selectedChild.setSelected(false);
                        itemsToUpdate.add(selectedChild);
                    }
                }
            }

            if (showingAll) {
                if (siblingsSelected) {
                    // The selectable child copies its new state to every sibling whose title
                    // differs from its own; siblings sharing its title are left unchanged.
                    if (item.isSelectable() && item.getParent() != null) {
                        TreeItem parent = item.getParent();
                        for (TreeItem parentsChildren : parent.getChildren()) {
                            if (!parentsChildren.getTitle().equals(item.getTitle())) {
                                parentsChildren.setSelected(item.isSelected());
                                itemsToUpdate.add(parentsChildren);
                            }
                        }
                    } else if (!item.isSelectable() && item.getParent() != null) {
                        TreeItem pseudoAllItem = null;
                        List<TreeItem> selectedNonAllItems = new ArrayList<>();
                        for (TreeItem child : item.getParent().getChildren()) {
                            if (child.isSelectable()) {
                                pseudoAllItem = child;
                            } else if (child.isSelected()) {
                                selectedNonAllItems.add(child);
                            }
                        }

                        if (pseudoAllItem != null) {
                            boolean selectAllItem = selectedNonAllItems.size() == item.getParent().getChildren().size() - 1;

                            if (selectAllItem != pseudoAllItem.isSelected()) {
                                pseudoAllItem.setSelected(selectAllItem);
                                itemsToUpdate.add(pseudoAllItem);
                            }
                        }
                    }
                } else {
                    // Without siblingsSelected the selectable child and the other siblings exclude
                    // each other: picking the selectable one clears siblings with other titles,
                    // and picking a regular child clears every selectable sibling. Deselecting
                    // changes nothing else.
                    if (item.isSelectable() && item.isSelected()) {
                        TreeItem parent = item.getParent();
                        for (TreeItem parentsChildren : parent.getChildren()) {
                            if (!parentsChildren.getTitle().equals(item.getTitle())) {
                                if (item.isSelected()) {
                                    parentsChildren.setSelected(false);
                                    itemsToUpdate.add(parentsChildren);
                                }
                            }
                        }
                    } else if (!item.isSelectable() && item.isSelected() && item.getParent() != null) {
                        for (TreeItem child : item.getParent().getChildren()) {
                            if (child.isSelectable()) {
                                if (item.isSelected()) {
                                    child.setSelected(false);
                                    itemsToUpdate.add(child);
                                }
                            }
                        }
                    }
                }
            }

            // Redraws run after all flags are final, so each row and its ancestors' dots show the
            // end state.
            for (TreeItem itemToUpdate : itemsToUpdate) {
                notifyItemAndAncestors(itemToUpdate);
            }

            if (listener != null) {
                listener.onItemSelected(item, item.isSelected(), getSelectedItems());
            }
        }

        /**
         * Finds the item's row by id-based equals, redraws it, then walks up through its parent so
         * ancestor dots follow hasSelectedDescendant; the walk ends at a null parent. Items
         * without a visible row are skipped. With showingAll off the scan stops at the first
         * match; with it on, every visible row with that id is redrawn.
         */
        public final void notifyItemAndAncestors(TreeItem item) {
            if (item != null) {
                for (int i = 0; i < visibleItems.size(); i++) {
                    TreeItem visibleItem = visibleItems.get(i);
                    if (item.equals(visibleItem)) {
                        notifyItemChanged(i);
                        notifyItemAndAncestors(item.getParent());
                        if (!showingAll) {
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(TreeItemViewHolder viewHolder, int position) {
            TreeItem item = visibleItems.get(position);
            // Shades rows darker by depth with the same value in each channel: 255 for roots, 243
            // at depth 1, 231 at depth 2.
            int value = 255 - item.getDepth() * 12;
            int rgb = Color.rgb(value, value, value);
            viewHolder.itemView.setBackgroundColor(rgb);
            TreeItemViewHolder.getTextView(viewHolder).setText(item.getTitle());

            if (getItemViewType(position) == 2) {
                // The dot marks any selected leaf below this parent, even while it is collapsed.
                if (item.hasSelectedDescendant()) {
                    TreeItemViewHolder.getDot(viewHolder).setVisibility(View.VISIBLE);
                } else {
                    TreeItemViewHolder.getDot(viewHolder).setVisibility(View.INVISIBLE);
                }

                TreeItemViewHolder.getImageView(viewHolder).setRotation(item.isSelected() ? 180.0f : 0.0f);
                // Click listeners are set on every bind because a recycled holder may now show a
                // different item.
                viewHolder.itemView.setOnClickListener(v -> onParentClicked(viewHolder, item, v));
            } else {
                if (item.getImageUrl() != null) {
                    TreeItemViewHolder.getImageView(viewHolder).setVisibility(View.VISIBLE);
                    // A color of -1 means no tint, and the image background is then left as it is.
                    if (item.getColor() != -1) {
                        TreeItemViewHolder.getImageView(viewHolder).setBackgroundColor(item.getColor());
                    }
                    OAGlide.with(TreeItemViewHolder.getImageView(viewHolder).getContext())
                           .load(OAImage.builder(item.getImageUrl()).build())
                           .priority(Priority.LOW)
                           .into(TreeItemViewHolder.getImageView(viewHolder));
                } else {
                    TreeItemViewHolder.getImageView(viewHolder).setVisibility(View.GONE);
                }

                // The compound button is always synced to the flag, even when hidden in favour of
                // the dot.
                TreeItemViewHolder.getCompoundButton(viewHolder).setChecked(item.isSelected());
                // The dot follows the selection on every bind, so a recycled row shows its own state.
                if (hideRadioButton) {
                    TreeItemViewHolder.getDot(viewHolder).setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
                }

                viewHolder.itemView.setOnClickListener(v -> onChildClicked(item, v));
            }
        }

        @Override
        public TreeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Leaf rows use the single- or multi-select layout by adapter mode; only the
            // single-select holder receives hideRadioButton, the others pass false.
            if (viewType == 1) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                if (singleSelect) {
                    View itemView = layoutInflater.inflate(R.layout.tree_picker_list_item_child_single_select, parent, false);
                    return new TreeItemViewHolder(itemView, hideRadioButton);
                } else {
                    View itemView = layoutInflater.inflate(R.layout.tree_picker_list_item_child_multi_select, parent, false);
                    return new TreeItemViewHolder(itemView);
                }
            } else {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View itemView = layoutInflater.inflate(R.layout.tree_picker_list_item_parent, parent, false);
                return new TreeItemViewHolder(itemView);
            }
        }
    }

    public interface AlmeRixListener {
        void onItemSelected(TreeItem itemChanged, boolean isSelected, List<TreeItem> selectedItems);
    }

    /**
     * A tree node whose parent link is set by the node that takes it as a child. For a parent,
     * selected records expansion; for a leaf, the pick. selectable marks the child that the
     * adapter's show-all rules treat as standing for its siblings.
     */
    public static class TreeItem implements Parcelable {
        public final String id;
        public final String title;
        public final List<TreeItem> children;
        public final int color;
        public final String imageUrl;
        public boolean selected;
        public boolean selectable;
        public final String type;
        public TreeItem parent;

        /**
         * Both list constructors point each stored child's parent at this node and start
         * unselected and not selectable, so callers set those flags afterwards.
         */
        public TreeItem(String title, String id, String imageUrl, int color, List<TreeItem> children) {
            this.title = title;
            this.id = id;
            this.type = null;
            this.imageUrl = imageUrl;
            this.color = color;
            this.children = CollectionUtils.safeCopy(children);
            this.selected = false;
            this.selectable = false;

            for (TreeItem item : this.children) {
                item.parent = this;
            }
        }

        public TreeItem(String title, String id, String type, String imageUrl, int color, List<TreeItem> children) {
            this.title = title;
            this.id = id;
            this.type = type;
            this.imageUrl = imageUrl;
            this.color = color;
            this.children = CollectionUtils.safeCopy(children);
            this.selected = false;
            this.selectable = false;

            for (TreeItem item : this.children) {
                item.parent = this;
            }
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one order without
         * the other misreads every later field. Children come back recursively through CREATOR,
         * and parent links, which are not parcelled, are rebuilt here, so a restored root has a
         * null parent.
         */
        public TreeItem(Parcel in) {
            this.title = in.readString();
            this.id = in.readString();
            this.type = in.readString();
            this.imageUrl = in.readString();
            this.color = in.readInt();
            this.children = in.createTypedArrayList(CREATOR);
            this.selected = in.readByte() != 0;
            this.selectable = in.readByte() != 0;

            if (this.children != null) {
                for (TreeItem item : this.children) {
                    item.parent = this;
                }
            }
        }

        public static final Creator<TreeItem> CREATOR = new Creator<TreeItem>() {
            @Override
            public TreeItem createFromParcel(Parcel in) {
                return new TreeItem(in);
            }

            @Override
            public TreeItem[] newArray(int size) {
                return new TreeItem[size];
            }
        };

        /**
         * Only leaves count, because a parent's flag means expanded; child parents are searched
         * recursively and the search stops at the first selected leaf.
         */
        public boolean hasSelectedDescendant() {
            boolean selectedDescendant = false;
            for (TreeItem item : children) {
                if (item.hasChildren()) {
                    selectedDescendant = item.hasSelectedDescendant();
                    if (selectedDescendant) {
                        break;
                    }
                } else {
                    if (item.isSelected()) {
                        selectedDescendant = true;
                        break;
                    }
                }
            }
            return selectedDescendant;
        }

        public String getTitle() {
            return title;
        }

        public int getColor() {
            return color;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public List<TreeItem> getChildren() {
            return children;
        }

        public TreeItem getParent() {
            return parent;
        }

        /**
         * A null or empty child list both mean a leaf.
         */
        public boolean hasChildren() {
            return children != null && !children.isEmpty();
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isSelectable() {
            return selectable;
        }

        /**
         * Counts steps up the parent chain: a root gives 0, its child 1.
         */
        public int getDepth() {
            int depth = -1;
            TreeItem currentItem = this;

            while (currentItem != null) {
                depth++;
                currentItem = currentItem.getParent();
            }

            return depth;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.id);
            dest.writeString(this.type);
            dest.writeString(this.imageUrl);
            dest.writeInt(this.color);
            dest.writeTypedList(this.children);
            dest.writeByte((byte) (selected ? 1 : 0));
            dest.writeByte((byte) (selectable ? 1 : 0));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TreeItem treeItem = (TreeItem) o;

            // Items with the same id are equal even if titles or flags differ, and two null ids
            // are equal; list contains, removeAll and notifyItemAndAncestors depend on this.
            return Objects.equals(id, treeItem.id);
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }

        public static String getTitleOf(TreeItem item) {
            return item.getTitle();
        }
    }

    public static class TreeItemViewHolder extends RecyclerView.ViewHolder {
        public CompoundButton compoundButton;
        public TextView textView;
        public ImageView imageView;
        public View dot;
        public boolean hideRadioButton;

        public TreeItemViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView, false);
        }

        public TreeItemViewHolder(View itemView, boolean hideRadioButton) {
            super(itemView);
            bindViews(itemView, hideRadioButton);
        }

        /**
         * findViewById returns null for any id the inflated row layout does not contain.
         */
        public final void bindViews(View itemView, boolean hideRadioButton) {
            this.imageView = itemView.findViewById(R.id.image);
            this.textView = itemView.findViewById(R.id.text);
            this.compoundButton = itemView.findViewById(R.id.compound_button);
            this.hideRadioButton = hideRadioButton;
            this.dot = itemView.findViewById(R.id.dot);

            // Hidden once per holder, so onBindViewHolder shows the selection through the dot
            // instead.
            if (this.hideRadioButton) {
                this.compoundButton.setVisibility(View.GONE);
            }
        }

        public static CompoundButton getCompoundButton(TreeItemViewHolder instance) {
            return instance.compoundButton;
        }

        public static TextView getTextView(TreeItemViewHolder instance) {
            return instance.textView;
        }

        public static ImageView getImageView(TreeItemViewHolder instance) {
            return instance.imageView;
        }

        public static View getDot(TreeItemViewHolder instance) {
            return instance.dot;
        }
    }
}
