/*
 * Base map fragment that lays out app bars, a navigation control and the map's floating overlays
 * in two modes: single screen, where the start app bar sits over the map, and split screen
 * (two-pane), where a start pane sits beside the map and the end app bar sits over it.
 * onViewCreated restores the app bar scroll offsets and the selected tag, finds the views, asks
 * the subclass for a NavigationController and calls updateNavigation, which runs
 * layoutSingleScreen or layoutSplitScreen. The offset and layout listeners registered there store
 * the bar offsets and ask the insets provider to update, and createSpeedDialOptions reads those
 * offsets back to place its top inset below the visible bar. The nested tab, card and FAB
 * controllers all select through selectItemInternal, which writes selectedNavigationItemTag back
 * into the fragment and notifies the NavigationListener.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.zendelix.gozo.R;
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView;
import com.zendelix.showcase.framework.MapContainerFragment;
import com.zendelix.showcase.framework.ViewLayoutUtils;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.map.MapFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.menu.PaddingChange;
import app.evlanor.SpeedDialOptions;
import app.ui.fragments.SimpleLayoutChangeListener;

/**
 * Subclasses supply the navigation controller and the default tag; the layout, inset and state
 * handling below is shared by both screen modes.
 */
public abstract class AppBarMapFragment extends MapModuleFragment {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewCreated; saving the
     * offsets lets the layout methods keep a collapsed bar collapsed after recreation.
     */
    private static final String KEY_SELECTED_NAVIGATION_ITEM_TAG = "state_selected_navigation_item_tag";
    private static final String KEY_APP_BAR_START_OFFSET = "state_app_bar_start_offset";
    private static final String KEY_APP_BAR_END_OFFSET = "state_app_bar_end_offset";

    /**
     * Assigned in onViewCreated by findViewById, so each stays null when the inflated layout has
     * no view with that id; layoutSingleScreen and layoutSplitScreen check them before use.
     */
    public AppBarLayout appBarStart;
    public View splitScreenLayoutStart;
    public AppBarLayout appBarEnd;
    public View splitScreenLayoutEnd;

    /**
     * The controller is created anew by the subclass on every onViewCreated; the listener is
     * called from selectItemInternal after each successful selection.
     */
    public NavigationController navigationController;
    public NavigationListener navigationListener;

    /**
     * The currently selected navigation item tag.
     */
    public String selectedNavigationItemTag;

    /**
     * Stored as positive pixel amounts (the absolute value of the AppBarLayout vertical offset),
     * so 0 means fully expanded and the layout methods call setExpanded only when the value is 0.
     */
    public int appBarStartOffset;
    public int appBarEndOffset;

