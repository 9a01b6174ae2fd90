/*
 * Shows a paged list of OoiSnippet items in a RecyclerView and lets users select items and act on
 * them. Builder collects display options and a data source and writes them into the argument
 * Bundle. onCreate reads them back, or reads the saved state instead when there is one, and
 * onCreateView uses them to set up the adapter, padding, decorations, orientation and snapping.
 * Clicks and action-mode events from SnippetAdapter come back into this fragment, which forwards
 * them to the public listener fields. Destructive actions first update the list through the view
 * model, then show a snackbar that commits the pending change on dismissal or undoes it on tap.
 * Confirmation dialogs are matched back to their action by dialog tag in onButtonClick.
 */
package app.gallery2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.zendelix.gozo.R;
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.community.query.UserRecentlyQuery;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.nearby.NearbyQuery;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.pelvanix.Buddy;
import com.zendelix.sdk.objects.occupancy.OccupancyAlternative;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.Analytics2;
import com.zendelix.showcase.pelvanix.PelvaNixLifecycle;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.RecyclerConfig;
import com.zendelix.showcase.framework.ViewLayoutUtils;
import com.zendelix.showcase.offline.DownloadState;
import com.zendelix.showcase.offline.OfflineUtils;

import app.occupancy.AdsCampaignDataSource;
import app.occupancy.AvalancheReportDataSource;
import app.occupancy.BasketSource;
import app.occupancy.ContentQuerySource;
import app.occupancy.DataSource2;
import app.occupancy.FilterQuerySource;
import app.occupancy.IdListSource;
import app.occupancy.ImageListSource;
import app.occupancy.NearbyOoiQuery;
import app.occupancy.OccupancyAlternativesSource;
import app.occupancy.OfflineMapsDataSource;
import app.occupancy.ProjectBasketsSource;
import app.occupancy.RelatedChallengesSource;
import app.occupancy.RelatedQuerySource;
import app.occupancy.RepositoryQuerySource;
import app.occupancy.UserRecentlyOoiQuery;

import app.offline.DownloadStateListener;

import app.list.EmptyViewConfiguration;
import app.list.PagerListFragment;
import app.list.SnippetUtils;

import app.action2.BasketBookmarkDialog;
import app.action2.OoiAction;

import app.access.UserAccessGate;

import app.live.OfflineMapsLiveData;
import app.live.PagedLiveData;

import app.viewmodel.OoiSnippetListViewModel;
import app.viewmodel.PagerListViewModel;

import app.adapters.DividerDecoration;
import app.adapters.PageIndicatorDecoration;
import app.adapters.PagingRecyclerViewAdapter;

import app.models.PagedResult;

import app.display.DimensionUtils;

import androidx.core.content.ContextCompat;

import app.duration.ResourceTextBuilder;

import app.menu.Navigator;

import app.gallery.ImageDownloadDialog;

import transitions.ImageUrls;

import androidx.appcompat.view.ActionMode;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.core.view.ViewCompat;

import app.extensions.OoiExtensionsKt;

import dialog.AlertDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * The fragment is itself the adapter's click listener, action-mode listener, snippet filter,
 * bookmark-dialog listener and dialog button listener, so adapter and dialog events all pass
 * through this class before any outside listener sees them.
 */
