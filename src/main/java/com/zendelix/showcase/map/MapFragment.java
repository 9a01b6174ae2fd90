/*
 * Hosts a map child fragment and the controls that float over it: compass, locate-me, layer
 * selection, layer filter speed dial, overflow speed dial, map lock, add-facility button and
 * legend. Callbacks from MapBoxFragment are turned into calls on a MapFragmentListener, mostly as
 * MapEvent values. Fullscreen, lock, visibility and padding live in fields that are saved to the
 * instance state bundle and restored in onCreate, and toggleFullscreen, applyPadding and the
 * button update methods all read them. The overflow menu is rebuilt by updateAdditionalMenu
 * whenever the user, offline maps, preferences or the menu resource change. Broadcast receivers
 * and preference listeners are registered in onStart and released in onStop, so they only act
 * while the fragment is started.
 */
package com.zendelix.showcase.map;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.access.OaxSdkFragment;
import app.access.UserAccessGate;
import app.fennolio.AudioGuidePreferences;
import app.binding.LayoutHolder;
import dialog.AlertDialogFragment;
import dialog.FragmentVisibilityReceiver;
import app.display.DimensionUtils;
import app.extensions.FragmentExtensionsKt;
import app.extensions.LocationExtensionsKt2;
import app.fragments.AudioGuideFragment;
import fragments.FacilityLocationsFragment;
import app.fragments.OfflineModeFragment;
import app.fragments.ReachabilityFragment;
import app.geo.ProjectRegionChecker;
import knowledge.KnowledgePageFragment;
import app.action2.KnowledgePageSliderDialogFragment;
import app.action2.DialogResultListener;
import animation.MapPadding;
import app.live.MapContentLiveData;
import app.models.OfflineMapOverlay;
import app.live.OfflineMapsLiveData;
import app.location.LocationUtils;
import app.maplayers.MapLayersFragment;
import app.evlanor.CompassDialog;
import app.map2.MapConfig;
import app.evlanor.MapLocationStatus;
import app.evlanor.MyMapFragment;
import app.evlanor.SpeedDialOptions;
import app.menu.MenuBuilder;
import menu.Onboarding;
import app.menu.PaddingChange;
import app.models.MapRotation;

import app.models.OverlayLayers;
import app.offline.OfflineSettings;
import app.permissions.PermissionUtils;
import app.support.PurchaseSettings;
import app.shell.ReachabilityPreferences;
import app.settings.DialogSettings;
import app.settings.OnboardingSettings;
import app.ui.fragments.LocateMeHandler;
import app.ui.fragments.LocationSettingsHelper;
import app.ui.fragments.SpeedDialFragment;
import app.viewmodel.UserViewModel2;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.gozo.R;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.utils.ConnectivityHelper;
import com.zendelix.showcase.Analytics2;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.pelvanix.PelvaNixDialogs;
import com.zendelix.showcase.pelvanix.PelvaNixLifecycle;
import com.zendelix.showcase.pelvanix.PelvaNixManager;
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ViewLayoutUtils;
import com.zendelix.showcase.framework.views.SpeedDialFabButton;
import com.zendelix.showcase.map.legend.LegendBottomSheetFragment;
import com.zendelix.showcase.map.legend.MapLegendView;
import com.zendelix.showcase.offline.SaveOfflineFragment;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.skyline.VECompatibilityCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

/**
 * One instance receives map, map data, back stack, dialog button, shared preference, slider and
 * legend callbacks. The listener field is checked for null before every use, so the fragment works
 * without a host listener and then simply drops the events.
 */
