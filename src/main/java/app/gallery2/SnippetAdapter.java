/*
 * Shows OoiSnippet items in OoiSnippetView cells and lets the user select items while an action
 * mode is running. setItems stores the raw list in lastSnippets and places the current
 * selectedSnippets ahead of it, so selected items take the first positions. bindItem relies on
 * this when it treats a cell as selected only if its position lies inside that leading block.
 * Changing the selection, the section title provider or the item limit runs setItems again on
 * lastSnippets. Click and long-click wiring depends on clickEnabled, longClickEnabled, the
 * optional SnippetFilter and whether action mode is active, and action-mode callbacks go to an
 * optional ActionModeListener.
 */
package app.gallery2;

import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.showcase.content.snippet.views.OoiSnippetView;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.offline.DownloadState;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.view.ActionMode;
import app.adapters.PagingRecyclerViewAdapter;
import androidx.core.content.ContextCompat;
import app.list.SelectableSnippetAdapter;
import app.list.SnippetBinder;
import app.list.SnippetUtils;
import app.units.format.FormatterFactory;

public class SnippetAdapter extends SelectableSnippetAdapter<OoiSnippet> {

    /**
     * Receives taps on a snippet outside action mode, as routed by onSnippetClickInternal.
     */
    public interface SnippetClickListener {

        void onSnippetClick(OoiSnippet snippet);
    }

    /**
     * Per-snippet veto over click and long click, checked on each bind and again when a tap
     * arrives in action mode.
     */
    public interface SnippetFilter {

        boolean canClickSnippet(OoiSnippet snippet);

        boolean canLongClickSnippet(OoiSnippet snippet);
    }

    /**
     * Receives the start, end and menu-item clicks of the action mode that this adapter handles.
     */
    public interface ActionModeListener {

        void onActionModeStart(ActionMode handle);

        void onActionModeEnd(ActionMode handle);

        boolean onActionItemSelected(ActionMode handle, @NonNull MenuItem menuItem);
    }

    public SnippetClickListener snippetClickListener;

    public ActionModeListener actionModeListener;

    public SnippetActionListener selectionListener;

    public final GlideRequests glide;
    /**
     * Resource id of the theme's selectableItemBackground, resolved once in the constructor and
     * set as the foreground of each cell.
     */
    public final int itemBackgroundRes;
    /**
     * Start, top, end and bottom padding in pixels for each cell; when not null it needs at least
     * four entries.
     */
    public int[] itemPadding;
    public final boolean showBadge;
    public final boolean showSubtitle;
    public final boolean showDetails;

    public DownloadState downloadState;

    /**
     * Background for cells not drawn as selected; selected cells get the fixed oa_gray_e7 color
     * instead.
     */
    public final int selectedBackgroundRes;
    /**
     * The last list given to setItems, before selected snippets are merged in; replayed whenever
     * the selection, limit or section titles change, so the selected items are never added twice.
     */
    public List<OoiSnippet> lastSnippets;
    public List<OoiSnippet> selectedSnippets = new ArrayList<>();

    public SnippetFilter snippetFilter;
    public int columnCount;
    public boolean clickEnabled;
    public boolean longClickEnabled;

    public SnippetAdapter(@NonNull BaseFragment fragment, int columnCount, int selectedBackgroundRes, boolean showBadge, boolean showSubtitle,
                          int[] itemPadding, int[] adapterPadding, boolean showDetails) {
        super(fragment, adapterPadding);
        this.selectedBackgroundRes = selectedBackgroundRes;
        clickEnabled = true;
        longClickEnabled = true;
        glide = OAGlide.with(fragment);

        this.columnCount = columnCount;
        this.itemPadding = itemPadding;
        // The attribute is resolved with references followed, so resourceId holds the drawable id
        // rather than an attribute reference.
        TypedValue typedValue = new TypedValue();
        fragment.requireContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground,
                typedValue, true
        );
        itemBackgroundRes = typedValue.resourceId;

        this.showBadge = showBadge;
        this.showSubtitle = showSubtitle;
        this.showDetails = showDetails;

        setComparator(new SelectableSnippetAdapter.LastModifiedComparator<>());
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public void setSnippetClickListener(@Nullable SnippetClickListener snippetClickListener) {
        this.snippetClickListener = snippetClickListener;
    }