    /**
     * Starts from the superclass options and builds the top inset as the visible bar's height
     * minus its scrolled-away offset plus the top margin, then stacks each visible overlay
     * (feature status, spot heights, filter bar, elevation profile) below it, adding each height
     * to both inset and margin. Example: a scrollable bar measured at 200 with a stored offset of
     * 56 and a margin of 16 gives an inset of 144 + 16 = 160; a visible feature status 40 high
     * then raises the inset to 200 and the margin to 56.
     */
    @Override
    public SpeedDialOptions createSpeedDialOptions(PaddingChange paddingChange) {
        SpeedDialOptions options = super.createSpeedDialOptions(paddingChange);

        SpeedDialOptions.SpeedDialOptionsBuilder optionsBuilder = options.toBuilder();

        Context context = getContext();
        MapContainerFragment.MapController mapController = getMapController();

        // Without a context or map controller the superclass options are rebuilt without any of
        // the adjustments below.
        if (context == null || mapController == null) {
            return optionsBuilder.build();
        }

        // Only in split screen without a map selection does the start pane sit beside the map,
        // taking the golden-section width; layoutSplitScreen slides it off by the same width when
        // there is a selection, so the start inset is then 0.
        int contentInsetStart = 0;
        if (isSplitScreenEnabled() && !mapController.hasMapSelection()) {
            contentInsetStart = ViewLayoutUtils.getGoldenSectionWidth(context);
        }
        optionsBuilder.setInsetStart(contentInsetStart);

        OoiElevationProfileView ep = getElevationProfileView();
        final View recommendedFilterBar = getRecommendationsFilterBar();

        // The flag is exactly the negation of the split-screen, no-selection case used for the
        // start inset above.
        ViewLayoutUtils.applyHorizontalPadding(getActivity(), ep,
                mapController.hasMapSelection() || !isSplitScreenEnabled());

        // If in split screen mode, use app bar end, regardless of selection state.
        if (isSplitScreenEnabled() && appBarEnd != null) {
            // A stored offset, for example one restored from the bundle, is ignored when the bar
            // has no scroll range and so cannot be collapsed.
            int offset = appBarEnd.getTotalScrollRange() > 0 ? appBarEndOffset : 0;
            // Account for scrolling/offset if possible.
            int appBarHeight = appBarEnd.getMeasuredHeight() - offset;
            optionsBuilder.setInsetTop(appBarHeight + optionsBuilder.getMarginTop());
        } else if (appBarStart != null) {
            int offset = appBarStart.getTotalScrollRange() > 0 ? appBarStartOffset : 0;
            // Account for scrolling/offset if possible.
            int appBarHeight = appBarStart.getMeasuredHeight() - offset;
            optionsBuilder.setInsetTop(appBarHeight + optionsBuilder.getMarginTop());
        } else {
            // With no app bar at all the inset starts from the top margin alone.
            optionsBuilder.setInsetTop(optionsBuilder.getMarginTop());
        }

        final View featureStatusView = getFeatureStatusView();
        // Cancelling first stops an earlier animation from finishing on a stale target; with a map
        // selection the view returns to its own position, otherwise it moves to the builder's
        // remaining space.
        if (featureStatusView != null && featureStatusView.getVisibility() == View.VISIBLE) {
            featureStatusView.animate().cancel();

            // Evaluated after the earlier blocks have already grown the builder's inset and
            // margin, so the value each overlay gets depends on the order of these blocks.
            float translationY = getMapController().hasMapSelection()
                    ? 0
                    : optionsBuilder.getRemainingSpace(getActivity());
            featureStatusView.animate().translationY(translationY).start();

            int height = featureStatusView.getMeasuredHeight();

            optionsBuilder
                    .setInsetTop(optionsBuilder.getInsetTop() + height)
                    .setMarginTop(optionsBuilder.getMarginTop() + height);
        }

        // Same pattern as the feature status view, stacked after it.
        final View spotHeightsView = getSpotHeightView();
        if (spotHeightsView != null && spotHeightsView.getVisibility() == View.VISIBLE) {
            spotHeightsView.animate().cancel();

            float translationY = getMapController().hasMapSelection()
                    ? 0
                    : optionsBuilder.getRemainingSpace(getActivity());
            spotHeightsView.animate().translationY(translationY).start();

            int height = spotHeightsView.getMeasuredHeight();

            optionsBuilder
                    .setInsetTop(optionsBuilder.getInsetTop() + height)
                    .setMarginTop(optionsBuilder.getMarginTop() + height);
        }

        // Kept outside the branch because the elevation profile below uses it as its translation
        // under a map selection.
        int filterBarHeight;
        if (recommendedFilterBar != null && recommendedFilterBar.getVisibility() == View.VISIBLE) {
            filterBarHeight = recommendedFilterBar.getMeasuredHeight();
            recommendedFilterBar.animate().cancel();

            // With a selection the bar moves up by its own height, e.g. -48 for a 48 px bar, and
            // then contributes nothing to the insets.
            float translationY = getMapController().hasMapSelection()
                    ? -filterBarHeight
                    : optionsBuilder.getRemainingSpace(getActivity());
            recommendedFilterBar.animate().translationY(translationY).start();

            filterBarHeight = getMapController().hasMapSelection() ? 0 : filterBarHeight;

            optionsBuilder
                    .setInsetTop(optionsBuilder.getInsetTop() + filterBarHeight)
                    .setMarginTop(optionsBuilder.getMarginTop() + filterBarHeight);
        } else {
            filterBarHeight = 0;
        }

        if (ep != null && ep.getVisibility() == View.VISIBLE) {
            ep.animate().cancel();

            // Because the filter bar height is reset to 0 whenever there is a map selection, this
            // translation is 0 in that case.
            float translationY = getMapController().hasMapSelection() ? filterBarHeight : optionsBuilder.getRemainingSpace(getActivity());
            ep.animate().translationY(translationY).start();

            // Use the full drawer height while the profile drawer is expanded.
            int height = ep.isDrawerExpanded() ? ep.getDrawerHeight() + ep.getHandlerHeight() : ep.getHeaderHeight();

            // Example: a collapsed profile with a 64 px header adds 64 to both the inset and the
            // margin.
            optionsBuilder
                    .setInsetTop(optionsBuilder.getInsetTop() + height)
                    .setMarginTop(optionsBuilder.getMarginTop() + height);
        }

        // Disable labels when the elevation profile is shown.
        optionsBuilder.setLabelsEnabled(optionsBuilder.isLabelsEnabled() && !(ep != null && ep.getVisibility() == View.VISIBLE));

        return optionsBuilder.build();
    }

