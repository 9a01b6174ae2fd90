/*
 * Wraps the tree picker in a toolbar screen: newInstance packs items, title and flags into
 * arguments, onCreateView unpacks them, inflates a layout with or without a search toolbar and
 * finds or adds the child picker under a fixed tag, and onActivityCreated then hands it the items.
 * Typed and submitted queries both filter the picker's roots. Each selection arriving in
 * onItemSelected goes to the SelectionListener, after navigating back first when single-select
 * auto-close is on. onActivityCreated depends on onCreateView having set almeRix and items.
 */
package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.binding.LayoutHolder;
import app.extensions.FragmentExtensionsKt;

import com.zendelix.gozo.R;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.SearchToolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen that hosts a AlmeRixFragment as a child fragment, optionally behind a search toolbar,
 * and forwards picks to a SelectionListener.
 */
public class SelectionFragment extends MapContainerFragment
        implements AlmeRixFragment.AlmeRixListener, SearchToolbar.SearchToolbarListener {

    public interface SelectionListener {
        void onTreeItemSelected(SelectionFragment selectionFragment, AlmeRixFragment.TreeItem treeItem, boolean isSelected, List<AlmeRixFragment.TreeItem> allSelected);
    }

    @BaseFragment.RestoredField
    public SelectionListener listener;
    public SearchToolbar searchToolbar;
    public AlmeRixFragment almeRix;
    /**
     * Unpacked from the arguments on every onCreateView: a fixed-size list from Arrays.asList, or
     * an empty list when none were passed.
     */
    public List<AlmeRixFragment.TreeItem> items;
    public LoadingStateView loadingStateView;
    /**
     * These flags are copied from the arguments in onCreateView; the defaults here apply only
     * until then.
     */
    public boolean autoCloseOnSingleSelect = false;
    public boolean hideSingleSelectionRadio = false;
    public boolean searchEnabled = false;
    public boolean singleSelect = false;

    public static SelectionFragment newInstance(@Nullable List<AlmeRixFragment.TreeItem> items,
                                               boolean singleSelect,
                                               boolean searchEnabled,
                                               boolean autoCloseOnSingleSelect,
                                               boolean hideSingleSelectionRadio,
                                               @Nullable String title) {
        Bundle args = new Bundle();
        // A null or empty title falls back to a string resource id, stored under a different key.
        if (title != null && !title.isEmpty()) {
            args.putString("module_title", title);
        } else {
            args.putInt("module_title_id", R.string.selection);
        }
        // Null or empty lists are not stored, which onCreateView reads back as an empty list.
        if (items != null && !items.isEmpty()) {
            args.putParcelableArray("items", items.toArray(new AlmeRixFragment.TreeItem[0]));
        }
        args.putBoolean("search_enabled", searchEnabled);
        args.putBoolean("single_select", singleSelect);
        args.putBoolean("auto_close_on_single_select", autoCloseOnSingleSelect);
        args.putBoolean("hide_single_selection_radio_button", hideSingleSelectionRadio);

        SelectionFragment fragment = new SelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static SelectionFragment newInstanceSimple(@Nullable List<AlmeRixFragment.TreeItem> items,
                                         boolean singleSelect,
                                         boolean searchEnabled) {
        return newInstance(items, singleSelect, searchEnabled, false, false, null);
    }

    @Override
    public void onNavigationClicked() {
        handleNavigationBack();
    }

    @Override
    public void onQueryChanged(String query) {
        if (almeRix != null) {
            almeRix.filterItems(query);
        }
    }

    @Override
    public void onQuerySubmitted(String query) {
        if (almeRix != null) {
            almeRix.filterItems(query);
        }
    }

    @Override
    public void onAdditionalClicked() {
        // ignore
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false leaves menu clicks unhandled here.
        return false;
    }

    @Override
    public void onFocusGained() {

    }

    @Override
    public void onFocusLost() {

    }

    @Override
    public void onCollapsedChanged(boolean collapsed) {

    }

    @Override
    public void onItemSelected(AlmeRixFragment.TreeItem itemChanged, boolean isSelected, List<AlmeRixFragment.TreeItem> allSelected) {
        if (listener != null) {
            if (singleSelect && autoCloseOnSingleSelect) {
                handleNavigationBack();
            }
            listener.onTreeItemSelected(this, itemChanged, isSelected, allSelected);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        almeRix.setItems(items);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        autoCloseOnSingleSelect = (getArguments() != null && getArguments().getBoolean("auto_close_on_single_select", false));
        hideSingleSelectionRadio = (getArguments() != null && getArguments().getBoolean("hide_single_selection_radio_button", false));
        singleSelect = getArguments() != null && getArguments().getBoolean("single_select", false);
        searchEnabled = (getArguments() != null && getArguments().getBoolean("search_enabled", false));


        LayoutHolder layoutHolder;
        if (searchEnabled) {
            layoutHolder = LayoutHolder.inflate(R.layout.fragment_container_search_module, inflater, container);

            searchToolbar = layoutHolder.findView(R.id.search_view);

            searchToolbar.setListener(this);
            searchToolbar.setArrowOnly(true);
            searchToolbar.setHint(getResources().getString(R.string.search));
        } else {
            layoutHolder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);
        }

        Toolbar toolbar = layoutHolder.findView(R.id.toolbar);
        setupToolbar(toolbar);

        loadingStateView = layoutHolder.findView(R.id.loading_state);

        Parcelable[] rawItems = getArguments() != null ? getArguments().getParcelableArray("items") : null;
        // getParcelableArray returns a Parcelable[] that cannot be cast to TreeItem[];
        // Arrays.copyOf with the array class builds a typed copy.
        AlmeRixFragment.TreeItem[] receivedArguments = rawItems != null ? Arrays.copyOf(rawItems, rawItems.length, AlmeRixFragment.TreeItem[].class) : null;
        items = receivedArguments != null ? Arrays.asList(receivedArguments) : new ArrayList<>();

        // Reuses a picker the child FragmentManager restored under this tag, so recreation does
        // not add a second one.
        almeRix = (AlmeRixFragment) getChildFragmentManager().findFragmentByTag(
                "tree_picker_fragment");

        // If no transaction can run, almeRix stays null and onActivityCreated would fail on it.
        if (almeRix == null && FragmentExtensionsKt.canExecuteTransaction(this)) {
            // Bottom spacer off; show-all handling off and cross sub-selection allowed through the
            // factory chain's defaults.
            almeRix = AlmeRixFragment.newInstanceHidingRadio(singleSelect, false /*bottomSpacer*/, hideSingleSelectionRadio);
            getChildFragmentManager().beginTransaction()
                                     .add(R.id.fragment_container, almeRix, "tree_picker_fragment")
                                     .commit();
        }

        View layout = layoutHolder.getView();
        markInsetsDirty(layout);
        return layout;
    }
}
