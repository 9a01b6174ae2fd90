package app.list;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.views.AdMobView;
import com.zendelix.showcase.framework.views.LoadingStateView;

import app.binding.LayoutHolder;
import app.shell.AppConfig;
import app.occupancy.DataSource2;
import dialog.AlertDialogFragment;
import app.display.DimensionUtils;
import app.extensions.FragmentExtensionsKt;
import app.access.OaxSdkFragment;
import app.models.PagedResult;
import app.adapters.PagingRecyclerViewAdapter;
import app.adapters.SelectionHighlightDecoration;
import app.ui.fragments.AdLoader;
import app.viewmodel.PagerListViewModel;
import app.viewmodel.UserViewModel;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the list fragments.<br>
 * <br>
 * <b>Arguments:</b>
 * <ul>
 *     <li><b>empty_view_configuration</b> - An {@link EmptyViewConfiguration} <code>Parcelable</code></li>
 *     <li><b>empty_message</b> - Text to display when there are no elements in the list, default: <code>R.string.no_results</code></li>
 * </ul>
 */
public abstract class PagerListFragment<T extends Identifiable, V extends SelectableSnippetAdapter<T>> extends OaxSdkFragment implements Observer<PagedResult<T>>, AlertDialogFragment.ButtonListener {

    public FrameLayout emptyContainer;

    public PagerListViewModel<T> viewModel;

    public RecyclerView recyclerView;

    public V adapter;

    public Pager<T> pager;

    public boolean restoringScroll;

    public boolean pendingFirstLoad;

    /**
     * The Parcelable representing the current list view state - needed to restore the scroll position.
     */
    public Parcelable savedRecyclerState;

    public SelectionHighlightDecoration highlightDecoration;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter.setOax(getOaxClient());

        AppConfig config = OAApplication.getAppConfig(getContext());
        adapter.setSelectionEnabled(config != null && config.isSelectionEnabled());

        UserViewModel userViewModel = new ViewModelProvider(this).get(UserViewModel.class);
        userViewModel.getUser().observe(getLifecycleOwner(), user -> updateProStatus(user));

        // A null LiveData means nothing is loaded, and the busy state is set only when an observer
        // is actually attached.
        LiveData<PagedResult<T>> liveData = viewModel.loadData(getArguments());

        if (liveData != null) {
            adapter.setLoadingState(LoadingStateView.State.BUSY);
            liveData.observe(getLifecycleOwner(), this);
        }

        // Dialog events from the view model are routed to the handlers below, which show or finish
        // the terms and leave dialogs.
        viewModel.getTermsEvents().observe(getLifecycleOwner(), this::handleTermsState);
        viewModel.getLeaveEvents().observe(getLifecycleOwner(), this::handleLeaveState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        highlightDecoration = new SelectionHighlightDecoration(getContext());

        if (savedInstanceState != null) {
            // Kept until items arrive, because the layout manager can only restore a position once
            // the list has content.
            savedRecyclerState = savedInstanceState.getParcelable("state_recycler_view");
            // With no saved value the highlight falls back to no position.
            highlightDecoration.setSelectedPosition(savedInstanceState.getInt("state_highlighted_item_index", RecyclerView.NO_POSITION));
        }
        else {
            savedRecyclerState = null;
        }

        viewModel = createViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // True only when the view is recreated from saved state. It stays set until items arrive
        // and the saved position has been applied.
        restoringScroll = savedInstanceState != null;
        pendingFirstLoad = true;

        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_pager_list, inflater, parent);
        recyclerView = (RecyclerView) holder.findView(R.id.pager_list);
        RecyclerView.LayoutManager layoutManager = createLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(highlightDecoration);
        recyclerView.addItemDecoration(new SelectableSnippetAdapter.SelectionDecoration(recyclerView.getContext(), getItemSpacing()));

        // Hand the items of a previous adapter over to the new one
        V oldAdapter = this.adapter;
        // A previous adapter survives when only the view is recreated. Its items move to the new
        // adapter so the list does not appear empty before the next result.
        if (oldAdapter != null) {
            adapter = createAdapter();
            adapter.copyItemsFrom(oldAdapter);
        }
        else {
            adapter = createAdapter();
        }