    /**
     * Both bar getters return null before onViewCreated or when the layout lacks that bar.
     */
    @Nullable
    public AppBarLayout getEndAppBar() {
        return appBarEnd;
    }

    @Nullable
    public AppBarLayout getStartAppBar() {
        return appBarStart;
    }

    /**
     * The branch that skips the superclass is exactly the isListShown case; updateNavigation calls
     * this after laying out a single screen.
     */
    @Override
    public void disableMapInteraction() {
        if (isSplitScreenEnabled() ||
                getNavigationController() == null ||
                getNavigationController().isSelectedTag("navigation_item_map")) {
            // In split screen mode, without a navigation controller or with the map item selected,
            // use the default behaviour.
            super.disableMapInteraction();
            return;
        }

        // Disable map interaction.
        setMapInteractionEnabled(false);
    }

    /**
     * Whether a navigation item other than the map is selected outside split screen, so the list
     * covers the map.
     */
    public boolean isListShown() {
        return !isSplitScreenEnabled() && navigationController != null
                && !navigationController.isSelectedTag("navigation_item_map");
    }

    public NavigationController getNavigationController() {
        return navigationController;
    }

    /**
     * Shared logic for both bars: ignore repeats, and request new insets on every change.
     */
    public final void onAppBarStartOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // A repeated callback with an unchanged offset returns here, so the insets provider is
        // only asked to update when the bar actually moves; the bar reports -56 for 56 px scrolled
        // away, which matches a stored 56.
        if (appBarStartOffset == Math.abs(verticalOffset)) {
            // Already up to date.
            return;
        }

        appBarStartOffset = Math.abs(verticalOffset);

