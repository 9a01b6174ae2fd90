/*
 * Shows FilterItem objects as ChipView chips in a RecyclerView and turns chip taps into list edits
 * that are reported to a FilterChangeListener. Direct items (offered but not applied) are drawn as
 * outlined chips without a close icon, and tapping one marks it applied and fires onItemToggled.
 * Applied items show a close icon. Tapping the chip or the icon goes through toggleItem, which
 * either removes the item (removable mode) or turns it back into a direct item. In both modes
 * toggleItem also drops the item's children from the list. The public items list is the adapter's
 * data: replaceItems sends the notify call itself, but callers that change the list directly must
 * notify the adapter.
 */
package app.filter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.gozo.R;
import com.zendelix.showcase.framework.ViewLayoutUtils;
import com.zendelix.showcase.framework.views.ChipView;

import app.display.DimensionUtils;
import app.ui.fragments.ColorUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ChipViewHolder> {

    /**
     * Backing data indexed by adapter position; toggleItem and replaceItems change it and send the
     * matching notify calls.
     */
    public final List<FilterItem> items = new ArrayList<>();
    /**
     * Selects what toggleItem does: true removes a tapped applied item, false turns it back into a
     * direct suggestion.
     */
    public boolean removable;
    /**
     * Optional; every call site checks for null, so the adapter also works with no listener set.
     */
    public FilterChangeListener listener;

    public FilterAdapter(boolean removable) {
        this.removable = removable;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Counts the applied (not direct) items, e.g. two applied chips among five items gives 2.
     */
    public int countNonDirect() {
        int count = 0;
        for (FilterItem i : items) {
            if (!i.isDirect()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Applies a direct chip: clears its direct flag and rebinds that position so it redraws as a
     * closeable chip, then notifies the listener. Unlike toggleItem, this leaves the item's
     * children in the list.
     */
    public final void onChipClick(FilterItem item, ChipViewHolder holder, View v) {
        item.setDirect(false);
        notifyItemChanged(holder.getAdapterPosition());
        if (listener != null) {
            listener.onItemToggled(item);
        }
    }

    /**
     * getAdapterPosition returns -1 when the holder is no longer bound, and toggleItem ignores -1.
     */
    public final void onCloseClick(ChipViewHolder holder, View v) {
        toggleItem(holder.getAdapterPosition());
    }

    @Override
    public void onBindViewHolder(ChipViewHolder holder, int position) {
        FilterItem item = items.get(position);
        // Every field is set in both branches because views are recycled. The star icon is set
        // or cleared on every bind.
        ChipView chipView = ChipViewHolder.getChipView(holder);

        chipView.setHtmlText(item.getTitle());
        String color = item.getColor();

        // The star is shown only for a MapContentFilter whose option value is "recommends";
        // setIcon(0) clears a star left over from an earlier binding.
        if (item instanceof MapContentFilter && "recommends".equals(((MapContentFilter) item).getOption().getValue())) {
            chipView.setIcon(R.drawable.ic_star_full_40dp);
        } else {
            chipView.setIcon(0);
        }

        if (item.isDirect()) {
            if (item.hasCount()) {
                // e.g. title "Hiking" with count "12" becomes "Hiking (12)"; without a count, the
                // plain title set above stays.
                chipView.setHtmlText(item.getTitle().concat(" (").concat(item.getCount()).concat(")"));
            }
            chipView.setOnClickListener(v -> onChipClick(item, holder, v));
            // Clears the close listener that a previous binding as an applied chip may have left
            // on this recycled view.
            chipView.setOnCloseClickListener(null);
            chipView.setCloseable(false);
            boolean darkModeEnabled = ViewLayoutUtils.isDarkMode(holder.itemView.getContext());
            // A direct chip keeps a neutral fill chosen by dark mode and uses the item's colour
            // only as its outline; without a colour the outline is light grey.
            if (color != null) {
                if (darkModeEnabled) {
                    chipView.setTextColorRes(R.color.oa_white);
                    chipView.setColorRes(R.color.oa_gray_27);
                } else {
                    chipView.setTextColorRes(R.color.oa_gray_27);
                    chipView.setColorRes(R.color.oa_white);
                }
                chipView.setOutlineColor(ColorUtils.parseColor(color));
            } else {
                if (darkModeEnabled) {
                    chipView.setTextColorRes(R.color.oa_white);
                    chipView.setColorRes(R.color.oa_gray_27);
                } else {
                    chipView.setTextColorRes(R.color.oa_gray_27);
                    chipView.setColorRes(R.color.oa_white);
                }
                chipView.setOutlineColorRes(R.color.oa_gray_c7);
            }
        } else {
            // One listener is shared, so a tap anywhere on an applied chip removes it or turns it
            // back to direct.
            View.OnClickListener listener = v -> onCloseClick(holder, v);
            chipView.setOnClickListener(listener);
            chipView.setOnCloseClickListener(listener);
            chipView.setCloseable(true);
            // An applied chip is filled with its own colour and white text, or with grey and dark
            // text when it has no colour.
            if (color != null) {
                chipView.setTextColorRes(R.color.oa_white);
                chipView.setColor(ColorUtils.parseColor(color));
                // item has a color
            } else {
                // no color
                chipView.setTextColorRes(R.color.oa_gray_27);
                chipView.setColorRes(R.color.oa_gray_b7);
            }
        }
    }

    @Override
    public FilterAdapter.ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChipView chipView = new ChipView(parent.getContext());
        chipView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 8dp is converted to pixels for the current screen density and used as horizontal padding
        // only.
        int textPadding = DimensionUtils.dpToPixelSize(parent.getContext(), 8.0F);
        chipView.setTextPadding(textPadding, 0, textPadding, 0);
        return new ChipViewHolder(chipView);
    }


    /**
     * A position of -1 is ignored in both modes.
     */
    public final void toggleItem(int position) {
        if (removable) {
            // The item is removed before its children are looked up, so each child index rev is
            // taken from the current list and every notifyItemRemoved matches the list at that
            // moment.
            FilterItem removedItem = position != -1 ? items.remove(position): null;
            if (removedItem != null) {
                notifyItemRemoved(position);

                // sync filter items, remove all children
                for (FilterItem child : removedItem.getChildren()) {
                    // indexOf relies on equals; a child that is not in the list is skipped.
                    // Children are removed whether they are direct or not.
                    int rev = items.indexOf(child);
                    if (rev != -1) {
                        items.remove(rev);
                        notifyItemRemoved(rev);
                    }
                }

                if (listener != null) {
                    listener.onItemRemoved(removedItem);
                }
            }
        } else {
            FilterItem modifiedItem = position != -1 ? items.get(position): null;

            if (modifiedItem != null) {
                // The item stays in the list and is redrawn as a direct chip, while its children
                // are removed just as in the removable branch.
                modifiedItem.setDirect(true);
                notifyItemChanged(position);

                // sync filter items, remove all children
                for (FilterItem child : modifiedItem.getChildren()) {
                    int rev = items.indexOf(child);
                    if (rev != -1) {
                        items.remove(rev);
                        notifyItemRemoved(rev);
                    }
                }

                // The listener is called only after the list has been synced, so it sees the list
                // without the children.
                if (listener != null) {
                    listener.onItemToggled(modifiedItem);
                }
            }
        }
    }

    /**
     * Keeps only the applied items, e.g. [A direct, B applied, C applied] becomes [B, C], and then
     * redraws everything through replaceItems.
     */
    public void removeDirectItems() {
        List<FilterItem> list = new ArrayList<>();
        for (FilterItem item : items) {
            if (!item.isDirect()) {
                list.add(item);
            }
        }
        replaceItems(list);
    }

    /**
     * Clears the list and copies the new items in, then notifyDataSetChanged redraws every chip
     * without per-item animations.
     */
    public void replaceItems(Collection<? extends FilterItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setListener(FilterChangeListener listener) {
        this.listener = listener;
    }

    /**
     * onItemRemoved fires only in removable mode; onItemToggled fires after a direct chip is
     * applied or, in non-removable mode, after an applied chip is turned back to direct.
     */
    public interface FilterChangeListener {
        void onItemRemoved(FilterItem item);
        void onItemToggled(FilterItem item);
    }

    public static class ChipViewHolder extends RecyclerView.ViewHolder {

        public final ChipView chipView;

        public ChipViewHolder(ChipView itemView) {
            super(itemView);
            chipView = itemView;
        }

        public static ChipView getChipView(ChipViewHolder holder) {
            return holder.chipView;
        }
    }

}
