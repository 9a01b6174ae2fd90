/*
 * Builds the map layer selection list and applies taps on it. updateItems turns a LocationFix and
 * its current MapConfig into one flat list of headers and entries: base maps, styles, activity
 * layers, style-specific weather layers and additional layers. It passes the entries already in
 * use to setItems as the selection. Taps come back through the selection callback into
 * applySelection. For a locked entry it calls the Listener; otherwise it writes the new base map,
 * style or overlay list to MapLayerPreferences. Either way it rebuilds the list from the stored
 * layerData and offlineOnly. updateItems must run before any tap, because applySelection reads
 * layerData.
 */
package app.maplayers;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.PayFeature;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.Analytics2;
import com.zendelix.showcase.OAApplication;

import app.adapters.ItemBinder;
import app.adapters.SelectableListAdapter;
import app.map2.LocationFix;
import app.map2.MapConfig;
import app.map2.MapLayerPreferences;
import app.shell.AppConfig;
import app.support.BillingViewModel;

import dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MapLayerAdapter extends SelectableListAdapter<MapListItem> {

    /**
     * Passed to every row view holder and used as the Glide scope in the constructor.
     */
    public final BaseDialogFragment fragment;

    public final GlideRequests glide;

    public final AppConfig settings;

    /**
     * Only handed on to the row view holders in createRenderer; the adapter itself never calls it.
     */
    public final BillingViewModel mapViewModel;

    /**
     * Offline-only flag from the last updateItems call, kept so a rebuild after a tap applies the
     * same filter.
     */
    public boolean offlineOnly;

    /**
     * Map data from the last updateItems call; applySelection reads its config and base maps and
     * rebuilds from it, so it is null until updateItems has run once.
     */
    public LocationFix layerData;

    /**
     * Callbacks through which applySelection hands taps on unusable entries, and the close request
     * after a change, to the host fragment.
     */
    public interface Listener {

        void onProUpgradeRequested(int feature);

        void onDismissRequested(boolean dismissBottomSheet);

        void onPayFeatureClicked(@Nullable PayFeature payFeature);

        void onHelpRequested(@Nullable String url);
    }

    /**
     * Glide requests and the app config are taken from the fragment once here, and the listener is
     * wrapped by createSelectionCallback so every tap goes through applySelection.
     */
    public MapLayerAdapter(BaseDialogFragment fragment, BillingViewModel mapViewModel, Listener selectionListener) {
        super(fragment.getContext());

        this.fragment = fragment;
        glide = OAGlide.with(fragment);
        this.mapViewModel = mapViewModel;
        settings = OAApplication.getAppConfig(fragment.getContext());

        setSelectionListener(createSelectionCallback(selectionListener));
    }

    @Override
    public int getItemViewType(final int position) {
        // The view type is the item type's id, which createRenderer, isSelectableType and
        // isMultiSelect turn back into an ItemType with fromId.
        return getItems().get(position).getType().getId();
    }

    @Nullable
    @Override
    public ItemBinder<MapListItem> createRenderer(Context context, ViewGroup parent, int viewType) {
        // Each item type gets its own binder; an id with no case here yields null.
        switch (MapListItem.ItemType.fromId(viewType)) {
            case HEADER:
                return HeaderItem.createViewHolder(context, glide, parent);
            case BASE_MAP:
                return BaseMapItem.createViewHolder(context, glide, parent, fragment, mapViewModel);
            case STYLE:
                return StyleLayerItem.create(context, glide, parent, fragment, mapViewModel);
            case ACTIVITY_LAYER:
                return ActivityLayerItem.createViewHolder(context, glide, parent, fragment, mapViewModel);
            case ADDITIONAL_LAYER:
                return AdditionalLayerItem.createViewHolder(context, glide, parent, fragment, mapViewModel);
            case WEATHER_LAYER:
                return WeatherLayerItem.create(context, glide, parent, fragment, mapViewModel);
            default:
                return null;
        }
    }

    @Override
    public boolean isSelectableType(final int viewType) {
        // Every type except the header is selectable, going by isNotHeader.
        return MapListItem.ItemType.fromId(viewType).isNotHeader();
    }

    @Override
    public boolean isMultiSelect(final int viewType) {
        // Only additional layers are reported as multi-select; every other type is single-select.
        return MapListItem.ItemType.fromId(viewType).isAdditionalLayer();
    }

    @NonNull
    public final SelectableListAdapter.SelectionListener<MapListItem> createSelectionCallback(@Nullable Listener selectionCallback) {
        // The lambda captures the given listener, which may be null; applySelection then still
        // saves preferences, but no rebuild follows a saved change.
        return (item, isAdditionalLayerSelectionRollback) -> {
            applySelection(selectionCallback, item, isAdditionalLayerSelectionRollback);
        };
    }

    public final void applySelection(@Nullable Listener selectionCallback, MapListItem item, boolean isAdditionalLayerSelectionRollback) {

        // An unselected item is locked: updateItems marks only the entries the user may use as
        // selected. The tap becomes a purchase, help or upgrade request and saves nothing.
        if (!item.isSelected()) {
            // A pay feature takes priority over both the help link and the pro upgrade.
            if (item.getPayFeature() != null) {
                if (selectionCallback != null) {
                    selectionCallback.onPayFeatureClicked(item.getPayFeature());
                }
            } else {
                if (selectionCallback != null) {
                    // Help opens only with a help key and a positive pro feature. For example, a
                    // help key with pro feature 0 still leads to onProUpgradeRequested(0).
                    if (item.getHelpKey() != null && item.getProFeature() > 0) {
                        selectionCallback.onHelpRequested(item.getHelpKey());
                    } else {
                        selectionCallback.onProUpgradeRequested(item.getProFeature());
                    }
                }
            }
            // reset to initial state on selection listener events
            updateItems(layerData, offlineOnly);

            // Returning here also skips the onDismissRequested call at the end.
            return;
        }

        final MapListItem.ItemType itemType = item.getType();

        // mapConfig below reflects the state before this tap, so each case builds the value it
        // saves from it.
        final MapLayerPreferences mapLayerPreferences = MapLayerPreferences.obtain(getContext());

        // mapConfig may be null; every case except BASE_MAP then saves nothing.
        final MapConfig mapConfig = layerData.configFor(getContext());

        if (item.getName() != null) {
            // Tracked before anything is saved, with the same flag the case below acts on.
            Analytics2.trackLayerSelection(item.getName(), isAdditionalLayerSelectionRollback);
        }

        switch (itemType) {
            case BASE_MAP:
                // A base map is saved only when the flag is true; with false nothing changes here,
                // but the dismiss step still runs.
                if (isAdditionalLayerSelectionRollback) {
                    if (item.getName() != null) {
                        BaseMap baseMap = layerData.findBaseMap(item.getName());
                        if (baseMap != null) {
                            mapLayerPreferences.saveBaseMap(baseMap);

                            // keep the active style if the new base map offers it
                            if (mapConfig != null) {
                                // For example, if the current style is WEATHER and the new base
                                // map also offers a WEATHER style, that style is saved for it. If
                                // it offers no style of that name, no style is saved.
                                if (mapConfig.getStyle() != null && !baseMap.getStyles().isEmpty()) {
                                    BaseMapStyle.Name activeStyleName = mapConfig.getStyle().getStyleName();
                                    BaseMapStyle activeStyle = baseMap.getStyleWithName(activeStyleName);
                                    if (activeStyle != null) {
                                        mapLayerPreferences.saveBaseMapStyle(baseMap, activeStyle);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case STYLE:
                if (isAdditionalLayerSelectionRollback) {
                    if (mapConfig != null) {
                        // The item name is the raw style name set by updateItems, turned back into
                        // a BaseMapStyle.Name and looked up on the current base map.
                        BaseMapStyle.Name selectedStyleName = BaseMapStyle.Name.from(item.getName());
                        BaseMapStyle selectedStyle = mapConfig.getBaseMap().getStyleWithName(BaseMapStyle.Name.from(item.getName()));

                        mapLayerPreferences.saveBaseMapStyle(mapConfig.getBaseMap(), selectedStyle);

                        // add specific style overlays also like for example "weather"
                        if (selectedStyleName == BaseMapStyle.Name.WEATHER &&
                                selectedStyle != null &&
                                selectedStyle.getSpecificOverlays() != null &&
                                selectedStyle.getSpecificOverlays().size() == 1) {
                            // The overlay is appended to a copy of the current overlays only when
                            // the weather style has exactly one specific overlay; with zero or
                            // several, the overlay list is not saved.
                            List<BaseMapOverlay> newOverlays = CollectionUtils.safeCopy(mapConfig.getOverlays());
                            newOverlays.add(selectedStyle.getSpecificOverlays().get(0));
                            mapLayerPreferences.saveOverlays(newOverlays);
                        }
                    }
                }
                break;
            case ACTIVITY_LAYER:
            case WEATHER_LAYER:
                // only one activity layer can be selected at a time
                if (mapConfig != null) {
                    // The name is looked up first among the base map's own overlays.
                    BaseMapOverlay newActivityOverlay = mapConfig.getBaseMap().getOverlayWithName(BaseMapOverlay.Name.from(item.getName()));

                    // fall back to the overlays specific to a style
                    if (newActivityOverlay == null) {
                        // The first style whose specific overlays contain the name wins; if none
                        // does, newActivityOverlay stays null.
                        for (BaseMapStyle style : mapConfig.getBaseMap().getStyles()) {
                            newActivityOverlay = style.getSpecificOverlayWithName(BaseMapOverlay.Name.from(item.getName()));
                            if (newActivityOverlay != null) {
                                break;
                            }
                        }
                    }

                    // The saved list always starts from the current overlays.
                    List<BaseMapOverlay> newOverlays = CollectionUtils.safeCopy(mapConfig.getOverlays());
                    // Example: with overlays A (activity), W (weather) and C, tapping activity B
                    // with the flag true saves C, B. With false, only B is removed, so the list is
                    // saved unchanged when B was not in it.
                    if (isAdditionalLayerSelectionRollback) {
                        // remove all activity and weather overlays
                        for (Iterator<BaseMapOverlay> iterator = newOverlays.iterator(); iterator.hasNext(); ) {
                            BaseMapOverlay overlay = iterator.next();
                            if (overlay.isActivity() || overlay.isWeather()) {
                                iterator.remove();
                            }
                        }
                        // If the name matched no overlay, the tap just clears all activity and
                        // weather overlays.
                        if (newActivityOverlay != null) {
                            newOverlays.add(newActivityOverlay);
                        }
                    } else {
                        newOverlays.remove(newActivityOverlay);
                    }
                    // Saved even when the list did not change.
                    mapLayerPreferences.saveOverlays(newOverlays);
                }

                break;
            case ADDITIONAL_LAYER:
                if (mapConfig != null) {
                    // Additional layers are looked up only among the base map's own overlays, not
                    // the style-specific ones.
                    BaseMapOverlay newAdditionalOverlay = mapConfig.getBaseMap().getOverlayWithName(BaseMapOverlay.Name.from(item.getName()));

                    List<BaseMapOverlay> newOverlays = CollectionUtils.safeCopy(mapConfig.getOverlays());
                    // An unknown name saves nothing; true appends the overlay, false removes the
                    // first equal entry.
                    if (newAdditionalOverlay != null) {
                        if (isAdditionalLayerSelectionRollback) {
                            newOverlays.add(newAdditionalOverlay);
                        } else {
                            newOverlays.remove(newAdditionalOverlay);
                        }
                        mapLayerPreferences.saveOverlays(newOverlays);
                    }
                }
        }

        // A HEADER type matches no case here and does nothing.
        switch (itemType) {
            case BASE_MAP:
            case STYLE:
            case ACTIVITY_LAYER:
            case ADDITIONAL_LAYER:
            case WEATHER_LAYER:
                if (selectionCallback != null) {
                    // The fragment's listener closes the sheet only on true, so after a change the
                    // sheet stays open and shows the rebuilt list.
                    selectionCallback.onDismissRequested(false);

                    // reset to initial state on selection listener events
                    updateItems(layerData, offlineOnly);
                }
                break;
        }
    }

    /**
     * Stores its arguments for later rebuilds, then builds the list one section after another.
     * Each section and its header are added only when it has entries; styles need more than one.
     * The entries in current use are collected into selectedItems for setItems.
     */
    public void updateItems(LocationFix map, boolean onlyMapsWithOfflineAvailability) {
        layerData = map;
        offlineOnly = onlyMapsWithOfflineAvailability;

        List<MapListItem> newItems = new ArrayList<>();
        List<MapListItem> selectedItems = new ArrayList<>();

        // layerData must be non-null here. A null config still lists the base maps, but skips
        // every section that needs the current base map.
        final MapConfig mapConfig = layerData.configFor(getContext());

        // BASE MAPS

        newItems.add(new HeaderItem(R.string.map));

        for (BaseMap baseMap : layerData.getBaseMaps()) {
            MapListItem item = new BaseMapItem(layerData, baseMap);
            final int proFeature = baseMap.getProFeature();
            item.setEnabled(true);
            // The selected flag holds isLocked's result for both the pro feature and the pay
            // feature; the other sections pass only the pro feature to isProLocked.
            item.setSelected(layerData.isLocked(proFeature, baseMap.getPayFeature()));


            // In offline-only mode a base map without offline availability is left out, and is not
            // marked as current even when it is the active one.
            if (onlyMapsWithOfflineAvailability) {
                if (baseMap.isAvailableForOffline()) {
                    newItems.add(item);
                }
                // The current base map is matched by name against the config's base map.
                if (mapConfig != null && baseMap.getName().equals(mapConfig.getBaseMap().getName())) {
                    if (baseMap.isAvailableForOffline()) {
                        selectedItems.add(item);
                    }
                }
            } else {
                newItems.add(item);
                if (mapConfig != null && baseMap.getName().equals(mapConfig.getBaseMap().getName())) {
                    selectedItems.add(item);
                }
            }
        }

        // STYLES

        if (mapConfig != null) {
            // Styles are collected apart so the whole section can be dropped when there is nothing
            // to choose.
            List<MapListItem> styleItems = new ArrayList<MapListItem>();
            List<MapListItem> styleSelectedItems = new ArrayList<MapListItem>();

            for (BaseMapStyle style : mapConfig.getBaseMap().getStyles()) {
                final MapListItem item;
                final String title = style.getTitle();
                final String subtitle = style.getSubtitle();
                final String helpUrl = style.getHelpKey();
                final String iconUrl = style.getIconUrl();
                final int proFeature = style.getProFeature();
                // The raw style name becomes the item name, which applySelection turns back with
                // BaseMapStyle.Name.from.
                item = new StyleLayerItem(
                        style.getStyleName().mRawValue,
                        title,
                        subtitle,
                        helpUrl,
                        iconUrl,
                        proFeature);

                item.setEnabled(true);
                item.setSelected(layerData.isProLocked(proFeature));

                if (onlyMapsWithOfflineAvailability) {
                    if (style.isAvailableForOffline()) {
                        styleItems.add(item);
                    }
                    if (mapConfig.getStyleName() == style.getStyleName()) {
                        if (style.isAvailableForOffline()) {
                            styleSelectedItems.add(item);
                        }
                    }
                } else {
                    styleItems.add(item);
                    if (mapConfig.getStyleName() == style.getStyleName()) {
                        styleSelectedItems.add(item);
                    }
                }
            }

            // With one style or none, no style section is shown. For example, two offline styles
            // out of five give a header and two entries.
            if (styleItems.size() > 1) {
                newItems.add(new HeaderItem(R.string.map_mcp_style));
                newItems.addAll(styleItems);
                selectedItems.addAll(styleSelectedItems);
            }
        }

        // ACTIVITY LAYERS

        List<MapListItem> activityItems = new ArrayList<MapListItem>();
        List<MapListItem> activitySelectedItems = new ArrayList<MapListItem>();

        if (mapConfig != null) {
            // A null style name is treated as RASTER when checking which overlays the style
            // supports.
            final BaseMapStyle.Name styleName = mapConfig.getStyleName();

            for (BaseMapOverlay activityOverlay : mapConfig.getBaseMap().getOverlays()) {
                final BaseMapOverlay.Name name = activityOverlay.getOverlayName();

                // Only activity overlays available on the current style are listed, and
                // non-changeable ones appear only in debug mode.
                if (activityOverlay.isActivity() &&
                        activityOverlay.isAvailableOnMapStyle(styleName != null ? styleName : BaseMapStyle.Name.RASTER) &&
                        (activityOverlay.isChangeable() || settings.isDebugMode())) {
                    final MapListItem item;
                    final String title = activityOverlay.getTitle();
                    final String subtitle = activityOverlay.getSubtitle();
                    final String helpUrl = activityOverlay.getHelpKey();
                    final String iconUrl = activityOverlay.getIconUrl();
                    final int proFeature = activityOverlay.getProFeature();
                    item = new ActivityLayerItem(
                            name.mRawValue,
                            title,
                            subtitle,
                            helpUrl,
                            iconUrl,
                            proFeature);
                    item.setEnabled(true);
                    item.setSelected(layerData.isProLocked(proFeature));

                    if (onlyMapsWithOfflineAvailability) {
                        if (activityOverlay.isAvailableForOffline()) {
                            activityItems.add(item);
                        }
                        // An overlay counts as active when the config's overlay list contains it.
                        if (mapConfig.getOverlays().contains(activityOverlay)) {
                            if (activityOverlay.isAvailableForOffline()) {
                                activitySelectedItems.add(item);
                            }
                        }
                    } else {
                        activityItems.add(item);
                        if (mapConfig.getOverlays().contains(activityOverlay)) {
                            activitySelectedItems.add(item);
                        }
                    }
                }
            }
        }

        // The activity header is added only when at least one entry passed the filters.
        if (!activityItems.isEmpty()) {
            newItems.add(new HeaderItem(R.string.map_selection_section_title_layers));
            newItems.addAll(activityItems);
            selectedItems.addAll(activitySelectedItems);
        }

        // WEATHER LAYERS

        List<MapListItem> weatherItems = new ArrayList<MapListItem>();
        List<MapListItem> weatherSelectedItems = new ArrayList<MapListItem>();

        // Overlays specific to the WEATHER style are gathered so the additional-layers section
        // leaves them out, even while another style is active.
        Set<BaseMapOverlay> weatherOverlays = new HashSet<>();
        if (mapConfig != null && mapConfig.getBaseMap() != null) {
            BaseMapStyle weatherStyle = mapConfig.getBaseMap().getStyleWithName(BaseMapStyle.Name.WEATHER);
            if (weatherStyle != null) {
                weatherOverlays.addAll(weatherStyle.getSpecificOverlays());
            }
        }

        // Entries here come from the active style's own specific overlays, whichever style that
        // is; offline availability is not checked in this section.
        if (mapConfig != null &&
                mapConfig.getStyle() != null &&
                mapConfig.getStyle().getSpecificOverlays() != null) {
            // style specific overlays
            for (BaseMapOverlay styleOverlay : mapConfig.getStyle().getSpecificOverlays()) {
                if (styleOverlay.isChangeable() || settings.isDebugMode()) {
                    final MapListItem item;
                    final String title = styleOverlay.getTitle();
                    final String subtitle = styleOverlay.getSubtitle();
                    final String helpUrl = styleOverlay.getHelpKey();
                    final String iconUrl = styleOverlay.getIconUrl();
                    final int proFeature = styleOverlay.getProFeature();
                    item = new WeatherLayerItem(
                            styleOverlay.getOverlayName().mRawValue,
                            title,
                            subtitle,
                            helpUrl,
                            iconUrl,
                            proFeature);
                    item.setEnabled(true);
                    item.setSelected(layerData.isProLocked(proFeature));
                    weatherItems.add(item);
                    if (mapConfig.getOverlays().contains(styleOverlay)) {
                        weatherSelectedItems.add(item);
                    }
                }
            }
        }

        // weatherItems can only be non-empty when mapConfig was non-null. The header text is the
        // active style's title, not a string resource.
        if (!weatherItems.isEmpty() && mapConfig.getStyle() != null) {
            newItems.add(new HeaderItem(mapConfig.getStyle().getTitle()));
            newItems.addAll(weatherItems);
            selectedItems.addAll(weatherSelectedItems);
        }

        // ADDITIONAL LAYERS

        if (mapConfig != null) {

            List<MapListItem> additionalLayerItems = new ArrayList<MapListItem>();
            List<MapListItem> additionalLayerSelectedItems = new ArrayList<MapListItem>();

            // BASE MAP OVERLAYS
            {
                final BaseMapStyle.Name styleName = mapConfig.getStyleName();

                for (BaseMapOverlay additionalOverlay : mapConfig.getBaseMap().getOverlays()) {
                    final BaseMapOverlay.Name name = additionalOverlay.getOverlayName();

                    // An additional layer is a non-activity overlay that is available on the
                    // style, is changeable or shown in debug mode, is not among the weather-style
                    // overlays and is not BUDDY_BEACON.
                    if (!additionalOverlay.isActivity() &&
                            additionalOverlay.isAvailableOnMapStyle(styleName != null ? styleName : BaseMapStyle.Name.RASTER) &&
                            (additionalOverlay.isChangeable() || settings.isDebugMode()) &&
                            !weatherOverlays.contains(additionalOverlay) &&
                            !name.name().equals(BaseMapOverlay.Name.BUDDY_BEACON.name())) {
                        final MapListItem item;
                        final String title = additionalOverlay.getTitle();
                        final String subtitle = additionalOverlay.getSubtitle();
                        final String helpUrl = additionalOverlay.getHelpKey();
                        final String iconUrl = additionalOverlay.getIconUrl();
                        final int proFeature = additionalOverlay.getProFeature();
                        item = new AdditionalLayerItem(
                                name.mRawValue,
                                title,
                                subtitle,
                                helpUrl,
                                iconUrl,
                                proFeature);
                        item.setEnabled(true);
                        item.setSelected(layerData.isProLocked(proFeature));

                        if (onlyMapsWithOfflineAvailability) {
                            if (additionalOverlay.isAvailableForOffline()) {
                                additionalLayerItems.add(item);
                            }
                            if (mapConfig.getOverlays().contains(additionalOverlay)) {
                                if (additionalOverlay.isAvailableForOffline()) {
                                    additionalLayerSelectedItems.add(item);
                                }
                            }
                        } else {
                            additionalLayerItems.add(item);
                            if (mapConfig.getOverlays().contains(additionalOverlay)) {
                                additionalLayerSelectedItems.add(item);
                            }
                        }
                    }
                }
            }

            // The additional-layers header appears only when some overlay passed the filters.
            if (!additionalLayerItems.isEmpty()) {
                newItems.add(new HeaderItem(R.string.map_selection_section_title_additional_layers));
                newItems.addAll(additionalLayerItems);
                selectedItems.addAll(additionalLayerSelectedItems);
            }
        }

        // The selection passed here comes from mapConfig, so a rebuild after a tap shows the saved
        // state rather than the tap itself.
        setItems(newItems, selectedItems);
    }

}