        MapContainerFragment.InsetsProvider insetsProvider = getInsetsProvider();
        // Every offset change triggers an update, so the insets follow the bar while it expands
        // or collapses.
        if (insetsProvider != null) {
            insetsProvider.update();
        }
    }

    /**
     * Mirror of the start handler for the end bar, which layoutSplitScreen registers in split
     * screen.
     */
    public final void onAppBarEndOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (appBarEndOffset == Math.abs(verticalOffset)) {
            // Already up to date.
            return;
        }

        appBarEndOffset = Math.abs(verticalOffset);

        MapContainerFragment.InsetsProvider insetsProvider = getInsetsProvider();
        if (insetsProvider != null) {
            insetsProvider.update();
        }
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    @Override
    public void onMapEvent(MapFragment mapFragment, MapFragment.MapEvent mapEvent) {
        super.onMapEvent(mapFragment, mapEvent);

        // DOWNLOAD_SHOW and FULLSCREEN_ENABLED slide the bars out of view (the start pane left by
        // its width, a bar up by its height) and widen the end pane to the full parent; the
        // opposite events return translations to 0 and give the end pane the screen width minus
        // its margin again.
        switch (mapEvent) {
            case DOWNLOAD_SHOW:
            case FULLSCREEN_ENABLED:
                if (isSplitScreenEnabled()) {
                    splitScreenLayoutStart.animate().translationX(-splitScreenLayoutStart.getMeasuredWidth()).start();
                    appBarEnd.animate().translationY(-appBarEnd.getHeight()).start();
                    ViewLayoutUtils.setMatchParentWidth(splitScreenLayoutEnd, 1);
                } else {
                    if (appBarStart != null) {
                        appBarStart.animate().translationY(-appBarStart.getHeight()).start();
                    }
                }
                break;

            case FULLSCREEN_DISABLED:
            case DOWNLOAD_HIDE:
                if (isSplitScreenEnabled()) {
                    splitScreenLayoutStart.animate().translationX(0).start();
                    appBarEnd.animate().translationY(0).start();
                    ViewLayoutUtils.setWidthScreenMinusMargin(splitScreenLayoutEnd, Gravity.END);
                } else {
                    if (appBarStart != null) {
                        appBarStart.animate().translationY(0).start();
                    }
                }
                break;
        }
    }

    /**
     * Select the default navigation item.
     *
     * @see #getDefaultNavigationItemTag()
     */
    public void selectDefaultNavigationItem() {
        // Re-applies selectedNavigationItemTag, which onViewCreated fills with the default tag
        // only when no tag was held or saved, and updates insets afterwards.
        updateNavigation(true);
    }

    /**
     * Re-selects the stored tag without animation, enables the control, then lays out the current
     * mode; an unknown tag leaves the controller's selection unchanged because selectItemInternal
     * returns early.
     */
    public final void updateNavigation(boolean updateInsets) {
        // Update the navigation.

        if (navigationController != null) {
            // updateInsets is false when called from onViewCreated and true from
            // selectDefaultNavigationItem.
            navigationController.selectItemInternal(selectedNavigationItemTag, false, true, updateInsets);
            navigationController.setControlsEnabled(true);

            if (isSplitScreenEnabled()) {
                navigationController.hideView();

                // Layout...
                layoutSplitScreen();
            } else {
                layoutSingleScreen();

                // Runs after the layout so the map is left non-interactive while a list is
                // selected outside split screen.
                disableMapInteraction();
            }
        }
    }

    /**
     * Hides the end bar, restores the start bar's expanded state from the stored offset without
     * animation, hooks its offset and layout listeners, and gives both panes full width.
     */
    public void layoutSingleScreen() {
        if (appBarEnd != null) {
            appBarEnd.setVisibility(View.GONE);
        }

        if (appBarStart != null) {
            appBarStart.setExpanded(appBarStartOffset == 0, false);
            // The method reference forwards every offset change into appBarStartOffset and the
            // insets update.
            appBarStart.addOnOffsetChangedListener(this::onAppBarStartOffsetChanged);

            appBarStart.addOnLayoutChangeListener(new SimpleLayoutChangeListener() {
                @Override
                public void onLayoutChanged() {
                    // Hide the app bar while the map has a selection.
                    MapContainerFragment.MapController controller = getMapController();
                    MapContainerFragment.InsetsProvider insetsProvider = getInsetsProvider();

                    // On each layout pass a selection pushes the bar just above its own top edge;
                    // otherwise the insets are refreshed so they follow the bar's new size.
                    if (controller != null && controller.hasMapSelection()) {
                        appBarStart.setTranslationY(-appBarStart.getHeight());
                    } else if (insetsProvider != null) {
                        insetsProvider.update();
                    }
                }
            });
        }

        // The start pane's translation is reset because split-screen layout or a fullscreen event
        // may have slid it left.
        if (splitScreenLayoutStart != null && splitScreenLayoutEnd != null) {
            splitScreenLayoutStart.setTranslationX(0);
            ViewLayoutUtils.setMatchParentWidth(splitScreenLayoutStart, 1);
            ViewLayoutUtils.setMatchParentWidth(splitScreenLayoutEnd, 1);
        }
    }

    /**
     * Shows the end bar with the same expanded-state restore and listeners as the single-screen
     * start bar, then sizes both panes according to the map selection.
     */
    public void layoutSplitScreen() {
        if (appBarEnd != null) {
            appBarEnd.setVisibility(View.VISIBLE);
            appBarEnd.setExpanded(appBarEndOffset == 0, false);
            appBarEnd.addOnOffsetChangedListener(this::onAppBarEndOffsetChanged);

            appBarEnd.addOnLayoutChangeListener(new SimpleLayoutChangeListener() {
                @Override
                public void onLayoutChanged() {
                    // Hide the app bar while the map has a selection.
                    MapContainerFragment.MapController controller = getMapController();
                    MapContainerFragment.InsetsProvider insetsProvider = getInsetsProvider();

                    if (controller != null && controller.hasMapSelection()) {
                        appBarEnd.setTranslationY(-appBarEnd.getHeight());
                    } else if (insetsProvider != null) {
                        insetsProvider.update();
                    }
                }
            });
        }

        if (splitScreenLayoutStart != null && splitScreenLayoutEnd != null) {
            ViewLayoutUtils.setWidthToMargin(splitScreenLayoutStart, Gravity.START);

            MapContainerFragment.MapController mapController = getMapController();

            // With a selection the map gets the whole width: the end pane fills the parent and the
            // start pane slides left by the golden-section width, the same width
            // createSpeedDialOptions uses as its start inset.
            if (mapController.hasMapSelection()) {
                ViewLayoutUtils.setMatchParentWidth(splitScreenLayoutEnd, 1);
                splitScreenLayoutStart.setTranslationX(-ViewLayoutUtils.getGoldenSectionWidth(requireContext()));
            } else {
                ViewLayoutUtils.setWidthScreenMinusMargin(splitScreenLayoutEnd, Gravity.END);
                splitScreenLayoutStart.setTranslationX(0);
            }

            // The snippet container is sized the same way as the start pane, anchored at the
            // bottom centre.
            View snippetContainer = getSnippetContainer();
            if (snippetContainer != null) {
                ViewLayoutUtils.setWidthToMargin(snippetContainer, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    /**
     * @return Whether split screen mode is enabled, i.e. the activity uses a two pane layout.
     */
    public boolean isSplitScreenEnabled() {
        // False while the fragment has no activity, so callers then take the single-screen paths.
        FragmentActivity activity = getActivity();
        return activity != null && ViewLayoutUtils.isTwoPaneLayout(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The tag may still be null here and is saved as null; onViewCreated then falls back to
        // the default.
        outState.putString(KEY_SELECTED_NAVIGATION_ITEM_TAG, selectedNavigationItemTag);
        outState.putInt(KEY_APP_BAR_START_OFFSET, appBarStartOffset);
        outState.putInt(KEY_APP_BAR_END_OFFSET, appBarEndOffset);

        super.onSaveInstanceState(outState);
    }

    /**
     * Offsets and the tag are restored before the views are found, because updateNavigation at the
     * end lays out with them; the order of precedence for the tag is an existing field value, then
     * the bundle, then the default, with a map selection overriding all of them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore state.
        if (savedInstanceState != null) {
            appBarStartOffset = savedInstanceState.getInt(KEY_APP_BAR_START_OFFSET, 0);
            appBarEndOffset = savedInstanceState.getInt(KEY_APP_BAR_END_OFFSET, 0);
        }
        // A field value survives when only the view is recreated, for example coming back from the
        // back stack, and then wins over the bundle.
        if (selectedNavigationItemTag == null) {
            if (savedInstanceState != null) {
                // Bundle.getString with a default also returns the default when the saved value is
                // null.
                selectedNavigationItemTag = savedInstanceState.getString(KEY_SELECTED_NAVIGATION_ITEM_TAG, getDefaultNavigationItemTag());
            } else {
                // Use the default.
                selectedNavigationItemTag = getDefaultNavigationItemTag();
            }
        }
        if (getMapController().hasMapSelection() && !"navigation_item_map".equals(selectedNavigationItemTag)) {
            // A map selection always selects the map item.
            selectedNavigationItemTag = "navigation_item_map";
        }

        appBarStart = view.findViewById(R.id.app_bar_start);
        appBarEnd = view.findViewById(R.id.app_bar_end);

        // Force dark app bars.
        ViewLayoutUtils.setAppBarForceDark(appBarStart);
        ViewLayoutUtils.setAppBarForceDark(appBarEnd);

        splitScreenLayoutStart = view.findViewById(R.id.split_screen_layout_start);
        splitScreenLayoutEnd = view.findViewById(R.id.split_screen_layout_end);

        // updateNavigation needs both the views and the controller, so it runs last.
        navigationController = createNavigationController();
        updateNavigation(false);
    }


    /**
     * May return null; every use in this class checks the controller first.
     */
    public abstract NavigationController createNavigationController();

    /**
     * Should match the tag of one of the controller's items; otherwise selectItemInternal finds
     * nothing and no item becomes selected.
     */
    public abstract String getDefaultNavigationItemTag();

    /**
     * Immutable title, icon and tag; the tag identifies the item for selection, saved state and
     * tab lookup, and an icon id of 0 means no icon.
     */
    public static class NavigationItem {

        public final int titleResId;
        public final int iconResId;
        public final String tag;

        public NavigationItem(int titleResId, int iconResId, @NonNull String tag) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.tag = tag;
        }

        public static int getIconResId(NavigationItem navigationItem) {
            return navigationItem.iconResId;
        }

        public static String getTag(NavigationItem navigationItem) {
            return navigationItem.tag;
        }

        public static int getTitleResId(NavigationItem navigationItem) {
            return navigationItem.titleResId;
        }

    }

    /**
     * Inner class so that each selection writes the fragment's selectedNavigationItemTag and
     * reaches its insets provider and listener; subclasses only render the selection and wire
     * their control.
     */
    public abstract class NavigationController {

        public final List<NavigationItem> items;

        public NavigationItem selectedItem;
        public boolean active;

        public NavigationController(List<NavigationItem> items) {
            // Copied so later changes to the caller's list do not change the available items.
            this.items = new ArrayList<>(items);
        }

        public String getSelectedTag() {
            return selectedItem != null ? NavigationItem.getTag(selectedItem) : null;
        }

        @Nullable
        public NavigationItem getSelectedItem() {
            return selectedItem;
        }

        @Nullable
        public final NavigationItem findItem(String tag) {
            for (NavigationItem item : items) {
                if (NavigationItem.getTag(item).equals(tag)) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Hides the view before marking the controller active; active is read only through
         * isActive.
         */
        public void activate() {
            // Reset any state.
            hideView();

            active = true;
        }

        public boolean isSelectedTag(String tag) {
            // False before any item has been selected.
            return selectedItem != null && NavigationItem.getTag(selectedItem).equals(tag);
        }

        public boolean isActive() {
            return active;
        }

        /**
         * Shortcuts that show the item and update insets, differing only in whether the control is
         * refreshed.
         */
        public void selectItem(@NonNull String tag, boolean allowAnimation) {
            selectItem(tag, allowAnimation, true);
        }

        public void selectItem(@NonNull String tag, boolean allowAnimation, boolean showItem) {
            selectItemInternal(tag, allowAnimation, showItem, true);
        }

        /**
         * An unknown tag returns early with no state change and no notification; selecting the
         * already selected tag still notifies, with previousTag equal to the new tag. The
         * fragment's tag is updated before the insets update, so isListShown already reflects the
         * new item during it.
         */
        public void selectItemInternal(@NonNull String tag, boolean allowAnimation, boolean showItem, boolean updateInsets) {
            NavigationItem newItem = findItem(tag);
            if (newItem == null) {
                return;
            }

            String previousTag = selectedItem != null ? NavigationItem.getTag(selectedItem) : null;
            selectedItem = newItem;

            if (showItem) {
                // Update the control to reflect the selected item.
                showItem(newItem);
            }

            // Save the item selection's tag.
            selectedNavigationItemTag = NavigationItem.getTag(selectedItem);

            MapContainerFragment.InsetsProvider insetsProvider = getInsetsProvider();
            if (insetsProvider != null && updateInsets) {
                insetsProvider.update();
            }

            // Notify the listener.
            if (navigationListener != null) {
                navigationListener.onNavigationItemChanged(NavigationItem.getTag(selectedItem), previousTag, allowAnimation);
            }
        }

        /**
         * Updates the controls to reflect the specified navigation item.
         *
         * @param newItem the item
         */
        public abstract void showItem(@NonNull NavigationItem newItem);

        /**
         * Enables or disables any controls related to this navigation item controller.
         *
         * @param enabled true if enabled
         */
        public abstract void setControlsEnabled(boolean enabled);

        /**
         * Hide any related views.
         */
        public abstract void hideView();

    }

    /**
     * Adds one tab per item in list order, tagged with the item's tag, and turns user tab
     * selections into selectItem calls.
     */
    public class TabNavigationController extends NavigationController implements TabLayout.OnTabSelectedListener {

        public final TabLayout tabLayout;

        public TabNavigationController(@NonNull TabLayout tabLayout, List<NavigationItem> items) {
            super(items);
            this.tabLayout = tabLayout;

            for (NavigationItem item : items) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(NavigationItem.getTitleResId(item));

                // Add an icon if available.
                if (NavigationItem.getIconResId(item) != 0) {
                    tab.setIcon(NavigationItem.getIconResId(item));
                }

                tab.setTag(NavigationItem.getTag(item));

                tabLayout.addTab(tab);
            }
        }

        @Override
        public void showItem(@NonNull NavigationItem item) {
            if (tabLayout != null) {
                // Linear search by tag; when no tab matches, the tabs are left as they are.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (NavigationItem.getTag(item).equals(tab.getTag())) {
                        tab.select();
                        break;
                    }
                }
            }
        }

        @Override
        public void setControlsEnabled(boolean enabled) {
            tabLayout.setEnabled(enabled);

            if (enabled) {
                // Removing before adding keeps repeated enable calls from registering this
                // listener twice; disabling leaves it attached.
                tabLayout.removeOnTabSelectedListener(this);
                tabLayout.addOnTabSelectedListener(this);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void hideView() {
            // GONE, unlike the card's INVISIBLE, gives the tab strip's space back to the layout.
            tabLayout.setVisibility(View.GONE);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tabs without a string tag are ignored.
            String tag = (String) tab.getTag();

            if (tag != null) {
                // The tab is already selected, so don't select it again.
                selectItem(tag, true, false);
            }
        }

    }

    /**
     * Two-item toggle: the card always shows the item a click would switch to, not the one
     * currently selected.
     */
    public class CardNavigationController extends NavigationController {

        public final @NonNull NavigationItem firstItem;
        public final @NonNull NavigationItem secondItem;
        public final @NonNull CardTextView card;

        public CardNavigationController(@NonNull CardTextView card, @NonNull NavigationItem firstItem,
                @NonNull NavigationItem secondItem) {
            super(Arrays.asList(firstItem, secondItem));
            this.firstItem = firstItem;
            this.secondItem = secondItem;
            this.card = card;
        }

        @Override
        public void showItem(@NonNull NavigationItem item) {
            // Update card text & icon.
            if (item.equals(firstItem)) {
                // Show the second item (otherwise, show the first one, i.e.: toggle).
                card.setText(NavigationItem.getTitleResId(secondItem));
                card.setImageResource(NavigationItem.getIconResId(secondItem));
            } else {
                card.setText(NavigationItem.getTitleResId(firstItem));
                card.setImageResource(NavigationItem.getIconResId(firstItem));
            }
        }

        @Override
        public void setControlsEnabled(boolean enabled) {
            // Disabling only disables the card; its click listener stays attached.
            card.setEnabled(enabled);

            if (enabled) {
                card.setOnClickListener(this::onCardClicked);
            }
        }

        @Override
        public void hideView() {
            // INVISIBLE keeps the card's space in the layout.
            card.setVisibility(View.INVISIBLE);
        }

        public final void onCardClicked(View view) {
            // NavigationItem does not override equals, so these comparisons are by reference
            // against the two items given to the constructor; before any selection a click does
            // nothing.
            NavigationItem selectedItem = getSelectedItem();

            if (selectedItem != null) {
                if (selectedItem.equals(firstItem)) {
                    selectItem(NavigationItem.getTag(secondItem), true);
                } else {
                    selectItem(NavigationItem.getTag(firstItem), true);
                }
            }
        }

    }

    /**
     * Same toggle as the card controller, but only the icon shows the other item and hiding uses
     * GONE.
     */
    public class FabNavigationController extends NavigationController {

        public final @NonNull NavigationItem firstItem;
        public final @NonNull NavigationItem secondItem;

        public final @NonNull FloatingActionButton fab;

        public FabNavigationController(@NonNull FloatingActionButton fab, @NonNull NavigationItem firstItem,
                @NonNull NavigationItem secondItem) {
            super(Arrays.asList(firstItem, secondItem));
            this.firstItem = firstItem;
            this.secondItem = secondItem;
            this.fab = fab;
        }

        @Override
        public void showItem(@NonNull NavigationItem item) {
            // Update FAB icon.
            if (item.equals(firstItem)) {
                // Show the second item (otherwise, show the first one, i.e.: toggle).
                fab.setImageResource(NavigationItem.getIconResId(secondItem));
            } else {
                fab.setImageResource(NavigationItem.getIconResId(firstItem));
            }
        }

        @Override
        public void setControlsEnabled(boolean enabled) {
            fab.setEnabled(enabled);

            if (enabled) {
                fab.setOnClickListener(this::onFabClicked);
            }
        }

        @Override
        public void hideView() {
            fab.setVisibility(View.GONE);
        }

        private void onFabClicked(View view) {
            // Before any item is selected the click is ignored; otherwise the other of the two
            // items is selected with animation.
            NavigationItem selectedItem = getSelectedItem();

            if (selectedItem != null) {
                if (selectedItem.equals(firstItem)) {
                    selectItem(NavigationItem.getTag(secondItem), true);
                } else {
                    selectItem(NavigationItem.getTag(firstItem), true);
                }
            }
        }

    }

    /**
     * previousTag is null for the first selection a controller makes.
     */
    public interface NavigationListener {

        /**
         * Notifies the listener about a navigation item being selected.
         *
         * @param tag the tag of the new item
         * @param previousTag the tag of the previous item
         * @param allowAnimation whether animations are allowed
         */
        void onNavigationItemChanged(@NonNull String tag, @Nullable String previousTag,
                boolean allowAnimation);
    }
}
