/*
 * Drives a RecyclerView list that grows page by page. setItems rebuilds a flat list of rows in
 * which content values are interleaved with an optional header button, section titles, ads, banner
 * dividers and a footer action, and one loading-state row always stays last. Binding that last row
 * while the state is idle marks the state busy and asks the PageLoader for the next page after a
 * short delay; the owner must set the state again once the page arrives, and release stops pending
 * work. Row changes are dispatched through DiffUtil. Row types below zero are created and bound
 * here, while content rows go to the subclass.
 */
package app.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import app.display.DimensionUtils;
import app.menu.Navigator;
import app.shell.AppConfig;
import app.ui.fragments.AdLoader;
import app.ui.fragments.Logger2;
import com.zendelix.gozo.R;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.Analytics2;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ViewLayoutUtils;
import com.zendelix.showcase.framework.views.AdMobView;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.framework.views.StandardButton;
import feed.view.SnippetFooterView;
import ui.widgets.ProBannerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Generic RecyclerViewAdapter for page-loading by taking in custom
 * {@link app.adapters.PagingRecyclerViewAdapter.PageLoader} implementations.
 * <p>
 * Includes in the dataset an item for showing its progress, be it busy, idle or erroneous, so
 * that loading new pages happens automatically (loading states need to be set manually else
 * how would it know for sure when the data source's finished).
 * <p>
 * Also includes support for inserting a config-dependent ad into the feed.
 *
 * @param <T> The type of object that populates the list.
 */
public abstract class PagingRecyclerViewAdapter<T>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ProBannerView.ProBannerListener
{

    /**
     * Supplied by the owner through setPageLoader. loadNextPage is called from the delayed request
     * in onBindViewHolder and from the reload button, and hasNext decides whether the loading row
     * turns busy or idle.
     */
    public interface PageLoader
    {

        /**
         * Loads or requests the next page of items.
         */
        void loadNextPage();

        /**
         * Returns true if there is a next page available.
         *
         * @return true if there is a next page available
         */
        boolean hasNext();

    }

    /**
     * Decides row identity for DiffUtil when both rows hold content values. Content equality still
     * uses Item.equals, so a matched row whose value changed is dispatched as a change rather than
     * a removal and insert.
     */
    public interface ItemComparator<T>
    {
        boolean isSame(T oldItem, T newItem);
    }

    /**
     * Tested only against rows that hold a content value; see indexOfItem.
     */
    public interface ItemPredicate<T>
    {
        boolean matches(T item);
    }

    /**
     * The index keys count content items only, from 0, in the order passed to setItems, so header,
     * ad and divider rows do not shift them. For example, a title keyed 2 appears just before the
     * third content item.
     */
    public interface SectionTitleProvider<T>
    {
        /**
         * Returns a Map from the given list index to the title, used for displaying the given item.
         * A title is shown before each item whose index has an entry.
         *
         * @param items The current list of items.
         * @return a Map from the given list index to the title.
         */
        Map<Integer, String> getTitles(List<T> items);
    }

    /**
     * Holder for the loading-state row that is always last in the list.
     */
    public static class LoadingStateViewHolder extends RecyclerView.ViewHolder
    {
        public PagingRecyclerViewAdapter<?> adapter;

        public final LoadingStateView view;

        public LoadingStateViewHolder(PagingRecyclerViewAdapter<?> adapter, LoadingStateView view)
        {
            super(view);
            this.adapter = adapter;
            this.view = view;
        }

        public void setReloadListener(View.OnClickListener listener)
        {
            view.setOnReloadClickListener(listener);
        }

        public void setMessage(String loadingMessage)
        {
            view.setMessage(loadingMessage);
        }

        /**
         * An IDLE row is shrunk to zero size so the list end shows no blank space. Every busy,
         * error or message state gets full width and its own height.
         */
        public void setState(LoadingStateView.State state)
        {
            view.setState(state);

            final ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            switch (view.getState()) {
                case IDLE:
                    layoutParams.height = 0;
                    layoutParams.width = 0;
                    break;

                case IDLE_MESSAGE:
                case BUSY:
                case BUSY_MESSAGE:
                case ERRONEOUS:
                case ERRONEOUS_MESSAGE:
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    break;
            }
            itemView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Holder for ad rows. Their padding, set in onCreateViewHolder, depends on compactAds and
     * adFree.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder
    {

        public final AdMobView adView;

        public AdViewHolder(AdMobView adView)
        {
            super(adView);
            this.adView = adView;

            // Ad views are never recycled.
            setIsRecyclable(false);
        }

        public boolean isAdLoaded()
        {
            return adView.isAdLoaded();
        }

        /**
         * Passes the running ad index to the view and resets it, but only when the view already
         * reports a loaded ad; otherwise nothing happens.
         */
        public void loadAd(int adIndex)
        {
            if (isAdLoaded()) {
                adView.setPosition(adIndex);
                adView.reset();
            }
        }
    }

    /**
     * Holds the banner view used for divider rows (type -3).
     */
    public static class ExtraViewHolder extends RecyclerView.ViewHolder
    {
        public ExtraViewHolder(ProBannerView view)
        {
            super(view);
        }
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView textView;

        public TextViewHolder(TextView textView)
        {
            super(textView);
            this.textView = textView;
        }

        public void setText(String text)
        {
            textView.setText(text);
        }
    }

    /**
     * Holder for the header button row, inflated from the list_item_button layout.
     */
    public static class ButtonViewHolder extends RecyclerView.ViewHolder
    {
        public final StandardButton button;
        public final LinearLayout.LayoutParams buttonParams;

        public ButtonViewHolder(View view)
        {
            super(view);
            this.button = view.findViewById(R.id.button);
            buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public void setText(String text)
        {
            button.setText(text);
        }

        public void setIcon(int icon)
        {
            button.setIcon(ContextCompat.getDrawable(itemView.getContext(), icon));
        }

        public void setClickListener(View.OnClickListener listener)
        {
            button.setOnClickListener(listener);
        }

        /**
         * Collapses the row by hiding it and replacing its layout params with zero-height ones.
         * show undoes this by restoring WRAP_CONTENT height on whatever params the view has at
         * that point.
         */
        public void hide()
        {
            itemView.setVisibility(View.GONE);
            buttonParams.height = 0;
            itemView.setLayoutParams(buttonParams);
        }

        public void show()
        {
            itemView.setVisibility(View.VISIBLE);
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    public static class ActionViewHolder extends RecyclerView.ViewHolder
    {
        public final SnippetFooterView actionView;

        public ActionViewHolder(SnippetFooterView actionView)
        {
            super(actionView);
            this.actionView = actionView;
        }

        public void setListener(View.OnClickListener listener)
        {
            actionView.setSnippetActionListener(listener);
        }
    }

    /**
     * A row of the list: a content value or a special row, together with its view type.
     */
    public class Item
    {
        /**
         * Content value, or null for every special row. getContentCount, getContentItems and
         * indexOfItem use this null to tell content rows apart.
         */
        public final T value;
        /**
         * View type: the getItemCategory result for content rows, or a fixed negative code from -1
         * to -6 for special rows. Categories must not use those codes, or onCreateViewHolder
         * builds the special holder instead.
         */
        public final int type;

        public Item(T value, int type)
        {
            this.value = value;
            this.type = type;
        }

        private Object getValue()
        {
            return value;
        }

        private int getType()
        {
            return type;
        }

        /**
         * Rows are equal only when they have the same runtime class, type and value. Special rows
         * carry a null value, so two rows of the same special kind compare equal unless a subclass
         * adds fields to the check, as TextItem does.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            try {
                Item item = (Item) o;
                if (type != item.type)
                    return false;
                return Objects.equals(value, item.value);
            } catch (ClassCastException e) {
                Logger2.warning(getClass().getName(), "Failed casting.");
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            // Combines the value hash and the type so that equal rows hash alike. For special rows
            // this is just the type; an ad row, for example, hashes to -2.
            return 31 * (this.value != null ? this.value.hashCode() : 0) + this.type;
        }
    }

    /**
     * Loading-state row, type -1. The adapter's loadingState field holds the state, not this
     * object, so setItems can carry the old instance over.
     */
    public class LoadingStateItem
            extends Item
    {
        public LoadingStateItem()
        {
            super(null, -1);
        }
    }

    public class AdItem
            extends Item
    {
        public AdItem()
        {
            super(null, -2);
        }
    }

    /**
     * Divider row, type -3, rendered as a banner view in onCreateViewHolder.
     */
    public class DividerItem
            extends Item
    {
        public DividerItem()
        {
            super(null, -3);
        }
    }

    public class TextItem
            extends Item
    {
        public final String text;

        public TextItem(String text)
        {
            super(null, -4);
            this.text = text;
        }

        private String getText(TextItem textItem)
        {
            return textItem.text;
        }

        /**
         * Adds the text to Item's check, so section titles with different text differ for
         * DiffUtil.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            if (!super.equals(o))
                return false;
            TextItem textItem = (TextItem) o;
            return Objects.equals(text, textItem.text);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(super.hashCode(), text);
        }
    }

    /**
     * Header row, type -5. Its text, icon and listener are bound in onBindViewHolder, while
     * whether it is collapsed comes from hideButton when the holder is created.
     */
    public class ButtonItem
            extends Item
    {
        public final String text;
        public final int icon;
        public final View.OnClickListener listener;

        public ButtonItem(String text, int icon, View.OnClickListener listener)
        {
            super(null, -5);
            this.text = text;
            this.icon = icon;
            this.listener = listener;
        }

        private int getIcon(ButtonItem buttonItem)
        {
            return buttonItem.icon;
        }

        private String getText(ButtonItem buttonItem)
        {
            return buttonItem.text;
        }

        private View.OnClickListener getListener(ButtonItem buttonItem)
        {
            return buttonItem.listener;
        }
    }

    /**
     * Footer row, type -6, added after the content when actionStyle is positive.
     */
    public class ActionItem
            extends Item
    {
        public final View.OnClickListener listener;

        public ActionItem(View.OnClickListener listener)
        {
            super(null, -6);
            this.listener = listener;
        }

        private View.OnClickListener getListener(ActionItem actionItem)
        {
            return actionItem.listener;
        }
    }

    /**
     * Used for the config lookup in the constructor and for navigation from the banner.
     */
    public final BaseFragment fragment;

    /**
     * Read once from the app config, and a null config counts as not ad-free. When true, ad rows
     * are still placed and bound, but no ad request is made.
     */
    public final boolean adFree;
    public boolean compactAds;

    /**
     * Main-looper handler for deferred row refreshes and page requests; release clears it.
     */
    public final Handler mainHandler;

    /**
     * State drawn by the last row. It is null until the constructor sets IDLE.
     */
    public LoadingStateView.State loadingState;
    public String loadingMessage;

    public PageLoader pageLoader;
    public ItemComparator<T> comparator;

    /**
     * Rows in display order. The last element is always the loading-state row, which setItems
     * relies on when it carries that row over.
     */
    public List<Item> items;
    public SectionTitleProvider<T> sectionTitleProvider;

    /**
     * Counts ad rows bound without a loaded ad, across all binds. It is passed to
     * AdViewHolder.loadAd and never reset.
     */
    public int adIndex = 0;

    public String headerText;
    public int headerIcon;
    public View.OnClickListener headerListener;
    public boolean hideButton;

    /**
     * Places an ad after every adInterval-th content item; zero or a negative value (the reset
     * value is -1) means no ads. sectionInterval does the same for divider rows.
     */
    public int adInterval;
    public int sectionInterval;
    /**
     * -1 means no limit. Otherwise setItems keeps only the first maxItems items, and paging stops
     * once that many content rows exist.
     */
    public int maxItems;

    /**
     * Footer style. Only values above 0 add the footer row, and the value is passed to the footer
     * view when it is created.
     */
    public int actionStyle = 0;
    public View.OnClickListener footerListener;

    public boolean adBound = false;

    public PagingRecyclerViewAdapter(BaseFragment fragment)
    {
        this.fragment = fragment;
        mainHandler = new Handler(Looper.getMainLooper());

        // The loading row is added before any content so the list invariant holds from the start.
        // Because loadingState starts null, IDLE always differs from it and posts a refresh.
        items = new ArrayList<>();
        items.add(new LoadingStateItem());
        setLoadingState(LoadingStateView.State.IDLE);

        // The config may be null, in which case ads are not suppressed.
        final AppConfig mainServices = OAApplication.getMainServices(fragment.requireContext());
        adFree = mainServices != null && mainServices.isAdFree();
        compactAds = false;

        // Ads and dividers start disabled, and no item limit applies until the owner sets them.
        resetAdInterval();
        resetSectionInterval();

        maxItems = -1;
    }

    /**
     * Needs a non-null page loader. The delayed post that calls this is only made while one is
     * set, and release drops pending posts before clearing it.
     */
    public final void requestNextPage()
    {
        pageLoader.loadNextPage();
    }

    /**
     * Bound as the loading row's reload listener. The state is set to BUSY before loading so the
     * next bind of the last row does not start a second request.
     */
    public final void onReloadClicked(View view)
    {
        // Only reload if there is a next page.
        if (pageLoader != null && pageLoader.hasNext()) {
            setLoadingState(LoadingStateView.State.BUSY);
            pageLoader.loadNextPage();
        }
    }

    /**
     * Rebinds the loading-state row, which is always last, so it picks up the current
     * loadingState.
     */
    public final void refreshLastItem()
    {
        this.notifyItemChanged(getLastIndex());
    }

    public final int getLastIndex()
    {
        return getItemCount() - 1;
    }

    /**
     * Populate the adapter from a copy of the specified other adapter.
     *
     * @param copy the adapter to copy the items (only items) from
     */
    public void copyItemsFrom(PagingRecyclerViewAdapter<T> copy)
    {
        // Copies only content values. Special rows are rebuilt from this adapter's own header,
        // interval and footer settings.
        this.setItems(copy.getContentItems());
    }

    /**
     * Returns the index of the first item matching the given {@link ItemPredicate}.
     */
    public int indexOfItem(ItemPredicate<T> predicate)
    {
        // Returns an adapter position, which counts header, title, ad and divider rows, not the
        // content index. With a header row, for example, the first content item matches at 1.
        for (int i = 0; i < items.size(); i++) {
            final Item item = items.get(i);
            if (item.getValue() == null) {
                continue;
            }

            if (predicate.matches((T) item.getValue())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Populates the adapter with the given items.
     *
     * @param newItems the items to show in the adapter
     */
    public void setItems(List<T> newItems)
    {
        // A negative limit keeps the whole list. Otherwise a copy of the first maxItems items is
        // used, so with maxItems 0 the list becomes empty and is cleared below.
        if (newItems != null && maxItems >= 0) {
            newItems = new ArrayList<>(newItems.subList(0, Math.min(maxItems, newItems.size())));
        }

        // Empty input resets to a lone loading row with a full data-set change instead of a diff.
        if (newItems == null || newItems.isEmpty()) {
            items.clear();
            items.add(new LoadingStateItem());
            notifyDataSetChanged();
            return;
        }

        // Save old items to see which are no longer returned as new ones.
        List<Item> oldItems = this.items;
        // A new list is built so that the old one stays intact for the diff below.
        this.items = new ArrayList<>();

        // An interval larger than the list would never place an ad, so it is clamped to the list
        // size, which puts one ad after the last content item. The clamp persists into later calls
        // until resetAdInterval or setAdInterval.
        if (newItems.size() != 0 && adInterval > newItems.size()) {
            adInterval = newItems.size();
        }

        int index = 0;

        // The header button comes first, so it is at position 0 when present.
        if (this.headerText != null) {
            this.items.add(new ButtonItem(this.headerText, this.headerIcon, this.headerListener));
        }

        // Titles are computed from the possibly trimmed input.
        Map<Integer, String> sectionTitles = sectionTitleProvider != null
                ? sectionTitleProvider.getTitles(newItems)
                : null;

        // Worked example with adInterval 2, sectionInterval 3 and items a, b, c, d: the rows are
        // a, b, ad, c, divider, d, ad. At the sixth item both intervals hit, and the ad comes
        // before the divider.
        for (T item : newItems) {
            String currentSection = sectionTitles != null ? sectionTitles.get(index) : null;
            if (currentSection != null) {
                items.add(new TextItem(currentSection));
            }

            items.add(new Item(item, getItemCategory(item)));
            index += 1;

            if (adInterval > 0 && index % adInterval == 0) {
                items.add(new AdItem());
            }
            if (sectionInterval > 0 && index % sectionInterval == 0) {
                items.add(new DividerItem());
            }
        }

        // The footer is added only here, so setFooterAction takes effect on the next setItems
        // call.
        if (actionStyle > 0) {
            items.add(new ActionItem(footerListener));
        }

        // Save loading state item
        items.add(oldItems.get(oldItems.size()-1));

        if (oldItems.size() == 1) {
            // There will be only the loading state item, so just notify that the data
            // set has changed
            notifyDataSetChanged();
        } else {
            // calculateDiff runs synchronously on the calling thread with both lists fully built.
            // dispatchUpdatesTo then sends the inserts, removals, moves and changes to this
            // adapter.
            DiffUtil.calculateDiff(new DiffUtil.Callback() {

                @Override
                public int getNewListSize()
                {
                    return items.size();
                }

                @Override
                public int getOldListSize()
                {
                    return oldItems.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
                {
                    // With a comparator, two content rows are the same row when the comparator
                    // says so. Any pair involving a special row falls back to equality, so the
                    // carried-over loading row, for example, matches itself.
                    if (comparator != null) {
                        Item oldItem = oldItems.get(oldItemPosition);
                        Item newItem = items.get(newItemPosition);
                        if (oldItem != null && newItem != null &&
                                oldItem.getValue() != null &&
                                newItem.getValue() != null) {
                            return comparator.isSame((T) oldItem.getValue(), (T) newItem.getValue());
                        }
                    }
                    return areContentsTheSame(oldItemPosition, newItemPosition);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
                {
                    return oldItems.get(oldItemPosition).equals(items.get(newItemPosition));
                }

            }).dispatchUpdatesTo(this);
        }
    }

    /**
     * Stores the header with its button collapsed and without rebuilding rows, so it appears on
     * the next setItems call.
     */
    public void setHeader(String text, int icon, View.OnClickListener listener)
    {
        setHeaderOptions(text, icon, listener, true, false);
    }


    /**
     * With updateItems, rows are rebuilt at once from the current content values. hideButton is
     * applied only when a header holder is created.
     */
    public void setHeaderOptions(String text, int icon, View.OnClickListener listener, boolean hideButton, boolean updateItems)
    {
        this.headerText = text;
        this.headerIcon = icon;
        this.headerListener = listener;
        this.hideButton = hideButton;

        if (updateItems) {
            setItems(getContentItems());
        }
    }

    public void setComparator(ItemComparator<T> comparator)
    {
        this.comparator = comparator;
    }

    /**
     * Returns early when nothing changes. Otherwise it rebinds all rows, because ad requests read
     * compactAds at bind time. Ad padding and banner visibility are set only when holders are
     * created.
     */
    public void setCompactAds(boolean compactAds)
    {
        if (compactAds == this.compactAds) {
            return;
        }

        this.compactAds = compactAds;
        notifyDataSetChanged();
    }

    /**
     * Repeating the current state does nothing. The refresh of the last row is posted rather than
     * done directly because this is called from onBindViewHolder, and RecyclerView rejects change
     * notifications while it computes a layout.
     */
    public void setLoadingState(LoadingStateView.State state)
    {
        if (this.loadingState != state) {
            this.loadingState = state;

            mainHandler.post(this::refreshLastItem);
        }
    }

    public boolean hasContentItems()
    {
        return getContentCount() > 0;
    }

    public boolean isLoadingComplete()
    {
        return !this.loadingState.isBusy();
    }

    /**
     * @return whether the first page is loading, so no content is shown yet.
     */
    public boolean isRefreshing()
    {
        return this.loadingState.isBusy() && !hasContentItems();
    }

    /**
     * Drops posted row refreshes and the page loader once the owning fragment is destroyed.
     */
    public void release()
    {
        // Removing every pending message also cancels a delayed requestNextPage, which would
        // otherwise call into a cleared loader.
        mainHandler.removeCallbacksAndMessages(null);
        pageLoader = null;
    }

    public void setLoadingMessage(String loadingMessage)
    {
        // Read when the loading row is bound and when paging ends; a non-null message makes the
        // final idle state IDLE_MESSAGE.
        this.loadingMessage = loadingMessage;
    }

    /**
     * Rebuilds rows right away from the current content values, so items dropped by a smaller
     * earlier limit are not restored by a larger one.
     */
    public void setMaxItems(int maxItems)
    {
        this.maxItems = maxItems;
        setItems(getContentItems());
    }

    public void setFooterAction(int actionStyle, View.OnClickListener listener)
    {
        this.actionStyle = actionStyle;
        this.footerListener = listener;
    }

    /**
     * Called by the banner views created for divider rows, which get this adapter as their
     * listener.
     */
    @Override
    public void onMoreInfoClicked()
    {
        Analytics2.trackEvent(Analytics2.ShowcaseTrackingEvent.SNIPPET_LIST);

        Navigator.showMoreInfo(fragment);
    }

    // Delegates

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Negative for special rows, otherwise the subclass category.
        return items.get(position).getType();
    }

    /**
     * Called for every view type outside -1 to -6, that is, for content categories.
     */
    public abstract RecyclerView.ViewHolder createOtherViewHolder(ViewGroup parent, int viewType);

    /**
     * Must avoid -1 to -6, which are taken by special rows.
     */
    public abstract int getItemCategory(T item);

    public abstract void bindItem(T item, RecyclerView.ViewHolder holder);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        Item item = items.get(position);

        // Paging is driven by binding the last row while idle, which happens when that row becomes
        // visible or is refreshed. The BUSY state set here stops repeat requests until the owner
        // sets the state again.
        if (pageLoader != null && this.loadingState.isIdle()
                && position == getItemCount() - 1) {
            // Once the content count reaches maxItems no more pages are requested. With maxItems
            // -1 there is no limit.
            if (!pageLoader.hasNext() || (this.maxItems >= 0 && getContentCount() >= this.maxItems)) {
                setLoadingState(loadingMessage != null
                        ? LoadingStateView.State.IDLE_MESSAGE
                        : LoadingStateView.State.IDLE);
            } else {
                setLoadingState(LoadingStateView.State.BUSY);
                // Delayed by 250 ms and posted, so the loader is not called during the bind
                // itself.
                mainHandler.postDelayed(this::requestNextPage, 250);
            }
        }

        if (item.getType() == -1) {
            LoadingStateViewHolder vh = (LoadingStateViewHolder) holder;
            if (loadingMessage != null) {
                vh.setMessage(loadingMessage);
            }
            vh.setState(this.loadingState);
            vh.setReloadListener(this::onReloadClicked);
        } else if (item.getType() == -2) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            // An ad is only requested when its view has none loaded yet; adIndex counts ads bound so
            // far across all binds and is never reset here.
            if (!adHolder.isAdLoaded()) {
                Logger2.debug("AdView", "onBindViewHolder at index: " + adIndex + " and position: " + position);

                // Ad-free lists still get the ad row; only the ad request is skipped.
                if (!adFree) {
                    AdLoader.requestAd(holder.itemView.getContext(), this, position, compactAds, null,
                            CollectionUtils.wrap(adHolder.adView));
                }
                adHolder.loadAd(adIndex++);
            }
        } else if (item.getType() == -3) {
            // Nothing to bind.
        } else if (item.getType() == -4) {
            TextViewHolder textViewHolder = (TextViewHolder) holder;
            TextItem textItem = (TextItem) item;
            textViewHolder.setText(textItem.getText(textItem));
        } else if (item.getType() == -5) {
            ButtonViewHolder buttonHolder = (ButtonViewHolder) holder;
            ButtonItem buttonItem = (ButtonItem) item;
            buttonHolder.setText(buttonItem.getText(buttonItem));
            buttonHolder.setIcon(buttonItem.getIcon(buttonItem));
            buttonHolder.setClickListener(buttonItem.getListener(buttonItem));
        } else if (item.getType() == -6) {
            ActionViewHolder actionViewHolder = (ActionViewHolder) holder;
            ActionItem actionItem = (ActionItem) item;
            actionViewHolder.setListener(actionItem.getListener(actionItem));
        } else {
            // Any other type is a content row, and its value is cast back to T for the subclass.
            bindItem((T) item.getValue(), holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        adBound = false;

        if (viewType == -1) {
            LoadingStateView view = (LoadingStateView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading_state, parent, false);
            return new LoadingStateViewHolder(this, view);
        } else if (viewType == -2) {
            Logger2.debug("AdView", "PagingRecyclerViewAdapter::onCreateViewHolder(): Create AdmobView");
            AdMobView adMobView = new AdMobView(parent.getContext(), AdLoader.BannerType.EXTERNAL_SMALL, false);
            adMobView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // No vertical margin for compact or ad-free lists.
            int margin = compactAds || adFree ? 0 : parent.getResources().getDimensionPixelSize(R.dimen.snippet_ad_margin);
            adMobView.setPadding(0, margin, 0, margin);
            return new AdViewHolder(adMobView);
        } else if (viewType == -3) {
            ProBannerView view = new ProBannerView(parent.getContext());
            view.setListener(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The banner shows only for compact ads when ads are not turned off.
            view.updateVisibility(compactAds && !adFree);
            return new ExtraViewHolder(view);
        } else if (viewType == -4) {
            TextView textView = new TextView(parent.getContext());
            // A section title gets 16 dp of padding on each side, with its text color picked by
            // dark mode.
            int padding = DimensionUtils.dpToPixelSize(parent.getContext(), 16);
            textView.setTextColor(ContextCompat.getColor(parent.getContext(), ViewLayoutUtils.isDarkMode(parent.getContext()) ? R.color.oa_white : R.color.oa_black));
            textView.setPadding(padding, padding, padding, padding);
            return new TextViewHolder(textView);
        } else if (viewType == -5) {
            ButtonViewHolder buttonViewHolder = new ButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_button, parent, false));
            if (this.hideButton) {
                buttonViewHolder.hide();
            } else {
                buttonViewHolder.show();
            }
            return buttonViewHolder;
        } else if (viewType == -6) {
            SnippetFooterView footerView = new SnippetFooterView(parent.getContext(), null, this.actionStyle);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only a 16 dp left margin is set.
            layoutParams.setMargins(DimensionUtils.dpToPixelSize(parent.getContext(), 16), 0, 0, 0);
            footerView.setLayoutParams(layoutParams);
            return new ActionViewHolder(footerView);
        }

        return createOtherViewHolder(parent, viewType);
    }

    // Convenience

    public void clearItems()
    {
        // For example, with 5 rows, positions 0 to 3 are reported removed, and the fresh loading
        // row takes position 0 in place of the old last row. Interval and header settings are
        // kept.
        int lastIndex = items.size() - 1;
        items.clear();
        items.add(new LoadingStateItem());
        notifyItemRangeRemoved(0, lastIndex);
    }

    public void resetAdInterval()
    {
        // -1 disables ads, which also undoes the clamp that setItems applies.
        adInterval = -1;
    }

    public void resetSectionInterval()
    {
        sectionInterval = -1;
    }

    /**
     * Takes effect on the next setItems call.
     */
    public void setAdInterval(int adInterval)
    {
        this.adInterval = adInterval;
    }

    public void setPageLoader(PageLoader pageLoader)
    {
        this.pageLoader = pageLoader;
    }

    public void setSectionInterval(int sectionInterval)
    {
        this.sectionInterval = sectionInterval;
    }

    public T getItem(int position)
    {
        // Returns null for out-of-range positions and for special rows.
        return position < items.size() && position >= 0 ? (T) items.get(position).getValue() : null;
    }

    /**
     * Number of content items without the dividers, ads, etc.
     *
     * @return the content count
     */
    public int getContentCount()
    {
        int count = 0;
        for (Item item : items) {
            if (item.getValue() != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the backing item data. Never null.
     *
     * @return backing item data
     */
    public List<T> getContentItems()
    {
        // A fresh list on each call, in display order, without special rows.
        List<T> contentItems = new ArrayList<>();
        for (Item item : items) {
            if (item.getValue() != null) {
                contentItems.add((T) item.getValue());
            }
        }

        return contentItems;
    }

}