    public void setSelectionListener(@Nullable SnippetActionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public RecyclerView.ViewHolder createOtherViewHolder(ViewGroup parent, int viewType) {
        // The view type is the OoiType ordinal from getItemCategory, so the two must stay in
        // step.
        OoiType snippetType = OoiType.values()[viewType];
        // Each view type gets a view built for that OoiType, so a recycled view is only reused for
        // snippets of the same type.
        OoiSnippetView snippetView = new OoiSnippetView(parent.getContext(), snippetType, columnCount,
                showSubtitle, showBadge, showDetails);
        snippetView.setLayoutParams(SnippetUtils.createSnippetLayoutParams(parent.getContext(), columnCount));
        snippetView.setForeground(ContextCompat.getDrawable(parent.getContext(), itemBackgroundRes));

        // With null padding the view keeps its own padding.
        if (itemPadding != null) {
            snippetView.setPaddingRelative(itemPadding[0], itemPadding[1], itemPadding[2], itemPadding[3]);
        }
        return new SnippetViewHolder(snippetView);
    }

    @Override
    public void copyItemsFrom(@NonNull PagingRecyclerViewAdapter<OoiSnippet> otherAdapter) {
        // setSelectedSnippets runs first and may rebuild from this adapter's old lastSnippets; the
        // setItems call after it then replaces that with the other adapter's raw list, merged with
        // the copied selection.
        if (otherAdapter instanceof SnippetAdapter) {
            SnippetAdapter snippetAdapter = (SnippetAdapter) otherAdapter;
            setSelectedSnippets(snippetAdapter.selectedSnippets);
            setItems(snippetAdapter.lastSnippets);
        }
        else {
            super.copyItemsFrom(otherAdapter);
        }
    }

    @Override
    public void setItems(List<OoiSnippet> items) {
        lastSnippets = items;
        // The merge happens only when both lists are non-empty; with selection [B] and items [A,
        // B, C] the list handed on is [B, A, B, C], so B is kept at the head and in its own place.
        if (items != null && items.size() > 0 && selectedSnippets != null && selectedSnippets.size() > 0) {
            List<OoiSnippet> mergedList = new ArrayList<>(selectedSnippets);
            mergedList.addAll(items);
            super.setItems(mergedList);
        }
        else {
            super.setItems(items);
        }
    }

    @Override
    public void setMaxItems(int newMax) {
        // Stores the limit in the base-class field, then rebuilds from lastSnippets so the limit
        // applies to the current data; with no data yet only the field changes.
        maxItems = newMax;
        if (lastSnippets != null) {
            setItems(lastSnippets);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionModeHandle, Menu menu) {
        // The listener hears of the start only when the base class agrees to show the mode.
        boolean shouldDisplay = super.onCreateActionMode(actionModeHandle, menu);
        if (shouldDisplay && actionModeListener != null) {
            actionModeListener.onActionModeStart(actionModeHandle);
        }
        return shouldDisplay;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionModeHandle) {
        // Unlike the start, the end is always reported, and before the base class handles it.
        if (actionModeListener != null) {
            actionModeListener.onActionModeEnd(actionModeHandle);
        }
        super.onDestroyActionMode(actionModeHandle);
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionModeHandle, MenuItem item) {
        // Menu items are handled only by the listener; with none set, every item click returns
        // false.
        return actionModeListener != null && actionModeListener.onActionItemSelected(actionModeHandle, item);
    }

    @Override
    public void bindItem(OoiSnippet item, RecyclerView.ViewHolder holder) {
        if (holder instanceof SnippetViewHolder) {
            // A cell counts as selected only if its snippet is in the selection and its position
            // is inside the leading block filled by setItems; with two selected, only positions 0
            // and 1 qualify, so the same snippet repeated at position 5 is drawn unselected.
            boolean isSelected = selectedSnippets.size() > 0 &&
                    selectedSnippets.contains(item) && holder.getLayoutPosition() < selectedSnippets.size();
            if (isSelected) {
                SnippetViewHolder.viewOf((SnippetViewHolder) holder).setBackgroundResource(R.color.oa_gray_e7);
            }
            else {
                SnippetViewHolder.viewOf((SnippetViewHolder) holder).setBackgroundResource(selectedBackgroundRes);
            }

            SnippetViewHolder snippetHolder = (SnippetViewHolder) holder;
            snippetHolder.setDebugShowIds(isSelectionEnabled());
            snippetHolder.bind(getOax(), glide, getFormatterFactory(), item);
            snippetHolder.bindSelection(selectionListener);
            snippetHolder.setDownloadState(downloadState);

            boolean canClick = clickEnabled && (snippetFilter == null || snippetFilter.canClickSnippet(item));
            if (canClick) {
                // isSelected is fixed at bind time and decides whether the tap is also tracked as
                // an ads campaign click.
                snippetHolder.setClickListener((v) -> onSnippetClickInternal(item, isSelected, v));
            }
            else {
                snippetHolder.setClickListener(null);
            }

            // Long click is wired separately from click, and when clicks are off it may take over
            // the click listener.
            boolean canLongClick = longClickEnabled && (snippetFilter == null || snippetFilter.canLongClickSnippet(item));
            if (canLongClick) {
                snippetHolder.setLongClickListener(v -> onSnippetLongClick(item, v));
                // With clicks disabled, the click listener was just cleared, so only action mode
                // gives a tap any effect here.
                if (!clickEnabled) {
                    if (isActionModeActive()) {
                        // In action mode a click acts as a long click
                        snippetHolder.setClickListener(v -> performLongClickIfAllowed(item, v));
                    }
                    else {
                        snippetHolder.setClickListener(null);
                    }
                }
            }
            else {
                snippetHolder.setLongClickListener(null);
            }
        }
    }

    @Override
    public int getItemCategory(OoiSnippet element) {
        // The ordinal doubles as the view type that createOtherViewHolder reads back into an
        // OoiType.
        return element.getType().ordinal();
    }

    public final void onSnippetClickInternal(OoiSnippet snippet, boolean selected, View clickedView) {
        // In action mode a tap becomes a long click on the view, which runs onSnippetLongClick and
        // toggles selection, but only when long clicks are allowed for this snippet.
        if (isActionModeActive()) {
            if (longClickEnabled && (snippetFilter == null || snippetFilter.canLongClickSnippet(snippet))) {
                clickedView.performLongClick();
            }
        }
        else if (clickEnabled) {
            if (snippetClickListener != null) {
                // A tap on a cell drawn as selected is tracked with the snippet's type and id
                // before the listener runs; with no listener, nothing is tracked.
                if (selected) {
                    RepositoryManager.instance(clickedView.getContext())
                            .getContentReach()
                            .track(ContentReachReportQueue.InternalAspect.ADS_CAMPAIGN_CLICK,
                                    snippet.getType(),
                                    snippet.getId());
                }

                snippetClickListener.onSnippetClick(snippet);
            }
        }
    }

    public final boolean onSnippetLongClick(OoiSnippet item, View v) {
        // Flips the item's selection; the boolean from setSelected becomes the long-click result,
        // telling the view whether the event was consumed.
        return setSelected(item, !isSelected(item));
    }

    public final void performLongClickIfAllowed(OoiSnippet item, View v) {
        // Only the filter is checked, because bindItem wires this method only when long clicks are
        // enabled.
        if (snippetFilter == null || snippetFilter.canLongClickSnippet(item)) {
            v.performLongClick();
        }
    }

    public void setActionModeListener(@Nullable ActionModeListener actionModeListener) {
        this.actionModeListener = actionModeListener;
    }

    public void setSelectedSnippets(List<OoiSnippet> selectedSnippets) {
        // Null clears any selection; a list is compared as a set through mutual containsAll, so
        // current [A, B] against new [B, A] changes nothing, while new [A] is copied in and the
        // items are rebuilt from lastSnippets.
        if (selectedSnippets == null) {
            if (!this.selectedSnippets.isEmpty()) {
                this.selectedSnippets.clear();
                setItems(lastSnippets);
            }
        }
        else if (!selectedSnippets.containsAll(this.selectedSnippets) || !this.selectedSnippets.containsAll(selectedSnippets)) {
            this.selectedSnippets.clear();
            this.selectedSnippets.addAll(selectedSnippets);
            setItems(lastSnippets);
        }
    }

    public void setSelectionHandler(PagingRecyclerViewAdapter.SectionTitleProvider<OoiSnippet> selectionHandler) {
        // Stores the provider in the base-class sectionTitleProvider field and rebuilds so the
        // titles apply to the current items.
        this.sectionTitleProvider = selectionHandler;
        if (lastSnippets != null) {
            setItems(lastSnippets);
        }
    }

    public void setSnippetFilter(SnippetFilter snippetFilter) {
        this.snippetFilter = snippetFilter;
    }

    public void setClickEnabled(boolean isEnabled) {
        this.clickEnabled = isEnabled;
    }

    public void setLongClickEnabled(boolean isEnabled) {
        this.longClickEnabled = isEnabled;
    }

    /**
     * Wraps one OoiSnippetView and forwards binding, highlight, download state and both listeners
     * to it.
     */
    public static class SnippetViewHolder extends RecyclerView.ViewHolder implements SnippetBinder {
        public final OoiSnippetView view;

        public SnippetViewHolder(OoiSnippetView view) {
            super(view);
            this.view = view;
        }

        public static OoiSnippetView viewOf(SnippetViewHolder holder) {
            return holder.view;
        }

        public void bindSelection(@Nullable SnippetActionListener selectionListener) {
            view.setHighlight(selectionListener);
        }

        public void setDebugShowIds(boolean debugShowIds) {
            view.setDebugShowIds(debugShowIds);
        }

        public void setDownloadState(@Nullable DownloadState downloadState) {
            view.setOfflineDownloadState(downloadState);
        }

        public void setClickListener(@Nullable View.OnClickListener listener) {
            view.setOnClickListener(listener);
        }

        public void setLongClickListener(@Nullable View.OnLongClickListener listener) {
            view.setOnLongClickListener(listener);
        }

        @Override
        public void bind(@NonNull OAX oax, @NonNull GlideRequests requests, @NonNull FormatterFactory formatterFactory, @Nullable OoiSnippet snippet) {
            view.bind(oax, requests, formatterFactory, snippet);
        }
    }
}