        // Selection is restored after the adapter is chosen, so it applies to the adapter actually
        // attached below.
        if (savedInstanceState != null) {
            adapter.restoreSelection(savedInstanceState);
        }

        recyclerView.setAdapter(adapter);
        emptyContainer = (FrameLayout) holder.getView();

        return emptyContainer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when the view is gone, so the highlight survives. The list state is saved
        // only while a layout manager exists.
        outState.putInt("state_highlighted_item_index", highlightDecoration.getSelectedPosition());
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedRecyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("state_recycler_view", savedRecyclerState);
        }
        if (adapter != null) {
            adapter.saveSelection(outState);
        }
    }

    /**
     * Releases the view model, unless the fragment is detached or its state is already saved.
     */
    public void releaseViewModel() {
        // The view model is released only while attached and before state is saved. After that
        // point the call does nothing.
        if (!isDetached() && !isStateSaved()) {
            if (viewModel != null) {
                viewModel.release();
            }
        }
    }

    /**
     * Reloads the source data, with the current configuration.
     */
    public void reloadData() {
        // A reload happens only when the view model reports that the arguments changed. Otherwise
        // the current items stay.
        if (viewModel != null && viewModel.updateArguments(getArguments())) {
            // The page loader is detached and the items cleared before reset, so no next-page
            // request runs against the old pager while the new load starts.
            adapter.setPageLoader(null);
            adapter.clearItems();
            viewModel.reset(getLifecycleOwner());
            // Now reload the data
            LiveData<PagedResult<T>> liveData = viewModel.loadData(getArguments());
            if (liveData != null) {
                adapter.setLoadingState(LoadingStateView.State.BUSY);
                liveData.observe(getLifecycleOwner(), this);
            }
        }
    }

    /**
     * Will restore the list view state (e.g. the scroll position).
     */
    public void restoreScrollPosition() {
        if (recyclerView != null && savedRecyclerState != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerState);
        }
    }

    @Override
    public void onChanged(PagedResult<T> pagedResult) {
        this.pager = pagedResult.getPager();

        // Hand over the new pager to the data source in the arguments
        if (getArguments() != null) {
            // The data source in the arguments is replaced by one carrying the new pager, so a
            // recreated fragment reading its arguments continues from this pager.
            DataSource2 oldDataSource = getArguments().getParcelable("ooi_data_source");
            if (oldDataSource != null) {
                getArguments().putParcelable("ooi_data_source", oldDataSource.applyPager(pager));
            }
        }

        adapter.setPageLoader(new PagingRecyclerViewAdapter.PageLoader() {
            @Override
            public void loadNextPage() {
                // Guarded by the pager, so reaching the end of the list does not trigger another
                // request once the last page is loaded.
                if (pager.hasNext()) {
                    if (recyclerView != null) {
                        recyclerView.stopScroll();
                    }
                    viewModel.loadNextPage();
                }
            }

            @Override
            public boolean hasNext() {
                return pager.hasNext();
            }
        });

        // Taken before the new elements are set, so zero means no list was shown before this
        // result arrived. This is the only case where the saved scroll position is applied.
        int currentPageStartIndex = adapter.getContentCount();

        // A null current page is the error case. Any empty view is removed and the error icon is
        // shown instead.
        if (pagedResult.getCurrentPage() == null) {
            // We got an error
            adapter.setLoadingMessage(null);
            removeEmptyView();
            adapter.setLoadingState(LoadingStateView.State.ERRONEOUS_ICON);
        }
        else {
            // Both the page and the collected elements must be empty. An empty later page after
            // earlier results still goes to the branch that shows the items.
            if (pagedResult.getCurrentPage().isEmpty() && pagedResult.getAllElements().isEmpty()) {
                adapter.setItems(pagedResult.getAllElements());
                // Only display any information if there is no empty view by default
                if (!addEmptyView()) {
                    adapter.setLoadingMessage(getEmptyMessage());
                    adapter.setLoadingState(LoadingStateView.State.IDLE_MESSAGE);
                    addAdView();
                }
                else {
                    // Do not display anything if an empty view is showing
                    adapter.setLoadingState(LoadingStateView.State.IDLE);
                }
            }
            else {
                removeEmptyView();

                adapter.setLoadingMessage(null);
                adapter.setItems(pagedResult.getAllElements());
                adapter.setLoadingState(LoadingStateView.State.IDLE);

                // If a force refresh was done we need to "scroll" back to the top
                if (!pendingFirstLoad && pagedResult.getCurrentPage().size() == pagedResult.getAllElements().size() && recyclerView != null && !restoringScroll) {
                    // Only a Boolean true in the context data counts. A missing key or any other
                    // type leaves the scroll position as it is.
                    Object forceRefresh = pagedResult.getPager().getContextData().get("force_refresh");
                    if (forceRefresh instanceof Boolean && (boolean) forceRefresh) {
                        recyclerView.scrollToPosition(0);
                    }
                }

                // Check if we need to restore the scroll position (there was no list before)
                if (currentPageStartIndex == 0 && restoringScroll) {
                    restoreScrollPosition();
                    restoringScroll = false;
                }
            }
        }

        onDataLoaded(pagedResult);

        // Cleared only after the first result has been handled, so the force-refresh scroll check
        // skips exactly the first delivery after each view creation.
        pendingFirstLoad = false;
    }

    /**
     * Callback for new loaded data. (optional)
     *
     * @param pagedResult the loaded data.
     */
    public void onDataLoaded(PagedResult<T> pagedResult) {
        // Noop.
    }

    public final void addAdView() {
        if (shouldShowAd()) {
            AdMobView adView = new AdMobView(requireContext());

            // Padding is 100dp above and below the ad. At a density of 2 that is 200px on each
            // side.
            int verticalPadding = DimensionUtils.dpToPixelSize(requireContext(), 100);
            adView.setPaddingRelative(0, verticalPadding, 0, verticalPadding);

            // Added to the same container as the empty view, so it also raises the child count
            // checked by the empty-view methods.
            emptyContainer.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            AdLoader.loadAd(this, adView);
        }
    }

    /**
     * Return <code>true</code> if an advertisement should be shown.
     */
    public abstract boolean shouldShowAd();

    /**
     * Returns <code>true</code>, if an empty view is shown.
     */
    public final boolean addEmptyView() {
        // Counts on the container holding the list as its first child and at most one empty view
        // after it, so more than one child is taken to mean an empty view is already shown and
        // none is added again.
        final boolean alreadyAdded = emptyContainer.getChildCount() > 1;
        boolean emptyViewAdded = alreadyAdded;
        if (!alreadyAdded) {
            View emptyView = createEmptyView();
            if (emptyView != null) {
                emptyContainer.addView(emptyView);
                emptyViewAdded = true;
            }
        }

        return emptyViewAdded;
    }

    /**
     * Returns <code>true</code> if the empty view was removed.
     */
    public final boolean removeEmptyView() {
        // Removes whatever view is last in the container, which under the same layout rule is the
        // empty view. The list itself, as child zero, is never removed here.
        boolean emptyViewRemoved = emptyContainer.getChildCount() > 1;
        if (emptyViewRemoved) {
            emptyContainer.removeViewAt(emptyContainer.getChildCount() - 1);
        }
        return emptyViewRemoved;
    }

    /**
     * Override this method to change the current layout manager.<br>
     * <br>
     * Default: {@link LinearLayoutManager}
     */
    public RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    /**
     * Implement this method to let the fragment know, which adapter to use for the list.
     */
    public abstract V createAdapter();

    /**
     * @return The currently used adapter. Note that the adapter will be released after this fragment was destroyed.
     */
    public V getAdapter() {
        return adapter;
    }

    /**
     * Implement this method to let the fragment know, which view model to use for the adapter.
     */
    public abstract PagerListViewModel<T> createViewModel();

    /**
     * Implement this method to set the inter-item-space to something custom.
     */
    public int getItemSpacing() {
        // The default spacing is 8dp, which is 16px at a density of 2.
        return DimensionUtils.dpToPixelSize(requireContext(), 8f);
    }

    /**
     * Returns the items of the adapter, or an empty list if there is no adapter yet.
     */
    public List<T> getItems() {
        // Returns a new empty list when no adapter exists, so callers never receive null.
        return adapter != null ? adapter.getContentItems() : new ArrayList<T>();
    }

    /**
     * Implement this method if you want to add an empty view.
     *
     * @return A fully configured view, ready to use.
     */
    public View createEmptyView() {
        if (getArguments() != null) {
            EmptyViewConfiguration empty = getArguments().getParcelable("empty_view_configuration");
            if (empty != null) {
                // The recycler view's parent is passed only to provide layout parameters. The view
                // is inflated without being attached to it.
                return EmptyViewConfiguration.createView(this, empty, (ViewGroup) getRecyclerViewInstance().getParent());
            }
        }

        return null;
    }

    /**
     * Override this method if you have another message for no results.
     */
    public String getEmptyMessage() {
        String emptyMessage = getString(R.string.no_results);
        if (getArguments() != null) {
            // An empty_message argument overrides the default text. When no arguments are set, the
            // default is kept.
            emptyMessage = getArguments().getString("empty_message", emptyMessage);
        }

        return emptyMessage;
    }

    /**
     * Can be used to access the pager to know, if more results are available.
     */
    public Pager<T> getPager() {
        return pager;
    }

    /**
     * @return The container the list and the empty view are placed in.
     */
    public FrameLayout getEmptyContainer() {
        return emptyContainer;
    }

    /**
     * @return The view model instance for this fragment.
     */
    public PagerListViewModel<T> getViewModelInstance() {
        return viewModel;
    }

    /**
     * @return The list this fragment is using internally.
     */
    public RecyclerView getRecyclerViewInstance() {
        return recyclerView;
    }

    /**
     * @return Items from the adapter. If there is no adapter yet, it will return an empty list.
     */
    public List<T> getAdapterItems() {
        // This returns the selected items rather than all items. An empty list is returned when
        // there is no adapter.
        return adapter != null ? adapter.getSelectedItems() : new ArrayList<T>();
    }

    /**
     * @return <code>true</code> if the adapter is currently loading a page.
     */
    public boolean isLoadingMore() {
        return adapter != null && !adapter.isLoadingComplete();
    }

    /**
     * @return <code>true</code> if the adapter is currently refreshing the first page.
     */
    public boolean isRefreshing() {
        return adapter != null && adapter.isRefreshing();
    }

    /**
     * @return <code>true</code> if the given item is highlighted, <code>false</code> otherwise (or the adapter is empty).
     */
    public boolean isHighlighted(T item) {
        int position = getAdapter().findPositionById(item.getId());
        return position != RecyclerView.NO_POSITION && position == highlightDecoration.getSelectedPosition();
    }

    /**
     * @return <code>true</code> if highlighting is currently enabled.
     */
    public boolean isHighlightEnabled() {
        return highlightDecoration != null && highlightDecoration.isEnabled();
    }

    /**
     * Scrolls to a specific item.
     *
     * @param item the item to scroll to.
     */
    public void scrollToItem(T item) {
        scrollToItemSmooth(item, false);
    }

    /**
     * Scrolls to a specific item, optionally using a smooth scroll.
     *
     * @param item the item to scroll to.
     */
    public void scrollToItemSmooth(T item, boolean smooth) {
        RecyclerView recyclerView = getRecyclerViewInstance();
        if (recyclerView != null && adapter != null) {
            int adapterIndex = adapter.findPositionById(item.getId());
            if (adapterIndex != RecyclerView.NO_POSITION) {
                if (smooth) {
                    recyclerView.smoothScrollToPosition(adapterIndex);
                }
                else {
                    recyclerView.scrollToPosition(adapterIndex);
                }
            }
        }
    }

    /**
     * Set the items on the adapter and restore the original scroll position if necessary.
     */
    public void setItems(List<T> items) {
        if (adapter != null) {
            adapter.setItems(items);

            // Must be done after the items are set
            if (restoringScroll) {
                restoreScrollPosition();
                restoringScroll = false;
            }
        }
    }

    /**
     * @param item An item of the list to highlight. Note that this is a shortcut to <code>setHighlightedItem(item, true)</code>
     */
    public void highlightItem(T item) {
        setHighlightedItem(item, true);
    }

    /**
     * Set the current selected item for a list.
     *
     * @param item   An item of the list to highlight.
     * @param smooth If <code>true</code> the list smooth scrolls to the item.
     */
    public void setHighlightedItem(T item, boolean smooth) {
        if (highlightDecoration == null) {
            return;
        }

        // A null item clears the highlight. A full redraw is needed because the previously
        // highlighted row is not known.
        if (item == null) {
            highlightDecoration.setSelectedPosition(RecyclerView.NO_POSITION);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // An item that is not in the list leaves the index at no position, which also clears the
        // highlight.
        int adapterIndex = RecyclerView.NO_POSITION;
        if (adapter != null) {
            adapterIndex = adapter.findPositionById(item.getId());
        }

        // A smooth scroll is attempted only for an item that is present in the list.
        if (smooth && recyclerView != null && adapterIndex != RecyclerView.NO_POSITION) {
            recyclerView.smoothScrollToPosition(adapterIndex);
        }

        highlightDecoration.setSelectedPosition(adapterIndex);

        if (adapter != null) {
            // A found item refreshes only its own row. Otherwise the whole list redraws to drop
            // any stale highlight.
            if (adapterIndex != RecyclerView.NO_POSITION) {
                adapter.notifyItemChanged(adapterIndex);
            }
            else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Enable/Disable the highlighting of an item.
     *
     * @param enabled Whether highlighting is enabled
     */
    public void setHighlightEnabled(boolean enabled) {
        if (highlightDecoration == null) {
            return;
        }

        highlightDecoration.setEnabled(enabled);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the given state to the highlight decoration and redraws the list.
     */
    public void setHighlightActive(boolean active) {
        if (highlightDecoration == null) {
            return;
        }

        highlightDecoration.setHideWhileScrolling(active);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes a single item in the list
     */
    public void refreshItem(String ooiId) {
        // Nothing is refreshed once the fragment can no longer execute transactions.
        if (!FragmentExtensionsKt.canExecuteTransaction(this)) {
            return;
        }

        V adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        int position = adapter.findPositionById(ooiId);
        // Here -1 is the same value as RecyclerView.NO_POSITION.
        if (position != -1) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onButtonClick(AlertDialogFragment alertDialog, int which) {
        // These tags must match the ones passed to showDialog in the handlers below, or the dialog
        // result is dropped.
        if ("terms_conditions_dialog".equals(alertDialog.getTag())) {
            // Only the positive button counts as acceptance. Any other button or a dismissal is
            // reported as false.
            viewModel.onTermsDialogResult(which == DialogInterface.BUTTON_POSITIVE);
        }
        else if ("challenge_leave_confirmation_dialog".equals(alertDialog.getTag())) {
            viewModel.onLeaveDialogResult(which == DialogInterface.BUTTON_POSITIVE);
        }
    }

    public final void updateProStatus(User user) {
        // Compact ads are used only for a user with a membership that is a pro membership. A null
        // user or a null membership counts as not pro.
        adapter.setCompactAds(user != null && user.getMembership() != null && user.getMembership().isProUser());
    }

    /**
     * A dialog is shown while the event asks for one. A completed event is reset before the
     * affected item and the list are redrawn.
     */
    public final void handleTermsState(PagerListViewModel.TermsEvent event) {
        if (event != null && event.shouldShowDialog()) {
            AlertDialogFragment dialog = event.createDialog(requireContext());
            if (dialog != null) {
                showDialog(dialog, "terms_conditions_dialog");
            }
        }
        else if (event != null && event.isCompleted()) {
            viewModel.resetTermsEvent();
            refreshItem(event.getOoiId());
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * This follows the same order as the terms events, without refreshing a single item.
     */
    public final void handleLeaveState(PagerListViewModel.LeaveEvent event) {
        if (event != null && event.shouldShowDialog()) {
            AlertDialogFragment dialog = event.createDialog(requireContext());
            if (dialog != null) {
                showDialog(dialog, "challenge_leave_confirmation_dialog");
            }
        }
        else if (event != null && event.isCompleted()) {
            viewModel.resetLeaveEvent();
            getAdapter().notifyDataSetChanged();
        }
    }

}
