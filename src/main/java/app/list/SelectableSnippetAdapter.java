/*
 * Keeps a set of selected item ids for a paging list of snippets, and routes every selection
 * change through updateActionMode. That method starts an ActionMode through the host delegate when
 * the set becomes non-empty, refreshes its plural title and the rename item's visibility, and
 * finishes it when the set empties. The adapter is also the ActionMode callback:
 * onCreateActionMode inflates the configured menus and onDestroyActionMode clears the selection.
 * SelectionDecoration reads the adapter's selection while drawing and paints checkbox bitmaps over
 * the visible rows. saveSelection and restoreSelection carry the ids across recreation as a string
 * array under one bundle key.
 */
package app.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ActionMode;
import app.adapters.PagingRecyclerViewAdapter;
import androidx.core.content.ContextCompat;
import app.display.StringUtils;
import app.duration.ResourceTextBuilder;
import app.units.format.FormatterFactory;
import com.zendelix.gozo.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.content.snippet.views.OoiSnippetView;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ViewLayoutUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A snippet adapter with selection capabilities, i.e. including callbacks for Action Modes
 *
 * @param <T> The type of item in this adapter, should be a subtype of {@link Identifiable}
 */
public abstract class SelectableSnippetAdapter<T extends Identifiable> extends PagingRecyclerViewAdapter<T>
        implements ActionMode.Callback {

    /**
     * Taken from fragment.requireContext() in the constructor; used for the plural action mode
     * title.
     */
    public final Context context;

    /**
     * Creates the ActionMode in updateActionMode, receiving this adapter as the callback.
     */
    public final BaseFragment.HostDelegate actionModeStarter;

    /**
     * Null until setOax runs, which builds it from the OAX instance's context.
     */
    @Nullable
    public FormatterFactory formatterFactory;

    @Nullable
    public OAX oax;

    /**
     * Non-null only while a mode started by updateActionMode is running; it is nulled when that
     * mode is finished here, in endSelection and in onDestroyActionMode.
     */
    @Nullable
    public ActionMode actionMode;

    /**
     * If null or empty, setSelected refuses every selection. Entries equal to 0 are skipped when
     * menus are inflated.
     */
    public final int[] menuResIds;

    /**
     * A change triggers a full rebind; the flag is otherwise only read back through
     * isSelectionEnabled.
     */
    public boolean selectionEnabled;

    /**
     * Insertion-ordered (LinkedHashSet), so getSelectedItems keeps selection order and a repeated
     * id counts once. Ids are not pruned when items leave the list; getSelectedItems drops the
     * null lookups they cause.
     */
    @NonNull
    public final Set<String> selectedIds;

    /**
     * Draws selection marks over the children after they are drawn. It does nothing unless the
     * RecyclerView's adapter is a SelectableSnippetAdapter.
     */
    public static class SelectionDecoration extends RecyclerView.ItemDecoration {

        public final Bitmap checkedBitmap;
        public final Bitmap uncheckedBitmap;
        public final Bitmap backgroundBitmap;
        public final Paint checkPaint;
        public final Paint dimPaint;
        public final Paint overlayPaint;
        public final int iconMargin;
        public final Context context;

        public SelectionDecoration(@NonNull Context context, int iconMargin) {

            // The three bitmaps are decoded once, here, and reused for every frame.
            this.checkedBitmap = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.ic_checkbox_checked);
            this.uncheckedBitmap = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.ic_checkbox_unchecked);
            this.backgroundBitmap = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.ic_checkbox_background);

            this.checkPaint = new Paint();
            checkPaint.setAntiAlias(true);

            this.overlayPaint = new Paint();
            overlayPaint.setAntiAlias(true);

            // SRC_IN keeps the checkbox bitmap's alpha and replaces its colour, so in dark mode
            // the box is drawn in the group colour.
            if (ViewLayoutUtils.isDarkMode(context)) {
                checkPaint.setColorFilter(new PorterDuffColorFilter(
                        ContextCompat.getColor(context, R.color.customer_colors__group_b),
                        PorterDuff.Mode.SRC_IN));
            }

            this.dimPaint = new Paint();
            dimPaint.setAntiAlias(true);
            // A half-transparent white fill that is laid over unselected rows while a selection
            // exists.
            dimPaint.setColor(ContextCompat.getColor(context, R.color.oa_white_half_transparent));

            this.context = context;
            this.iconMargin = iconMargin;
        }

        @Override
        public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

            // When nothing is selected, no row gets a mark, so the list looks normal outside
            // selection mode.
            super.onDrawOver(c, parent, state);

            if (!(parent.getAdapter() instanceof SelectableSnippetAdapter)) {
                return;
            }

            //noinspection unchecked
            SelectableSnippetAdapter<Identifiable> adapter = (SelectableSnippetAdapter<Identifiable>) parent.getAdapter();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);

                RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);

                // Text rows never get a checkbox or dimming.
                if (holder instanceof TextViewHolder) {
                    continue;
                }

                // The checkbox sits at the top-right corner, inset by iconMargin. For example,
                // right 1080, bitmap width 48 and margin 16 give cx 1016 and cy = top + 16.
                float cx = view.getRight() - checkedBitmap.getWidth() - this.iconMargin;
                float cy = view.getTop() + this.iconMargin;

                // The adapter position, not the layout position, is used so that the lookup
                // matches the adapter's current data.
                int position = holder.getAdapterPosition();

                // Drawing order matters: the tinted background goes down first, then the checkbox
                // on top of it.
                if (adapter.isSelectedPosition(position)) {
                    drawCheckOverlay(parent.getChildViewHolder(view).itemView, c, view);
                    c.drawBitmap(this.checkedBitmap, cx, cy, this.checkPaint);

                } else if (adapter.getSelectedItems().size() > 0) {
                    drawCheckOverlay(parent.getChildViewHolder(view).itemView, c, view);
                    c.drawRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), dimPaint);
                    c.drawBitmap(this.uncheckedBitmap, cx, cy, this.checkPaint);
                }
            }
        }

        /**
         * Draws the background bitmap behind the checkbox, tinted to the row colour. It only acts
         * for an OoiSnippetView whose mode is 2 and whose background is a ColorDrawable; otherwise
         * nothing is drawn.
         */
        public final void drawCheckOverlay(
                @NonNull View holderView,
                @NonNull Canvas canvas,
                @NonNull View itemView) {

            if (holderView instanceof OoiSnippetView) {
                OoiSnippetView snippetView = (OoiSnippetView) holderView;

                if (snippetView.getMode() == 2) {

                    float cx = itemView.getRight() - backgroundBitmap.getWidth() - this.iconMargin;
                    // The overlay is placed two pixels lower than the checkbox drawn at the same
                    // iconMargin inset.
                    float cy = itemView.getTop() + this.iconMargin + 2;

                    final Drawable background = snippetView.getBackground();
                    if (background instanceof ColorDrawable) {
                        int color = ((ColorDrawable) background).getColor();

                        if (ViewLayoutUtils.isDarkMode(context)) {
                            // In dark mode only pure white backgrounds get the dark gray tint;
                            // every other colour gets the light gray tint.
                            if (color == Color.WHITE) {
                                overlayPaint.setColorFilter(new PorterDuffColorFilter(
                                        ContextCompat.getColor(context, R.color.dark_mode_dark_gray),
                                        PorterDuff.Mode.SRC_IN));
                            } else {
                                overlayPaint.setColorFilter(new PorterDuffColorFilter(
                                        ContextCompat.getColor(context, R.color.dark_mode_light_gray),
                                        PorterDuff.Mode.SRC_IN));
                            }

                        } else {
                            // In light mode the overlay takes the row's own background colour.
                            overlayPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                        }

                        canvas.drawBitmap(this.backgroundBitmap, cx, cy, overlayPaint);
                    }
                }
            }
        }
    }

    /**
     * The item's id is the receiver of equals, so a null id argument simply does not match.
     */
    public static boolean matchesId(String id, Identifiable item) {
        return item.getId().equals(id);
    }

    /**
     * Returns false without any change when no menu resources exist. Otherwise it updates the set,
     * lets updateActionMode start, update or finish the mode, and rebinds the item's row. It
     * returns true even if the item was already in the requested state.
     */
    public boolean setSelected(T item, boolean selected) {

        if (menuResIds == null || menuResIds.length == 0) {
            return false;
        }

        if (selected) {
            selectedIds.add(item.getId());
        } else {
            selectedIds.remove(item.getId());
        }

        updateActionMode();
        notifyItemChanged(findPositionById(item.getId()));

        return true;
    }

    /**
     * Each item goes through setSelected, so updateActionMode and a row refresh run once per item;
     * the action mode starts on the first item.
     */
    public void selectAll() {
        for (T item : getContentItems()) {
            setSelected(item, true);
        }
    }

    public void clearSelection() {
        // No rows are notified here; any running mode is finished by updateActionMode.
        selectedIds.clear();
        updateActionMode();
    }

    /**
     * Unlike clearSelection, this finishes the mode directly and rebinds every row.
     */
    public void endSelection() {
        selectedIds.clear();
        if (this.actionMode != null) {
            this.actionMode.finish();
        }
        this.actionMode = null;

        notifyDataSetChanged();
    }

    public boolean isSelectionEnabled() {
        return this.selectionEnabled;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        boolean oldSelectionEnabled = this.selectionEnabled;
        this.selectionEnabled = selectionEnabled;

        // Rows are rebound only when the flag actually changes.
        if (oldSelectionEnabled != selectionEnabled) {
            notifyDataSetChanged();
        }
    }

    public int findPositionById(String id) {
        // A linear scan through indexOfItem, comparing ids.
        return indexOfItem(item -> matchesId(id, item));
    }

    @Nullable
    public FormatterFactory getFormatterFactory() {
        return this.formatterFactory;
    }

    @Nullable
    public OAX getOax() {
        return this.oax;
    }

    /**
     * Lookups run in selection order, and the result can be shorter than selectedIds once nulls
     * are removed.
     */
    public List<T> getSelectedItems() {
        List<T> items = new ArrayList<>();
        for (String id : selectedIds) {
            items.add(getItem(findPositionById(id)));
        }
        CollectionUtils.removeNulls(items);

        return items;
    }

    public boolean isSelectedPosition(int position) {
        T item = getItem(position);
        return isSelected(item);
    }

    public boolean isSelected(T item) {
        // A null item, for example from an unresolved position, counts as not selected.
        return (item != null) && selectedIds.contains(item.getId());
    }

    /**
     * @return Whether an ActionMode is active, i.e. whether the {@link ActionMode} is not null.
     */
    public boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * Adjust the {@link ActionMode}'s menu appearance/content based on the number
     * of selected items (0/1/2+).
     */
    public final void updateActionMode() {

        // We changed selection. Need to update action mode if possible
        if (!selectedIds.isEmpty()) {

            // The first selection starts the mode and rebinds all rows so that every row shows its
            // new selection state.
            if (this.actionMode == null) {

                // Now we have data and no action mode has yet been started
                this.actionMode = this.actionModeStarter.createMenu(this);
                notifyDataSetChanged();

            }

            // Update the title if an action mode exists
            this.actionMode.setTitle(ResourceTextBuilder.createWithQuantity(
                    this.context,
                    R.plurals.entry_quantity,
                    selectedIds.size()).getText());

            // Show or hide the rename button
            final Menu menu = actionMode.getMenu();
            if (menu != null) {
                MenuItem menuItem = menu.findItem(R.id.item_rename);
                if (menuItem != null) {
                    // Rename shows only for a single selection, since the set is non-empty here:
                    // one id shows it, two hide it.
                    menuItem.setVisible(selectedIds.size() <= 1);
                }
            }
        } else if (this.actionMode != null) {
            // Rest of scenarios: Selection is back down to zero (or empty). Finish selection/action mode
            this.actionMode.finish();
            // Cleared right after finish so that isActionModeActive reports false.
            this.actionMode = null;
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionModeHandle, MenuItem menuItem) {
        // Handles no items; this is not final, so subclasses can act on the inflated menus.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionModeHandle, Menu menu) {
        return false;
    }

    /**
     * The argument must be non-null, because its getContext() is called to build formatterFactory.
     */
    public void setOax(OAX oax) {
        this.oax = oax;

        this.formatterFactory = FormatterFactory.create(oax.getContext());
    }

    /**
     * The fragment must already be attached, because requireContext throws otherwise. The adapter
     * starts with selection disabled and nothing selected.
     */
    public SelectableSnippetAdapter(BaseFragment fragment, int[] menuResIds) {
        super(fragment);

        this.context = fragment.requireContext();

        this.actionModeStarter = fragment.getDelegate();

        this.selectionEnabled = false;
        this.selectedIds = new LinkedHashSet<>();

        this.menuResIds = menuResIds;
    }

    // region ===================== ActionModeCallback =====================

    @Override
    public boolean onCreateActionMode(ActionMode actionModeHandle, Menu menu) {
        // Menu layout is defined in menuResIds.
        if (menuResIds != null) {
            // All non-zero resources are inflated into the same menu in array order.
            for (int menuResId : menuResIds) {
                if (menuResId != 0) {
                    actionModeHandle.getMenuInflater().inflate(menuResId, menu);
                }
            }
        }

        // Returning true lets the action mode be created.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionModeHandle) {
        // Forget previous selection
        selectedIds.clear();

        // The mode can also end outside this class, so the selection and the mode reference are
        // reset here as well, and the rows are rebound to drop the marks.
        this.actionMode = null;
        notifyDataSetChanged();
    }



    // endregion


    public void restoreSelection(Bundle savedInstanceState) {
        // savedInstanceState must be non-null. A missing key means nothing was saved, and the
        // current set is kept.
        String[] selected = savedInstanceState.getStringArray("selected_item_ids");
        if (selected != null) {
            this.selectedIds.clear();
            this.selectedIds.addAll(Arrays.asList(selected));
        }

        notifyDataSetChanged();
        // If ids were restored, this restarts the action mode with the right title.
        updateActionMode();
    }

    public void saveSelection(Bundle outstate) {
        // Nothing is written for an empty selection, which restoreSelection reads back as a
        // missing key.
        if (!selectedIds.isEmpty()) { // Only save non-empty arrays
            outstate.putStringArray("selected_item_ids", selectedIds.toArray(new String[0]));
        }
    }

    /**
     * Treats two snippets as the same when their last-modified values match. Any null link in the
     * item, meta, timestamp chain yields null, and both sides are compared with
     * StringUtils.equalsNullSafe.
     */
    public static class LastModifiedComparator<T extends OoiSnippet> implements ItemComparator<T> {

        @Override
        public boolean isSame(T oldItem, T newItem) {
            return StringUtils.equalsNullSafe(
                    (oldItem != null && oldItem.getMeta() != null && oldItem.getMeta().getTimestamp() != null)
                            ? oldItem.getMeta().getTimestamp().getLastModifiedAt() : null,
                    (newItem != null && newItem.getMeta() != null && newItem.getMeta().getTimestamp() != null)
                            ? newItem.getMeta().getTimestamp().getLastModifiedAt() : null);
        }
    }

}