public class MapFragment extends OaxSdkFragment implements
    MapBoxFragment.MapListener,
    MapBoxFragment.MapDataListener,
    FragmentManager.OnBackStackChangedListener,
    AlertDialogFragment.ButtonListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    KnowledgePageSliderDialogFragment.SliderListener,
    MapLegendView.MapLegendListener {
    /**
     * Set up in onCreateView, where its visibility comes from a boolean resource;
     * updateFacilityButton later sets visibility from facilityButtonEnabled.
     */
    public ImageButton addFacilityButton;

    public ImageButton layerSelectionButton;

    public SpeedDialFabButton additionalOptionsFab;

    public SpeedDialFabButton layerFilterFab;

    public ImageButton locationButton;

    /**
     * True while the map is in fullscreen. It changes only in toggleFullscreen and is saved and
     * restored with the instance state.
     */
    public boolean fullscreen;
    /**
     * The padding fields hold the last insets stored by applyPadding or updateMapPadding; -1
     * passed for a side leaves that side unchanged. toggleFullscreen reapplies them when leaving
     * fullscreen.
     */
    public int paddingStart;
    public int paddingTop;
    public int paddingEnd;
    public int paddingBottom;
    /**
     * Extra amount added to the map's top padding on every setPadding call, on top of the top
     * inset.
     */
    public int mapLayerButtonPadding;
    /**
     * Four entries in start, top, end, bottom order, used only in fullscreen. An entry of -1 falls
     * back to the inset passed in; null means fullscreen uses the inset values directly.
     */
    public int[] fullscreenPadding;
    /**
     * Controls the alpha of the whole button layout and, together with bottomButtonsVisible,
     * whether the buttons accept clicks.
     */
    public boolean buttonsVisible;

    /**
     * Only changes outside fullscreen; setBottomButtonsVisible ignores calls while fullscreen is
     * true.
     */
    public boolean bottomButtonsVisible;

    public boolean scaleViewEnabled;

    public boolean legendIfAvailableEnabled;

    public boolean mapLockButtonEnabled;

    public boolean facilityButtonEnabled;

    /**
     * While true, shouldBlockTouch makes the button layout consume every touch, and the lock and
     * facility buttons stay shown even in fullscreen.
     */
    public boolean mapLocked;

    /**
     * Menu resource for the overflow speed dial. When it is null the overflow button is hidden. It
     * changes only through applyMapSettings, which rebuilds the menu when the id differs.
     */
    public Integer menuResource;

    /**
     * Last user delivered by the user observer; null is passed through to the UserAccessGate
     * checks as is.
     */
    public User user;

    /**
     * Application-wide instance fetched in onCreate. It holds both the selected filter option and
     * the observed OverlayLayers value, so it must be set before onActivityCreated starts
     * observing it.
     */
    public MapContentLiveData.InteractiveElementsLiveData layerSelection;

    @BaseFragment.Delegation
    public MapFragmentListener listener;

    @BaseFragment.Delegation
    public FullscreenListener fullscreenListener;

    public MapBoxFragment mapBoxFragment;

    public OfflineSettings offlineSettings;

    public OnboardingSettings onboardingSettings;

    public AudioGuidePreferences audioGuidePreferences;

    public ReachabilityPreferences reachabilityPreferences;

    /**
     * Registered with LocalBroadcastManager in onStart so items picked in the SpeedDialFragment
     * sheet come back here; onAdditionalFabItemClick and onOverflowMenuItemClick call it directly.
     */
    public SpeedDialFragment.SpeedDialItemReceiver menuClickListener;

    /**
     * Puts the map into fullscreen while the compass dialog is shown and leaves fullscreen when it
     * is hidden.
     */
    public FragmentVisibilityReceiver compassDialogReceiver;

    /**
     * Like compassDialogReceiver, but also switches the map's offline selection mode on while the
     * save-offline screen is shown.
     */
    public FragmentVisibilityReceiver saveOfflineReceiver;

    public ViewGroup buttonLayout;

    public FabCompass compassButton;

    public MapLegendView legendView;

    /**
     * Kept in one final field so onMapConfigChanged can remove and re-add the same instance; a new
     * lambda on each call could never be removed.
     */
    private final View.OnLayoutChangeListener legendLayoutListener = this::onLegendLayoutChange;

    public LinearLayout bottomButtonLayout;

    public ImageButton mapLockButton;

    /**
     * Static so it can be used as a plain callback body; setOfflineSelectionMode runs it through
     * runWithMapBox.
     */
    public static void applyOfflineSelectionMode(boolean enabled, MapBoxFragment.MapInteraction map) {
        map.setSaveOfflineMode(enabled);
    }

    /**
     * Clicks are ignored while the map child exists but is not user-visible. With no map child the
     * call reaches runWithMapBox, which then does nothing.
     */
    private void onCompassClick(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisible()) {
            return;
        }
        runWithMapBox(this::handleCompassClick);
    }

    /**
     * Shows the system hand pointer while a mouse hovers the locate-me button; returning true
     * marks the hover event as handled.
     */
    public static boolean onLocationButtonHover(View view, MotionEvent event) {
        view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_HAND));
        return true;
    }

    public static void applyMapScaleView(boolean enabled, MapBoxFragment.MapInteraction map) {
        map.setShowMapScaleView(enabled);
    }

    /**
     * Assumes mapBoxFragment is set, as it is after onCreateView.
     */
    private void setMapInteractive(boolean interactive) {
        mapBoxFragment.setMapUserVisibleHint(interactive);
    }

    /**
     * Used when the overflow menu has exactly one visible item, so clicking the main button
     * selects that item just as the sheet would.
     */
    public final void onAdditionalFabItemClick(int itemId, View view) {
        menuClickListener.onSpeedDialItemSelected(itemId);
    }

    /**
     * Lets MapColors.resolveColorFromCallback reach the map through runWithMapBox; the Unit result
     * is always null.
     */
    public final Unit onMapBoxReady(ResultListener<MapBoxFragment.MapInteraction> resultListener) {
        runWithMapBox(resultListener);
        return null;
    }

    public final void onOverflowMenuItemClick(MenuItem item, View view) {
        menuClickListener.onSpeedDialItemSelected(item.getItemId());
    }

    @Override
    public void onMarkerClicked(MapBoxFragment fragment, String identifier, Marker marker) {
        if (listener != null) {
            listener.onMarkerSelected(this, identifier, marker);
        }
    }

    /**
     * Converts each item list to an array of ids, since SpeedDialFragment.create takes ids, and
     * opens the sheet with padding that keeps it above the bottom buttons.
     */
    public final void onOverflowClick(List<MenuItem> hiddenItems, List<MenuItem> premiumItems, List<MenuItem> map3dItems,
            List<MenuItem> quickAccessCandidates, View view) {
        int size = hiddenItems.size();
        int[] hiddenIds = new int[size];
        for (int i = 0; i < size; i++) {
            hiddenIds[i] = hiddenItems.get(i).getItemId();
        }
        int[] premiumIds = new int[premiumItems.size()];
        for (int i = 0; i < premiumItems.size(); i++) {
            premiumIds[i] = premiumItems.get(i).getItemId();
        }
        int[] map3dIds = new int[map3dItems.size()];
        for (int i = 0; i < map3dItems.size(); i++) {
            map3dIds[i] = map3dItems.get(i).getItemId();
        }
        // Recomputed on every click from the candidates, so the quick access ids reflect feature
        // and playback states at the moment of the click.
        List<MenuItem> quickAccessItems = getQuickAccessItems(quickAccessCandidates);
        int[] quickAccessIds = new int[quickAccessItems.size()];
        for (int i = 0; i < quickAccessItems.size(); i++) {
            quickAccessIds[i] = quickAccessItems.get(i).getItemId();
        }
        // Bottom padding stacks the layer selection button, the filter button when visible, three
        // spacings and the stored bottom inset. With 8dp = 24px, a 144px layer button and a
        // visible 120px filter button: filter offset round(120 + 24) = 144, bottom = 144 + 144 +
        // 72 + paddingBottom = 360 + paddingBottom, end = 24.
        float spacing = DimensionUtils.dpToPixels(requireContext(), 8.0F);
        int filterFabOffset = layerFilterFab.getVisibility() == View.VISIBLE
                ? Math.round(layerFilterFab.getHeight() + spacing) : 0;
        int[] padding = {0, 0, Math.round(spacing),
                layerSelectionButton.getHeight() + filterFabOffset + Math.round(spacing * 3.0F) + paddingBottom};
        getDelegate().showSheet(SpeedDialFragment.create(false, menuResource, padding, hiddenIds, premiumIds, map3dIds,
                quickAccessIds), SpeedDialFragment.class.getName());
    }

    @Override
    public void onOoiClicked(MapBoxFragment fragment, OoiSnippet ooiSnippet) {
        if (listener != null) {
            listener.onSnippetInfoClick(this, ooiSnippet);
        }
    }

    @Override
    public void onLocationClicked(MapBoxFragment mapBoxFragment, Location location) {
        if (listener != null) {
            listener.onLocationChanged(this, location);
        }
    }

    /**
     * Stores the choice, then rebuilds the filter menu; updateLayerFilterMenu closes and reopens
     * it, so the chosen option is drawn in its own color and the others in white.
     */
    public final void onLayerFilterSelected(OverlayLayers.FilterOption option, View action) {
        layerSelection.setSelectedFilterOption(option);
        updateLayerFilterMenu(layerSelection.getValue());
    }

    @Override
    public void onMapBoundsChanged(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.CAMERA_IDLE);
        }
    }

    /**
     * Item visibility depends on the user's access rights, so the menu is rebuilt for each new
     * user value.
     */
    public final void onUserChanged(User user) {
        this.user = user;
        updateAdditionalMenu();
    }

    @Override
    public void onMapRotated(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE);
        }
    }

    @Override
    public void onMultipleOoisClicked(MapBoxFragment fragment, LatLng latLng, List<OoiSnippet> ooiSnippets) {
        if (listener != null) {
            listener.onMapClusterClick(this, latLng, ooiSnippets);
        }
    }

    /**
     * The offline item's visibility counts downloaded maps, so any change to offline maps rebuilds
     * the menu.
     */
    public final void onOfflineMapsChanged(OfflineMapOverlay offlineMaps) {
        updateAdditionalMenu();
    }

    /**
     * Called with the ready map through runWithMapBox. The listener receives
     * LOCATE_ME_BUTTON_CLICKED in both branches.
     */
    public final void handleCompassClick(MapBoxFragment.MapInteraction map) {
        // A rotated compass resets the bearing, otherwise the compass dialog opens
        if (compassButton.isShrunk()) {
            map.resetTrackingAndCamera();
        } else {
            getDelegate().showSheet(CompassDialog.newInstance(), CompassDialog.class.getName());
        }
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.LOCATE_ME_BUTTON_CLICKED);
        }
    }

    /**
     * Touch listener on the button layout; returning true consumes the touch, so while the map is
     * locked touches on the layout go no further.
     */
    public final boolean shouldBlockTouch(View view, MotionEvent motionEvent) {
        return mapLocked;
    }

    @Override
    public void onMarkerInfoWindowClicked(MapBoxFragment fragment, String identifier, Marker marker) {
        if (listener != null) {
            listener.onMarkerTapped(this, identifier, marker);
        }
    }

    /**
     * The assignment flips mapLocked first and always runs, since it is the first operand. Locking
     * outside fullscreen enters fullscreen and unlocking inside fullscreen leaves it; for example
     * locked false and not fullscreen becomes locked true and calls enterFullscreen. The other two
     * combinations change nothing. In every case the button is then redrawn.
     */
    public final void onMapLockClick(View view) {
        if ((mapLocked ^= true) && !isFullscreen() || !mapLocked && isFullscreen()) {
            if (isFullscreen()) {
                fullscreenListener.exitFullscreen();
            } else {
                fullscreenListener.enterFullscreen();
            }
        }
        updateMapLockButton(true);
    }

    /**
     * Runs for each new map config. When style colors are enabled, the buttons get the background
     * tint resolved from the config; null buttons are skipped.
     */
    @Override
    public void onMapConfigChanged(MapBoxFragment fragment, MapConfig state) {
        if (ViewLayoutUtils.useMapStyleButtonColors(requireContext())) {
            List<View> buttons = Arrays.asList(
                    new View[]{locationButton, layerSelectionButton, layerFilterFab, compassButton, mapLockButton});
            int color = MapColors.resolveBackgroundColor(requireContext(), state);
            for (View button : buttons) {
                if (button == null) {
                    continue;
                }
                button.setBackgroundTintList(ColorStateList.valueOf(color));
            }
        }
        // Only overlays that are available on the current style name and have a legend reach the
        // legend view.
        List<BaseMapOverlay> legendOverlays = new ArrayList<>();
        for (BaseMapOverlay overlay : state.getOverlays()) {
            if (overlay.isAvailableOnMapStyle(state.getStyleName()) && overlay.isWithLegend()) {
                legendOverlays.add(overlay);
            }
        }
        // The same layout listener is removed and added again on every state change, so
        // onLegendLayoutChange runs once per layout.
        legendView.removeOnLayoutChangeListener(legendLayoutListener);
        legendView.addOnLayoutChangeListener(legendLayoutListener);
        legendView.setOverlays(legendOverlays, requireActivity());
        // Reported after the legend is updated, so the host sees the new style with the legend
        // already set.
        if (listener != null) {
            listener.onStyleChanged(this, state);
        }
    }

    @Override
    public void onMapMoveStarted(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL_BEGIN);
        }
    }

    /**
     * The compass turns opposite to the map bearing; a bearing of 45.6 gives a rotation of -46,
     * and a null rotation resets it to 0.
     */
    @Override
    public void onMapDataChanged(MapBoxFragment fragment, MapRotation rotation) {
        int compassRotation = rotation != null ? -Math.round(rotation.getBearing()) : 0;
        compassButton.setCompassRotation(compassRotation);
    }

    /**
     * Opens facility locations as an overlay through the delegate; the null arguments pass no
     * extra options.
     */
    public final void onAddFacilityClick(View view) {
        getDelegate().showOverlay(FacilityLocationsFragment.newInstance(requireContext()),
                FacilityLocationsFragment.class.getName(), null, null);
    }

    @Override
    public void onMapRotationStarted(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE_BEGIN);
        }
    }

    /**
     * Uses the same user-visible guard as the compass and layer selection clicks.
     */
    public final void onLayerFilterClick(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisible()) {
            return;
        }
        toggleLayerFilterMenu();
    }

    @Override
    public void onScaleViewVisibilityChanged(MapBoxFragment fragment, boolean visible) {
        if (listener != null) {
            listener.onMapEvent(this, visible ? MapEvent.MAP_SCALE_VIEW_VISIBLE : MapEvent.MAP_SCALE_VIEW_INVISIBLE);
        }
    }

    @Override
    public void onOoiInfoWindowClicked(MapBoxFragment fragment, OoiSnippet ooiSnippet) {
        if (listener != null) {
            listener.onSnippetDetailsRequested(this, ooiSnippet);
        }
    }

    /**
     * Shows the layers dialog from the root fragment; nothing opens when there is no root
     * fragment.
     */
    public final void openMapLayers(MapBoxFragment.MapInteraction map) {
        BaseFragment rootFragment = getDelegate().getRootFragment();
        if (rootFragment != null) {
            rootFragment.showDialog(MapLayersFragment.newInstance(requireContext(), false),
                    MapLayersFragment.class.getName());
        }
    }

    /**
     * A long press on empty map is reported with an empty snippet list, so the host handles it
     * through the same method as a long press on several items.
     */
    @Override
    public boolean onMapLongClicked(MapBoxFragment fragment, LatLng latLng) {
        if (listener != null) {
            listener.onMapLongPress(this, latLng, new ArrayList<>());
        }
        return false;
    }

    /**
     * -1 is DialogInterface.BUTTON_POSITIVE, so only the positive button changes offline mode. A
     * checked box suppresses that hint dialog whichever button was pressed. Every dialog result,
     * matching tag or not, is then passed to LocationSettingsHelper.
     */
    @Override
    public void onButtonClick(AlertDialogFragment dialog, int which) {
        if ("dialog_offline_mode_activate".equals(dialog.getTag())) {
            OfflineSettings offlineSettings = new OfflineSettings(requireContext());
            if (which == -1) {
                offlineSettings.setOfflineModeEnabled(true);
            }
            if (dialog.isCheckboxChecked()) {
                new DialogSettings(requireContext()).suppressDialog("offline_mode_activation_hint_dialog");
            }
        }
        if ("dialog_offline_mode_deactivate".equals(dialog.getTag())) {
            OfflineSettings offlineSettings = new OfflineSettings(requireContext());
            if (which == -1) {
                offlineSettings.setOfflineModeEnabled(false);
            }
            if (dialog.isCheckboxChecked()) {
                new DialogSettings(requireContext()).suppressDialog("offline_mode_deactivation_hint_dialog");
            }
        }
        LocationSettingsHelper.handleDialogResult(dialog, which);
    }

    /**
     * Opens the layers dialog through runWithMapBox; clicks are ignored while the map is not
     * user-visible.
     */
    public final void onLayerSelectionClick(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isUserVisible()) {
            return;
        }
        runWithMapBox(this::openMapLayers);
    }

    /**
     * Reports the click first, then starts tracking in the mode the handler picked. Assumes
     * mapBoxFragment is set.
     */
    public final void onLocateMe(LocateMeHandler.Action action) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.LOCATE_ME_BUTTON_CLICKED);
        }
        mapBoxFragment.startTracking(action.getSelection());
    }

    /**
     * Layout listener on the legend. It compares the legend content's bottom edge with the top of
     * the bottom button row in window coordinates and steps the legend down one mode per layout
     * while they overlap.
     */
    public final void onLegendLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        View contentView = legendView.getContentView();
        if (contentView != null) {
            int[] legendLocation = new int[2];
            contentView.getLocationInWindow(legendLocation);
            int[] bottomButtonsLocation = new int[2];
            bottomButtonLayout.getLocationInWindow(bottomButtonsLocation);
            // Shrink the legend when it overlaps the bottom buttons
            if (legendLocation[1] + contentView.getHeight() > bottomButtonsLocation[1]) {
                MapLegendView.ViewingMode legendViewingMode = legendView.getLegendViewingMode();
                MapLegendView.ViewingMode dense = MapLegendView.ViewingMode.DENSE;
                if (legendViewingMode == dense) {
                    legendView.setLegendViewingMode(requireActivity(), MapLegendView.ViewingMode.HIDE);
                } else {
                    legendView.setLegendViewingMode(requireActivity(), dense);
                }
            } else if (!legendView.getLegendModeChanged() && oldBottom != bottom) {
                legendView.setLegendViewingMode(requireActivity(), MapLegendView.ViewingMode.EXPANDED);
            } else {
                legendView.setLegendModeChanged(false);
            }
        }
    }

    /**
     * Returns null when there is no listener.
     */
    @Override
    public View getMarkerInfoWindow(MapBoxFragment fragment, String identifier, Marker marker) {
        return listener != null ? listener.onMarkerInfoView(this, identifier, marker) : null;
    }

    /**
     * Only acts while the map is user-visible and no save-offline service is running. Offline mode
     * on with no offline maps in view suggests turning it off, by dialog or, once suppressed, by
     * toast; offline mode off with offline maps in view suggests turning it on, by dialog only.
     */
    @Override
    public void onOfflineMapsInViewChanged(MapBoxFragment fragment, boolean offlineMapsInView) {
        if (mapBoxFragment != null && mapBoxFragment.isUserVisible()) {
            final Context context = requireContext();
            final OfflineSettings offlineSettings = new OfflineSettings(context);
            final DialogSettings dialogSettings = new DialogSettings(context);

            if (!SaveOfflineService.isRunning() && offlineSettings.isOfflineModeEnabled() && !offlineMapsInView) {
                if (dialogSettings.isDialogAllowed("offline_mode_deactivation_hint_dialog")) {
                    AlertDialogFragment f = AlertDialogFragment.builder()
                        .message(getString(R.string.alert_offlinemode_textandroid))
                        .positiveButton(getString(R.string.offline_mode_deactivate))
                        .negativeButton(getString(R.string.alert_okay_got_it))
                        .title(getString(R.string.alert_offline_mode_activated))
                        .showCheckBox(true)
                        .checkBoxChecked(false)
                        .checkBoxText(getString(R.string.notShowAnymore))
                        .build();

                    // This tag must match the one onButtonClick checks, or the choice and the
                    // checkbox are ignored.
                    showDialog(f, "dialog_offline_mode_deactivate");
                } else {
                    final Toast toastView = Toast.makeText(context, R.string.alert_offlinemode_notification,
                        Toast.LENGTH_LONG);
                    // The toast sits at the top of the screen, 125dp down, instead of the default
                    // position.
                    toastView.setGravity(Gravity.TOP, 0, DimensionUtils.dpToPixelSize(context, 125));
                    toastView.show();
                }
            } else if (!SaveOfflineService.isRunning() && !offlineSettings.isOfflineModeEnabled() && offlineMapsInView) {
                if (dialogSettings.isDialogAllowed("offline_mode_activation_hint_dialog")) {
                    AlertDialogFragment f = AlertDialogFragment.builder()
                        .message(getString(R.string.alert_map_downloaded_text))
                        .positiveButton(getString(R.string.activate))
                        .negativeButton(getString(R.string.alert_okay_got_it))
                        .title(getString(R.string.offline_mode_offline_maps_available))
                        .showCheckBox(true)
                        .checkBoxChecked(false)
                        .checkBoxText(getString(R.string.notShowAnymore))
                        .build();

                    // Once this hint is suppressed, nothing at all is shown for the activation
                    // case.
                    showDialog(f, "dialog_offline_mode_activate");
                }
            }
        }
    }

    /**
     * A denied check outside the destination app shows the two skyline paywall pages and tracks
     * the paywall. Otherwise the onboarding dialog is shown once while a network is available,
     * else the skyline activity starts; feature-opened is tracked in both of these cases.
     */
    public final Unit onSkylineAccessChecked(Boolean granted) {
        if (!granted && !getResources().getBoolean(R.bool.destination_app__enabled)) {
            Onboarding.showPages(getDelegate().getRootFragment(),
                    Arrays.asList(new KnowledgePageFragment.Page[]{new KnowledgePageFragment.Page(Onboarding.Feature.SKYLINE),
                    new KnowledgePageFragment.Page(Onboarding.Feature.SKYLINE_OFFLINE)}));
            Analytics2.trackSkylinePaywall();
        } else {
            if (!onboardingSettings.isOnboardingShown() && ConnectivityHelper.isNetworkAvailable(requireContext())) {
                Onboarding.showPagesDialog(this,
                        Arrays.asList(new KnowledgePageFragment.Page[]{new KnowledgePageFragment.Page(Onboarding.Feature.SKYLINE),
                        new KnowledgePageFragment.Page(Onboarding.Feature.SKYLINE_OFFLINE,
                                KnowledgePageFragment.Action.OPEN_FEATURE)}), "dialog_skyline_onboarding");
            } else {
                // The boolean passed to the intent is true only when there is an activity, the
                // firebase resource flag is set and analytics tracking is allowed.
                startActivity(IntentFactory.createSkylineIntent(requireContext(),
                        getActivity() != null
                        && getResources().getBoolean(R.bool.firebase__enabled)
                        && Analytics2.isTrackingAllowed(getActivity().getApplication())));
            }
            Analytics2.trackFeatureOpened(Analytics2.Feature.SKYLINE);
        }
        return null;
    }

    /**
     * Does nothing in fullscreen or when the state already matches. Alpha and clickability change
     * together, so hidden buttons cannot be clicked; the add-facility button is not touched here.
     */
    public void setBottomButtonsVisible(boolean visible, boolean animate) {
        if (fullscreen) {
            return;
        }
        if (bottomButtonsVisible != visible) {
            bottomButtonsVisible = visible;
            float alpha;
            if (visible) {
                alpha = 1.0F;
            } else {
                alpha = 0.0F;
            }
            if (animate) {
                locationButton.animate().alpha(alpha).start();
                layerSelectionButton.animate().alpha(alpha).start();
                additionalOptionsFab.animate().alpha(alpha).start();
                layerFilterFab.animate().alpha(alpha).start();
            } else {
                locationButton.setAlpha(alpha);
                layerSelectionButton.setAlpha(alpha);
                additionalOptionsFab.setAlpha(alpha);
                layerFilterFab.setAlpha(alpha);
            }
            locationButton.setClickable(visible);
            layerSelectionButton.setClickable(visible);
            additionalOptionsFab.setClickable(visible);
            layerFilterFab.setClickable(visible);
        }
    }

    /**
     * Fades the whole button layout, while each button's clickability also requires
     * bottomButtonsVisible, except the compass, which follows visible alone.
     */
    public final void setButtonsVisible(boolean visible, boolean animate) {
        buttonsVisible = visible;
        float alpha;
        if (visible) {
            alpha = 1.0F;
        } else {
            alpha = 0.0F;
        }
        if (animate) {
            buttonLayout.animate().alpha(alpha).start();
        } else {
            buttonLayout.setAlpha(alpha);
        }
        compassButton.setClickable(visible);
        layerSelectionButton.setClickable(visible && bottomButtonsVisible);
        additionalOptionsFab.setClickable(visible && bottomButtonsVisible);
        layerFilterFab.setClickable(visible && bottomButtonsVisible);
        locationButton.setClickable(visible && bottomButtonsVisible);
        addFacilityButton.setClickable(visible && bottomButtonsVisible);
    }

    /**
     * In fullscreen the new insets are only stored, and the map gets fullscreen padding only when
     * fullscreenPadding is set; otherwise applyPadding stores and applies them. The lock button
     * margins are updated either way.
     */
    public final void updateMapPadding(int start, int top, int end, int bottom, int mapScalePadding) {
        if (fullscreen) {
            // -1 keeps the stored value
            paddingStart = start != -1 ? start : paddingStart;
            paddingTop = top != -1 ? top : paddingTop;
            paddingEnd = end != -1 ? end : paddingEnd;
            paddingBottom = bottom != -1 ? bottom : paddingBottom;
            mapLayerButtonPadding = mapScalePadding != -1 ? mapScalePadding : mapLayerButtonPadding;
            // With fullscreenPadding {-1, 40, -1, 0}, start 10, top 100, end 10, bottom 200 and
            // scale padding 20, the map gets padding (10, 60, 10, 0).
            int[] padding = fullscreenPadding;
            if (padding != null) {
                int fullscreenStart = padding[0] == -1 ? start : padding[0];
                int fullscreenTop = padding[1] == -1 ? top : padding[1];
                int fullscreenEnd = padding[2] == -1 ? end : padding[2];
                int fullscreenBottom = padding[3] == -1 ? bottom : padding[3];
                mapBoxFragment.setPadding(fullscreenStart, fullscreenTop + mapScalePadding, fullscreenEnd, fullscreenBottom);
            }
        } else {
            applyPadding(start, top, end, bottom, mapScalePadding, true);
        }
        // The lock button sits 8dp in from the start padding. On phones, or in multi-window mode,
        // the top spacing becomes twice the 8dp offset. For example, start 0 with 8dp of 24px
        // gives a start margin of 24 and top spacing of 48.
        int spacing = DimensionUtils.dpToPixelSize(requireContext(), 8.0F);
        int lockButtonStart = start + spacing;
        if (!ViewLayoutUtils.isTablet(requireContext())
                || ViewLayoutUtils.isInMultiWindowMode(requireActivity())) {
            spacing = spacing * 2;
        }
        // In fullscreen an explicit fullscreen top inset replaces the normal top, so the lock
        // button follows the map's fullscreen padding.
        int fullscreenTop;
        int lockButtonTop;
        if (fullscreen && fullscreenPadding != null && (fullscreenTop = fullscreenPadding[1]) != -1) {
            lockButtonTop = fullscreenTop + spacing;
        } else {
            lockButtonTop = top + spacing;
        }
        MapPadding.setMargins(mapLockButton, lockButtonStart, lockButtonTop, end, bottom);
    }

    @Override
    public void onOoiDropped(MapBoxFragment fragment, OoiSnippet snippet, LatLng start, LatLng end) {
        if (listener != null) {
            listener.onSnippetRangeSelected(this, snippet, start, end);
        }
    }

    /**
     * With store true the values are kept for later restore; toggleFullscreen passes false so its
     * temporary fullscreen offsets never overwrite the stored insets.
     */
    public final void applyPadding(int start, int top, int end, int bottom, int mapScalePadding, boolean store) {
        if (store) {
            paddingStart = start != -1 ? start : paddingStart;
            paddingTop = top != -1 ? top : paddingTop;
            paddingEnd = end != -1 ? end : paddingEnd;
            paddingBottom = bottom != -1 ? bottom : paddingBottom;
            mapLayerButtonPadding = mapScalePadding != -1 ? mapScalePadding : mapLayerButtonPadding;
        }
        // The button layout always gets the passed values, even in fullscreen, while the map may
        // get the fullscreen override below.
        MapPadding.setPadding(buttonLayout, start, top, end, bottom);
        if (fullscreen) {
            int[] padding = fullscreenPadding;
            if (padding != null) {
                int fullscreenStart = padding[0] != -1 ? padding[0] : start;
                int fullscreenTop = padding[1] != -1 ? padding[1] : top;
                int fullscreenEnd = padding[2] != -1 ? padding[2] : end;
                int fullscreenBottom = padding[3] != -1 ? padding[3] : bottom;
                // For fullscreen padding {0, -1, 0, -1} with top 50, bottom 80 and scale padding
                // 10, the map gets (0, 60, 0, 80).
                mapBoxFragment.setPadding(fullscreenStart, fullscreenTop + mapScalePadding, fullscreenEnd, fullscreenBottom);
                return;
            }
        }
        mapBoxFragment.setPadding(start, top + mapScalePadding, end, bottom);
    }

    /**
     * Updates the button icon before telling the listener, so the button already shows the new
     * status when the host reacts.
     */
    @Override
    public void onTrackingModeChanged(MapBoxFragment fragment, MapLocationStatus status) {
        updateLocationButton(status);
        if (listener != null) {
            listener.onLocationStateChanged(this, status);
        }
    }

    /**
     * Applied through runWithMapBox, so the setting reaches the map only when a map child exists.
     */
    public final void setMapScaleViewEnabled(boolean enabled) {
        runWithMapBox(map -> applyMapScaleView(enabled, map));
    }

    /**
     * When either permission request returns false, the flow continues in
     * onRequestPermissionsResult, which calls checkSkylineLocation after a handled result.
     * Unsupported devices get a dialog that lists the missing sensors.
     */
    public final void openSkyline() {
        if (VECompatibilityCheck.isVirtualEyeSupported(requireContext())) {
            if (PermissionUtils.requestCameraPermission(this) && PermissionUtils.requestLocationPermission(this)) {
                checkSkylineLocation();
            }
        } else {
            showDialog(AlertDialogFragment.builder().title(getString(R.string.skyline_onboarding_notcompatible_message))
                    .message(VECompatibilityCheck.getMissingSensorsMessage(requireContext(),
                    getString(R.string.skyline_onboarding_notcompatible_description)))
                    .positiveButton(getString(R.string.close)).cancelable(true).build(), "dialog_skyline_not_compatible");
        }
    }

    /**
     * A tap first closes an open layer filter menu. Otherwise the listener (the pages shown over
     * the map) may consume it, else it toggles fullscreen, unless a sheet is open. It returns true
     * when the tap was consumed.
     */
    @Override
    public boolean onMapClicked(MapBoxFragment fragment, LatLng latLng) {
        if (isLayerFilterMenuOpen()) {
            closeLayerFilterMenu();
            return true;
        }
        if (listener != null && listener.onMapClickConsumed(this, latLng)) {
            return true;
        }
        if (fullscreenListener != null && !getDelegate().isSheetOpen()) {
            if (isFullscreen()) {
                fullscreenListener.exitFullscreen();
            } else {
                fullscreenListener.enterFullscreen();
            }
            return true;
        }
        return false;
    }

    /**
     * Checks, in order, that location is enabled, that a last location exists and that it lies
     * inside the project region, then checks access. Each failure shows its own message and stops
     * the chain.
     */
    public final void checkSkylineLocation() {
        if (LocationSettingsHelper.checkLocationEnabled(this)) {
            Location location = LocationUtils.getLastKnownLocation(requireContext());
            if (location != null) {
                if (ProjectRegionChecker.isOutsideRegion(requireContext(), LocationExtensionsKt2.toApiLocation(location))) {
                    showDialog(AlertDialogFragment.builder().message(getString(R.string.alert_not_in_project_region))
                            .positiveButton(getString(R.string.close)).build(), "dialog_skyline_outside_bounds");
                } else {
                    checkSkylineAccess();
                }
            } else {
                Toast.makeText(requireContext(), getString(R.string.error_geolocationFailed), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public final void checkSkylineAccess() {
        UserAccessGate.checkSkylineAccess(this, this::onSkylineAccessChecked);
    }

    /**
     * Flips the fullscreen flag. Entering hides the buttons and pushes the map padding 90dp past
     * the top and bottom edges (for example -180px at 2x) without storing it. Leaving shows the
     * buttons, unlocks the map and reapplies the stored insets.
     */
    public void toggleFullscreen() {
        if (getActivity() == null) {
            return;
        }
        if (fullscreen ^= true) {
            setButtonsVisible(false, true);
            updateMapLockButton(true);
            int offset = -DimensionUtils.dpToPixelSize(requireContext(), 90.0F);
            applyPadding(0, offset, 0, offset, mapLayerButtonPadding, false);
            // Reapplies the saved scale view setting after the padding change.
            setMapScaleViewEnabled(scaleViewEnabled);
        } else {
            setButtonsVisible(true, true);
            if (mapLocked) {
                mapLocked = false;
            }
            updateMapLockButton(true);
            applyPadding(paddingStart, paddingTop, paddingEnd, paddingBottom, mapLayerButtonPadding, false);
        }
        if (listener != null) {
            // Reported after the layout and padding changes are done.
            listener.onMapEvent(this, fullscreen ? MapEvent.FULLSCREEN_ENABLED : MapEvent.FULLSCREEN_DISABLED);
        }
    }

    /**
     * Sets the compass from the camera bearing, negated and rounded; a bearing of 30.4 gives -30.
     */
    @Override
    public void onCameraMoved(MapBoxFragment fragment, CameraPosition position, LatLngBounds bounds) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.CAMERA_CHANGED);
        }
        int mapRotation = (int) Math.round(-position.bearing);
        compassButton.setMapRotation(mapRotation);
    }

    /**
     * Open and closed are told apart only by whether mini buttons exist.
     */
    public final void toggleLayerFilterMenu() {
        if (layerFilterFab == null) {
            return;
        }
        if (!isLayerFilterMenuOpen()) {
            openLayerFilterMenu(true);
        } else {
            closeLayerFilterMenu();
        }
    }

    /**
     * With no listener the drag is allowed to start; otherwise the host decides through
     * onSnippetTapped.
     */
    @Override
    public boolean onOoiDragStarted(MapBoxFragment fragment, OoiSnippet snippet, LatLng latLng) {
        return listener == null || listener.onSnippetTapped(this, snippet, latLng);
    }

    @Override
    public void onMultipleOoisLongClicked(MapBoxFragment fragment, LatLng latLng, List<OoiSnippet> ooiSnippets) {
        if (listener != null) {
            listener.onMapLongPress(this, latLng, ooiSnippets);
        }
    }

    /**
     * Does nothing before the map child exists.
     */
    public void reloadMap() {
        if (mapBoxFragment != null) {
            mapBoxFragment.rebuildMap();
        }
    }

    /**
     * Same as reloadMap.
     */
    public void refreshMap() {
        reloadMap();
    }

    @Override
    public void onOpenRequested(KnowledgePageSliderDialogFragment dialog) {
        new DialogResultListener(this).onOpenRequested(dialog);
    }

    @Override
    public void onSaveOfflineAvailabilityChanged(MapBoxFragment fragment, boolean available) {
        if (listener != null) {
            listener.onMapEvent(this, available ? MapEvent.OFFLINE_SAVING_AVAILABLE : MapEvent.OFFLINE_SAVING_UNAVAILABLE);
        }
    }

    /**
     * Visibility follows facilityButtonEnabled. Alpha is 1 only when enabled and either outside
     * fullscreen or locked. A running animation is cancelled first so an earlier fade cannot end
     * on the wrong alpha.
     */
    public final void updateFacilityButton(boolean animate) {
        View button = addFacilityButton;
        if (button == null) {
            return;
        }
        boolean enabled = facilityButtonEnabled;
        button.setVisibility(enabled ? View.VISIBLE : View.GONE);
        float alpha;
        if (enabled && (!isFullscreen() || mapLocked)) {
            alpha = 1.0F;
        } else {
            alpha = 0.0F;
        }
        if (animate) {
            addFacilityButton.animate().cancel();
            addFacilityButton.animate().alpha(alpha).start();
        } else {
            addFacilityButton.setAlpha(alpha);
        }
    }

    /**
     * The button is available only when both the map lock preference and mapLockButtonEnabled are
     * true. It is shown, and clickable, when available and either outside fullscreen or locked, so
     * a locked map keeps its unlock button in fullscreen; the icon follows mapLocked.
     */
    public final void updateMapLockButton(boolean animate) {
        if (mapLockButton == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.preference_key_app_general_map_lock);
        boolean shown = false;
        boolean available = defaultSharedPreferences.getBoolean(key, false) && mapLockButtonEnabled;
        mapLockButton.setVisibility(available ? View.VISIBLE : View.GONE);
        if (available && (!isFullscreen() || mapLocked)) {
            shown = true;
        }
        float alpha;
        if (shown) {
            alpha = 1.0F;
        } else {
            alpha = 0.0F;
        }
        if (animate) {
            mapLockButton.animate().cancel();
            mapLockButton.animate().alpha(alpha).start();
        } else {
            mapLockButton.setAlpha(alpha);
        }
        mapLockButton.setClickable(shown);
        mapLockButton.setImageResource(mapLocked ? R.drawable.ic_lock : R.drawable.ic_unlock);
    }

    @Override
    public void onCloseRequested(KnowledgePageSliderDialogFragment dialog) {
        new DialogResultListener(this).onCloseRequested(dialog);
    }

    /**
     * Any entry on the child back stack means DOWNLOAD_SHOW, which forces fullscreen; an empty
     * stack means DOWNLOAD_HIDE, which leaves it. The same event then goes to the listener.
     */
    @Override
    public void onBackStackChanged() {
        MapEvent event;
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            event = MapEvent.DOWNLOAD_HIDE;
        } else {
            event = MapEvent.DOWNLOAD_SHOW;
        }
        switch (event) {
        case DOWNLOAD_SHOW:
            if (!isFullscreen()) {
                toggleFullscreen();
            }
            break;
        case DOWNLOAD_HIDE:
            if (isFullscreen()) {
                toggleFullscreen();
            }
            break;
        default:
            break;
        }
        if (listener != null) {
            listener.onMapEvent(this, event);
        }
    }

    @Override
    public void onMapRotationEnded(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE_END);
        }
    }

    /**
     * The tag check stops a second legend sheet from opening while one is shown.
     */
    @Override
    public void onLegendClick() {
        if (!hasDialog("LEGEND_BOTTOM_SHEET")) {
            showDialog(LegendBottomSheetFragment.newInstance(legendView.getLegends()), "LEGEND_BOTTOM_SHEET");
        }
    }

    /**
     * Inflates the menu from menuResource, sets each known item's visibility from access rights
     * and resource flags, then sorts items into visible, hidden, premium, 3D and quick access
     * lists for the overflow sheet. Nothing happens before the view or without a context.
     */
    public final void updateAdditionalMenu() {
        if (additionalOptionsFab != null && getContext() != null) {
            Menu menu;
            if (menuResource != null) {
                menu = new MenuBuilder(requireContext()).inflateMenu(menuResource).getMenu();
            } else {
                menu = null;
            }
            if (menu == null) {
                additionalOptionsFab.setVisibility(View.GONE);
                return;
            }
            // Each access check and resource flag is read once per rebuild.
            boolean proAccess = UserAccessGate.hasProAccess(user);
            boolean map3dAccess = UserAccessGate.hasMap3dAccess(user);
            boolean myMapAccess = UserAccessGate.hasMyMapAccess(user);
            boolean unlocked = PurchaseSettings.isUnlocked(requireContext());
            boolean reachabilityAccess = UserAccessGate.hasReachabilityAccess(user);
            boolean offlineEnabled = getResources().getBoolean(R.bool.offline__enabled);
            boolean skylineEnabled = getResources().getBoolean(R.bool.skyline__enabled);
            boolean pelvaNixEnabled = getResources().getBoolean(R.bool.buddy_beacon__enabled);
            boolean destinationApp = getResources().getBoolean(R.bool.destination_app__enabled);
            boolean audioGuideEnabled = getResources().getBoolean(R.bool.audioguide__enabled);
            List<MenuItem> visibleItems = new ArrayList<>();
            List<MenuItem> hiddenItems = new ArrayList<>();
            List<MenuItem> premiumItems = new ArrayList<>();
            List<MenuItem> quickAccessCandidates = new ArrayList<>();
            List<MenuItem> map3dItems = new ArrayList<>();
            MenuItem offlineItem = menu.findItem(R.id.map_offline_mode);
            if (offlineItem != null) {
                // For example, a destination app with offline enabled and at least one downloaded
                // map shows the item even without pro access or unlock.
                offlineItem.setVisible(proAccess || unlocked
                        || destinationApp && offlineEnabled && OfflineMapsLiveData.countDownloaded(requireContext(), false) > 0);
                if (!destinationApp) {
                    premiumItems.add(offlineItem);
                }
                quickAccessCandidates.add(offlineItem);
            }
            MenuItem audioGuideItem = menu.findItem(R.id.map_audioguide);
            if (audioGuideItem != null) {
                audioGuideItem.setVisible(audioGuideEnabled);
                quickAccessCandidates.add(audioGuideItem);
            }
            MenuItem myMapItem = menu.findItem(R.id.map_my_map);
            if (myMapItem != null) {
                myMapItem.setVisible(myMapAccess || unlocked);
                // Unlike the other premium items, my map counts as premium only when the user
                // already has pro access or is unlocked.
                if (proAccess || unlocked) {
                    premiumItems.add(myMapItem);
                }
                quickAccessCandidates.add(myMapItem);
            }
            MenuItem map3dItem = menu.findItem(R.id.map_3d_mode);
            if (map3dItem != null) {
                map3dItem.setVisible(map3dAccess || unlocked);
                // In the destination app the 3D item is left out of the 3D list; it is still
                // visible when access allows.
                if (!destinationApp) {
                    map3dItems.add(map3dItem);
                }
            }
            MenuItem skylineItem = menu.findItem(R.id.map_skyline);
            if (skylineItem != null) {
                skylineItem.setVisible((proAccess || unlocked || destinationApp) && skylineEnabled);
                if (!destinationApp) {
                    premiumItems.add(skylineItem);
                }
            }
            MenuItem pelvaNixItem = menu.findItem(R.id.map_pelvanix);
            if (pelvaNixItem != null) {
                pelvaNixItem.setVisible((proAccess || unlocked || destinationApp) && pelvaNixEnabled);
                quickAccessCandidates.add(pelvaNixItem);
                if (!destinationApp) {
                    premiumItems.add(pelvaNixItem);
                }
            }
            MenuItem reachabilityItem = menu.findItem(R.id.map_reachability);
            if (reachabilityItem != null) {
                reachabilityItem.setVisible(reachabilityAccess);
                quickAccessCandidates.add(reachabilityItem);
            }
            // Items not found by id keep their inflated visibility. Visible items decide which
            // button form is used; hidden ones go to the sheet as hidden ids.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    visibleItems.add(item);
                } else {
                    hiddenItems.add(item);
                }
            }
            // Old mini buttons and the badge are cleared first so each rebuild starts from an
            // empty button.
            additionalOptionsFab.removeMiniFabs();
            additionalOptionsFab.setShowBadge(false);
            if (visibleItems.size() == 0) {
                additionalOptionsFab.setVisibility(View.GONE);
            } else {
                int size = visibleItems.size();
                // With exactly one visible item the main button shows that item's icon and selects
                // it on click instead of opening the sheet.
                if (size == 1) {
                    additionalOptionsFab.setVisibility(View.VISIBLE);
                    MenuItem item = visibleItems.get(0);
                    int itemId = item.getItemId();
                    additionalOptionsFab.setFabImageDrawable(item.getIcon());
                    additionalOptionsFab.setFabColorFilter(ContextCompat.getColor(requireContext(),
                            R.color.customer_colors__group_a_text));
                    additionalOptionsFab.setOnClickListener(view -> onAdditionalFabItemClick(itemId, view));
                } else {
                    List<MenuItem> quickAccessItems = getQuickAccessItems(quickAccessCandidates);
                    // Phones and multi-window mode get up to three mini buttons; tablets in full
                    // window get none.
                    int maxMiniFabs = ViewLayoutUtils.isTablet(requireContext())
                            && !ViewLayoutUtils.isInMultiWindowMode(requireActivity()) ? 0 : 3;
                    int miniFabColor = MapColors.resolveColorFromCallback(requireContext(), this::onMapBoxReady);
                    for (int i = 0; i < quickAccessItems.size() && additionalOptionsFab.getMiniFabCount() < maxMiniFabs; i++) {
                        MenuItem item = quickAccessItems.get(i);
                        additionalOptionsFab.addMiniFab(item.getTitle(), item.getIcon(), true, false, false, false, miniFabColor,
                                view -> onOverflowMenuItemClick(item, view));
                    }
                    // The badge shows when quick access items did not all fit; for example four
                    // items on a phone give three mini buttons and a badge.
                    additionalOptionsFab.setShowBadge(additionalOptionsFab.getMiniFabCount() < quickAccessItems.size());
                    additionalOptionsFab.setVisibility(View.VISIBLE);
                    additionalOptionsFab.setFabImageResource(R.drawable.ic_overflow_group_a_24dp);
                    additionalOptionsFab.setOnClickListener(
                            view -> onOverflowClick(hiddenItems, premiumItems, map3dItems, quickAccessCandidates, view));
                }
            }
        }
    }

    /**
     * Closes the menu, then reopens it without animation if it was open, so options and colors
     * follow the new value. The filter group is kept in the button's tag for openLayerFilterMenu.
     */
    public final void updateLayerFilterMenu(OverlayLayers layers) {
        if (layerFilterFab == null) {
            return;
        }
        boolean menuOpen = isLayerFilterMenuOpen();
        closeLayerFilterMenu();
        OverlayLayers.FilterGroup filterGroup;
        if (layers != null) {
            filterGroup = layers.getFilterGroup();
        } else {
            filterGroup = null;
        }
        if (filterGroup != null && !filterGroup.getOptions().isEmpty()) {
            layerFilterFab.setVisibility(View.VISIBLE);
            layerFilterFab.setFabImageResource(filterGroup.getIconRes());
            layerFilterFab.setTag(filterGroup);
            if (menuOpen) {
                openLayerFilterMenu(false);
            }
        } else {
            layerFilterFab.setVisibility(View.GONE);
        }
    }

    /**
     * Observers are bound to the fragment's lifecycle owner. Offline maps are observed only when a
     * shared instance exists; layerSelection must already be set in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        UserViewModel2.getUserFromFragment(this).observe(getLifecycleOwner(), this::onUserChanged);
        OfflineMapsLiveData offlineMaps = OfflineMapsLiveData.findInstance(requireContext());
        if (offlineMaps != null) {
            offlineMaps.observe(getLifecycleOwner(), (Observer<OfflineMapOverlay>) this::onOfflineMapsChanged);
        }
        layerSelection.observe(getLifecycleOwner(), this::updateLayerFilterMenu);
    }

    /**
     * Restores the saved state or sets defaults. facilityButtonEnabled and menuResource are not in
     * the bundle; they come from applyMapSettings.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            fullscreen = bundle.getBoolean("state_fullscreen");
            buttonsVisible = bundle.getBoolean("state_buttons_visible");
            bottomButtonsVisible = bundle.getBoolean("state_bottom_buttons_visible");
            mapLocked = bundle.getBoolean("state_map_locked");
            mapLockButtonEnabled = bundle.getBoolean("state_map_lock_button_enabled");
            scaleViewEnabled = bundle.getBoolean("state_map_scale_view_enabled");
            legendIfAvailableEnabled = bundle.getBoolean("state_map_legend_if_available_enabled");
            paddingStart = bundle.getInt("state_padding_start");
            paddingTop = bundle.getInt("state_padding_top");
            paddingEnd = bundle.getInt("state_padding_end");
            paddingBottom = bundle.getInt("state_padding_bottom");
            mapLayerButtonPadding = bundle.getInt("state_additional_map_scale_padding");
            // Bundle.getIntArray returns null when the key is absent, which matches
            // onSaveInstanceState skipping a null array.
            fullscreenPadding = bundle.getIntArray("state_fullscreen_padding");
        } else {
            fullscreen = false;
            buttonsVisible = true;
            bottomButtonsVisible = true;
            mapLocked = false;
            mapLockButtonEnabled = false;
            scaleViewEnabled = true;
            legendIfAvailableEnabled = true;
            paddingStart = 0;
            paddingTop = 0;
            paddingEnd = 0;
            paddingBottom = 0;
            mapLayerButtonPadding = 0;
            fullscreenPadding = null;
        }
        offlineSettings = new OfflineSettings(requireContext());
        onboardingSettings = new OnboardingSettings(requireContext());
        audioGuidePreferences = new AudioGuidePreferences(requireContext());
        reachabilityPreferences = new ReachabilityPreferences(requireContext());
        // Handles each overflow item id; the access-checked items open their screen on success and
        // an onboarding page on denial.
        menuClickListener = new SpeedDialFragment.SpeedDialItemReceiver() {
            @Override
            public void onSpeedDialItemSelected(int itemId) {
                if (itemId == R.id.map_offline_mode) {
                    MapFragment.this.runWithMapBox(this::openOfflineMaps);
                } else if (itemId == R.id.map_3d_mode) {
                    if (MapFragment.this.listener != null) {
                        MapFragment.this.listener.onMapEvent(MapFragment.this, MapEvent.MAP_3D_BUTTON_CLICKED);
                    }
                } else if (itemId == R.id.map_my_map) {
                    UserAccessGate.checkMyMapAccess(MapFragment.this, this::onMyMapAccessChecked);
                } else if (itemId == R.id.map_skyline) {
                    MapFragment.this.openSkyline();
                } else if (itemId == R.id.map_pelvanix) {
                    PelvaNixDialogs.handleBuddyLink(MapFragment.this.getDelegate().getRootFragment(), null);
                } else if (itemId == R.id.map_audioguide) {
                    // The audio guide opens directly only after its knowledge pages have been
                    // shown; otherwise the onboarding dialog appears.
                    if (MapFragment.this.audioGuidePreferences.isKnowledgePagesShown()) {
                        MapFragment.this.getDelegate().openFragment(AudioGuideFragment.newInstance(), null);
                    } else {
                        Onboarding.showPageDialog(MapFragment.this,
                                new KnowledgePageFragment.Page(Onboarding.Feature.AUDIOGUIDE,
                                        KnowledgePageFragment.Action.OPEN_FEATURE),
                                "dialog_audioguide_onboarding");
                    }
                } else if (itemId == R.id.map_reachability) {
                    UserAccessGate.checkReachabilityAccess(MapFragment.this, this::onReachabilityAccessChecked);
                }
            }

            // The save-offline onboarding page appears only when access is denied, the map has no
            // style and this is not a destination app with offline enabled; every other case opens
            // offline mode.
            public final Unit onOfflineAccessChecked(MapBoxFragment.MapInteraction map, Boolean granted) {
                if (!granted && !map.hasMapStyle() && (!MapFragment.this.getResources()
                        .getBoolean(R.bool.destination_app__enabled)
                        || !MapFragment.this.getResources().getBoolean(R.bool.offline__enabled))) {
                    Onboarding.showPage(MapFragment.this.getDelegate().getRootFragment(),
                            new KnowledgePageFragment.Page(Onboarding.Feature.SAVE_OFFLINE));
                } else {
                    MapFragment.this.getDelegate().openFragment(OfflineModeFragment.newInstance(), null);
                }
                return null;
            }

            // Runs through runWithMapBox so the access result can check the map's style.
            public final void openOfflineMaps(MapBoxFragment.MapInteraction map) {
                UserAccessGate.checkOfflineAccess(MapFragment.this, granted -> onOfflineAccessChecked(map, granted));
            }

            public final Unit onMyMapAccessChecked(Boolean granted) {
                if (granted) {
                    MapFragment.this.getDelegate().openFragment(MyMapFragment.newInstance(MapFragment.this.requireContext()), null);
                } else {
                    Onboarding.showPage(MapFragment.this.getDelegate().getRootFragment(),
                            new KnowledgePageFragment.Page(Onboarding.Feature.MY_MAP));
                }
                return null;
            }

            public final Unit onReachabilityAccessChecked(Boolean granted) {
                if (granted) {
                    MapFragment.this.getDelegate().openFragment(ReachabilityFragment.newInstance(), null);
                } else {
                    Onboarding.showPage(MapFragment.this.getDelegate().getRootFragment(),
                            new KnowledgePageFragment.Page(Onboarding.Feature.REACHABILITY));
                }
                return null;
            }
        };
        // Keeps fullscreen in step with the compass dialog, checking the flag first so
        // toggleFullscreen never flips the wrong way.
        compassDialogReceiver = new FragmentVisibilityReceiver() {
            @Override
            public void onHidden() {
                if (MapFragment.this.isFullscreen()) {
                    MapFragment.this.toggleFullscreen();
                }
            }

            @Override
            public void onShown() {
                if (!MapFragment.this.isFullscreen()) {
                    MapFragment.this.toggleFullscreen();
                }
            }
        };
        // Offline selection mode is switched before the fullscreen change.
        saveOfflineReceiver = new FragmentVisibilityReceiver() {
            @Override
            public void onHidden() {
                MapFragment.this.setOfflineSelectionMode(false);
                if (MapFragment.this.isFullscreen()) {
                    MapFragment.this.toggleFullscreen();
                }
            }

            @Override
            public void onShown() {
                MapFragment.this.setOfflineSelectionMode(true);
                if (!MapFragment.this.isFullscreen()) {
                    MapFragment.this.toggleFullscreen();
                }
            }
        };
        // Must run before onActivityCreated, which observes this field.
        layerSelection = MapContentLiveData.Companion.getInstance(requireActivity().getApplication()).getInteractiveElements();
    }

    /**
     * Looks up each view, wires click handlers, finds or adds the map child and applies the
     * restored padding and button state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_map, inflater, group);
        int buttonOffset = DimensionUtils.dpToPixelSize(requireContext(), 56.0F);
        this.buttonLayout = (ViewGroup) holder.findView(R.id.button_layout);
        legendView = (MapLegendView) holder.findView(R.id.legend_view);
        bottomButtonLayout = (LinearLayout) holder.findView(R.id.button_layout_bottom);
        legendView.setListener(this);
        compassButton = (FabCompass) holder.findView(R.id.button_compass);
        compassButton.setOnClickListener(this::onCompassClick);
        // When getFabSize returns 1 the compass top margin is halved, rounded; 17 becomes 9.
        if (compassButton.getFabSize() == 1) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) compassButton.getLayoutParams();
            layoutParams.topMargin = Math.round(layoutParams.topMargin / 2.0F);
            compassButton.setLayoutParams(layoutParams);
        }
        this.buttonLayout.setOnTouchListener(this::shouldBlockTouch);
        mapLockButton = (ImageButton) holder.findView(R.id.button_map_lock);
        // The lock button is drawn before its click handler is set; mapLockButtonEnabled is false
        // by default, so it starts hidden.
        updateMapLockButton(false);
        mapLockButton.setOnClickListener(this::onMapLockClick);
        addFacilityButton = (ImageButton) holder.findView(R.id.button_add_facility_locations);
        addFacilityButton.setVisibility(getResources().getBoolean(R.bool.dms__enabled) ? View.VISIBLE : View.GONE);
        addFacilityButton.setOnClickListener(this::onAddFacilityClick);
        updateFacilityButton(false);
        additionalOptionsFab = (SpeedDialFabButton) holder.findView(R.id.button_additional_map_options);
        additionalOptionsFab.setFabBackgroundColorRes(R.color.customer_colors__group_a);
        additionalOptionsFab.setFabImageResource(R.drawable.ic_overflow_group_a_24dp);
        additionalOptionsFab.setVisibility(View.GONE);
        layerFilterFab = (SpeedDialFabButton) holder.findView(R.id.button_map_layer_filter_options);
        layerFilterFab.setFabBackgroundColorRes(R.color.oa_white);
        layerFilterFab.setFabImageResource(R.drawable.ic_snowflake);
        layerFilterFab.setFabForceDarkAllowed(true);
        layerFilterFab.refresh();
        layerFilterFab.setOnClickListener(this::onLayerFilterClick);
        layerSelectionButton = (ImageButton) holder.findView(R.id.button_map_layer_selection);
        layerSelectionButton.setOnClickListener(this::onLayerSelectionClick);
        locationButton = (ImageButton) holder.findView(R.id.button_location);
        LocateMeHandler.attach(locationButton, this::onLocateMe);
        locationButton.setOnHoverListener(MapFragment::onLocationButtonHover);
        // Looking the map child up by tag reuses the one the fragment manager restored, so
        // recreation does not add a second map.
        mapBoxFragment = (MapBoxFragment) getChildFragmentManager().findFragmentByTag("map_box_fragment");
        if (mapBoxFragment == null && FragmentExtensionsKt.isSafe(this)) {
            mapBoxFragment = new MapBoxFragment();
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, mapBoxFragment, "map_box_fragment").commit();
        }
        // A restored fullscreen layout gets -56dp top and bottom offsets here, not the stored
        // insets.
        if (fullscreen) {
            View buttonLayout = this.buttonLayout;
            int start = paddingStart;
            int offset = -buttonOffset;
            buttonLayout.setPadding(start, offset, paddingEnd, offset);
        } else {
            this.buttonLayout.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        }
        setButtonsVisible(buttonsVisible, false);
        setBottomButtonsVisible(bottomButtonsVisible, false);
        // setBottomButtonsVisible returns early when the flag already matches, so the flag is set
        // to true briefly to force the hidden alpha and clickability onto the new views, then set
        // back.
        if (!bottomButtonsVisible) {
            bottomButtonsVisible = true;
            setBottomButtonsVisible(false, false);
            bottomButtonsVisible = false;
        }
        return holder.getView();
    }

    /**
     * Either permission result, once handled and with that permission now reported as granted,
     * restarts the skyline location check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (PermissionUtils.handleCameraPermissionResult(requireContext(), requestCode, permissions, grantResults,
                R.string.skyline_no_camera_permission_description) && PermissionUtils.requestCameraPermission(this)
                || PermissionUtils.handleLocationPermissionResult(requireContext(), requestCode, permissions, grantResults)
                && PermissionUtils.requestLocationPermission(this)) {
            checkSkylineLocation();
        }
    }

    /**
     * Saved keys must match those read in onCreate; the fullscreen padding is saved only when set.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("state_fullscreen", fullscreen);
        bundle.putBoolean("state_buttons_visible", buttonsVisible);
        bundle.putBoolean("state_bottom_buttons_visible", bottomButtonsVisible);
        bundle.putBoolean("state_map_locked", mapLocked);
        bundle.putBoolean("state_map_lock_button_enabled", mapLockButtonEnabled);
        bundle.putBoolean("state_map_scale_view_enabled", scaleViewEnabled);
        bundle.putBoolean("state_map_legend_if_available_enabled", legendIfAvailableEnabled);
        bundle.putInt("state_padding_start", paddingStart);
        bundle.putInt("state_padding_top", paddingTop);
        bundle.putInt("state_padding_end", paddingEnd);
        bundle.putInt("state_padding_bottom", paddingBottom);
        bundle.putInt("state_additional_map_scale_padding", mapLayerButtonPadding);
        int[] padding = fullscreenPadding;
        if (padding != null) {
            bundle.putIntArray("state_fullscreen_padding", padding);
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Reacts to any key: both the overflow menu and the lock button read shared preferences.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        updateAdditionalMenu();
        updateMapLockButton(false);
    }

    /**
     * Each registration here has a matching unregister in onStop, so callbacks arrive only while
     * the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(menuClickListener,
                SpeedDialFragment.SpeedDialItemReceiver.createFilter());
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(compassDialogReceiver,
                FragmentVisibilityReceiver.getIntentFilter(CompassDialog.class));
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(saveOfflineReceiver,
                FragmentVisibilityReceiver.getIntentFilter(SaveOfflineFragment.class));
        OfflineSettings.registerListener(requireContext(), this);
        AudioGuidePreferences.registerListener(requireContext(), this);
        MapContentLiveData.registerListener(requireContext(), this);
        PelvaNixLifecycle.registerListener(requireContext(), this);
        ReachabilityPreferences.registerListener(requireContext(), this);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Unregisters before calling super.onStop, in reverse order to onStart.
     */
    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(menuClickListener);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(compassDialogReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(saveOfflineReceiver);
        OfflineSettings.unregisterListener(requireContext(), this);
        AudioGuidePreferences.unregisterListener(requireContext(), this);
        MapContentLiveData.unregisterListener(requireContext(), this);
        PelvaNixLifecycle.unregisterListener(requireContext(), this);
        ReachabilityPreferences.unregisterListener(requireContext(), this);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    /**
     * Runs through runWithMapBox like the scale view setting.
     */
    public final void setOfflineSelectionMode(boolean enabled) {
        runWithMapBox(map -> applyOfflineSelectionMode(enabled, map));
    }

    @Override
    public void onOoiDeselected(MapBoxFragment fragment, OoiSnippet ooiSnippet) {
        if (listener != null) {
            listener.onSnippetDeselected(this, ooiSnippet);
        }
    }

    /**
     * Does nothing before the view exists. The color filter is applied only when the status has a
     * color and the fragment has a context; otherwise it is cleared so an earlier tint does not
     * remain.
     */
    public final void updateLocationButton(MapLocationStatus status) {
        ImageView button = locationButton;
        if (button != null) {
            button.setImageResource(status.getIconRes());
            if (status.hasColor() && getContext() != null) {
                locationButton.setColorFilter(ContextCompat.getColor(getContext(), status.getColorRes()));
            } else {
                locationButton.clearColorFilter();
            }
        }
    }

    @Override
    public void onMapMoveEnded(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL_END);
        }
    }

    /**
     * Any map movement closes an open filter menu before the event goes to the listener.
     */
    @Override
    public void onMapMoved(MapBoxFragment fragment) {
        closeLayerFilterMenu();
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL);
        }
    }

    /**
     * Applies host settings. Null fields in config leave that setting unchanged; insets and the
     * fullscreen padding are always applied. Needs the views and map child from onCreateView, and
     * returns early without a context.
     */
    public void applyMapSettings(SpeedDialOptions config, PaddingChange paddingChange) {
        if (getContext() == null) {
            return;
        }
        MapBoxFragment mapBox = mapBoxFragment;
        float locationButtonRight = locationButton.getRight();
        Context context = getContext();
        float visibleAlpha = 1.0F;
        // Places the scale bar 1dp past the right edge of the locate-me button.
        mapBox.setMapScaleMarginStart(locationButtonRight + DimensionUtils.dpToPixels(context, 1.0F));
        setMapInteractive(config.interactive);
        Boolean bottomButtons = config.bottomButtonsVisible;
        if (bottomButtons != null) {
            setBottomButtonsVisible(bottomButtons, true);
        }
        Integer compassVisibility = config.compassVisibility;
        if (compassVisibility != null) {
            compassButton.setVisibility(compassVisibility);
        }
        Boolean lockButtonEnabled = config.mapLockButtonEnabled;
        if (lockButtonEnabled != null) {
            mapLockButtonEnabled = lockButtonEnabled;
            updateMapLockButton(false);
        }
        Boolean facilityEnabled = config.facilityButtonEnabled;
        if (facilityEnabled != null) {
            facilityButtonEnabled = facilityEnabled;
            updateFacilityButton(false);
        }
        Boolean scaleView = config.mapScaleViewEnabled;
        if (scaleView != null) {
            // Stores the value and then applies it, so toggleFullscreen can reapply it on entering
            // fullscreen.
            setMapScaleViewEnabled(scaleViewEnabled = scaleView);
        }
        Boolean legendEnabled = config.legendEnabled;
        if (legendEnabled != null) {
            legendIfAvailableEnabled = legendEnabled;
            View legendView = this.legendView;
            if (legendView != null) {
                legendView.animate().cancel();
                // Fades the legend over 300ms instead of hiding it, so it keeps its layout.
                this.legendView.animate().alpha(!legendIfAvailableEnabled ? 0.0F : visibleAlpha).setDuration(300L).start();
            }
        }
        // The insets array is changed in place. The panel size is added to the start inset in
        // landscape and to the bottom inset in portrait, and a -1 inset becomes the size; for
        // example a bottom of 40 with size 100 becomes 140.
        int[] padding = config.insets;
        if (paddingChange.enabled) {
            if (ViewLayoutUtils.isLandscape(requireActivity())) {
                int start = padding[0];
                int size = paddingChange.size;
                padding[0] = start != -1 ? size + start : size;
            } else {
                int bottom = padding[3];
                int size = paddingChange.size;
                padding[3] = bottom != -1 ? size + bottom : size;
            }
        }
        // Set before updateMapPadding, which reads it.
        fullscreenPadding = config.fullscreenPadding;
        updateMapPadding(padding[0], padding[1], padding[2], padding[3], config.mapScalePadding);
        // The menu is rebuilt only when the menu id actually changes.
        if (!Objects.equals(config.menuResId, menuResource)) {
            menuResource = config.menuResId;
            updateAdditionalMenu();
        }
        if (this.legendView != null) {
            Integer legendPaddingTop = config.legendPaddingTop;
            if (legendPaddingTop != null) {
                // A top of 0 clears the legend padding; any other value gets 16dp more, so 100 at
                // 2x becomes 132.
                int top = legendPaddingTop.intValue() == 0 ? 0
                        : config.legendPaddingTop.intValue() + DimensionUtils.dpToPixelSize(requireContext(), 16.0F);
                this.legendView.setPadding(0, top, 0, 0);
            }
        }
    }

    @Override
    public void onOoiLongClicked(MapBoxFragment fragment, OoiSnippet ooiSnippet) {
        if (listener != null) {
            listener.onSnippetSelected(this, ooiSnippet);
        }
    }

    @Override
    public void onSegmentClicked(MapBoxFragment fragment, Segment segment, LatLng latLng) {
        if (listener != null) {
            listener.onSegmentTapped(this, segment, latLng);
        }
    }

    /**
     * Acts as a tap on the overflow button, so it runs whatever click behaviour
     * updateAdditionalMenu last set.
     */
    public void openAdditionalOptions() {
        View fab = additionalOptionsFab;
        if (fab != null) {
            fab.callOnClick();
        }
    }

    /**
     * Removing the mini buttons is what closes the menu, since isLayerFilterMenuOpen counts them.
     */
    public final void closeLayerFilterMenu() {
        SpeedDialFabButton fab = layerFilterFab;
        if (fab == null) {
            return;
        }
        fab.removeMiniFabs();
    }

    /**
     * Keeps candidate order and returns only visible items whose feature is active now: offline
     * mode on with no save running, audio playing, my map, the item's feature active or enabled,
     * or reachability enabled in content and preferences.
     */
    public final List<MenuItem> getQuickAccessItems(List<MenuItem> items) {
        List<MenuItem> quickAccessItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);
            if (item.isVisible()) {
                if (item.getItemId() == R.id.map_offline_mode && !SaveOfflineService.isRunning()
                        && offlineSettings.isOfflineModeEnabled()) {
                    quickAccessItems.add(item);
                } else if (item.getItemId() == R.id.map_audioguide
                        && AudioGuidePlayer.Companion.getInstance(requireContext()).isPlaying()) {
                    // Changes the item's icon to the activated headphones, so the mini button and
                    // the sheet show it.
                    item.setIcon(R.drawable.ic_headphones_activated_black_16dp);
                    quickAccessItems.add(item);
                } else if (item.getItemId() == R.id.map_my_map
                        && MapContentLiveData.Companion.getInstance((Application) requireContext().getApplicationContext()).getMyMapEnabled()) {
                    quickAccessItems.add(item);
                } else if (item.getItemId() == R.id.map_pelvanix
                        && (PelvaNixManager.Companion.getInstance(requireContext()).isActive()
                        || MapContentLiveData.Companion.getInstance((Application) requireContext().getApplicationContext()).getPelvaNixEnabled())) {
                    quickAccessItems.add(item);
                } else if (item.getItemId() == R.id.map_reachability
                        && MapContentLiveData.Companion.getInstance((Application) requireContext().getApplicationContext()).getReachabilityEnabled()
                        && reachabilityPreferences.isEnabled()) {
                    quickAccessItems.add(item);
                }
            }
        }
        return quickAccessItems;
    }

    @Override
    public void onSegmentLongClicked(MapBoxFragment fragment, Segment segment, LatLng latLng) {
        if (listener != null) {
            listener.onSegmentLongPressed(this, segment, latLng);
        }
    }

    @Override
    public void onOoiDragged(MapBoxFragment fragment, OoiSnippet snippet, LatLng start, LatLng end) {
        if (listener != null) {
            listener.onSnippetDragged(this, snippet, start, end);
        }
    }

    /**
     * Needs a filter group in the button's tag with at least one option. With no stored selection
     * the default index is clamped into range; a default of 5 with 3 options picks index 2 and a
     * default of -1 picks index 0.
     */
    public final void openLayerFilterMenu(boolean animate) {
        View fab = layerFilterFab;
        if (fab != null && fab.getTag() != null) {
            OverlayLayers.FilterGroup filterGroup = (OverlayLayers.FilterGroup) layerFilterFab.getTag();
            if (filterGroup != null && !filterGroup.getOptions().isEmpty()) {
                OverlayLayers.FilterOption selectedOption = layerSelection.getSelectedFilterOption();
                if (selectedOption == null) {
                    int index = Math.min(Math.max(0, filterGroup.getDefaultIndex()), filterGroup.getOptions().size() - 1);
                    selectedOption = filterGroup.getOptions().get(index);
                }
                for (OverlayLayers.FilterOption option : filterGroup.getOptions()) {
                    // The selected option uses its own color and every other option is white.
                    int color = option.equals(selectedOption) ? option.getColor()
                            : ContextCompat.getColor(requireContext(), R.color.oa_white);
                    View miniFab = layerFilterFab.addMiniFab(option.getTitle(), requireContext().getDrawable(option.getIconRes()),
                            false, false, false, false, color,
                            view -> onLayerFilterSelected(option, view));
                    // Animated mini buttons start transparent and flat, then grow to full height
                    // and alpha.
                    if (animate) {
                        miniFab.setAlpha(0.0F);
                        miniFab.setScaleY(0.0F);
                        miniFab.animate().scaleY(1.0F).alpha(1.0F).start();
                    }
                }
            }
        }
    }

    /**
     * Hands the callback to the map child's whenMapReady; with no map child nothing happens.
     */
    public void runWithMapBox(ResultListener<MapBoxFragment.MapInteraction> resultListener) {
        if (mapBoxFragment != null) {
            mapBoxFragment.whenMapReady(resultListener);
        }
    }

    @Override
    public View getOoiInfoWindow(MapBoxFragment fragment, OoiSnippet ooiSnippet) {
        return listener != null ? listener.onSnippetInfoView(this, ooiSnippet) : null;
    }

    /**
     * Open means the filter button is visible and has mini buttons. Assumes layerFilterFab is set.
     */
    public final boolean isLayerFilterMenuOpen() {
        return layerFilterFab.getVisibility() == View.VISIBLE && layerFilterFab.getMiniFabCount() > 0;
    }

    @Override
    public void onMarkerDeselected(MapBoxFragment fragment, String identifier, Marker marker) {
        if (listener != null) {
            listener.onMarkerDeselected(this, identifier, marker);
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isMapLocked() {
        return mapLocked;
    }

    /**
     * Events passed to MapFragmentListener.onMapEvent. DOWNLOAD events follow the child back
     * stack, FULLSCREEN events follow toggleFullscreen, and the scroll and scale events follow map
     * moves and rotations.
     */
    public enum MapEvent {
        DOWNLOAD_SHOW,
        DOWNLOAD_HIDE,
        FULLSCREEN_ENABLED,
        FULLSCREEN_DISABLED,
        CAMERA_IDLE,
        CAMERA_CHANGED,
        MAP_SCROLL_BEGIN,
        MAP_SCROLL,
        MAP_SCROLL_END,
        MAP_SCALE_BEGIN,
        MAP_SCALE,
        MAP_SCALE_END,
        MAP_SCALE_VIEW_VISIBLE,
        MAP_SCALE_VIEW_INVISIBLE,
        OFFLINE_SAVING_AVAILABLE,
        OFFLINE_SAVING_UNAVAILABLE,
        MAP_3D_BUTTON_CLICKED,
        LOCATE_ME_BUTTON_CLICKED;
    }

    /**
     * Host callbacks. Every call in this class is guarded by a null check on listener.
     */
    public interface MapFragmentListener {
        /**
         * Returning true stops the tap from toggling fullscreen.
         */
        boolean onMapClickConsumed(MapFragment fragment, LatLng latLng);

        void onSegmentTapped(MapFragment fragment, Segment segment, LatLng latLng);

        void onLocationChanged(MapFragment fragment, Location location);

        void onMapEvent(MapFragment fragment, MapEvent event);

        /**
         * Its result decides whether an item drag may start.
         */
        boolean onSnippetTapped(MapFragment fragment, OoiSnippet ooiSnippet, LatLng latLng);

        /**
         * Its result is used as the info window view, where null is also returned when there is no
         * listener.
         */
        View onSnippetInfoView(MapFragment fragment, OoiSnippet ooiSnippet);

        void onMapClusterClick(MapFragment fragment, LatLng latLng, List<OoiSnippet> ooiSnippets);

        void onMarkerSelected(MapFragment fragment, String id, Marker marker);

        void onSnippetInfoClick(MapFragment fragment, OoiSnippet ooiSnippet);

        void onSnippetSelected(MapFragment fragment, OoiSnippet ooiSnippet);

        void onSnippetRangeSelected(MapFragment fragment, OoiSnippet ooiSnippet, LatLng from, LatLng to);

        View onMarkerInfoView(MapFragment fragment, String id, Marker marker);

        void onSnippetDeselected(MapFragment fragment, OoiSnippet ooiSnippet);

        void onMarkerTapped(MapFragment fragment, String id, Marker marker);

        void onSnippetDragged(MapFragment fragment, OoiSnippet ooiSnippet, LatLng from, LatLng to);

        void onMarkerDeselected(MapFragment fragment, String id, Marker marker);

        void onStyleChanged(MapFragment fragment, MapConfig state);

        void onSegmentLongPressed(MapFragment fragment, Segment segment, LatLng latLng);

        void onLocationStateChanged(MapFragment fragment, MapLocationStatus status);

        void onSnippetDetailsRequested(MapFragment fragment, OoiSnippet ooiSnippet);

        /**
         * Gets an empty list for a long press on empty map and the tapped items for a cluster.
         */
        void onMapLongPress(MapFragment fragment, LatLng latLng, List<OoiSnippet> ooiSnippets);
    }

    public interface PanelListener {
        void onExpand();

        void onCollapse();
    }

    /**
     * Asked to enter or exit fullscreen by map taps and the lock button; the fragment's own
     * fullscreen flag changes only in toggleFullscreen.
     */
    public interface FullscreenListener {
        void enterFullscreen();

        void exitFullscreen();
    }

}