public class SnippetListFragment extends PagerListFragment<OoiSnippet, SnippetAdapter>
    implements BasketBookmarkDialog.BookmarkListener,
    SnippetAdapter.SnippetClickListener,
    SnippetAdapter.ActionModeListener,
    ImageUrls.SharedElementProvider,
    SnippetAdapter.SnippetFilter,
    SnippetActionListener,
    AlertDialogFragment.ButtonListener {

    /**
     * Mutable option holder for the fragment. Every data-source setter replaces dataSource, so
     * when several are called only the last one is used. build and buildArguments turn the fields
     * into the Bundle keys that onCreate and the Builder(Bundle) constructor read back.
     */
    public static class Builder {

        /**
         * Stays null unless a source setter was called, and buildArguments writes the
         * "ooi_data_source" key only when it is non-null.
         */
        @Nullable
        public DataSource2 dataSource = null;
        public int orientation = RecyclerView.VERTICAL;
        /**
         * Display mode; 2 is the value that resolveBackgroundColor, resolveItemBackgroundColor and
         * resolveDividerConfiguration give their own defaults for.
         */
        public int mode = 2;
        /**
         * Null means not chosen yet; buildArguments then fills it from resolveBackgroundColor and
         * writes the result back into this field.
         */
        public Integer backgroundColor = null;
        public boolean itemSnappingEnabled = false;
        public boolean carouselItemSnappingEnabled = false;
        public boolean nestedScrollingEnabled = true;
        public boolean itemsClickable = true;
        public boolean itemsLongClickable = true;
        public boolean swipeToRefresh = true;
        public boolean showSnippetTitles = true;
        public boolean showSnippetCopyrights = true;
        public boolean showAudioGuide = false;
        /**
         * Four values in the order start, top, end, bottom, as setItemPaddingSides builds them.
         * Null lets createAdapter fall back to SnippetUtils.getSnippetPadding for the mode.
         */
        public int[] itemPadding = null;
        public int[] recyclerViewPadding = null;
        public boolean recyclerViewClipToPadding = false;
        public RecyclerConfig dividerConfiguration = null;
        public EmptyViewConfiguration emptyViewConfiguration = null;
        /**
         * Defaults to the bookmark menu. clearActionMenus sets this to null, which leaves the
         * "action_menus" key out of the arguments entirely.
         */
        public int[] actionMenus = new int[]{R.menu.bookmark_menu};
        public boolean enableAds = true;
        public Integer itemBackgroundColor = null;
        /**
         * A value of -1 means no cap; createAdapter calls setMaxItems only for values of zero or
         * above.
         */
        public int maxVisibleItems = -1;
        public boolean autoHideIfEmpty = false;
        public String[] snippetIdsWithCheckmark = null;
        public boolean footerActionEnabled = false;
        public boolean showPagerIndicator = false;
        /**
         * Optional string written to the arguments only when it is non-null.
         */
        public String recommendationReference = null;

        /**
         * Bundle that buildArguments fills in place and returns, so values added through
         * putArgument travel alongside the option keys.
         */
        public Bundle arguments = new Bundle();

        public Builder() {

        }

        public Builder setIds(@NonNull List<String> ids) {

            dataSource = new IdListSource(ids);
            return this;
        }

        /**
         * Same as setIds, but the source starts at startFrom, passed to DataSource2.setStartIndex.
         */
        public Builder setIdsWithOption(@NonNull List<String> ids, int startFrom) {

            dataSource = new IdListSource(ids);
            dataSource.setStartIndex(startFrom);

            return this;
        }

        public Builder setImages(@NonNull List<Image> images) {

            dataSource = new ImageListSource(images);
            return this;
        }

        /**
         * Takes a color resource id, not a resolved color int; the fragment hands it to
         * SnippetAdapter unchanged.
         */
        public Builder setItemBackgroundColor(@ColorRes int itemBackgroundColor) {

            this.itemBackgroundColor = itemBackgroundColor;
            return this;
        }

        /**
         * Packs the four sides in start, top, end, bottom order, which is also the order that the
         * recycler padding is read in during onCreateView.
         */
        public Builder setItemPaddingSides(int paddingStart, int paddingTop, int paddingEnd, int paddingBottom) {

            return setItemPadding(new int[]{paddingStart, paddingTop, paddingEnd, paddingBottom});
        }

        public Builder setItemPadding(int[] padding) {

            this.itemPadding = padding;
            return this;
        }

        public Builder setItemSnappingEnabled(boolean itemSnappingEnabled) {

            this.itemSnappingEnabled = itemSnappingEnabled;
            return this;
        }

        public Builder setCarouselItemSnappingEnabled(boolean carouselItemSnappingEnabled) {

            this.carouselItemSnappingEnabled = carouselItemSnappingEnabled;
            return this;
        }

        /**
         * Sets click and long click to the same value; use setItemsClickability to set them
         * separately.
         */
        public Builder setAllItemsClickable(boolean clickable) {

            return setItemsClickability(clickable, clickable);
        }

        public Builder setItemsClickability(boolean clickable, boolean longClickable) {

            this.itemsClickable = clickable;
            this.itemsLongClickable = longClickable;
            return this;
        }

        public Builder setMaxVisibleItems(int maxVisibleItems) {

            this.maxVisibleItems = maxVisibleItems;
            return this;
        }

        public Builder setMode(int mode) {

            this.mode = mode;
            return this;
        }

        public Builder setNearbyQuery(@NonNull NearbyQuery query) {

            dataSource = new NearbyOoiQuery(query);
            return this;
        }

        /**
         * Delegates to setNestedScrollingEnabled2; both write the same field.
         */
        public Builder setNestedScrollingEnabled(boolean enabled) {
            return setNestedScrollingEnabled2(enabled);
        }

        public Builder setNestedScrollingEnabled2(boolean enabled) {
            this.nestedScrollingEnabled = enabled;
            return this;
        }

        public Builder setOccupancyAlternatives(List<OccupancyAlternative> alternatives) {

            dataSource = new OccupancyAlternativesSource(alternatives);
            return this;
        }

        /**
         * Offline-maps source with preCached and plannedOffline false and no OoiType filter;
         * setFilteredSourceOfType exposes those three values.
         */
        public Builder setFilteredSource(boolean includeMine, boolean includeOthers, int startFrom) {
            dataSource = new OfflineMapsDataSource(includeMine, includeOthers, false, null, false);
            dataSource.setStartIndex(startFrom);
            return this;
        }

        public Builder setFilteredSourceOfType(boolean includeMine, boolean includeOthers, boolean preCached, OoiType ooiType, boolean plannedOffline, int startFrom) {
            dataSource = new OfflineMapsDataSource(includeMine, includeOthers, preCached, ooiType, plannedOffline);
            dataSource.setStartIndex(startFrom);
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setProjectBasketsQuery(@NonNull ProjectBasketsQuery query) {

            dataSource = new ProjectBasketsSource(query);
            return this;
        }

        /**
         * Stored as the "parentId" string argument, not as a Builder field, so only code that
         * reads the Bundle directly sees it.
         */
        public Builder setParentId(String parentId) {
            return putArgument("parentId", parentId);
        }

        /**
         * Writes straight into the shared arguments Bundle; buildArguments later adds its own keys
         * to the same Bundle.
         */
        public Builder putArgument(String key, String value) {

            arguments.putString(key, value);
            return this;
        }

        public Builder setRecyclerViewPaddingSides(int paddingStart, int paddingTop, int paddingEnd, int paddingBottom) {

            return setRecyclerViewPadding(new int[]{paddingStart, paddingTop, paddingEnd, paddingBottom});
        }

        public Builder setRecyclerViewPadding(int[] recyclerViewPadding) {

            this.recyclerViewPadding = recyclerViewPadding;
            return this;
        }

        public Builder setSnippet(OoiSnippet snippet) {
            dataSource = new RelatedChallengesSource(snippet);
            return this;
        }

        public Builder setRelatedQuery(@NonNull RelatedQuery relatedQuery) {

            dataSource = new RelatedQuerySource(relatedQuery);
            return this;
        }

        public Builder setRepositoryQuery(@NonNull RepositoryQuery query) {

            dataSource = new RepositoryQuerySource(query);
            return this;
        }

        /**
         * Varargs: calling it with no ids stores an empty array, which is still written to the
         * arguments, unlike clearActionMenus, which stores null.
         */
        public Builder setActionMenus(int... actionMenus) {
            this.actionMenus = actionMenus;
            return this;
        }

        /**
         * Repository source whose start index is set to startFrom right after creation.
         */
        public Builder setRepositoryQueryWithMode(@NonNull RepositoryQuery query, int startFrom) {

            dataSource = new RepositoryQuerySource(query);
            dataSource.setStartIndex(startFrom);

            return this;
        }

        /**
         * Replaces any earlier data source with one built from the ads-campaign query.
         */
        public Builder setAdsCampaignQuery(@NonNull AdsCampaignQuery query) {
            dataSource = new AdsCampaignDataSource(query);
            return this;
        }

        public Builder setRecommendationReference(String recommendationReference) {
            this.recommendationReference = recommendationReference;
            return this;
        }

        public boolean isItemsClickable() {
            return itemsClickable;
        }

        public Builder setShowAudioGuide(boolean showAudioGuide) {
            this.showAudioGuide = showAudioGuide;
            return this;
        }

        public boolean isItemsLongClickable() {
            return itemsLongClickable;
        }

        public Builder setShowSnippetCopyrights(boolean showSnippetCopyrights) {
            this.showSnippetCopyrights = showSnippetCopyrights;
            return this;
        }

        public Builder setAutoHideIfEmpty(@Nullable Boolean autoHideIfEmpty) {
            this.autoHideIfEmpty = autoHideIfEmpty;
            return this;
        }

        /**
         * One-way switch; there is no setter to turn the pager indicator back off.
         */
        public Builder withPagerIndicator() {
            this.showPagerIndicator = true;
            return this;
        }

        /**
         * Avalanche-report source starting at startFrom, set through setStartIndex.
         */
        public Builder setAvalancheReportQuery(@NonNull AvalancheReportQuery query, int startFrom) {

            dataSource = new AvalancheReportDataSource(query);
            dataSource.setStartIndex(startFrom);

            return this;
        }

        public Builder setShowSnippetTitles(boolean showSnippetTitles) {
            this.showSnippetTitles = showSnippetTitles;
            return this;
        }

        /**
         * Takes a color resource id; onCreateView resolves it with ContextCompat.getColor only
         * when it is non-zero.
         */
        public Builder setBackgroundColor(@ColorRes int color) {

            this.backgroundColor = color;
            return this;
        }

        public Builder setSnippetIdsWithCheckmark(String[] snippetIdsWithCheckmark) {

            this.snippetIdsWithCheckmark = snippetIdsWithCheckmark;
            return this;
        }

        /**
         * Basket source for the given basket id, starting from the source's default index.
         */
        public Builder setBasketId(String id) {
            dataSource = new BasketSource(id);
            return this;
        }

        /**
         * Accepts any DataSource2; it reaches the fragment through putParcelable, so the object
         * must survive Bundle parceling.
         */
        public Builder setDataSource(DataSource2 dataSource2) {
            this.dataSource = dataSource2;
            return this;
        }

        /**
         * Same basket source as setBasketId, but starting at index from.
         */
        public Builder setIdWithOption(String id, int from) {
            dataSource = new BasketSource(id);
            dataSource.setStartIndex(from);
            return this;
        }

        public Builder setSwipeToRefresh(boolean swipeToRefresh) {
            this.swipeToRefresh = swipeToRefresh;
            return this;
        }

        /**
         * Creates a new fragment and attaches the Bundle from buildArguments as its arguments.
         */
        public SnippetListFragment build() {
            SnippetListFragment fragment = new SnippetListFragment();
            fragment.setArguments(buildArguments());
            return fragment;
        }

        /**
         * Replaces any earlier data source with one built from the user-recently query.
         */
        public Builder setUserRecentlyQuery(@NonNull UserRecentlyQuery query) {

            dataSource = new UserRecentlyOoiQuery(query);
            return this;
        }

        /**
         * Fills the Builder's own arguments Bundle instead of a fresh copy, so a second call or a
         * second build writes into the same object. For mode 2 with no colors set, the result
         * holds R.color.oa_gray_background and R.color.oa_white; for other modes both colors
         * become 0.
         */
        public Bundle buildArguments() {

            Bundle bundle = arguments;
            bundle.putInt("orientation", orientation);
            if (dataSource != null) {
                bundle.putParcelable("ooi_data_source", dataSource);
            }
            bundle.putInt("mode", mode);
            bundle.putBoolean("auto_hide_if_empty", autoHideIfEmpty);
            // The resolved value is stored back into the field, so later getters and resolve calls
            // see the concrete color instead of null.
            if (backgroundColor == null) {
                backgroundColor = resolveBackgroundColor();
            }
            bundle.putInt("background_color", backgroundColor);
            if (itemBackgroundColor == null) {
                itemBackgroundColor = resolveItemBackgroundColor();
            }
            bundle.putInt("item_background_color", itemBackgroundColor);
            bundle.putBoolean("item_snapping_enabled", itemSnappingEnabled);
            bundle.putBoolean("carousel_item_snapping_enabled", carouselItemSnappingEnabled);
            bundle.putBoolean("nested_scrolling_enabled", nestedScrollingEnabled);
            bundle.putBoolean("items_clickable", itemsClickable);
            bundle.putBoolean("items_long_clickable", itemsLongClickable);
            bundle.putBoolean("swipe_to_refresh", swipeToRefresh);
            bundle.putBoolean("show_snippet_copyrights", showSnippetCopyrights);
            bundle.putBoolean("show_snippet_titles", showSnippetTitles);
            bundle.putBoolean("enable_ads", enableAds);
            bundle.putInt("max_visible_items", maxVisibleItems);
            bundle.putBoolean("show_audio_guide", showAudioGuide);
            if (this.itemPadding != null) {
                bundle.putIntArray("item_padding", itemPadding);
            }
            if (this.recyclerViewPadding != null) {
                bundle.putIntArray("recyclerview_padding", recyclerViewPadding);
            }
            bundle.putBoolean("recyclerview_clip_to_padding", recyclerViewClipToPadding);
            // Resolution can still give null, for example in mode 1 with horizontal orientation;
            // the key is then left out and the fragment adds no divider.
            if (dividerConfiguration == null) {
                dividerConfiguration = resolveDividerConfiguration();
            }
            if (dividerConfiguration != null) {
                bundle.putParcelable("divider_configuration", dividerConfiguration);
            }
            if (emptyViewConfiguration != null) {
                bundle.putParcelable("empty_view_configuration", emptyViewConfiguration);
            }
            // Null after clearActionMenus, so the key is left out and onCreate reads null for the
            // menus.
            if (actionMenus != null) {
                bundle.putIntArray("action_menus", actionMenus);
            }
            if (snippetIdsWithCheckmark != null) {
                bundle.putStringArray("snippet_ids_with_checkmark_overlay", snippetIdsWithCheckmark);
            }
            bundle.putBoolean("enable_footer_action", footerActionEnabled);
            bundle.putBoolean("show_pager_indicator", showPagerIndicator);
            if (recommendationReference != null) {
                bundle.putString("recommendation_reference", recommendationReference);
            }

            return bundle;
        }

        public Builder setEnableAds(boolean enableAds) {
            this.enableAds = enableAds;
            return this;
        }

        public Builder setContentQuery(ContentQuery contentQuery) {
            dataSource = new ContentQuerySource(contentQuery);
            return this;
        }

        public Builder setDividerConfiguration(@Nullable RecyclerConfig dividerConfiguration) {
            this.dividerConfiguration = dividerConfiguration;
            return this;
        }

        public Builder clearActionMenus() {
            this.actionMenus = null;
            return this;
        }

        public Builder setEmptyViewConfiguration(EmptyViewConfiguration emptyViewConfiguration) {
            this.emptyViewConfiguration = emptyViewConfiguration;
            return this;
        }

        public Builder setFooterActionEnabled(boolean footerActionEnabled) {
            this.footerActionEnabled = footerActionEnabled;
            return this;
        }

        public Builder setFilterQuery(FilterQueryX filterQuery) {
            dataSource = new FilterQuerySource(filterQuery);
            return this;
        }

        @Nullable
        public int[] getActionMenus() {
            return actionMenus;
        }

        /**
         * Returns the explicit color when one was set; otherwise returns the gray background for
         * mode 2 and 0, meaning no color, for any other mode.
         */
        @ColorRes
        public int resolveBackgroundColor() {

            if (backgroundColor == null) {
                if (mode == 2) {
                    return R.color.oa_gray_background;
                } else {
                    return 0;
                }
            } else {
                return backgroundColor;
            }
        }

        /**
         * Only two cases get a default. Vertical mode 1 gets insets 32 and 16 with dividers at
         * both ends. Mode 2 gets a full-width divider with insets 8 and 0, a first divider and no
         * last divider. Every other combination returns null.
         */
        @Nullable
        public RecyclerConfig resolveDividerConfiguration() {

            RecyclerConfig configuration = dividerConfiguration;

            if (configuration == null) {

                if (mode == 1 && orientation == RecyclerView.VERTICAL) {
                    configuration = RecyclerConfig.newBuilder()
                        .insetStart(32)
                        .insetEnd(16)
                        .showLastDivider(true)
                        .showFirstDivider(true)
                        .build();
                } else if (mode == 2) {
                    configuration = RecyclerConfig.newBuilder()
                        .insetStart(8)
                        .insetEnd(0)
                        .fullWidth(true)
                        .showFirstDivider(true)
                        .showLastDivider(false)
                        .build();
                }
            }

            return configuration;
        }

        /**
         * Same pattern as resolveBackgroundColor: white items in mode 2, 0 for other modes, or the
         * explicit value when one was set.
         */
        @ColorRes
        public int resolveItemBackgroundColor() {

            if (itemBackgroundColor == null) {
                if (mode == 2) {
                    return R.color.oa_white;
                } else {
                    return 0;
                }
            } else {
                return itemBackgroundColor;
            }
        }

        public int getMaxVisibleItems() {
            return maxVisibleItems;
        }

        public DataSource2 getDataSource() {
            return dataSource;
        }

        public int getDisplayMode() {
            return mode;
        }

        @Nullable
        public String getRecommendationReference() {
            return recommendationReference;
        }

        /**
         * Returns the array as stored, which is null unless a caller set it.
         */
        public String[] getSnippetIdsWithCheckmark() {
            return snippetIdsWithCheckmark;
        }

        /**
         * Reverses buildArguments, using the same keys and defaults, and passes the mode through
         * SnippetUtils.normalizeSnippetMode, so a fragment's arguments can be edited and rebuilt.
         */
        public Builder(Bundle bundle) {

            orientation = bundle.getInt("orientation", RecyclerView.VERTICAL);
            dataSource = bundle.getParcelable("ooi_data_source");
            mode = bundle.getInt("mode", 2);
            mode = SnippetUtils.normalizeSnippetMode(mode);
            // containsKey keeps absent colors as null, so the resolve methods can still apply
            // mode-based defaults instead of treating them as an explicit 0.
            backgroundColor = bundle.containsKey("background_color") ? bundle.getInt("background_color", 0) : null;
            itemBackgroundColor = bundle.containsKey("item_background_color") ? bundle.getInt("item_background_color", 0) : null;
            itemSnappingEnabled = bundle.getBoolean("item_snapping_enabled", false);
            carouselItemSnappingEnabled = bundle.getBoolean("carousel_item_snapping_enabled", false);
            nestedScrollingEnabled = bundle.getBoolean("nested_scrolling_enabled", true);
            itemsClickable = bundle.getBoolean("items_clickable", true);
            itemsLongClickable = bundle.getBoolean("items_long_clickable", true);
            swipeToRefresh = bundle.getBoolean("swipe_to_refresh", true);
            autoHideIfEmpty = bundle.getBoolean("auto_hide_if_empty", false);
            showSnippetTitles = bundle.getBoolean("show_snippet_titles", true);
            showSnippetCopyrights = bundle.getBoolean("show_snippet_copyrights", true);
            itemPadding = bundle.getIntArray("item_padding");
            recyclerViewPadding = bundle.getIntArray("recyclerview_padding");
            recyclerViewClipToPadding = bundle.getBoolean("recyclerview_clip_to_padding", false);
            dividerConfiguration = bundle.getParcelable("divider_configuration");
            emptyViewConfiguration = bundle.getParcelable("empty_view_configuration");
            actionMenus = bundle.getIntArray("action_menus");
            enableAds = bundle.getBoolean("enable_ads", true);
            maxVisibleItems = bundle.getInt("max_visible_items", -1);
            showAudioGuide = bundle.getBoolean("show_audio_guide", false);
            snippetIdsWithCheckmark = bundle.getStringArray("snippet_ids_with_checkmark_overlay");
            footerActionEnabled = bundle.getBoolean("enable_footer_action", false);
            showPagerIndicator = bundle.getBoolean("show_pager_indicator", false);
            recommendationReference = bundle.getString("recommendation_reference", null);
            // Copies the incoming Bundle, so later putArgument or buildArguments calls do not
            // write into the Bundle the Builder was read from.
            arguments = new Bundle(bundle);
        }
    }


    /**
     * Clients implement this interface to determine if a specific OoiSnippet
     * should be clickable or not.
     * A policy object is required if the items should be clickable depending on a certain state.
     *
     * @see #allowClick(SnippetListFragment, OoiSnippet)
     * @see #allowLongClick(SnippetListFragment, OoiSnippet)
     */
    public interface ClickPolicy {

        /**
         * Returns true if the OoiSnippet should be clickable or false if not.
         *
         * @param fragment
         * @param snippet
         * @return true|false
         */
        boolean allowClick(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet);

        /**
         * Same as {@link #allowClick(SnippetListFragment, OoiSnippet)} except for the long click.
         *
         * @param fragment
         * @param snippet
         * @return true|false
         */
        boolean allowLongClick(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet);
    }

    /**
     * Clients implement this interface to provide click callbacks to be notified
     * when an item has been clicked in the underlying adapter.
     */
    public interface OnItemClickListener {

        /**
         * Called from onSnippetClick. canClickSnippet has already approved the item by then.
         */
        void onItemClick(SnippetListFragment fragment, OoiSnippet item);
    }

    /**
     * Clients implement this interface to enable action mode handling on items
     * of this fragment.
     */
    public interface ActionModeListener {

        /**
         * Called from onActionModeStart after any open snackbar has been dismissed.
         */
        void onActionModeStarted(ActionMode startedMode);

        void onActionModeFinished(ActionMode finishedMode);

        /**
         * Return true to take over the menu item: the fragment then returns false at once and runs
         * none of its own handling for it.
         */
        boolean onActionItemSelected(SnippetListFragment fragment, ActionMode mode, MenuItem item);
    }

    /**
     * Clients implement this interface to provide callbacks to be notified
     * when the first visible item has changed in the underlying adapter.
     */
    public interface OnCurrentItemChangedListener {

        /**
         * Called only when scrolling goes idle with item snapping on, with the adapter position of
         * the first visible item.
         */
        void onCurrentItemChanged(SnippetListFragment fragment, OoiSnippet item, int position);
    }

    /**
     * Clients impplement this interface to be notified about the data loaded callback.
     */
    public interface DataLoadedListener {
        /**
         * Called after the refresh spinner has stopped and auto-hiding has been applied, and
         * before checkmarks are refreshed.
         */
        void onDataLoaded(@NonNull SnippetListFragment fragment, @NonNull PagedResult<OoiSnippet> data);
    }

    /**
     * Clients implement this interface to become notified about clicks on the footer.
     */
    public interface FooterActionListener {
        /**
         * Called through onFooterClick, which the adapter receives only when footerActionEnabled
         * was true in onCreateView.
         */
        void onFooterClicked(@NonNull SnippetListFragment fragment);
    }

    /**
     * The DataLoadedListener can be set to retrieve a callback
     * about loading data.
     *
     * @see DataLoadedListener
     */
    @BaseFragment.Delegation
    public DataLoadedListener dataLoadedListener;

    /**
     * The click listener can be set to retrieve callbacks
     * when an item has been clicked in the underlying adapter.
     *
     * @see OnItemClickListener
     */
    @BaseFragment.Delegation
    public OnItemClickListener itemClickListener;

    /**
     * The current item changed listener can be set to retrieve callbacks
     * when the first visible item has changed in the underlying adapter.
     *
     * @see OnCurrentItemChangedListener
     */
    @BaseFragment.Delegation
    public OnCurrentItemChangedListener currentItemListener;

    /**
     * The footer action listener can be set to retrieve callbacks
     * when the footer has been clicked.
     *
     * @see FooterActionListener
     */
    @BaseFragment.Delegation
    public FooterActionListener footerActionListener;

    /**
     * The action mode listener can be set to retrieve callbacks
     * when in this mode.
     *
     * @see ActionModeListener
     */
    @BaseFragment.Delegation
    public ActionModeListener actionModeListener;

    /**
     * The clicking policy can be set to determine which items should be clickable.
     *
     * @see ClickPolicy
     */
    @BaseFragment.Delegation
    public ClickPolicy itemClickPolicy;

    /**
     * Determines if the item of the list orientation is horizontal or vertical.
     * The default is {@link RecyclerView#VERTICAL}.
     */
    public int orientation;

    /**
     * Determines the snippet display mode.
     */
    public int mode;

    /**
     * Determines the background color applied to the entire snippet list.
     * The default is transparent.
     */
    public int backgroundColor;

    /**
     * Determines the item background color applied to each snippet.
     * The default is transparent.
     */
    public int itemBackgroundColor;


    /**
     * Determines the visibility state of the snippet list.
     * If true, the item list will be conditionally hidden if there are no items.
     * The default is false.
     */
    public boolean autoHideIfEmpty;

    /**
     * Determines whether the snippet list item should be positioned on the center of the screen
     * when scrolling.
     * The default is false.
     */
    public boolean itemSnappingEnabled;

    /**
     * Determines if the snippet list item should be auto scrolling.
     * The default is false.
     */
    public boolean carouselItemSnappingEnabled;

    /**
     * Determines whether nested scrolling is enabled for the snippet list.
     * The default is true.
     */
    public boolean nestedScrollingEnabled;

    /**
     * Determines whether items from the snippet list are clickable.
     * The default is true.
     */
    public boolean itemsClickable;

    /**
     * Determines whether items from the snippet list are long clickable.
     * The default is true.
     */
    public boolean itemsLongClickable;

    /**
     * Determines whether the SnippetListFragment usages should be refreshable
     * by swipe-to-refresh gesture.
     * The default is true.
     */
    public boolean swipeToRefresh;

    /**
     * Determines if the ad banner is visible. By default is true.
     */
    public boolean adsEnabled;

    /**
     * If true, snippet copyrights will be shown. If false they'll be hidden. Default is true.
     */
    public boolean showSnippetCopyrights;

    /**
     * If true, snippet titles will show. If false they'll be hidden. Default is true.
     */
    public boolean showSnippetTitles;

    /**
     * If true, the audio guide icon will be shown on snippets
     */
    public boolean showAudioGuide;
    /**
     * If true, a footer action is added to the list.
     */
    public boolean footerActionEnabled;

    /**
     * Adds the page-indicator decoration in onCreateView when the orientation is horizontal, in
     * addition to modes 7, 8 and 12, which always get it.
     */
    public boolean showPagerIndicator;

    /**
     * Determines the internal padding of each snippet in each direciton.
     */
    public int[] itemPadding;

    /**
     * Determines the padding around the recycler view.
     */
    public int[] recyclerViewPadding;

    /**
     * Passed to RecyclerView.setClipToPadding in onCreateView; the default false lets items draw
     * into the padding area.
     */
    public boolean recyclerViewClipToPadding;

    /**
     * Determines the divider configuration through {@link DividerDecoration}.
     */
    public RecyclerConfig dividerConfiguration;

    /**
     * Menu resources used for the items in action mode.
     */
    public int[] actionMenus;

    /**
     * The current state of the horizontal layout manager.
     */
    public Parcelable horizontalLayoutState;

    /**
     * The current state of the vertical layout manager.
     */
    public Parcelable verticalLayoutState;

    /**
     * The underlying class used to snap items in the recycler view center.
     */
    public PagerSnapHelper snapHelper;

    /**
     * The underlying class used to enable auto-scroll
     * of the netx item in the recycler view.
     */
    public Handler handler;

    /**
     * Listener for offline map events.
     */
    public DownloadStateListener offlineMapListener;

    /**
     * Array of snippetIds that will be initially marked with a checkmark
     */
    public String[] snippetIdsWithCheckmark;

    /**
     * Set of snippetIds that will be marked with a checkmark after calculating visible items
     */
    public final Set<String> checkmarkSnippetIds = new LinkedHashSet<>();

    /**
     * Typed reference to the view model, assigned in createViewModel when the base class asks for
     * one.
     */
    public OoiSnippetListViewModel snippetListViewModel;

    /**
     * The one snackbar this fragment currently shows. Most actions dismiss it before showing a new
     * one, and dismissing an undo snackbar commits its pending change.
     */
    public Snackbar snackbar;

    /**
     * Attached only while item snapping is on (see setItemSnapping). When scrolling settles, it
     * reports the first visible item and re-arms the carousel timer.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // GridLayoutManager extends LinearLayoutManager, so grid layouts also reach the idle
            // check.
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (newState == RecyclerView.SCROLL_STATE_IDLE && linearLayoutManager != null) {

                int position = linearLayoutManager.findFirstVisibleItemPosition();

                if (position != RecyclerView.NO_POSITION) {

                    OoiSnippet firstVisibleItem = getAdapter().getItem(position);

                    // The carousel timer is re-armed only inside this branch, that is only when a
                    // current-item listener is set.
                    if (firstVisibleItem != null && currentItemListener != null) {
                        currentItemListener.onCurrentItemChanged(SnippetListFragment.this, firstVisibleItem, position);
                        if (carouselItemSnappingEnabled) {
                            setCarouselAutoScroll(true);
                        }
                    }
                }
            }
        }
    };

    public static Builder newBuilder() {

        return new Builder();
    }

    /**
     * Lets a caller start from an existing fragment's arguments, change a few options and build a
     * new fragment.
     */
    public static Builder newBuilderFrom(Bundle bundle) {

        return new Builder(bundle);
    }

    /**
     * Callback method to be used when an item has been clicked in the snippet list.
     *
     * @param snippet which snippet was clicked
     */
    @Override
    public void onSnippetClick(OoiSnippet snippet) {

        // Clickability was already checked through canClickSnippet in the adapter, so this method
        // only forwards the click.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(this, snippet);
        }
    }

    /**
     * For one String item id, returns the item's image and category views paired with their
     * transition names. The list is empty when the argument is not exactly one String, the id is
     * not in the adapter, or the row is not laid out.
     */
    @Override
    public List<Pair<View, String>> getSharedElements(Object... selectionItem) {

        List<Pair<View, String>> list = new ArrayList<>();

        if (getRecyclerViewInstance() == null
            || selectionItem == null
            || selectionItem.length != 1
            || !(selectionItem[0] instanceof String)) {
            return list;
        }

        String localItemIdentifier = (String) selectionItem[0];

        // NO_POSITION means the id is not among the adapter's items, so there is nothing to
        // animate from.
        int position = getAdapter().findPositionById(localItemIdentifier);
        if (position == RecyclerView.NO_POSITION) {
            return list;
        }

        RecyclerView.LayoutManager layoutManager = getRecyclerViewInstance().getLayoutManager();
        // findViewByPosition returns null for rows that are scrolled out of view, which again
        // gives an empty list.
        View view = layoutManager != null ? layoutManager.findViewByPosition(position) : null;

        if (view != null) {
            View imageView = view.findViewById(R.id.image);
            if (imageView != null) {
                String imageTransitionName = ViewCompat.getTransitionName(imageView);
                if (imageTransitionName != null) {
                    list.add(Pair.create(imageView, imageTransitionName));
                }
            }

            View imageCategory = view.findViewById(R.id.image_category);
            if (imageCategory != null) {
                String imageCategoryTransitionName = ViewCompat.getTransitionName(imageCategory);
                if (imageCategoryTransitionName != null) {
                    list.add(Pair.create(imageCategory, imageCategoryTransitionName));
                }
            }
        }

        return list;
    }

    @Override
    public void onButtonClick(AlertDialogFragment dialogFragment, int buttonType) {

        // Dialogs are told apart by the tag passed to showDialog: "rename_map",
        // "delete_from_device" and "remove_from_account". Only the positive button acts; any other
        // button leaves state unchanged.
        if ("rename_map".equals(dialogFragment.getTag()) && buttonType == DialogInterface.BUTTON_POSITIVE) {

            List<OoiSnippet> snippets = getAdapter().getSelectedItems();
            if (snippets == null) {
                return;
            }
            // The rename menu item opens this dialog only when at most one item is selected, so
            // the first selected item is the one to rename.
            OoiSnippet selectedItem = snippets.get(0);
            if (!(selectedItem instanceof OtherSnippet)) {
                return;
            }

            if (dialogFragment.getInputText() != null) {
                // Only offline-map "other" snippets are renamed; for other items the dialog closes
                // without any change.
                if (OoiExtensionsKt.isOtherOfType(selectedItem, OtherSnippetData.Type.OFFLINE_MAP)) {

                    getViewModelInstance().renameOfflineMap((OtherSnippet) selectedItem,
                        dialogFragment.getInputText());
                    getAdapter().clearSelection();
                    // Clears the selection and republishes the current content so the list shows
                    // the new name.
                    getViewModelInstance().updateItems(getAdapter().getContentItems());
                }
            }
        } else if ("delete_from_device".equals(dialogFragment.getTag()) && buttonType == DialogInterface.BUTTON_POSITIVE) {

            List<OoiSnippet> selectedItems = getAdapter().getSelectedItems();
            if (selectedItems == null) {
                return;
            }
            List<OoiSnippet> contentItems = getAdapter().getContentItems();
            List<String> offlineIds = new ArrayList<>();

            // An offline-map snippet's own id is its region id; for other snippets the region id
            // is looked up through OfflineMapsLiveData.getOfflineId.
            for (OoiSnippet selectedItem : selectedItems) {

                if (selectedItem.getType() == OoiType.OTHER && OoiExtensionsKt.isOtherOfType(selectedItem, OtherSnippetData.Type.OFFLINE_MAP)) {
                    offlineIds.add(selectedItem.getId());
                } else {
                    offlineIds.add(OfflineMapsLiveData.getOfflineId(requireContext(), selectedItem.getId()));
                }
            }

            // The regions are deleted from the device here, before the snackbar appears; the undo
            // action only calls undoPendingChange on the view model.
            OfflineUtils.deleteRegionsById(requireContext(), offlineIds);

            // The list shown afterwards is built by OfflineUtils.mergeOfflineSnippets from the
            // current content and the selection.
            List<OoiSnippet> finalList = OfflineUtils.mergeOfflineSnippets(contentItems, selectedItems);
            getAdapter().clearSelection();
            getViewModelInstance().updateItems(finalList);

            View view = getView();
            // Without a view no snackbar can be shown; the regions are already deleted and the
            // list already updated at this point.
            if (view == null) {
                return;
            }

            snackbar = Snackbar.make(view,
                ResourceTextBuilder.createWithQuantity(requireContext(), R.plurals.message_removed_entry_quantity, selectedItems.size()).getText(),
                BaseTransientBottomBar.LENGTH_LONG)
                .setAction(R.string.action_undo, this::onDeleteFromDeviceUndoClick)
                .addCallback(new Snackbar.Callback() {

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);

                        // DISMISS_EVENT_ACTION means Undo was tapped and undoPendingChange has
                        // run, so the pending delete is committed only for the other ends:
                        // timeout, swipe, or being replaced by another snackbar.
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {

                            getViewModelInstance()
                                .commitPendingChange(PagedLiveData.PendingChange.DELETE);
                        }
                    }
                });

            ViewLayoutUtils.tintSnackbarText(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();
        } else if ("remove_from_account".equals(dialogFragment.getTag()) && buttonType == DialogInterface.BUTTON_POSITIVE) {

            List<OoiSnippet> selectedItems = getAdapter().getSelectedItems();
            if (selectedItems == null) {
                return;
            }
            List<OoiSnippet> contentItems = getAdapter().getContentItems();

            List<String> ids = new ArrayList<>();
            List<String> offlineIds = new ArrayList<>();

            // Offline maps and account items are split so each group goes to its own view-model
            // call; a mixed selection triggers both calls.
            for (OoiSnippet selectedItem : selectedItems) {

                if (selectedItem.getType() == OoiType.OTHER && OoiExtensionsKt.isOtherOfType(selectedItem, OtherSnippetData.Type.OFFLINE_MAP)) {
                    offlineIds.add(selectedItem.getId());
                } else {
                    ids.add(selectedItem.getId());
                }
            }

            if (!offlineIds.isEmpty()) {
                getViewModelInstance().deleteOfflineMaps(offlineIds);
            }
            if (!ids.isEmpty()) {
                getViewModelInstance().deleteFromAccount(ids);
            }

            // Removes the selection from the adapter's content list and publishes the rest; unlike
            // the delete path, no undo snackbar is offered.
            contentItems.removeAll(selectedItems);
            getAdapter().clearSelection();
            getViewModelInstance().updateItems(contentItems);
        }
    }

    /**
     * One carousel step. Example with 5 items: if position 2 is first visible, it smooth-scrolls
     * to 3; if 3 is first visible, 4 is not below 4 (the count minus one), so it jumps back to 0.
     * Each call arms the next step again.
     */
    public final void scrollToNextItem() {

        final RecyclerView recyclerView = getRecyclerViewInstance();
        final SnippetAdapter adapter = getAdapter();

        if (recyclerView == null || adapter == null) {
            return;
        }
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // Grid layouts pass this check because GridLayoutManager extends LinearLayoutManager.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }

        int position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        int nextItemPosition = position + 1;

        if (nextItemPosition == RecyclerView.NO_POSITION) {
            return;
        }
        if (nextItemPosition >= adapter.getItemCount() - 1) {
            recyclerView.scrollToPosition(0);
        } else {
            recyclerView.smoothScrollToPosition(nextItemPosition);
        }
        // Arms the next step, so while the carousel is on, steps repeat every 5 seconds.
        setCarouselAutoScroll(true);
    }

    public void clearSelection() {
        getAdapter().clearSelection();
    }

    public boolean isSnippetSelected(OoiSnippet snippet) {
        // Returns false before the adapter exists instead of failing.
        return getAdapter() != null && getAdapter().isSelected(snippet);
    }

    public void toggleSnippetSelection(OoiSnippet snippet) {
        // Flips the current selection state of one snippet; does nothing when there is no adapter
        // yet.
        if (getAdapter() != null) getAdapter().setSelected(snippet, !getAdapter().isSelected(snippet));
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager(Context context) {
        /*
         * GRID SPANS
         */
        if (mode == 4 || mode == 16) {

            if (orientation == RecyclerView.VERTICAL) {

                final int columns;
                final ViewGroup.LayoutParams itemLayoutParams;
                int itemHorizontalMargins;
                int[] snippetMargins = SnippetUtils.getSnippetMargins(context, mode);
                itemHorizontalMargins = snippetMargins[0] + snippetMargins[2];
                // The available width is the screen width minus the snippet's start and end
                // margins from SnippetUtils.
                float listWidth = getResources().getDisplayMetrics().widthPixels - itemHorizontalMargins;

                itemLayoutParams = SnippetUtils.createSnippetLayoutParams(context, mode);
                float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, Float.NaN);
                // Mode 16 drops to one column when the system font scale is above 1. A missing
                // setting reads as NaN, which fails the comparison and goes to the width formula.
                if (mode == 16 && fontScale > 1) {
                    columns = 1;
                } else {
                    // Example: a 1080 px screen with margins 16 + 16 gives a list width of 1048;
                    // with items 320 wide, 1048 / (320 + 32) = 2.97, which floors to 2 columns.
                    columns = (int) Math.floor(listWidth / (itemLayoutParams.width + itemHorizontalMargins));
                }

                GridLayoutManager layoutManager = new GridLayoutManager(context, columns);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                    @Override
                    public int getSpanSize(int position) {

                        // Rows with a negative view type, such as section headers, span every
                        // column; content items take a single cell.
                        return getAdapter().getItemViewType(position) < 0 ? columns : 1;
                    }
                });

                return layoutManager;
            }
        }

        return super.createLayoutManager(context);
    }

    @Override
    public SnippetAdapter createAdapter() {

        // Explicit item padding wins; otherwise SnippetUtils gives the padding for the current
        // mode.
        int[] padding = itemPadding != null ? itemPadding : SnippetUtils.getSnippetPadding(requireContext(), mode);
        SnippetAdapter adapter = new SnippetAdapter(this, mode, itemBackgroundColor, showSnippetCopyrights, showSnippetTitles, padding, actionMenus, showAudioGuide);

        Bundle arguments = this.getArguments();
        int maxVisibleItems = -1;
        if (arguments != null) {
            // Read from the arguments, not from a field, so only the value given at creation
            // applies.
            maxVisibleItems = getArguments().getInt("max_visible_items", -1);
        }
        // The default of -1 leaves the adapter without a cap.
        if (maxVisibleItems >= 0) {
            adapter.setMaxItems(maxVisibleItems);
        }

        return adapter;
    }

    @Override
    public void onBasketBookmarked(BasketBookmarkDialog dialog, BasketSnippet snippet, Set<String> addedKeywords) {
        // Replaces any snackbar still showing, so two messages never stack.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        if (getView() == null) {
            return;
        }

        final String message = ResourceTextBuilder.createWithResource(requireContext(), R.string.hint_added_to)
            .withValue(snippet.getTitle())
            .getText();

        // The snackbar's action opens the basket the items were just added to.
        snackbar = Snackbar.make(getView(), message, BaseTransientBottomBar.LENGTH_LONG)
            .setAction(R.string.list_view, view -> onBasketSnackbarClick(snippet, view));
        ViewLayoutUtils.tintSnackbarText(snackbar, R.color.oa_white, R.color.oa_white);
        snackbar.show();
    }

    /**
     * Getter for the mode type.
     *
     * @return The current mode type.
     */
    public int getMode() {

        // Holds the value already passed through SnippetUtils.normalizeSnippetMode in onCreate.
        return mode;
    }

    /**
     * Check whether the action mode is active.
     */
    public boolean isSelectionMode() {
        // False before the adapter exists.
        return getAdapter() != null && getAdapter().isActionModeActive();
    }

    /**
     * Undo for the restore snackbar; reverts the view model's pending change, which the dismiss
     * callback then does not commit.
     */
    public final void onRestoreUndoClick(View view) {
        getViewModelInstance().undoPendingChange();
    }

    /**
     * Undo for the in-list delete snackbar; works the same way as the restore undo.
     */
    public final void onDeleteUndoClick(View view) {
        getViewModelInstance().undoPendingChange();
    }

    /**
     * Receives the outcome of UserAccessGate.whenUserPresent. When confirmed, opens the basket
     * bookmark dialog for the items' ids, tagged with OoiAction.BOOKMARK's name; otherwise opens
     * the login screen.
     */
    public final Unit onBookmarkConfirmed(List<OoiSnippet> items, Boolean confirmed) {
        if (confirmed) {
            showDialog(BasketBookmarkDialog.newInstanceFromList(CollectionUtils.asIdList(items)), OoiAction.BOOKMARK.name());
        } else {
            Navigator.showLogin(this);
        }
        return null;
    }

    /**
     * Snackbar action from onBasketBookmarked; the view argument is not used.
     */
    public final void onBasketSnackbarClick(BasketSnippet basket, View view) {
        Navigator.openBasket(this, basket, null);
    }

    @Override
    public void onActionModeEnd(ActionMode actionModeHandle) {
        if (actionModeListener != null) {
            actionModeListener.onActionModeFinished(actionModeHandle);
        }
    }

    /**
     * Undo for the delete-from-device snackbar.
     */
    public final void onDeleteFromDeviceUndoClick(View view) {
        getViewModelInstance().undoPendingChange();
    }

    /**
     * Passed to the adapter as the footer click handler when the footer action is enabled.
     */
    public final void onFooterClick(View view) {
        if (footerActionListener != null) {
            footerActionListener.onFooterClicked(this);
        }
    }

    @Override
    public void onActionModeStart(ActionMode actionModeHandle) {

        // Closes any undo snackbar when a new selection starts, which commits its pending change
        // through the dismiss callback unless Undo was tapped.
        if (snackbar != null) {
            snackbar.dismiss();
        }

        if (actionModeListener != null) {
            actionModeListener.onActionModeStarted(actionModeHandle);
        }
    }

    /**
     * Called from the window's ViewTreeObserver on every scroll, so checkmarks follow newly
     * visible rows.
     */
    public final void onScrollChanged() {

        refreshCheckmarks();
    }

    /**
     * Connected to the SwipeRefreshLayout that setOrientation creates for vertical lists.
     */
    public final void onRefreshRequested() {
        getViewModelInstance().refresh();
    }

    @Override
    public PagerListViewModel<OoiSnippet> createViewModel() {

        // Scoped to this fragment through ViewModelProvider, so the same instance survives
        // configuration changes; it is also kept in snippetListViewModel.
        snippetListViewModel = new ViewModelProvider(this).get(OoiSnippetListViewModel.class);
        return snippetListViewModel;
    }

    /**
     * Enables auto-scroll depending on parameter.
     *
     * @param toggle the auto-scroll toggle
     */
    public void setCarouselAutoScroll(boolean toggle) {

        // Clears every pending step first, so at most one scroll is ever queued. With snapping
        // off, the call only cancels and leaves carouselItemSnappingEnabled unchanged.
        handler.removeCallbacksAndMessages(null);

        if (!itemSnappingEnabled) {
            return;
        }

        carouselItemSnappingEnabled = toggle;

        if (toggle) {
            // After a 5000 ms delay scrollToNextItem runs, and it calls this method again, which
            // keeps the rotation going.
            handler.postDelayed(this::scrollToNextItem, 5000);
        }
    }

    /**
     * Sets a list of ooi records.
     *
     * @param ooiList the ooi list
     */
    public void setItems2(List<OoiSnippet> ooiList) {

        RecyclerView recyclerView = getRecyclerViewInstance();
        // canScrollVertically(-1) is true when the list is not at the top. Only a list that was at
        // the top is pinned back to position 0 after the update.
        boolean recyclerViewWasScrolled = recyclerView.canScrollVertically(-1);

        SnippetAdapter listAdapter = getAdapter();

        if (listAdapter != null) {
            listAdapter.setItems(ooiList);

            // An empty or null list skips the scroll, because position 0 would not exist.
            if (!recyclerViewWasScrolled && ooiList != null && ooiList.size() > 0) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onSnippetAction(OoiSnippet ooiSnippet, BasketAction action) {
        // All basket actions are handled by SnippetActionHandler, using this fragment's view model
        // and the fragment itself.
        SnippetActionHandler.performSnippetAction(getViewModelInstance(), this, ooiSnippet, action);
    }

    /**
     * Sets the items of the adapter from a sectioned source.
     *
     * @param dataSource
     */
    public void setItemsFromSource(PagingRecyclerViewAdapter.SectionTitleProvider<OoiSnippet> dataSource) {

        RecyclerView recyclerView = getRecyclerViewInstance();
        boolean recyclerViewWasScrolled = recyclerView.canScrollVertically(-1);

        SnippetAdapter listAdapter = getAdapter();

        if (listAdapter != null) {
            // Sets the section provider, then sets the same content items again so the adapter
            // rebuilds its rows with section headers.
            listAdapter.sectionTitleProvider = dataSource;
            listAdapter.setItems(listAdapter.getContentItems());

            // -4 is the view type of a section header
            if (!recyclerViewWasScrolled && listAdapter.getItemViewType(0) == -4) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Enables the snippet list item to snap in center.
     * The default is false, which means that the list items are not snapping in center.
     *
     * @param enabled the boolean value to enable or disable snapping
     */
    public void setItemSnapping(boolean enabled) {

        itemSnappingEnabled = enabled;

        // The listener is removed before it is added so that repeated calls leave exactly one
        // registration.
        if (enabled) {
            snapHelper.attachToRecyclerView(getRecyclerViewInstance());
            getRecyclerViewInstance().removeOnScrollListener(scrollListener);
            getRecyclerViewInstance().addOnScrollListener(scrollListener);
            setHighlightActive(true);
        } else {
            // attachToRecyclerView(null) detaches the snap helper, and the scroll listener and
            // highlight are switched off with it.
            snapHelper.attachToRecyclerView(null);
            getRecyclerViewInstance().removeOnScrollListener(scrollListener);
            setHighlightActive(false);
        }
    }

    /**
     * Set the orientation of the snippet list item.
     *
     * @param orientation the constant from RecyclerView.HORIZONTAL|VERTICAL
     */
    public final void setOrientation(int orientation) {

        // HORIZONTAL MODE
        if (orientation == RecyclerView.HORIZONTAL) {
            // Switching to horizontal sets the layout manager's orientation, changes the list
            // height to wrap content and moves the list out of any SwipeRefreshLayout, because
            // pull-to-refresh is set up only for vertical lists.
            this.orientation = orientation;

            RecyclerView.LayoutManager layoutManager = getRecyclerViewInstance().getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.HORIZONTAL);
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) layoutManager).setOrientation(RecyclerView.HORIZONTAL);
            }

            RecyclerView recyclerView = getRecyclerViewInstance();
            ViewGroup.LayoutParams recyclerViewLayoutParams = recyclerView.getLayoutParams();
            recyclerViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            recyclerView.setLayoutParams(recyclerViewLayoutParams);

            if (recyclerView.getParent() instanceof SwipeRefreshLayout) {

                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) recyclerView.getParent();

                swipeRefreshLayout.removeView(recyclerView);
                getEmptyContainer().removeView(swipeRefreshLayout);
                // The list goes back into the empty container at index 0, the slot the refresh
                // layout held, with the same layout params.
                getEmptyContainer().addView(recyclerView, 0, recyclerViewLayoutParams);
            }

            // VERTICAL MODE
        } else if (orientation == RecyclerView.VERTICAL) {
            // Vertical lists fill their parent and may be wrapped for pull-to-refresh.
            this.orientation = orientation;

            RecyclerView.LayoutManager layoutManager = getRecyclerViewInstance().getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
            }

            RecyclerView recyclerView = getRecyclerViewInstance();
            ViewGroup.LayoutParams recyclerViewLayoutParams = recyclerView.getLayoutParams();
            recyclerViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            recyclerView.setLayoutParams(recyclerViewLayoutParams);

            // Wrapping happens only when swipeToRefresh is on and the view model reports that this
            // source can refresh, given the fragment's arguments.
            if (swipeToRefresh && getViewModelInstance().canRefresh(getArguments())) {

                SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(requireContext());
                // setDistanceToTriggerSync takes pixels, so the pull needed to start a refresh is
                // 600 px on any screen density.
                swipeRefreshLayout.setDistanceToTriggerSync(600);
                swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);

                getEmptyContainer().removeView(recyclerView);
                swipeRefreshLayout.addView(recyclerView, recyclerViewLayoutParams);
                getEmptyContainer().addView(swipeRefreshLayout, 0, recyclerViewLayoutParams);
            }
        }
    }

    public final void refreshCheckmarks() {
        // Passes the list, adapter and the shared checkmarkSnippetIds set to TeaserTrackingHelper
        // to work out the visible teasers.
        TeaserTrackingHelper.trackVisibleTeasers(getRecyclerViewInstance(), getAdapter(), checkmarkSnippetIds);
    }

    @Override
    public boolean canClickSnippet(OoiSnippet snippet) {
        // Both switches must allow the click. Example: itemsClickable true and no policy means
        // every snippet is clickable; with a policy, its allowClick answer decides for each
        // snippet.
        return itemsClickable && (itemClickPolicy == null || itemClickPolicy.allowClick(this, snippet));
    }

    /**
     * The state is stored per orientation, so each orientation restores its own scroll position in
     * restoreScrollPosition.
     */
    public final void saveLayoutState() {

        if (getRecyclerViewInstance() != null && getRecyclerViewInstance().getLayoutManager() != null) {
            final Parcelable state = getRecyclerViewInstance().getLayoutManager().onSaveInstanceState();

            if (orientation == LinearLayoutManager.HORIZONTAL) {
                horizontalLayoutState = state;
            } else {
                verticalLayoutState = state;
            }
        }
    }

    /**
     * Whether the given snippet may be long clicked in the snippet list.
     *
     * @param snippet the snippet to check
     */
    @Override
    public boolean canLongClickSnippet(OoiSnippet snippet) {
        // Same rule as canClickSnippet, using itemsLongClickable and the policy's allowLongClick.
        return itemsLongClickable && (itemClickPolicy == null || itemClickPolicy.allowLongClick(this, snippet));
    }

    @Override
    public void onDataLoaded(PagedResult<OoiSnippet> result) {

        // Stops the pull-to-refresh spinner once data arrives, when the list is wrapped in a
        // refresh layout.
        if (getRecyclerViewInstance() != null && getRecyclerViewInstance().getParent() instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) getRecyclerViewInstance().getParent()).setRefreshing(false);
        }

        // With autoHideIfEmpty, the whole fragment view becomes GONE for an empty result and
        // VISIBLE again once items arrive.
        if (getView() != null && autoHideIfEmpty) {
            if (result.getAllElements().isEmpty()) {
                getView().setVisibility(View.GONE);
            } else {
                getView().setVisibility(View.VISIBLE);
            }
        }

        if (dataLoadedListener != null) {
            dataLoadedListener.onDataLoaded(this, result);
        }

        refreshCheckmarks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both objects are created here, before onCreateView needs them in setItemSnapping and
        // setCarouselAutoScroll.
        handler = new Handler(Looper.getMainLooper());
        snapHelper = new PagerSnapHelper();

        // Defaults are set first, then overwritten from the saved state or the arguments below.
        orientation = RecyclerView.VERTICAL;
        nestedScrollingEnabled = true;
        itemsClickable = true;
        itemsLongClickable = true;
        showSnippetTitles = true;
        showSnippetCopyrights = true;
        showAudioGuide = false;
        backgroundColor = 0;
        itemBackgroundColor = 0;
        // Ads, footer and pager indicator are always read from the arguments, even on restore,
        // because onSaveInstanceState does not store them.
        adsEnabled = getArguments() == null || getArguments().getBoolean("enable_ads", true);
        footerActionEnabled = getArguments() != null && getArguments().getBoolean("enable_footer_action", false);
        recyclerViewClipToPadding = false;
        showPagerIndicator = getArguments() != null && getArguments().getBoolean("show_pager_indicator");

        int mode = 2;

        // Restore the saved state or read the arguments
        if (savedInstanceState != null) {

            autoHideIfEmpty = savedInstanceState.getBoolean("auto_hide_if_empty", false);
            orientation = savedInstanceState.getInt("orientation", RecyclerView.VERTICAL);
            mode = savedInstanceState.getInt("mode", 2);
            backgroundColor = savedInstanceState.getInt("background_color", 0);
            itemBackgroundColor = savedInstanceState.getInt("item_background_color", 0);
            itemSnappingEnabled = savedInstanceState.getBoolean("item_snapping_enabled", false);
            carouselItemSnappingEnabled = savedInstanceState.getBoolean("carousel_item_snapping_enabled", false);
            nestedScrollingEnabled = savedInstanceState.getBoolean("nested_scrolling_enabled", true);
            itemsClickable = savedInstanceState.getBoolean("items_clickable", true);
            itemsLongClickable = savedInstanceState.getBoolean("items_long_clickable", true);
            swipeToRefresh = savedInstanceState.getBoolean("swipe_to_refresh", true);
            horizontalLayoutState = savedInstanceState.getParcelable("state_recycler_view_horizontal");
            verticalLayoutState = savedInstanceState.getParcelable("state_recycler_view_vertical");
            itemPadding = savedInstanceState.getIntArray("item_padding");
            recyclerViewPadding = savedInstanceState.getIntArray("recyclerview_padding");
            recyclerViewClipToPadding = savedInstanceState.getBoolean("recyclerview_clip_to_padding", false);
            dividerConfiguration = savedInstanceState.getParcelable("divider_configuration");
            actionMenus = savedInstanceState.getIntArray("action_menus");
            showSnippetCopyrights = savedInstanceState.getBoolean("show_snippet_copyrights");
            showSnippetTitles = savedInstanceState.getBoolean("show_snippet_titles");
            showAudioGuide = savedInstanceState.getBoolean("show_audio_guide");
            snippetIdsWithCheckmark = savedInstanceState.getStringArray("snippet_ids_with_checkmark_overlay");

        } else {

            // On a fresh start there is no scroll position to restore.
            horizontalLayoutState = null;
            verticalLayoutState = null;

            if (getArguments() != null) {

                autoHideIfEmpty = getArguments().getBoolean("auto_hide_if_empty", false);
                orientation = getArguments().getInt("orientation", RecyclerView.VERTICAL);
                mode = getArguments().getInt("mode", 2);
                backgroundColor = getArguments().getInt("background_color", 0);
                itemBackgroundColor = getArguments().getInt("item_background_color", 0);
                itemSnappingEnabled = getArguments().getBoolean("item_snapping_enabled", false);
                carouselItemSnappingEnabled = getArguments().getBoolean("carousel_item_snapping_enabled", false);
                nestedScrollingEnabled = getArguments().getBoolean("nested_scrolling_enabled", true);
                itemsClickable = getArguments().getBoolean("items_clickable", true);
                itemsLongClickable = getArguments().getBoolean("items_long_clickable", true);
                swipeToRefresh = getArguments().getBoolean("swipe_to_refresh", true);
                itemPadding = getArguments().getIntArray("item_padding");
                recyclerViewPadding = getArguments().getIntArray("recyclerview_padding");
                recyclerViewClipToPadding = getArguments().getBoolean("recyclerview_clip_to_padding", false);
                dividerConfiguration = getArguments().getParcelable("divider_configuration");
                actionMenus = getArguments().getIntArray("action_menus");
                showSnippetCopyrights = getArguments().getBoolean("show_snippet_copyrights", true);
                showSnippetTitles = getArguments().getBoolean("show_snippet_titles", true);
                showAudioGuide = getArguments().getBoolean("show_audio_guide", false);
                snippetIdsWithCheckmark = getArguments().getStringArray("snippet_ids_with_checkmark_overlay");
            }
        }

        // Normalized once, whichever source the value came from, so every later mode check sees a
        // normalized value.
        this.mode = SnippetUtils.normalizeSnippetMode(mode);

        // Every download event, whether cancel, progress, success or failure, hands the state to
        // the adapter. The listener receives broadcasts only between onResume and onPause.
        offlineMapListener = new DownloadStateListener() {

            @Override
            public void onDownloadCancel(DownloadState downloadState) {
                getAdapter().setDownloadState(downloadState);
            }

            @Override
            public void onDownloadProgress(DownloadState downloadState) {
                getAdapter().setDownloadState(downloadState);
            }

            @Override
            public void onDownloadSuccess(DownloadState downloadState) {
                getAdapter().setDownloadState(downloadState);
            }

            @Override
            public void onDownloadFailed(DownloadState downloadState) {
                getAdapter().setDownloadState(downloadState);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class creates the RecyclerView and the adapter, so the adapter setup below runs
        // after it.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        getAdapter().setClickEnabled(itemsClickable);
        getAdapter().setLongClickEnabled(itemsLongClickable);
        getAdapter().setSnippetFilter(this);
        getAdapter().setSnippetClickListener(this);
        getAdapter().setSelectionListener(this);
        getAdapter().setActionModeListener(this);

        // The ad interval of 6 and the section interval of 21 apply only when shouldShowAd is
        // true, that is with ads enabled and a vertical list.
        if (shouldShowAd()) {

            getAdapter().setAdInterval(6);
            getAdapter().setSectionInterval(21);
        }

        if (footerActionEnabled) {
            getAdapter().setFooterAction(mode, this::onFooterClick);
        }

        getRecyclerViewInstance().setNestedScrollingEnabled(nestedScrollingEnabled);

        // Explicit padding wins; otherwise the SnippetUtils margins for the mode are used, read as
        // start, top, end, bottom.
        int[] padding = recyclerViewPadding != null ? recyclerViewPadding : SnippetUtils.getSnippetMargins(requireContext(), mode);

        getRecyclerViewInstance().setPaddingRelative(
            padding[0], padding[1], padding[2], padding[3]);
        getRecyclerViewInstance().setClipToPadding(recyclerViewClipToPadding);

        // 0 means no color; any other value is a resource id that is resolved here.
        if (backgroundColor != 0) {
            getRecyclerViewInstance().setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColor));
        }

        // Modes 7, 8 and 12 always get page dots; other modes get them only when horizontal with
        // the pager indicator enabled.
        if (mode == 7 || mode == 8 || mode == 12
            || (showPagerIndicator && orientation == RecyclerView.HORIZONTAL)) {
            getRecyclerViewInstance().addItemDecoration(new PageIndicatorDecoration(getContext(), R.color.customer_colors__group_b, R.color.oa_gray_divider));
        }

        if (mode == 2) {
            // Mode 2 shows checkmarks when ids were given, and the gray teaser badge otherwise.
            if (snippetIdsWithCheckmark != null && snippetIdsWithCheckmark.length > 0) {
                getRecyclerViewInstance().addItemDecoration(new SnippetCheckmarkDecoration(requireContext(), snippetIdsWithCheckmark));
            } else {
                getRecyclerViewInstance().addItemDecoration(new TeaserBadgeDecoration(requireContext(), R.color.oa_gray_4b, DimensionUtils.dpToPixelSize(requireContext(), 8.0f)));
            }
        } else if (mode == 4) {

            getRecyclerViewInstance().addItemDecoration(new TeaserBadgeDecoration(requireContext(), R.color.oa_white, DimensionUtils.dpToPixelSize(requireContext(), 8.0f)));

            // On Android 10 and later in a dark theme with no set background, mode 4 turns off
            // force-dark for the list and uses a fixed dark gray background instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ViewLayoutUtils.isDarkTheme(requireContext()) && backgroundColor == 0) {
                getRecyclerViewInstance().setForceDarkAllowed(false);
                getRecyclerViewInstance().setBackgroundResource(R.color.oa_gray_27);
            }
        }

        if (dividerConfiguration != null) {

            getRecyclerViewInstance().addItemDecoration(new DividerDecoration(requireContext(), dividerConfiguration));
        }

        // Orientation comes first because it may move the list into a SwipeRefreshLayout. Snapping
        // then attaches the scroll listener, and the carousel timer starts only if snapping is on.
        setOrientation(orientation);
        setItemSnapping(itemSnappingEnabled);
        setCarouselAutoScroll(carouselItemSnappingEnabled);

        // Every scroll updates the checkmarks for newly visible items. The listener sits on the
        // window's observer, which outlives this view, so it leaves again with the list.
        final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = this::onScrollChanged;
        getRecyclerViewInstance().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {

        // Cancels pending carousel steps so scrollToNextItem does not run after the view is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Pairs with the registration in onResume, so download updates reach the adapter only
        // while the fragment is resumed.
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(offlineMapListener);
    }

    @Override
    public void onResume() {

        super.onResume();

        // DownloadStateListener.createFilter decides which local broadcasts reach the listener.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(offlineMapListener, DownloadStateListener.createFilter());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Uses the same keys that onCreate reads, so a recreated fragment keeps its runtime state.
        outState.putInt("orientation", orientation);
        outState.putInt("mode", mode);
        outState.putInt("background_color", backgroundColor);
        outState.putInt("item_background_color", itemBackgroundColor);
        outState.putBoolean("item_snapping_enabled", itemSnappingEnabled);
        outState.putBoolean("carousel_item_snapping_enabled", carouselItemSnappingEnabled);
        outState.putBoolean("nested_scrolling_enabled", nestedScrollingEnabled);
        outState.putBoolean("items_clickable", itemsClickable);
        outState.putBoolean("items_long_clickable", itemsLongClickable);
        outState.putBoolean("swipe_to_refresh", swipeToRefresh);
        outState.putBoolean("show_snippet_copyrights", showSnippetCopyrights);
        outState.putBoolean("show_snippet_titles", showSnippetTitles);
        outState.putBoolean("show_audio_guide", showAudioGuide);

        // Captures the current scroll position into the field for the current orientation before
        // writing both states.
        this.saveLayoutState();

        if (horizontalLayoutState != null) {
            outState.putParcelable("state_recycler_view_horizontal", horizontalLayoutState);
        }

        if (verticalLayoutState != null) {
            outState.putParcelable("state_recycler_view_vertical", verticalLayoutState);
        }

        if (itemPadding != null) {
            outState.putIntArray("item_padding", itemPadding);
        }

        if (recyclerViewPadding != null) {
            outState.putIntArray("recyclerview_padding", recyclerViewPadding);
        }

        outState.putBoolean("recyclerview_clip_to_padding", recyclerViewClipToPadding);

        if (dividerConfiguration != null) {
            outState.putParcelable("divider_configuration", dividerConfiguration);
        }

        if (actionMenus != null) {
            outState.putIntArray("action_menus", actionMenus);
        }

        if (snippetIdsWithCheckmark != null) {
            outState.putStringArray("snippet_ids_with_checkmark_overlay", snippetIdsWithCheckmark);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void restoreScrollPosition() {
        // Restores only the state saved for the current orientation; a missing state leaves the
        // position unchanged.
        if (getRecyclerViewInstance() != null && getRecyclerViewInstance().getLayoutManager() != null) {
            if (orientation == LinearLayoutManager.HORIZONTAL && horizontalLayoutState != null) {
                getRecyclerViewInstance().getLayoutManager().onRestoreInstanceState(horizontalLayoutState);
            } else if (orientation == LinearLayoutManager.VERTICAL && verticalLayoutState != null) {
                getRecyclerViewInstance().getLayoutManager().onRestoreInstanceState(verticalLayoutState);
            }
        }
    }

    /**
     * This method is overridden to refresh possible checkmark decorations
     * after a new page has been received for list view.
     *
     * @param ooiList the ooi list
     */
    @Override
    public void setItems(List<OoiSnippet> ooiList) {

        // Refreshes checkmarks after each page so newly added rows are checked.
        super.setItems(ooiList);
        refreshCheckmarks();
    }

    @Override
    public boolean onActionItemSelected(ActionMode actionModeHandle, MenuItem menuItem) {

        // A listener that handles the item takes over completely; the fragment then does nothing
        // and returns false.
        if (actionModeListener != null && actionModeListener.onActionItemSelected(this, actionModeHandle, menuItem)) {
            return false;
        }

        // Restore removes the selected items from the list at once; the RESTORE change is
        // committed when the snackbar closes without Undo.
        if (menuItem.getItemId() == R.id.item_restore) {

            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }

            View view = getView();
            if (view == null) {
                return false;
            }

            List<OoiSnippet> selectedItems = getAdapter().getSelectedItems();
            List<OoiSnippet> contentItems = getAdapter().getContentItems();
            // Edits the list returned by getContentItems and passes it on to updateItems.
            contentItems.removeAll(selectedItems);
            getAdapter().clearSelection();
            getViewModelInstance().updateItems(contentItems);

            snackbar = Snackbar.make(view,
                ResourceTextBuilder.createWithQuantity(requireContext(), R.plurals.message_restored_entry_quantity, selectedItems.size()).getText(),
                BaseTransientBottomBar.LENGTH_LONG)
                .setAction(R.string.action_undo, this::onRestoreUndoClick)
                .addCallback(new Snackbar.Callback() {

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);

                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {

                            getViewModelInstance()
                                .commitPendingChange(PagedLiveData.PendingChange.RESTORE);
                        }
                    }
                });

            ViewLayoutUtils.tintSnackbarText(snackbar, R.color.oa_white, R.color.oa_white);
            snackbar.show();

            return true;
        } else if (menuItem.getItemId() == R.id.item_delete) {

            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }

            View view = getView();
            if (view == null) {
                return false;
            }

            List<OoiSnippet> selectedItems = getAdapter().getSelectedItems();

            // Iterates over a copy because items are removed from selectedItems inside the loop.
            // Buddy beacons whose buddy cannot be unfollowed stay out of the delete, but the
            // analytics event is logged for every selected item.
            for (OoiSnippet ooiSnippet : new ArrayList<>(selectedItems)) {
                if (OoiExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
                    PelvaNixSnippetData snippetData = (PelvaNixSnippetData) ((OtherSnippet) ooiSnippet).getData();
                    Buddy buddy = snippetData.getPelvaNix().getMessage().getBuddy();

                    if (buddy != null && !buddy.canUnfollowBuddyUser()) {
                        selectedItems.remove(ooiSnippet);
                    }
                }
                Analytics2.logAction("delete", ooiSnippet.getType());
            }

            List<OoiSnippet> contentItems = getAdapter().getContentItems();

            DataSource2 dataSource = null;
            if (getArguments() != null) {
                dataSource = getArguments().getParcelable("ooi_data_source");
            }

            // Example: an OFFLINE_MAPS source, or a REPOSITORY_QUERY source whose repository type
            // is OFFLINE, asks for confirmation first. Any other source, or no source at all,
            // removes the items right away with an undo snackbar.
            if (dataSource == null || (dataSource.getType() != DataSource2.DataSourceType.OFFLINE_MAPS
                && (dataSource.getType() != DataSource2.DataSourceType.REPOSITORY_QUERY
                || ((RepositoryQuerySource) dataSource).getQuery().getType() != Repository.Type.OFFLINE))) {

                contentItems.removeAll(selectedItems);
                getAdapter().clearSelection();
                getViewModelInstance().updateItems(contentItems);

                snackbar = Snackbar.make(view,
                    ResourceTextBuilder.createWithQuantity(requireContext(), R.plurals.message_removed_entry_quantity, selectedItems.size()).getText(),
                    BaseTransientBottomBar.LENGTH_LONG)
                    .setAction(R.string.action_undo, this::onDeleteUndoClick)
                    .addCallback(new Snackbar.Callback() {

                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            super.onDismissed(transientBottomBar, event);

                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {

                                getViewModelInstance()
                                    .commitPendingChange(PagedLiveData.PendingChange.DELETE);
                            }
                        }
                    });

                ViewLayoutUtils.tintSnackbarText(snackbar, R.color.oa_white, R.color.oa_white);
                snackbar.show();
            } else {
                // The "delete_from_device" tag sends the positive answer to the matching branch of
                // onButtonClick.
                showDialog(AlertDialogFragment.builder()
                        .message(getString(R.string.remove_confirm_downloadedcontent))
                        .positiveButton(getString(R.string.ok))
                        .negativeButton(getString(R.string.cancel))
                        .cancelable(true)
                        .cancelableOnTouchOutside(true)
                        .build(),
                    "delete_from_device");
            }

            return true;
        } else if (menuItem.getItemId() == R.id.item_remove_from_account) {

            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }

            if (getView() == null) {
                return false;
            }

            List<OoiSnippet> selectedItems = getAdapter().getSelectedItems();
            if (selectedItems == null) {
                return false;
            }

            // The "remove_from_account" tag sends the positive answer to onButtonClick, which
            // removes the items from the account.
            showDialog(AlertDialogFragment.builder()
                    .message(getString(R.string.delete_confirm_downloadedcontent))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel))
                    .cancelable(true)
                    .cancelableOnTouchOutside(true)
                    .build(),
                "remove_from_account");

            return true;
        } else if (menuItem.getItemId() == R.id.item_bookmark) {

            List<OoiSnippet> selectedItems = getAdapter().getSelectedItems();

            if (selectedItems == null) {
                return false;
            }

            // Despite its name, this list holds the snippets that may be bookmarked: every type
            // outside the excluded set below.
            List<OoiSnippet> disallowedTypesRemoved = new ArrayList<>();
            for (OoiSnippet snippet : selectedItems) {
                if (snippet.getType() != OoiType.ACCESSIBILITY_REPORT &&
                    snippet.getType() != OoiType.AVALANCHE_REPORT &&
                    snippet.getType() != OoiType.BASKET &&
                    snippet.getType() != OoiType.CHALLENGE &&
                    snippet.getType() != OoiType.CUSTOM_PAGE &&
                    snippet.getType() != OoiType.GUIDE &&
                    snippet.getType() != OoiType.OTHER &&
                    snippet.getType() != OoiType.IMAGE &&
                    snippet.getType() != OoiType.KNOWLEDGE_PAGE &&
                    snippet.getType() != OoiType.LANDING_PAGE &&
                    snippet.getType() != OoiType.ORGANIZATION &&
                    snippet.getType() != OoiType.REGION &&
                    snippet.getType() != OoiType.COMMENT &&
                    snippet.getType() != OoiType.USER) {

                    disallowedTypesRemoved.add(snippet);
                }
            }

            // Example: three selected items, one of them an IMAGE, leaves two; since 2 is less
            // than 3, a toast explains the skipped item and the other two are still bookmarked.
            if (disallowedTypesRemoved.size() < selectedItems.size()) {
                Context context = getContext();

                if (context != null) {

                    CharSequence alertMessage = context.getString(R.string.alert_add_selection_to_list_error);
                    Toast.makeText(getContext(), alertMessage, Toast.LENGTH_LONG).show();
                }
            }

            // The selection is cleared before the login check, so it is gone even if the user ends
            // up at the login screen.
            getAdapter().clearSelection();

            if (!disallowedTypesRemoved.isEmpty()) {
                // The gate reports whether a user is present; onBookmarkConfirmed then opens
                // either the bookmark dialog or the login screen.
                UserAccessGate.whenUserPresent(this, user -> onBookmarkConfirmed(disallowedTypesRemoved, user));
            }
        } else if (menuItem.getItemId() == R.id.item_download) {

            List<OoiSnippet> selectedItems = getAdapter().getSelectedItems();
            if (selectedItems == null) {
                return false;
            }

            // Only image snippets go to the download dialog; other selected types are left out
            // without a message.
            List<ImageSnippet> snippetList = new ArrayList<>();
            for (OoiSnippet snippet : selectedItems) {
                if (snippet.getType() == OoiType.IMAGE) {
                    snippetList.add((ImageSnippet) snippet);
                }
            }

            showDialog(ImageDownloadDialog.create(CollectionUtils.asIdList(snippetList)), ImageDownloadDialog.class.getName());
            getAdapter().clearSelection();

            return true;
        } else if (menuItem.getItemId() == R.id.item_pause_watching) {

            List<OoiSnippet> selectedItems = getAdapter().getSelectedItems();
            if (selectedItems == null) {
                return false;
            }

            // The selected items' ids are passed to PelvaNixLifecycle.pauseWatching.
            List<String> selectedItemIds = CollectionUtils.asIdList(selectedItems);

            new PelvaNixLifecycle(requireContext()).pauseWatching(selectedItemIds);
            getAdapter().clearSelection();

            return true;
        } else if (menuItem.getItemId() == R.id.item_start_watching) {

            List<OoiSnippet> selectedItems = getAdapter().getSelectedItems();
            if (selectedItems == null) {
                return false;
            }

            // Same as pause watching, but calls startWatching for the selected ids.
            List<String> selectedItemIds = CollectionUtils.asIdList(selectedItems);

            new PelvaNixLifecycle(requireContext()).startWatching(selectedItemIds);
            getAdapter().clearSelection();

            return true;
        } else if (menuItem.getItemId() == R.id.item_select_all) {

            // Selects every item and keeps action mode open.
            getAdapter().selectAll();
            return true;
        } else if (menuItem.getItemId() == R.id.item_rename) {

            List<OoiSnippet> selectedItems = getAdapter().getSelectedItems();
            // Rename works on one item only; selecting more than one leaves the menu item without
            // effect.
            if (selectedItems == null || selectedItems.size() > 1) {
                return false;
            }

            showDialog(renameMapDialog(requireContext()), "rename_map");

            return true;
        }

        return false;
    }

    /** The dialog asking an offline map's new name, from a list's rename item or the map's own page. */
    public static AlertDialogFragment renameMapDialog(Context context) {
        // withInput(true) adds the text field whose value onButtonClick reads through
        // getInputText. The caller chooses the tag; this fragment uses "rename_map".
        return AlertDialogFragment.builder()
                .message(context.getString(R.string.settings_title_offline_map))
                .positiveButton(context.getString(R.string.ok))
                .negativeButton(context.getString(R.string.cancel))
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .withInput(true)
                .build();
    }

    @Override
    public boolean shouldShowAd() {

        // Ads are shown only in vertical lists, and never when the "enable_ads" argument is false.
        return adsEnabled && orientation == RecyclerView.VERTICAL;
    }
}
