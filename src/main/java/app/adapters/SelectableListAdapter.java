package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Generic single select/multi select adapter.
 *
 * @param <T> the type of objects that populate the list
 */
public abstract class SelectableListAdapter<T> extends RecyclerView.Adapter<SelectableListAdapter.SelectableViewHolder<T>> {
    public final Context context;
    public final ArrayList<T> items;
    public final ArrayList<T> selectedItems;

    public SelectionListener<T> selectionListener;

    /**
     * Creates a new adapter.
     *
     * @param context The context to create this adapter in.
     */
    public SelectableListAdapter(final Context context) {
        this.context = context;

        items = new ArrayList<>();
        selectedItems = new ArrayList<>();
    }

    /**
     * Creates a renderer based on the viewType.
     *
     * @param context  The context of this adapter.
     * @param parent   The parent where the renderer should be attached to.
     * @param viewType The viewType of the renderer.
     * @return An instance of {@link ItemBinder}.
     */
    public abstract ItemBinder<T> createRenderer(Context context, ViewGroup parent, int viewType);

    /**
     * Whether this viewType should use the selection or not.
     *
     * @param viewType The rendered viewType.
     * @return True, if the item can be selected, false if not.
     */
    public abstract boolean isSelectableType(int viewType);

    /**
     * Whether this viewType should allow multiple items.
     *
     * @param viewType The rendered viewType.
     * @return True, if the view should use multi selection, false if not.
     */
    public abstract boolean isMultiSelect(int viewType);

    /**
     * Delegate methods
     *
     * @return The number of items.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Delegates to {@link #context}.
     *
     * @return The context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Returns a {@link List} containing all items that are applicable for this {@link
     * SelectableListAdapter}.
     *
     * @return The items of this {@link SelectableListAdapter}.
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * Toggles the selection and notifies the registered {@link SelectionListener} about the
     * changes.
     *
     * @param item     selected item
     * @param viewType the type of the view
     */
    public final void toggleSelection(final Object item, final int viewType, final View clickedView) {
        final boolean added = !selectedItems.contains(item);

        if (added) {
            if (!isMultiSelect(viewType)) {
                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                    // A selected item not present in items yields -1 here, which is passed to
                    // getItemViewType.
                    int idx = items.indexOf(selectedItems.get(i));
                    if (viewType == getItemViewType(idx)) {
                        selectedItems.remove(i);
                    }
                }
            }
            selectedItems.add((T) item);
        } else if (isMultiSelect(viewType)) {
            selectedItems.remove(item);

        }

        // The whole list is rebound because selections of other rows may have been dropped.
        notifyDataSetChanged();

        if (selectionListener != null) {
            // The listener is told added is false even when nothing changed, as for a repeated tap
            // in single-select mode.
            selectionListener.onSelectionChanged((T) item, added);
        }
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder<T> holder, int position) {
        T item = items.get(position);
        ItemBinder<T> renderer = holder.getRenderer();

        renderer.bindItem(item, selectedItems.contains(item));
        renderer.bindCommon(item);

        int viewType = getItemViewType(position);
        if (isSelectableType(viewType)) {
            // The click listener captures this item and type at bind time; rebinding replaces it.
            renderer.getBinding().getView().setOnClickListener(v -> toggleSelection(item, viewType, v));
            renderer.getBinding().getView().setLongClickable(false);
        } else {
            renderer.getBinding().getView().setClickable(false);
        }
    }

    @Override
    public SelectableViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SelectableViewHolder<>(createRenderer(context, parent, viewType));
    }

    /**
     * Sets a {@link SelectionListener} that will be notified about selection changes.
     * There is currently no support for multiple {@link SelectionListener}s.
     *
     * @param selectionListener the selection listener to set
     */
    public void setSelectionListener(final SelectionListener<T> selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Both lists are replaced, not merged; selected items need not be among the new items.
     */
    public void setItems(final Collection<? extends T> items, Collection<? extends T> selectedItems) {
        this.items.clear();
        this.items.addAll(items);
        this.selectedItems.clear();
        this.selectedItems.addAll(selectedItems);
        notifyDataSetChanged();
    }

    /**
     * Must be implemented to be notified when selection changes.
     *
     * @param <T> the type of the item
     */
    public static interface SelectionListener<T> {

        /**
         * Notifies the registered {@link SelectionListener} that the selection changed.
         *
         * @param item     the changed item
         * @param selected whether the item was selected or not
         */
        void onSelectionChanged(T item, boolean selected);
    }

    public static class SelectableViewHolder<T> extends RecyclerView.ViewHolder {
        public final ItemBinder<T> renderer;

        public SelectableViewHolder(ItemBinder<T> renderer) {
            super(renderer.getBinding().getView());

            this.renderer = renderer;
        }

        public ItemBinder<T> getRenderer() {
            return renderer;
        }
    }
}
