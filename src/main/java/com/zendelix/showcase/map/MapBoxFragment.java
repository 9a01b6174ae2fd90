/*
 * Hosts a Mapbox MapView inside a fragment, rebuilds the whole view whenever the activity-scoped
 * MapViewModel supplies a new map configuration, and turns map gestures, marker clicks, camera
 * moves and location updates into calls on a MapListener. rebuildMap creates a new MapView whose
 * getMapAsync leads to onMapReady, which wraps the map in a MapInteraction and drains the
 * callbacks that whenMapReady queued while the view, the wrapper or the snippet loader was
 * missing. Once a style finishes loading, refreshMapConnection runs loadMapStyle, which loads the
 * OOI overlays and creates the location component. Tracking mode, padding, the marker registry and
 * the offline-region flags live in fragment fields that the fragment and its inner MapInteraction
 * both read and write, and most of them are saved to and restored from the instance state.
 */
package com.zendelix.showcase.map;

import app.map.AsyncLoader;
import app.map.BoundsCalculator;
import app.map.BoundsCameraUpdate;
import app.map.MapQueryResult;
import app.map.MarkerFactory;
import app.map.OoiMapLoader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.map.AttributionEntry;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ViewLayoutUtils;
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences;

import app.access.OaxSdkFragment;
import app.access.UserAccessGate;
import app.shell.AppConfig;
import app.shell.MapViewport;
import app.shell.ReachabilityPreferences;
import app.display.DimensionUtils;
import app.extensions.LocationExtensionsKt2;
import app.extensions.ViewExtensionsKt;
import app.units.format.FormatterFactory;
import app.fragments.WebViewFragment2;
import app.geo.MapBounds;
import app.geo.ProjectRegionChecker;
import app.binding.LayoutHolder;
import app.ui.fragments.LocateMeHandler;
import app.ui.fragments.LocationSettingsHelper;
import app.location.AdaptiveLocationLiveData;
import app.location.BalancedLocationLiveData;
import app.location.HighAccuracyLocationLiveData;
import app.location.LocationUtils;
import app.map2.LocationFix;
import app.map2.MapConfig;
import app.map2.MapLayerPreferences;
import mapui.CameraStore;
import mapui.LocationHistory;
import app.evlanor.MapLocationStatus;
import geo2.GeoUtils;
import app.models.MapRotation;
import app.models.OfflineMapOverlay;
import app.offline.OfflineSettings;
import app.permissions.PermissionUtils;
import app.support.PurchaseSettings;
import app.duration.ResourceTextBuilder;
import app.viewmodel.MapViewModel;
import androidx.core.view.ViewCompat;
import wear.MapTileSender;

import dialog.AlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.Unit;

import com.zendelix.gozo.R;

/**
 * Hosts the Mapbox map view and forwards map interaction to a {@link MapListener}.
 */
public class MapBoxFragment extends OaxSdkFragment implements
        OnMapReadyCallback, AlertDialogFragment.ButtonListener, Observer<Location>, OnCameraTrackingChangedListener {

    /**
     * Registry key of the invisible marker that showSnippetPreview places under an OOI so Mapbox
     * has something to anchor an info window to; the click and info-window handlers compare marker
     * ids against it to tell OOI previews from ordinary markers.
     */
    private static final String DUMMY_MARKER_ID = "info_window_dummy_marker";
    /**
     * Fragment tag of the attribution dialog; onButtonClick checks it before treating the pressed
     * index as a link position.
     */
    private static final String MAP_COPYRIGHT_TAG = "map_copyright_dialog_fragment";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the padding,
     * offline-mode and tracking keys hold zeros, false and NONE when no map was ready at save
     * time.
     */
    private static final String STATE_PADDING_START = "state_padding_start";
    private static final String STATE_PADDING_TOP = "state_padding_top";
    private static final String STATE_PADDING_END = "state_padding_end";
    private static final String STATE_PADDING_BOTTOM = "state_padding_bottom";
    private static final String STATE_MAP_USER_VISIBLE_HINT = "state_map_user_visible_hint";
    private static final String STATE_OFFLINE_MODE = "save_offline_mode";
    private static final String STATE_TRACKING_MODE = "tracking_mode";
    private static final String STATE_SHOW_MAP_SCALE_VIEW = "show_map_scale_view";
    private static final String STATE_CAMERA_POSITION = "last_known_camera_position";

    /**
     * Argument key read in onCreate; a missing argument bundle or a missing key both count as
     * interactive.
     */
    public static final String INTERACTIVE = "interactive";

    // --------------------------- STATE ---------------------------

    public Bundle savedState;

    /**
     * False while the map is scrolled out of view; when tracking is off, applyTrackingMode uses it
     * to pick the balanced location feed (visible) or the adaptive one (hidden).
     */
    public boolean mapUserVisible;
    public boolean offlineRegionAvailable;
    /**
     * Set while the camera should still jump to the user's first location; handleLocation and
     * refreshLocation clear it after scheduling resetCameraToDefault, and a state restore leaves
     * it false so the restored camera is kept.
     */
    public boolean needsInitialLocation;
    /**
     * True when the visible area intersects a stored offline region at a downloadable zoom;
     * checkBoundsChanged recomputes it and listeners learn of it through
     * onOfflineMapsInViewChanged.
     */
    public boolean boundsChanged;
    /**
     * Applied to the map by setSaveOfflineMode when the location component is first created for a
     * style.
     */
    public boolean saveOfflineMode;
    public boolean showMapScaleView;
    public boolean interactive;

    /**
     * Current location-tracking mode; applyTrackingMode is the only writer after onCreate, which
     * defaults it to NONE.
     */
    public MapLocationStatus trackingMode;
    /**
     * Non-negative pixel padding used for camera targets, for the location component while
     * tracking and for the info overlay; setPadding treats -1 as keep the current value.
     */
    public int paddingStart;
    public int paddingTop;
    public int paddingEnd;
    public int paddingBottom;

    /**
     * Null until ensureLocationComponent runs on a fully loaded style; clearLocationComponent
     * drops it before each rebuild so the next style load creates a fresh one.
     */
    public LocationComponent locationComponent;
    /**
     * Last location accepted by handleLocation; used for the altitude label and to seed a newly
     * created location component.
     */
    public Location lastLocation;
    /**
     * Compared in onMapIdle so onMapBoundsChanged fires only when the visible region differs from
     * the previous idle.
     */
    public LatLngBounds lastBounds;
    /**
     * Updated on every camera move; it seeds the camera of each rebuilt MapView and is written to
     * the instance state.
     */
    public CameraPosition lastCameraPosition;

    // --------------------------- VIEWS ---------------------------

    public FrameLayout infoLayout;
    public TextView debugTextView;
    public TextView altitudeView;
    public MapScaleView scaleView;
    public ImageView logoView;
    public TextView copyrightView;
    public ViewGroup rootLayout;

    /**
     * Replaced by rebuildMap and nulled in onDestroyView; the lifecycle forwards below check it
     * for null before calling into it.
     */
    public MapView mapView;

    /**
     * Callbacks that whenMapReady could not run yet, executed first-in first-out by
     * drainPendingCallbacks and discarded in onDestroyView.
     */
    public final Queue<ResultListener<MapInteraction>> pendingCallbacks = new LinkedList<>();

    // --------------------------- HANDLERS ---------------------------

    public Handler handler;
    /**
     * handler carries only the queue drain and uiHandler only the delayed overlay fade; each is
     * cleared wholesale with removeCallbacksAndMessages(null), so one shared handler would let
     * either clear cancel the other's pending work.
     */
    public Handler uiHandler;

    // --------------------------- CONFIG ---------------------------

    public OoiMapLoader snippetProvider;
    /**
     * Given to the location component as its location engine in ensureLocationComponent, and fed
     * MapRotation data by onDataChanged while the component is enabled.
     */
    public LocationHistory locationHistory;
    /**
     * Optional external location feed set by bindLocationSource; while it is active and its data
     * has observers, onChanged ignores the built-in location LiveData.
     */
    public LocationSource locationSource;
    /**
     * A single instance, so applyTrackingMode and the destroy observer in bindLocationSource can
     * remove exactly the observer they added.
     */
    private final Observer<Location> locationSourceObserver = this::handleLocation;

    // Kept to be able to rebuild the map; use mapStyle for the actual configuration.
    public LocationFix mapConfigProvider;

    /**
     * Told through onLocationRequestFinished once refreshLocation has either found a last known
     * location or reset the camera because none existed.
     */
    public LocationCallback locationCallback;

    /**
     * Rebuilt from mapConfigProvider at the start of each rebuildMap; null before the first
     * rebuild, which is why many helpers check it.
     */
    public MapConfig mapStyle;
    /**
     * Marker overlay created in onMapReady; it gets the first chance at long clicks and reports
     * OOI drags through its drag callback.
     */
    public MapMarkerOverlay mapClickHandler;
    /**
     * Kept in fields so setSaveOfflineMode can remove and re-add the very same listener instances,
     * and onMouseEvent can reuse the long-click path.
     */
    public MapboxMap.OnMapClickListener onMapClickListener;
    public MapboxMap.OnMapLongClickListener onMapLongClickListener;
    public MapViewModel viewModel;

    /**
     * Receives the map events; its call sites check it for null, so the fragment runs without one.
     */
    @BaseFragment.RestoredField
    public MapListener mapListener;

    @BaseFragment.RestoredField
    public MapDataListener dataListener;

    /**
     * Registry of markers added through MapInteraction, keyed by caller id; each entry holds the
     * Mapbox marker and a snippet id, which only the preview marker sets.
     */
    public Map<String, Pair<Marker, String>> markers;

    // --------------------------- INTERNAL ---------------------------

    public MapView.OnDidFinishLoadingStyleListener snapshotCallback;
    /**
     * Wrapper around the current MapboxMap; null until onMapReady and reset to null when
     * rebuildMap starts and in onDestroyView, which is what makes whenMapReady queue work in
     * between.
     */
    public MapInteraction mapGestalt;

    // --------------------------- CONSTRUCTORS ---------------------------

    public static MapBoxFragment createInstance() {
        // Delegates with interactive set to true.
        return createInstance(true);
    }

    public static MapBoxFragment createInstance(boolean interactive) {
        // Non-interactive maps get no gestures, no location component and no map-selection or
        // layer updates in the view model; the flag travels as a fragment argument so it survives
        // recreation.
        MapBoxFragment result = new MapBoxFragment();
        Bundle args = new Bundle();
        args.putBoolean(INTERACTIVE, interactive);
        result.setArguments(args);
        return result;
    }

    /**
     * Held in fields so onStop unregisters the same instances that onStart registered; the default
     * SharedPreferences also keeps its listeners only weakly, so an unreferenced lambda could be
     * collected.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener appPrefsListener = this::onAppPreferenceChanged;
    public final SharedPreferences.OnSharedPreferenceChangeListener mapLayerPrefsListener = this::onMapPreferenceChanged;
    public final SharedPreferences.OnSharedPreferenceChangeListener offlinePrefsListener = this::onOfflineModeChanged;
    public final SharedPreferences.OnSharedPreferenceChangeListener trackingPrefsListener = this::onTrackingPrefChanged;
    public final SharedPreferences.OnSharedPreferenceChangeListener reachabilityPrefsListener = this::onReachabilityPrefChanged;

    // --------------------------- PRIVATE STUFF ---------------------------

    public static void setTrackingModeAfterReset(MapLocationStatus trackingMode, MapInteraction mapGestalt, boolean canceled) {
        // End of the bearing reset started by onLocateMe; the chosen mode is applied whether or
        // not that animation was cancelled.
        mapGestalt.setTrackingMode(trackingMode);
    }

    public static void onLocateMe(LocateMeHandler.LocationSelection selection, MapInteraction mapGestalt) {
        // Moves the tracking mode along MapLocationStatus.next(): a single click steps once, a
        // double click steps twice.
        MapLocationStatus current = mapGestalt.getTrackingMode();
        // A double click acts only from NONE; while tracking it returns here, a case startTracking
        // detects to re-attach its tracking listener.
        if (selection == LocateMeHandler.LocationSelection.DOUBLE_CLICK && current != MapLocationStatus.NONE) {
            return;
        }

        MapLocationStatus next;
        if (selection == LocateMeHandler.LocationSelection.SINGLE_CLICK) {
            next = current.next();
        } else {
            next = current.next().next();
        }

        // The new mode is set in the animation callback rather than at once, so FOLLOW starts only
        // after a rotated camera has turned back to bearing 0; entering FOLLOW from NONE skips the
        // reset.
        if (current != MapLocationStatus.NONE && next == MapLocationStatus.FOLLOW) {
            // Reset the bearing before following the user again
            final MapLocationStatus nextMode = next;
            mapGestalt.animateCameraToWithCallback(new CameraPosition.Builder(mapGestalt.map.getCameraPosition()).bearing(0.0).build(),
                    (gestalt, canceled) -> setTrackingModeAfterReset(nextMode, gestalt, canceled));
        } else {
            mapGestalt.setTrackingMode(next);
        }
    }

    public final void loadMapStyle(MapInteraction mapGestalt) {
        // Runs through whenMapReady after a style finished loading; the guard stops work on a
        // fragment being torn down or on a MapView that rebuildMap has already destroyed.
        if (isDetached() || isRemoving() || mapView.isDestroyed()) {
            return;
        }

        if (interactive) {
            viewModel.selectMap(mapStyle, mapGestalt.map);
        }

        // Loads the OOI overlay into the new style in LOAD mode (setSnippetProvider uses UPDATE),
        // then syncs overlay preferences and lets the config finish its own map setup.
        snippetProvider.load(this, mapStyle, mapGestalt.map, AsyncLoader.Mode.LOAD);
        mapStyle.syncOverlayPreferences((Application) requireContext().getApplicationContext(), mapGestalt.map);
        mapStyle.onMapCreated(mapGestalt.map, getContext());

        // Runs last, since ensureLocationComponent does anything only once the style reports
        // itself fully loaded.
        mapGestalt.ensureLocationComponent();
    }

    public final void refreshMapConnection() {
        // Registered as the style-finished-loading listener; connectAndSetStyle forced the
        // connection on to fetch the style, and this call reasserts offline mode with FALSE or
        // passes null otherwise before reloading the style-dependent parts.
        if (OfflineSettings.isOfflineModeEnabled(requireContext())) {
            Mapbox.setConnected(Boolean.FALSE);
        } else {
            Mapbox.setConnected(null);
        }

        whenMapReady(this::loadMapStyle);
    }

    public final void dispatchMapClick(boolean longPress, LatLng latLng, MapQueryResult.QueryHit hit) {
        // Receives the hit resolved asynchronously by handleMapClick and reports the first kind
        // present, in the order single OOI, segment, OOI list; a null hit or one with none of them
        // is dropped.
        if (hit == null) {
            return;
        }

        OoiSnippet ooi = hit.getSnippet();
        if (ooi != null) {
            // There is an OOI at this location
            if (longPress) {
                if (this.mapListener != null) this.mapListener.onOoiLongClicked(this, ooi);
            } else {
                if (this.mapListener != null) this.mapListener.onOoiClicked(this, ooi);
            }
            return;
        }

        Segment segment = hit.getSegment();
        if (segment != null) {
            // There is a segment at this location
            if (longPress) {
                if (this.mapListener != null) this.mapListener.onSegmentLongClicked(this, segment, latLng);
            } else {
                if (this.mapListener != null) this.mapListener.onSegmentClicked(this, segment, latLng);
            }
            return;
        }

        List<OoiSnippet> ooiSnippets = hit.getSnippets();
        if (ooiSnippets != null) {
            // There are multiple OOIs at this location
            if (longPress) {
                if (this.mapListener != null) this.mapListener.onMultipleOoisLongClicked(this, latLng, ooiSnippets);
            } else {
                if (this.mapListener != null) this.mapListener.onMultipleOoisClicked(this, latLng, ooiSnippets);
            }
        }
    }

    // --------------------------- PREFERENCE LISTENERS ---------------------------

    public final void onAppPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preference changes can arrive after the fragment left its activity, where getString and
        // requireContext below would fail; a null key, which SharedPreferences reports when all
        // values are cleared, matches nothing here.
        if (isDetached() || !isAdded() || key == null) {
            return;
        }

        // Map-information and FPS settings are applied in place, theme and unit-system changes
        // rebuild the whole map, and a map-server change clears the SDK cache and the Mapbox
        // ambient cache, after which OfflineCallback reconnects the map.
        if (key.equals(getString(R.string.preference_key_app_developer_show_map_information))
                || key.equals(getString(R.string.preference_key_app_developer_custom_map_view_fps))) {
            applyMapSettings(mapGestalt);
        } else if (key.equals(getString(R.string.preference_key_app_developer_map_theme))) {
            rebuildMap();
        } else if (key.equals(getString(R.string.preference_key_app_developer_map_server))) {
            new OAX(requireContext()).clearCache();
            OfflineManager.getInstance(requireContext()).clearAmbientCache(new OfflineCallback(this));
        } else if (key.equals(getString(R.string.preference_key_app_general_distance_unit_system))) {
            rebuildMap();
        }
    }

    public final void onMapPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any change to the map layer preferences rebuilds the map, since rebuildMap is what
        // rebuilds mapStyle from the provider.
        if (isDetached() || !isAdded() || key == null) {
            return;
        }

        rebuildMap();
    }

    public final void onOfflineModeChanged(SharedPreferences sharedPreferences, String key) {
        if (isDetached() || !isAdded() || key == null) {
            return;
        }

        // Only the offline-mode switch is handled; a toast placed 125 dp below the top explains
        // the change before the map is rebuilt with the new connection state.
        if (key.equals("offline_mode_enabled")) {
            boolean offlineModeEnabled = OfflineSettings.isOfflineModeEnabled(requireContext());
            int stringRes;

            // hasOfflineRegion(null) is not a pure check: with offline mode on it may switch the
            // base map to one whose offline region covers the view, and its true result selects
            // the switch message over the on/off message.
            if (mapGestalt != null && mapGestalt.hasOfflineRegion(null)) {
                // The map got switched to one with an offline region in view
                stringRes = R.string.alert_offline_map_switch;
            } else {
                if (offlineModeEnabled) {
                    stringRes = R.string.alert_offline_mode_activated;
                } else {
                    stringRes = R.string.alert_offline_mode_deactivated;
                }
            }

            Toast toast = Toast.makeText(requireContext(), stringRes, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, DimensionUtils.dpToPixelSize(requireContext(), 125.0F));
            toast.show();

            rebuildMap();
        }
    }

    public final void onTrackingPrefChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts to the track recorder's state key: setKeepScreenOn also considers an active
        // recording, so starting or stopping one re-evaluates the window flag even while the
        // tracking mode stays the same.
        if (mapGestalt != null && "state".equals(key)) {
            mapGestalt.setKeepScreenOn(trackingMode != null && trackingMode.keepsScreenOn());
        }
    }

    public final void onReachabilityPrefChanged(SharedPreferences sharedPreferences, String key) {
        // Mirrors the reachability switch onto the public-transport overlay; a missing value
        // counts as enabled.
        if (mapGestalt != null && key != null && key.equals("reachability_enabled")) {
            if (sharedPreferences.getBoolean("reachability_enabled", true)) {
                mapGestalt.setOverlayEnabled(BaseMapOverlay.Name.PUBLIC_TRANSPORT, true);
            } else if (!sharedPreferences.getBoolean("reachability_enabled", true)) {
                mapGestalt.setOverlayEnabled(BaseMapOverlay.Name.PUBLIC_TRANSPORT, false);
            }
        }
    }

    // --------------------------- LAZY LOADED VALUES ---------------------------

    /**
     * Whenever the map configuration changes the map gets rebuilt.
     */
    public final void onMapConfigChanged(LocationFix provider) {
        // Called by the view-model observer; the provider is stored first because rebuildMap
        // returns early while it is null.
        this.mapConfigProvider = provider;
        rebuildMap();
    }

    public final void updateSnippetOverlay(MapInteraction gestalt) {
        // Re-applies the loader to the current style in UPDATE mode rather than the full LOAD done
        // after a style load.
        snippetProvider.load(this, mapStyle, gestalt.map, AsyncLoader.Mode.UPDATE);
    }

    public final void setSnippetProvider(OoiMapLoader provider) {
        // The loader arrives from the view model before or after the map; once set, whenMapReady
        // may run callbacks immediately, and scheduleCallbackDrain releases those that were queued
        // only because the loader was missing.
        this.snippetProvider = provider;
        whenMapReady(this::updateSnippetOverlay);
        scheduleCallbackDrain();
    }

    // --------------------------- LISTENER IMPLEMENTATIONS ---------------------------

    public final void onCopyrightClicked(View v) {
        // Labels and links are built as parallel lists, so dialog item i opens link i and the last
        // item is the report-error portal page; with two attributions, items 0 and 1 are theirs
        // and item 2 opens the report page.
        if (mapStyle != null) {
            Set<AttributionEntry> entries = mapStyle.getAttributions();
            if (entries != null) {
                List<String> labels = new ArrayList<>();
                List<String> links = new ArrayList<>();
                for (AttributionEntry entry : entries) {
                    labels.add(entry.getShort());
                    links.add(entry.getLink());
                }

                // Add a way to report errors
                labels.add(getString(R.string.map_attribution_report_error));
                links.add(getOaxClient().projectX().portalPageUrl(ProjectModuleX.PortalPage.MAP_COPYRIGHT));

                final AlertDialogFragment fragment = AlertDialogFragment.builder()
                        .title(getString(R.string.map_attribution_popup_title))
                        .cancelable(true)
                        .closeOnSelect(true)
                        .items(labels)
                        .values(links)
                        .build();
                showDialog(fragment, MAP_COPYRIGHT_TAG);
            }
        }
    }

    public final WindowInsets onApplyInsets(int bottomPadding, View view, WindowInsets insets) {
        if (getActivity() != null) {
            if ((getActivity().getWindow().getDecorView().getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) {
                // Layout extends behind the navigation bar -> use the bottom inset
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), insets.getSystemWindowInsetBottom());
            } else {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPadding);
            }
        }

        return insets;
    }

    /**
     * Is called when the camera tracking gets dismissed by user interaction.
     */
    @Override
    public void onCameraTrackingDismissed() {
        // Only reset if the user really is in a different tracking mode.
        if (this.trackingMode != MapLocationStatus.NONE) {
            // Goes through setTrackingMode so the location feeds, the keep-screen-on flag and the
            // listener all switch to the idle state, not only the component's camera.
            mapGestalt.setTrackingMode(MapLocationStatus.NONE);
        }
    }

    public final boolean onMapClick(LatLng latLng) {
        // Registered as the map's click listener by setSaveOfflineMode; the result tells Mapbox
        // whether the click was consumed.
        return handleMapClick(latLng, false);
    }

    /**
     * Is called when the location component changes its camera tracking mode.
     */
    @Override
    public void onCameraTrackingChanged(int cameraMode) {
        // Re-pushes the fragment padding whenever the component changes camera mode, so the
        // tracking camera uses the current padding.
        applyMapPadding();
    }

    public final boolean onMapLongClick(LatLng latLng) {
        return handleMapClick(latLng, true);
    }

    @Override
    public void onButtonClick(AlertDialogFragment alertDialogFragment, int button) {
        // Only the attribution dialog's index is treated as a link; the range check ignores
        // indices outside the link list, such as negative dialog button codes, and links with no
        // matching intent open in the in-app web view.
        if (MAP_COPYRIGHT_TAG.equals(alertDialogFragment.getTag())) {
            String[] links = alertDialogFragment.getValues();
            if (links != null && button >= 0 && button < links.length) {
                Intent openUrlIntent = IntentFactory.createOpenUrlIntent(requireContext(), links[button]);
                if (openUrlIntent != null) {
                    alertDialogFragment.startActivity(openUrlIntent);
                } else {
                    getDelegate().showFragment(WebViewFragment2.createInstance(links[button]), null);
                }
            }
        }

        // Every dialog result, attribution or not, is also passed to the location-settings helper
        // so it can handle the dialogs it shows from this fragment.
        LocationSettingsHelper.handleDialogResult(alertDialogFragment, button);
    }

    public final void onMapIdle() {
        LatLngBounds bounds = mapGestalt.map.getProjection().getVisibleRegion(false).latLngBounds;

        if (this.trackingMode == MapLocationStatus.NONE) {
            mapGestalt.map.moveCamera(CameraUpdateFactory.newCameraPosition(mapGestalt.map.getCameraPosition()));
        }

        if (!isResumed() || mapGestalt == null || mapGestalt.map == null) {
            return;
        }

        // Only notify when the bounds really changed
        if (this.lastBounds == null || !this.lastBounds.equals(bounds)) {
            this.lastBounds = bounds;

            if (this.mapListener != null) {
                this.mapListener.onMapBoundsChanged(this);
            }

            // Layer updates in the view model depend on both the zoom and the visible area;
            // non-interactive maps skip them.
            CameraPosition position = mapGestalt.map.getCameraPosition();
            if (interactive) {
                viewModel.updateMapLayers(position.zoom, bounds);
            }
        }
    }

    public final void onCameraMoved() {
        // Fires repeatedly while the camera changes, also during programmatic moves and
        // animations; paused fragments and a missing map are ignored.
        if (!isResumed() || mapGestalt == null || mapGestalt.map == null) {
            return;
        }

        Projection projection = this.mapGestalt.map.getProjection();
        CameraPosition cameraPosition = mapGestalt.map.getCameraPosition();
        // Remembered so a later rebuildMap and onSaveInstanceState keep this camera.
        lastCameraPosition = cameraPosition;
        LatLngBounds bounds = projection.getVisibleRegion(false).latLngBounds;

        // The debug text is built only while the map-information setting made the view visible;
        // each toString is spread over lines by replacing brackets, commas and semicolons with
        // line breaks.
        if (debugTextView.getVisibility() == View.VISIBLE) {
            StringBuilder debugText = new StringBuilder();

            debugText.append("Camera:\n");
            debugText.append(cameraPosition.toString()
                    .replaceAll("\\[", "[\n")
                    .replaceAll(", ", "\n")
                    .replaceAll(",", "\n"));

            debugText.append("\n\n")
                    .append("Bounds:\n")
                    .append(bounds.toString()
                            .replaceAll("; ", "\n")
                            .replaceAll(";", "\n"));

            // Area of the visible rectangle in square meters, formatted in the user's unit system.
            double area = GeoUtils.area(MapBounds.latLngBoundsToRectangle(bounds));
            String areaText = FormatterFactory.create(requireContext()).createAreaFormatter().setAreaMeters(area).format();

            debugText.append("\n\n").append("Area:").append(areaText);
            debugText.append("\n\n").append("MetersPerPixel:").append(projection.getMetersPerPixelAtLatitude(cameraPosition.target.getLatitude()));

            debugTextView.setText(debugText.toString());
        }

        if (this.mapListener != null) {
            this.mapListener.onCameraMoved(this, cameraPosition, bounds);
        }

        // Each camera move updates the scale bar, its zoom-dependent visibility, the altitude
        // label and then the offline-availability flags.
        scaleView.updateScale(computeMetersPerPixel(projection));
        mapGestalt.updateScaleView(cameraPosition);
        showAltitudeView(bounds);

        notifyCameraUpdate(cameraPosition, bounds);
    }

    public final boolean onMarkerClick(Marker marker) {
        // The preview marker resolves to its OOI through the snippet id stored in the registry;
        // the method reports the click as consumed in every case.
        String markerId = this.mapGestalt.findMarkerId(marker);
        if (DUMMY_MARKER_ID.equals(markerId)) {
            String snippetId = this.mapGestalt.findSnippetId(markerId);
            OoiSnippet ooiSnippet = snippetProvider != null ? snippetProvider.findSnippet(snippetId) : null;

            if (ooiSnippet != null && this.mapListener != null) {
                this.mapListener.onOoiInfoWindowClicked(this, ooiSnippet);
            }
        } else {
            if (this.mapListener != null) {
                this.mapListener.onMarkerClicked(this, markerId, marker);
            }
        }

        return true;
    }

    public final void onInfoWindowClose(Marker marker) {
        // Clears the view model's selected snippet when an info window closes.
        if (interactive) {
            viewModel.selectSnippet(null);
        }
    }

    public final View getInfoWindow(Marker marker) {
        // Serves as the info-window adapter; for the preview marker it also marks the snippet
        // selected in the view model, and without a listener or a view from it an empty
        // FrameLayout is returned.
        if (this.mapListener != null) {
            String markerId = this.mapGestalt.findMarkerId(marker);
            if (DUMMY_MARKER_ID.equals(markerId)) {
                String snippetId = this.mapGestalt.findSnippetId(markerId);
                OoiSnippet ooiSnippet = snippetProvider != null ? snippetProvider.findSnippet(snippetId) : null;

                if (ooiSnippet != null) {
                    viewModel.selectSnippet(ooiSnippet.getId());

                    View view = this.mapListener.getOoiInfoWindow(this, ooiSnippet);
                    if (view != null) {
                        return view;
                    }
                }
            } else {
                View view = this.mapListener.getMarkerInfoWindow(this, this.mapGestalt.findMarkerId(marker), marker);
                if (view != null) {
                    return view;
                }
            }
        }

        return new FrameLayout(requireContext());
    }

    public final boolean onInfoWindowClick(Marker marker) {
        // deselectMarkers runs first and, when the preview marker is the selected one, removes its
        // registry entry, so its id lookup below yields null and only ordinary markers reach
        // onMarkerInfoWindowClicked.
        mapGestalt.deselectMarkers();
        if (this.mapListener != null) {
            final String markerId = this.mapGestalt.findMarkerId(marker);
            if (markerId != null && !markerId.equals(DUMMY_MARKER_ID)) {
                this.mapListener.onMarkerInfoWindowClicked(this, this.mapGestalt.findMarkerId(marker), marker);
            }
        }
        return true;
    }

    public final void notifyBoundsChanged(MapInteraction gestalt) {
        // Reports the boundsChanged flag as it stands, without recomputing it; notifyOverlayUpdate
        // runs this through whenMapReady.
        if (this.mapListener != null) {
            this.mapListener.onOfflineMapsInViewChanged(this, this.boundsChanged);
        }
    }

    public final void applyZoomLimits(MapInteraction gestalt) {
        // Runs once per rebuild when the map is ready: it refreshes the offline flags for the
        // current camera, then caps the max zoom at the style's own limit and at 18 for raster
        // styles or the global maximum resource for vector styles; a raster style allowing 20 ends
        // at 18.
        notifyCameraUpdate(gestalt.map.getCameraPosition(), gestalt.map.getProjection().getVisibleRegion(false).latLngBounds);

        if (mapStyle.isRaster()) {
            int maxZoom = Math.min(mapStyle.getMaxZoom(), 18);
            gestalt.map.setMaxZoomPreference(maxZoom);
        } else {
            int maxZoom = Math.min(mapStyle.getMaxZoom(), getResources().getInteger(R.integer.global_max_zoom_level));
            gestalt.map.setMaxZoomPreference(maxZoom);
        }
    }

    public final boolean onMouseEvent(View v, MotionEvent event) {
        // A secondary mouse button click acts like a long click on the map
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)
                && event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE
                && event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
            // Installed on each new MapView; the pointer position is converted to a map coordinate
            // and handed to the same long-click listener a touch long press uses.
            PointF pt = new PointF(event.getX(), event.getY());
            onMapLongClickListener.onMapLongClick(mapGestalt.map.getProjection().fromScreenLocation(pt));
            return true;
        }

        return false;
    }

    public final void connectAndSetStyle(MapboxMap mapboxMap) {
        // First getMapAsync callback of each rebuild; the connection is forced on so the style URL
        // can load, and refreshMapConnection reapplies the offline setting once loading finished.
        Mapbox.setConnected(Boolean.TRUE);
        mapboxMap.setStyle(mapStyle.getStyleUrl(requireContext()));
    }

    // --------------------------- HELPER METHODS ---------------------------

    /**
     * Computes the minimum zoom level for saving the map offline.
     *
     * @return 1 if a project area is defined, otherwise the device and map type specific default.
     */
    public void setMapScaleMarginStart(float marginStart) {
        // Takes effect only with margin-capable layout params; the float is rounded to whole
        // pixels, so 12.6 becomes 13.
        if (scaleView != null && scaleView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scaleView.getLayoutParams();
            params.setMarginStart(Math.round(marginStart));
            scaleView.setLayoutParams(params);
        }
    }

    public final int computeSaveOfflineMinZoom() {
        // A defined project area allows downloads from zoom 1; otherwise one of four integer
        // resources is chosen by raster versus vector style and tablet versus phone, with no
        // activity counting as phone.
        BoundingBox projectBounds = findProjectBounds();

        if (projectBounds != null) {
            return 1;
        } else {
            // If no project area could be determined use the default min zoom
            final FragmentActivity activity = getActivity();
            boolean isTablet = activity != null && ViewLayoutUtils.isTablet(activity);

            if (mapStyle.isRaster()) {
                if (isTablet) {
                    return getResources().getInteger(R.integer.save_offline_min_zoom_level_raster_tablet);
                } else {
                    return getResources().getInteger(R.integer.save_offline_min_zoom_level_raster_phone);
                }
            } else {
                if (isTablet) {
                    return getResources().getInteger(R.integer.save_offline_min_zoom_level_vector_tablet);
                } else {
                    return getResources().getInteger(R.integer.save_offline_min_zoom_level_vector_phone);
                }
            }
        }
    }

    public final int computeMapMinZoom() {
        // A missing style counts as minimum zoom 1, and the destination-app flag raises the floor
        // to 7; a style minimum of 3 gives 7 with the flag and 3 without.
        int minZoom = mapStyle != null ? mapStyle.getMinZoom() : 1;

        return getResources().getBoolean(R.bool.destination_app__enabled)
                ? Math.max(7, minZoom)
                : Math.max(minZoom, 1);
    }

    @Override
    public void onChanged(Location location) {
        // Built-in location LiveData reaches handleLocation only when no external source is bound,
        // it is inactive or nobody observes its data; otherwise locationSourceObserver delivers
        // that source's readings, so the two feeds do not both drive the map.
        if (locationSource == null || !locationSource.isActive() || !locationSource.getLocationData().hasActiveObservers()) {
            handleLocation(location);
        }
    }

    public final double computeMetersPerPixel(Projection projection) {
        // Meters per pixel depend on latitude, so the value is taken at the latitude under the
        // scale bar's on-screen position rather than at the camera centre.
        int[] screenLocation = new int[2];
        this.scaleView.getLocationOnScreen(screenLocation);
        PointF point = new PointF(screenLocation[0], screenLocation[1]);
        return projection.getMetersPerPixelAtLatitude(projection.fromScreenLocation(point).getLatitude());
    }

    public final void applyMapPadding() {
        // Camera mode 8 is the one applyTrackingMode sets when tracking is off; padding is pushed
        // only in the other modes, in the order start, top, end, bottom.
        if (locationComponent != null && locationComponent.getCameraMode() != 8) {
            locationComponent.paddingWhileTracking(new double[]{paddingStart, paddingTop, paddingEnd, paddingBottom});
        }
    }

    // --------------------------- INTERFACE METHODS ---------------------------

    public void setMapUserVisibleHint(boolean visible) {
        // The flag is stored before setTrackingMode so that the NONE branch of applyTrackingMode
        // already treats the map as hidden and picks the adaptive feed; orientation updates are
        // observed only while visible.
        this.mapUserVisible = visible;

        if (mapGestalt != null) {
            if (!visible) {
                // Stop tracking when the map is scrolled out of view.
                mapGestalt.setTrackingMode(MapLocationStatus.NONE);
                viewModel.getOrientation().removeObservers(getLifecycleOwner());
            } else {
                // Re-activate tracking when scrolling back into view.
                mapGestalt.setTrackingMode(trackingMode);
                viewModel.getOrientation().observe(getLifecycleOwner(), createDataObserver());
            }
        }
    }

    public void startTracking(LocateMeHandler.LocationSelection selection) {
        // Each guard returns quietly after asking for the permission or for location settings, and
        // a last known location outside the project region shows a toast instead of starting.
        if (!PermissionUtils.requestLocationPermission(this)) {
            return;
        }

        if (!LocationSettingsHelper.checkLocationEnabled(this)) {
            return;
        }

        Location location = LocationUtils.getLastKnownLocation(getContext());
        if (location != null && ProjectRegionChecker.isOutsideRegion(getContext(), LocationExtensionsKt2.toApiLocation(location))) {
            Toast.makeText(getContext(), R.string.alert_not_in_project_region, Toast.LENGTH_LONG).show();
            return;
        }

        if (locationComponent != null) {
            // The tracking listener is detached before onLocateMe; applyTrackingMode re-attaches
            // it, but an ignored double click never reaches applyTrackingMode, so that case
            // re-attaches it below, removing first to avoid a double registration.
            locationComponent.removeOnCameraTrackingChangedListener(this);
        }

        whenMapReady(mapGestalt -> {
            boolean ignored = selection == LocateMeHandler.LocationSelection.DOUBLE_CLICK
                    && mapGestalt.getTrackingMode() != MapLocationStatus.NONE;
            onLocateMe(selection, mapGestalt);
            if (ignored && locationComponent != null) {
                locationComponent.removeOnCameraTrackingChangedListener(this);
                locationComponent.addOnCameraTrackingChangedListener(this);
            }
        });
    }

    public void setPadding(int start, int top, int end, int bottom) {
        // -1 keeps the current value and any other negative is clamped to 0; setPadding(-1, 48,
        // -5, 0) keeps start and sets top 48, end 0 and bottom 0.
        this.paddingStart = start != -1 ? Math.max(start, 0) : paddingStart;
        this.paddingTop = top != -1 ? Math.max(top, 0) : paddingTop;
        this.paddingEnd = end != -1 ? Math.max(end, 0) : paddingEnd;
        this.paddingBottom = bottom != -1 ? Math.max(bottom, 0) : paddingBottom;

        if (infoLayout != null) {
            ViewCompat.setPaddingRelative(infoLayout, paddingStart, paddingTop, paddingEnd, paddingBottom);
        }

        applyMapPadding();
    }

    public final void scheduleCallbackDrain() {
        // Drops any drain still waiting and posts a single new one to the main looper, so several
        // triggers in a row, such as map ready and loader set, collapse into one drain after the
        // current message.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.post(this::drainPendingCallbacks);
    }

    public void notifyOverlayUpdate() {
        whenMapReady(this::notifyBoundsChanged);
    }

    public final void applyMapSettings(MapInteraction mapGestalt) {
        // Without an app config the map-information display is off and the frame rate stays
        // unchanged; only FPS values from 20 to 100 are applied.
        AppConfig config = OAApplication.getAppConfig(getContext());
        boolean showInfo = config != null && config.isMapInformationEnabled();

        if (mapGestalt != null) {
            mapGestalt.map.setDebugActive(showInfo);
        }

        if (debugTextView != null) {
            debugTextView.setVisibility(showInfo ? View.VISIBLE : View.GONE);
        }

        final int fps = config != null ? config.getMaxFps() : -1;
        if (mapView != null && (fps >= 20 && fps <= 100)) {
            mapView.setMaximumFps(fps);
        }
    }

    public final void showAltitudeView(LatLngBounds bounds) {
        // All conditions must hold: interactive, scale view enabled, a location with a non-zero
        // altitude, and that location inside the given bounds or, when bounds are null or miss it,
        // inside the current visible region; an altitude of exactly 0 counts as absent.
        boolean shouldShow = interactive && showMapScaleView
                && lastLocation != null
                && lastLocation.hasAltitude()
                && lastLocation.getAltitude() != 0.0
                && mapGestalt != null
                && ((bounds != null && bounds.contains(LocationExtensionsKt2.toLatLng(lastLocation)))
                || mapGestalt.map.getProjection().getVisibleRegion(false).latLngBounds.contains(LocationExtensionsKt2.toLatLng(lastLocation)));
        if (shouldShow) {
            altitudeView.setText(new ResourceTextBuilder(requireContext(), R.string.meter_above_sealevel)
                    .withValue(FormatterFactory.create(requireContext()).createDistanceFormatter().formatDistance(lastLocation.getAltitude()))
                    .getText());
            altitudeView.setVisibility(View.VISIBLE);
        } else {
            altitudeView.setVisibility(View.GONE);
        }
    }

    public final void notifyCameraUpdate(CameraPosition cameraPosition, LatLngBounds bounds) {
        // The access gate supplies the user's localized flags to updateVisibilityState, which may
        // tell listeners about save-offline availability; separately, listeners hear about offline
        // maps in view only when checkBoundsChanged reports a flip.
        UserAccessGate.check(this,
                localizedUserFlags -> updateVisibilityState(cameraPosition, bounds, localizedUserFlags));

        if (checkBoundsChanged(cameraPosition, bounds) && this.mapListener != null) {
            this.mapListener.onOfflineMapsInViewChanged(this, this.boundsChanged);
        }
    }

    // --------------------------- PRIVATE METHODS ---------------------------

    public final void updateTextColors() {
        int color = mapStyle.isDark(requireContext()) ? R.color.oa_white : R.color.oa_gray_4b;
        int textColor = ContextCompat.getColor(requireContext(), color);

        copyrightView.setTextColor(textColor);
        scaleView.setPaintColor(textColor);
        altitudeView.setTextColor(textColor);
    }

    public final Observer<MapRotation> createDataObserver() {
        // Returns a new observer on every call; setMapUserVisibleHint therefore removes observers
        // by lifecycle owner rather than by instance.
        return this::onDataChanged;
    }

    public final void updateCopyrightText() {
        final Context context = getContext();

        // Returns before any view exists in the fragment's context or before the first style is
        // built.
        if (context == null || mapStyle == null) {
            return;
        }

        final StringBuilder copyrightBuilder = new StringBuilder();
        // Named maps use the name template; otherwise the attribution short texts are joined with
        // ", ", so entries A and B give "A, B", and the logo is shown when an entry equals "©
        // Mapbox".
        if (mapStyle.getMapName() != null) {
            copyrightBuilder.append(new ResourceTextBuilder(context, R.string.map_copyright_with_name)
                    .replace("{map_name}", mapStyle.getMapName())
                    .getText());
        } else {
            // Update copyright string
            Set<AttributionEntry> entries = CollectionUtils.safeCopy(mapStyle.getAttributions());
            logoView.setVisibility(View.GONE);
            copyrightView.setText(R.string.map_copyright_with_name);

            for (AttributionEntry entry : entries) {
                copyrightBuilder.append(copyrightBuilder.length() == 0 ? "" : ", ");
                copyrightBuilder.append(entry.getShort());

                if (entry.getShort().equals("© Mapbox")) {
                    // Logo needed
                    logoView.setVisibility(View.VISIBLE);
                }
            }
        }

        this.copyrightView.setText(copyrightBuilder.toString());

        // The start padding leaves 92 dp beside a visible logo and 5 dp otherwise, converted to
        // pixels.
        int paddingPx = DimensionUtils.dpToPixelSize(context, logoView.getVisibility() == View.VISIBLE ? 92.0F : 5.0F);
        this.copyrightView.setPaddingRelative(paddingPx, this.copyrightView.getPaddingTop(), this.copyrightView.getPaddingEnd(), this.copyrightView.getPaddingBottom());
    }

    @SuppressLint("MissingPermission")
    public final void clearLocationComponent() {
        // Returns when no component exists yet.
        if (locationComponent == null) {
            return;
        }

        // The engine is detached and the component disabled before the reference is dropped, so
        // the next ensureLocationComponent builds a new one for the new style.
        if (locationComponent.isLocationComponentEnabled()) {
            locationComponent.setLocationEngine(null);
            locationComponent.setLocationComponentEnabled(false);
        }

        this.locationComponent = null;
    }

    // --------------------------- PUBLIC API ---------------------------

    public void setScaleFactor(float factor) {
        // Forwards the factor as the scale bar's horizontal padding; ignored before the view
        // exists.
        if (scaleView != null) {
            scaleView.setHorizontalPadding(factor);
        }
    }

    public final CameraPosition computeInitialCameraPosition() {
        // Sources are tried in order: last known location inside the project region, the position
        // CameraStore saved in onStop, an enabled project viewport, then fixed fallback
        // coordinates at the map zoom resource.
        Location location = LocationUtils.getLastKnownLocation(getContext());

        // The user-centred zoom is at least 13 and never below the current zoom: current 9 gives
        // 13, 15 stays 15, and without a map 0 becomes 13.
        double currentZoom = Math.max(this.mapGestalt != null ? this.mapGestalt.map.getCameraPosition().zoom : 0.0, 13.0);

        if (location != null && !ProjectRegionChecker.isOutsideRegion(getContext(), LocationExtensionsKt2.toApiLocation(location))) {
            // Center to users location
            return new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .zoom(currentZoom)
                    .build();
        }

        // Restore position from camera store
        CameraPosition storedPosition = new CameraStore(requireContext()).load();
        // The stored position comes back without padding; moveCameraTo adds the fragment padding
        // when it is applied.
        if (storedPosition != null) {
            return storedPosition;
        }

        // Restore position from the project viewport
        MapViewport mapViewport = OAApplication.getAppState(getContext());
        if (mapViewport != null && mapViewport.isEnabled()) {
            ApiLocation center = mapViewport.getCenter();
            return new CameraPosition.Builder()
                    .target(new LatLng(center.getLatitude(), center.getLongitude()))
                    .zoom(getResources().getInteger(R.integer.map__zoom))
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .build();
        }

        // Fallback: Default
        return new CameraPosition.Builder()
                .target(new LatLng(47.5675, 10.245))
                .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                .zoom(getResources().getInteger(R.integer.map__zoom))
                .build();
    }

    public void rebuildMap() {
        // Nothing happens until the view model supplied a provider, or while the fragment is being
        // removed.
        if (this.mapConfigProvider == null || isRemoving()) {
            return;
        }

        mapStyle = mapConfigProvider.createConfig(requireContext());

        updateCopyrightText();
        updateTextColors();
        // The location component belongs to the old map's style, so it is dropped here and
        // recreated when the new style has loaded.
        clearLocationComponent();

        // Tear down the map view if it exists.
        if (this.mapView != null) {
            // The style listener is removed so the dying view cannot trigger refreshMapConnection;
            // the switch then walks the view down from the fragment's view state, pausing before
            // stopping, ahead of onDestroy.
            this.mapView.removeOnDidFinishLoadingStyleListener(getSnapshotCallback());

            switch (getSafeViewLifecycle().getCurrentState()) {
                case STARTED:
                    this.mapView.onStop();
                    break;
                case RESUMED:
                    this.mapView.onPause();
                    this.mapView.onStop();
                    break;
                default:
                    break;
            }

            this.mapView.onDestroy();
            this.rootLayout.removeView(this.mapView);
            this.mapView = null;
        }

        // Recreate the map
        mapGestalt = null;
        // mapGestalt was cleared just above, so whenMapReady queues work until onMapReady runs for
        // the new map; the new view opens at lastCameraPosition, which is null on a first start.
        MapboxMapOptions mapOptions = new MapboxMapOptions()
                .attributionEnabled(false)
                .camera(this.lastCameraPosition)
                .compassEnabled(false)
                // MapLibre's logo sits at the end of the bottom row, so that it does not cover the copyright line at its start.
                .logoGravity(Gravity.BOTTOM | Gravity.END)
                .textureMode(false);
        this.mapView = new MapView(requireContext(), mapOptions);
        this.mapView.addOnDidFinishLoadingStyleListener(getSnapshotCallback());
        // Index 0 places the map before the overlay views already in the root layout, so those are
        // drawn over it.
        this.rootLayout.addView(this.mapView, 0);
        // connectAndSetStyle is registered before this fragment's own onMapReady; savedState goes
        // only to the first MapView and is then dropped, so later rebuilds rely on
        // lastCameraPosition.
        this.mapView.getMapAsync(this::connectAndSetStyle);
        this.mapView.onCreate(savedState);
        savedState = null;
        this.mapView.getMapAsync(this);

        // Brings the new view up to the fragment's current view state, mirroring the teardown
        // above, because the fragment callbacks that normally forward onStart and onResume have
        // already run.
        switch (getSafeViewLifecycle().getCurrentState()) {
            case STARTED:
                this.mapView.onStart();
                break;
            case RESUMED:
                this.mapView.onStart();
                this.mapView.onResume();
                break;
            default:
                break;
        }

        // Notify listeners
        if (this.mapListener != null && this.mapStyle != null) {
            this.mapListener.onMapConfigChanged(this, this.mapStyle);
        }

        // Zoom limits wait for the new map; when the watch flag is on, the style URL is also
        // passed to MapTileSender.
        whenMapReady(this::applyZoomLimits);
        if (mapStyle != null && getResources().getBoolean(R.bool.watch__enabled)) {
            MapTileSender.sendStyleIfConnected(requireContext(), mapStyle.getStyleUrl(requireContext()));
        }

        this.mapView.setOnGenericMotionListener(this::onMouseEvent);
    }

    public boolean isUserVisible() {
        return this.mapUserVisible;
    }

    public final boolean checkBoundsChanged(final CameraPosition cameraPosition, final LatLngBounds bounds) {
        // Recomputes boundsChanged and returns whether it flipped; it becomes true only with
        // offline regions stored, known bounds, a named base map, a zoom at or above
        // computeSaveOfflineMinZoom and the viewport intersecting some region's box.
        final boolean oldBoundsChanged = boundsChanged;

        boundsChanged = false;

        final List<OfflineMapOverlay.OfflineMapEntry> offlineRegions = viewModel.getOfflineMaps();

        if (!offlineRegions.isEmpty() && bounds != null && mapStyle != null
                && mapStyle.getBaseMap() != null && mapStyle.getBaseMap().getName() != null
                && cameraPosition.zoom >= computeSaveOfflineMinZoom()) {
            final BoundingBox viewportBounds = LocationExtensionsKt2.toBoundingBox(bounds);

            for (final OfflineMapOverlay.OfflineMapEntry offlineEntry : offlineRegions) {
                if (viewportBounds.intersects(offlineEntry.getBbox())) {
                    boundsChanged = true;
                    break;
                }
            }
        }

        // Moving from an area without regions onto a saved one turns false into true and returns
        // true; panning further within it keeps true and returns false.
        return oldBoundsChanged != boundsChanged;
    }

    // --------------------------- LIFECYCLE ---------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These observers drive the map: a config provider triggers rebuildMap, and the OOI loader
        // releases the whenMapReady queue.
        viewModel.getMapConfigProvider().observe(getLifecycleOwner(), this::onMapConfigChanged);
        viewModel.getOoiMapLoader().observe(getLifecycleOwner(), this::setSnippetProvider);

        // Orientation is observed only while the map is visible, matching setMapUserVisibleHint.
        if (mapUserVisible) {
            viewModel.getOrientation().observe(getLifecycleOwner(), createDataObserver());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both handlers use the main looper, so drained callbacks and overlay fades run on the UI
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.uiHandler = new Handler(Looper.getMainLooper());

        // Store the Bundle here. It will be applied after the map view has been created.
        this.savedState = savedInstanceState;

        this.viewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        this.interactive = getArguments() == null || getArguments().getBoolean(INTERACTIVE, true);

        // On restore, needsInitialLocation stays false so the restored camera is not replaced by a
        // jump to the user; a missing visibility or scale-bar key defaults to true.
        if (savedInstanceState != null) {
            mapUserVisible = savedInstanceState.getBoolean(STATE_MAP_USER_VISIBLE_HINT, true);
            paddingStart = savedInstanceState.getInt(STATE_PADDING_START);
            paddingTop = savedInstanceState.getInt(STATE_PADDING_TOP);
            paddingEnd = savedInstanceState.getInt(STATE_PADDING_END);
            paddingBottom = savedInstanceState.getInt(STATE_PADDING_BOTTOM);
            showMapScaleView = savedInstanceState.getBoolean(STATE_SHOW_MAP_SCALE_VIEW, true);
            saveOfflineMode = savedInstanceState.getBoolean(STATE_OFFLINE_MODE);
            trackingMode = (MapLocationStatus) savedInstanceState.getSerializable(STATE_TRACKING_MODE);
            needsInitialLocation = false;
            lastCameraPosition = (CameraPosition) savedInstanceState.getParcelable(STATE_CAMERA_POSITION);
        } else {
            this.mapUserVisible = true;
            this.needsInitialLocation = true;
            this.paddingStart = 0;
            this.paddingTop = 0;
            this.paddingBottom = 0;
            this.paddingEnd = 0;
            this.showMapScaleView = true;
            this.saveOfflineMode = false;
            this.trackingMode = MapLocationStatus.NONE;
        }

        // The marker registry and the location history start empty for each new fragment instance.
        this.markers = new HashMap<>();
        this.locationHistory = new LocationHistory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_map_box, inflater, container);
        this.rootLayout = (ViewGroup) layoutHolder.findView(R.id.root_layout);
        this.infoLayout = (FrameLayout) layoutHolder.findView(R.id.map_info_layout);
        // Top and bottom of the info layout take the fragment padding, while start and end keep
        // the layout's values until setPadding runs.
        this.infoLayout.setPadding(this.infoLayout.getPaddingStart(), this.paddingTop, this.infoLayout.getPaddingEnd(), this.paddingBottom);
        this.scaleView = (MapScaleView) layoutHolder.findView(R.id.map_scale_view);
        // Scale bar and altitude label start hidden; updateScaleView and showAltitudeView reveal
        // them once a camera exists.
        this.scaleView.setVisibility(View.GONE);
        this.altitudeView = (TextView) layoutHolder.findView(R.id.map_altitude_view);
        this.altitudeView.setVisibility(View.GONE);
        ViewExtensionsKt.applyOverlayStyle(this.altitudeView);
        this.copyrightView = (TextView) layoutHolder.findView(R.id.map_copyright_view);
        this.copyrightView.setOnClickListener(this::onCopyrightClicked);

        // The original bottom padding is captured once, before any insets arrive, so onApplyInsets
        // can restore it.
        final int startBottomPadding = copyrightView.getPaddingBottom();
        this.copyrightView.setOnApplyWindowInsetsListener((v, insets) -> onApplyInsets(startBottomPadding, v, insets));

        this.logoView = (ImageView) layoutHolder.findView(R.id.map_box_logo);
        this.debugTextView = (TextView) layoutHolder.findView(R.id.map_debug_text_view);

        return layoutHolder.getView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The component belongs to a map that is about to be destroyed.
        clearLocationComponent();

        if (mapView != null) {
            mapView.removeOnDidFinishLoadingStyleListener(getSnapshotCallback());
            mapView.onDestroy();
        }

        // Pending drains and queued callbacks are discarded because they would act on a map that
        // no longer exists; with mapGestalt null, later whenMapReady calls queue again.
        handler.removeCallbacksAndMessages(null);
        pendingCallbacks.clear();

        mapView = null;
        mapGestalt = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Skipped for a view already destroyed by rebuildMap.
        if (this.mapView != null && !this.mapView.isDestroyed()) {
            this.mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.mapView != null) {
            this.mapView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // needsInitialLocation takes the helper's result, so a grant can let the next location
        // recentre the camera; refreshLocation(false) then reads the last known location without
        // asking again.
        needsInitialLocation = PermissionUtils.handleLocationPermissionResult(requireContext(), requestCode, permissions, grantResults);
        refreshLocation(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mapView != null) {
            this.mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Updating the current state of the mapView
        if (this.mapView != null && !this.mapView.isDestroyed()) {
            // The map view writes its own state into the same bundle that savedState later hands
            // back to the first rebuilt MapView.
            this.mapView.onSaveInstanceState(outState);
        }

        // Without a ready map the camera-related values are saved as defaults (zero padding,
        // offline mode off, tracking NONE), while visibility, scale-bar and camera position are
        // saved as they are.
        if (mapGestalt != null) {
            outState.putInt(STATE_PADDING_START, this.paddingStart);
            outState.putInt(STATE_PADDING_TOP, this.paddingTop);
            outState.putInt(STATE_PADDING_END, this.paddingEnd);
            outState.putInt(STATE_PADDING_BOTTOM, this.paddingBottom);
            outState.putBoolean(STATE_OFFLINE_MODE, this.saveOfflineMode);
            outState.putSerializable(STATE_TRACKING_MODE, this.trackingMode);
        } else {
            outState.putInt(STATE_PADDING_START, 0);
            outState.putInt(STATE_PADDING_TOP, 0);
            outState.putInt(STATE_PADDING_END, 0);
            outState.putInt(STATE_PADDING_BOTTOM, 0);
            outState.putBoolean(STATE_OFFLINE_MODE, false);
            outState.putSerializable(STATE_TRACKING_MODE, MapLocationStatus.NONE);
        }

        outState.putBoolean(STATE_MAP_USER_VISIBLE_HINT, this.mapUserVisible);
        outState.putBoolean(STATE_SHOW_MAP_SCALE_VIEW, this.showMapScaleView);

        if (this.lastCameraPosition != null) {
            outState.putParcelable(STATE_CAMERA_POSITION, lastCameraPosition);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onStart() {
        super.onStart();
        if (this.mapView != null) {
            this.mapView.onStart();
        }

        // These registrations are undone in onStop, so preference changes rebuild the map only
        // while the fragment is started.
        MapLayerPreferences.registerListener(requireContext(), mapLayerPrefsListener);
        OfflineSettings.registerListener(requireContext(), offlinePrefsListener);
        TrackRecorderPreferences.registerPreferenceListener(requireContext(), trackingPrefsListener);
        ReachabilityPreferences.registerListener(requireContext(), reachabilityPrefsListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(appPrefsListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.mapGestalt != null) {
            // The camera saved here is what computeInitialCameraPosition restores when no usable
            // user location exists.
            new CameraStore(requireContext()).save(mapGestalt.getCameraPosition());
        }

        if (this.mapView != null) {
            this.mapView.onStop();
        }

        MapLayerPreferences.unregisterListener(requireContext(), mapLayerPrefsListener);
        OfflineSettings.unregisterListener(requireContext(), offlinePrefsListener);
        TrackRecorderPreferences.unregisterPreferenceListener(requireContext(), trackingPrefsListener);
        ReachabilityPreferences.unregisterListener(requireContext(), reachabilityPrefsListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(appPrefsListener);
    }

    public final MapView.OnDidFinishLoadingStyleListener getSnapshotCallback() {
        // Created once and reused: each method reference yields a new object, and
        // removeOnDidFinishLoadingStyleListener needs the very instance that was added.
        if (this.snapshotCallback == null) {
            this.snapshotCallback = this::refreshMapConnection;
        }

        return this.snapshotCallback;
    }

    public final boolean checkOfflineRegionVisible(
            final CameraPosition cameraPosition, final LatLngBounds bounds, boolean localizedUserFlags) {
        // Recomputes offlineRegionAvailable and returns whether it flipped.
        final boolean oldOfflineRegionAvailable = this.offlineRegionAvailable;
        // The style must support offline and the user must qualify through the destination-app
        // plus offline flags together, an offline purchase, or the localized flags; the && binds
        // tighter than the two || alternatives.
        if (mapStyle != null && mapStyle.supportsOffline() && (getResources().getBoolean(R.bool.destination_app__enabled)
                && getResources().getBoolean(R.bool.offline__enabled)
                || PurchaseSettings.hasOfflineAccess(requireContext())
                || localizedUserFlags)) {

            BoundingBox projectBounds = findProjectBounds();
            // With a project area the view must intersect it; without one, reaching the
            // save-offline minimum zoom is enough.
            if (projectBounds != null) {
                this.offlineRegionAvailable = projectBounds.intersects(BoundingBox.builder()
                        .southWest(ApiLocation.builder().longitude(bounds.getLonWest()).latitude(bounds.getLatSouth()).build())
                        .northEast(ApiLocation.builder().latitude(bounds.getLatNorth()).longitude(bounds.getLonEast()).build())
                        .build());
            } else {
                this.offlineRegionAvailable = cameraPosition.zoom >= computeSaveOfflineMinZoom();
            }
        } else {
            this.offlineRegionAvailable = false;
        }

        // An offline map style sets the flag to true regardless of the checks above.
        if (this.mapStyle != null && this.mapStyle.isOfflineMap()) {
            this.offlineRegionAvailable = true;
        }

        return oldOfflineRegionAvailable != this.offlineRegionAvailable;
    }

    public final BoundingBox findProjectBounds() {
        // Null when no app state is available.
        MapViewport mapViewport = OAApplication.getAppState(getContext());

        return mapViewport != null ? mapViewport.getBounds() : null;
    }

    public final boolean handleMapClick(LatLng latLng, boolean longClick) {
        // No map yet means the click is not consumed.
        if (mapGestalt == null) {
            return false;
        }

        // Long clicks go to the marker overlay first; when it handles one, nothing else runs.
        if (longClick && (mapClickHandler != null && mapClickHandler.handleMapClick(this.snippetProvider, latLng))) {
            // The long-click has been handled by the overlay
            return true;
        }

        // Looks up what lies at the click without resolving it yet; without a loader there is no
        // result.
        MapQueryResult result = snippetProvider != null
                ? snippetProvider.queryAt(mapGestalt.map, latLng, longClick, false)
                : null;
        boolean handledEvent = false;

        // Check if a previously selected snippet got deselected
        Pair<String, OoiSnippet> selectedSnippetPair = mapGestalt.findSelectedSnippet();
        // findSelectedSnippet has already removed the preview marker; if the click hit nothing,
        // the deselection consumes it, so tapping empty map while a preview is open closes it
        // without reporting onMapClicked.
        if (selectedSnippetPair != null) {
            if (this.mapListener != null) this.mapListener.onOoiDeselected(this, selectedSnippetPair.getSecond());
            if (result == null || result.isNoResult()) {
                return true;
            }
            handledEvent = true;
        }

        // Check if a previously selected marker got deselected
        Pair<String, Marker> selectedMarkerPair = mapGestalt.findSelectedMarker();
        // The same rule for an ordinary selected marker, which findSelectedMarker has already
        // deselected.
        if (selectedMarkerPair != null) {
            if (this.mapListener != null) {
                this.mapListener.onMarkerDeselected(this, selectedMarkerPair.getFirst(), selectedMarkerPair.getSecond());
            }
            if (result == null || result.isNoResult()) {
                return true;
            }
            handledEvent = true;
        }

        // Resolve the hit asynchronously and dispatch it afterwards
        if (result != null && !result.isNoResult()) {
            // The hit resolves asynchronously and dispatchMapClick reports it later, but the click
            // counts as handled now.
            result.createRequest(requireContext()).async(hit -> dispatchMapClick(longClick, latLng, hit));
            return true;
        }

        // Only a click that deselected nothing and hit nothing reaches the plain map-click
        // callbacks, whose result becomes the return value.
        if (!handledEvent && this.mapListener != null) {
            if (longClick) {
                return this.mapListener.onMapLongClicked(this, latLng);
            }
            return this.mapListener.onMapClicked(this, latLng);
        }

        return false;
    }

    public final void refreshLocation(boolean requestUpdate) {
        Location location = null;

        // The last known location is read only with the permission granted and location services
        // on.
        if (PermissionUtils.hasLocationPermission(requireContext()) && LocationSettingsHelper.checkLocationEnabled(this)) {
            location = LocationUtils.getLastKnownLocation(requireContext());
        }

        // Without a location, an interactive map still waiting for its first one is reset to its
        // default camera once and the callback is told.
        if (location == null && interactive && needsInitialLocation) {
            whenMapReady(MapInteraction::resetCameraToDefault);
            needsInitialLocation = false;
            if (this.locationCallback != null) {
                locationCallback.onLocationRequestFinished();
            }
        }

        // requestUpdate asks for the permission, whose answer arrives in
        // onRequestPermissionsResult; otherwise a known location re-arms needsInitialLocation so
        // handleLocation recentres on it, and the callback is told.
        if (requestUpdate) {
            PermissionUtils.requestLocationPermission(this);
        } else if (location != null) {
            needsInitialLocation = true;
            onChanged(LocationUtils.getLastKnownLocation(requireContext()));

            if (this.locationCallback != null) {
                this.locationCallback.onLocationRequestFinished();
            }
        }
    }

    public final void handleLocation(Location data) {
        // Null locations and NaN coordinates are dropped before they reach the component, the
        // camera or the altitude label.
        if (data == null || Double.isNaN(data.getLatitude()) || Double.isNaN(data.getLongitude())) {
            return;
        }

        if (this.locationComponent != null) {
            // Pushes the reading into the component directly instead of waiting for its engine.
            this.locationComponent.forceLocationUpdate(data);
        }

        // The first valid reading on an interactive map moves the camera once via
        // resetCameraToDefault, which centres on the last known location when it lies inside the
        // project region.
        if (interactive && needsInitialLocation) {
            whenMapReady(MapInteraction::resetCameraToDefault);
            needsInitialLocation = false;
        }

        lastLocation = data;
        // Null bounds makes showAltitudeView test the location against the current visible region.
        showAltitudeView(null);
    }

    public void whenMapReady(ResultListener<MapInteraction> callback) {
        // Ready means view, wrapper and loader are all present; the callback then runs
        // synchronously, otherwise it waits in pendingCallbacks for the next drain, so callers
        // must not assume it has run when this returns.
        if (mapView != null && mapGestalt != null && snippetProvider != null) {
            // Map is ready, call back immediately
            callback.onResult(mapGestalt);
        } else {
            // Map is not ready yet. Add callback to a queue that will be handled later
            pendingCallbacks.add(callback);
        }
    }

    // --------------------------- INTERFACE MAP READY ---------------------------

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        // Called for each new MapView; the wrapper and the click-listener instances are recreated
        // here, but the click listeners are registered later by setSaveOfflineMode when the
        // location component is created.
        mapGestalt = new MapInteraction(mapboxMap);
        onMapClickListener = this::onMapClick;
        onMapLongClickListener = this::onMapLongClick;

        // The global maximum holds until applyZoomLimits narrows it for the style.
        mapGestalt.map.setMaxZoomPreference(getResources().getInteger(R.integer.global_max_zoom_level));
        applyMapSettings(mapGestalt);

        scaleView.updateScale(computeMetersPerPixel(mapGestalt.map.getProjection()));

        // Starts the delayed fade of the scale bar and altitude label.
        mapGestalt.animateOverlays(true);
        mapGestalt.map.addOnCameraIdleListener(this::onMapIdle);

        // During a move gesture the scale bar, altitude label and offline flags update only while
        // resumed; begin and end show the overlays and restart the fade.
        mapGestalt.map.addOnMoveListener(new MapboxMap.OnMoveListener() {
            @Override
            public void onMove(MoveGestureDetector detector) {
                if (isResumed()) {
                    Projection projection = mapGestalt.map.getProjection();
                    scaleView.updateScale(computeMetersPerPixel(projection));

                    LatLngBounds bounds = projection.getVisibleRegion(false).latLngBounds;
                    showAltitudeView(bounds);

                    notifyCameraUpdate(mapGestalt.map.getCameraPosition(), bounds);

                    if (mapListener != null) {
                        mapListener.onMapMoved(MapBoxFragment.this);
                    }
                }
            }

            @Override
            public void onMoveBegin(MoveGestureDetector detector) {
                if (isResumed() && mapListener != null) {
                    mapListener.onMapMoveStarted(MapBoxFragment.this);
                    mapGestalt.animateOverlays(false);
                }
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector) {
                if (isResumed() && mapListener != null) {
                    mapListener.onMapMoveEnded(MapBoxFragment.this);
                    mapGestalt.animateOverlays(true);
                }
            }
        });

        mapGestalt.map.addOnCameraMoveListener(this::onCameraMoved);

        // Rotation gestures report to the listener and show or fade the overlays the same way
        // moves do.
        mapGestalt.map.addOnRotateListener(new MapboxMap.OnRotateListener() {
            @Override
            public void onRotateBegin(RotateGestureDetector detector) {
                if (isResumed() && mapListener != null) {
                    mapListener.onMapRotationStarted(MapBoxFragment.this);
                    mapGestalt.animateOverlays(false);
                }
            }

            @Override
            public void onRotateEnd(RotateGestureDetector detector) {
                if (isResumed() && mapListener != null) {
                    mapListener.onMapRotationEnded(MapBoxFragment.this);
                    mapGestalt.animateOverlays(true);
                }
            }

            @Override
            public void onRotate(RotateGestureDetector detector) {
                if (isResumed() && mapListener != null) {
                    mapListener.onMapRotated(MapBoxFragment.this);
                }
            }
        });

        // Marker and info-window events go through the registry-aware handlers above.
        mapGestalt.map.setOnMarkerClickListener(this::onMarkerClick);
        mapGestalt.map.setOnInfoWindowCloseListener(this::onInfoWindowClose);
        mapGestalt.map.setInfoWindowAdapter(this::getInfoWindow);
        mapGestalt.map.setOnInfoWindowClickListener(this::onInfoWindowClick);

        // Mapbox would otherwise deselect markers on a map tap by itself; handleMapClick does it
        // instead so it can report onOoiDeselected and onMarkerDeselected.
        mapGestalt.map.getUiSettings().setDeselectMarkersOnTap(false);

        if (!interactive) {
            mapGestalt.map.getUiSettings().setAllGesturesEnabled(false);
        }

        // Overlay for dragging OOIs; starting a drag clears any selection, and without a listener
        // every drag is accepted.
        mapClickHandler = new MapMarkerOverlay(requireContext(), mapGestalt.map, mapView, mapGestalt, new MapMarkerOverlay.MarkerDragCallback() {

            @Override
            public boolean acceptsSnippet(OoiSnippet snippet, LatLng startPoint) {
                if (mapGestalt != null) {
                    mapGestalt.deselectMarkers();
                }

                return mapListener == null || mapListener.onOoiDragStarted(MapBoxFragment.this, snippet, startPoint);
            }

            @Override
            public void onSnippetDrag(OoiSnippet snippet, LatLng from, LatLng to) {
                if (mapListener != null) {
                    mapListener.onOoiDragged(MapBoxFragment.this, snippet, from, to);
                }
            }

            @Override
            public void onSnippetDrop(OoiSnippet snippet, LatLng from, LatLng to) {
                if (mapListener != null) {
                    mapListener.onOoiDropped(MapBoxFragment.this, snippet, from, to);
                }
            }
        });

        // A fresh map starts at its initial camera (stored camera, project viewport or fallback) before queued
        // callbacks run, so that a search queued at start (an assistant query) covers the area the user sees.
        if (interactive && needsInitialLocation && lastCameraPosition == null) {
            mapGestalt.resetCameraToDefault();
        }

        // Publishes offline availability for the first camera and only then releases the queued
        // callbacks, after the camera reset above.
        notifyCameraUpdate(mapGestalt.map.getCameraPosition(), mapGestalt.map.getProjection().getVisibleRegion(false).latLngBounds);

        scheduleCallbackDrain();
    }

    public final void drainPendingCallbacks() {
        // Needs the loader and the wrapper; callbacks added while draining run in the same loop,
        // and entries taken after the wrapper went null are dropped.
        if (snippetProvider == null || mapGestalt == null) {
            return;
        }

        while (!pendingCallbacks.isEmpty()) {
            ResultListener<MapInteraction> entry = pendingCallbacks.poll();

            if (entry != null && mapGestalt != null) {
                entry.onResult(mapGestalt);
            }
        }
    }

    public final Unit updateVisibilityState(CameraPosition position, LatLngBounds bounds, Boolean localizedUserFlags) {
        // Listeners hear about save-offline availability only when the flag flipped; the method
        // returns null in place of Unit because the gate's Kotlin callback expects a Unit result.
        if (checkOfflineRegionVisible(position, bounds, localizedUserFlags)) {
            if (this.mapListener != null) {
                this.mapListener.onSaveOfflineAvailabilityChanged(this, this.offlineRegionAvailable);
            }
        }

        return null;
    }

    public final void onDataChanged(final MapRotation data) {
        if (data == null) {
            return;
        }

        // Orientation data is added to locationHistory only while the component is enabled, but
        // goes to dataListener whenever one is set.
        if (this.locationComponent != null && this.locationComponent.isLocationComponentEnabled()) {
            this.locationHistory.add(data);
        }

        if (this.dataListener != null) {
            this.dataListener.onMapDataChanged(this, data);
        }
    }

    // --------------------------- MAP INTERACTION ---------------------------

    public class MapInteraction {
        /**
         * The only field is the map; markers, padding, tracking mode and style are read from and
         * written to the enclosing fragment, so several wrappers around the same map act as one,
         * and createCameraCallback builds fresh ones for its callbacks.
         */
        public final MapboxMap map;

        public MapInteraction(final MapboxMap map) {
            this.map = map;
        }

        /**
         * Switches to a map with an offline region in view, unless the current map already has one.
         *
         * @return whether the map got switched.
         */
        public boolean hasOfflineRegion(BoundingBox bounds) {
            if (!new OfflineSettings(MapBoxFragment.this.requireContext()).isOfflineModeEnabled()) {
                return false;
            }

            List<OfflineMapOverlay.OfflineMapEntry> offlineRegions = viewModel.getOfflineMaps();
            String mapName = mapStyle != null && mapStyle.getBaseMap() != null ? mapStyle.getBaseMap().getName() : null;
            BoundingBox viewportBounds = bounds;
            if (viewportBounds == null) {
                viewportBounds = mapGestalt != null ? mapGestalt.getVisibleBounds() : null;
            }

            // If an offline region of the current base map already covers the view, nothing
            // changes; otherwise the first region that intersects the view names the base map and
            // style to switch to, and with no regions or no view the result is false.
            if (!offlineRegions.isEmpty() && mapName != null && viewportBounds != null) {
                for (OfflineMapOverlay.OfflineMapEntry entry : offlineRegions) {
                    if (mapName.equals(entry.getBaseMapName()) && viewportBounds.intersects(entry.getBbox())) {
                        return false;
                    }
                }

                for (OfflineMapOverlay.OfflineMapEntry offlineMapEntry : offlineRegions) {
                    if (viewportBounds.intersects(offlineMapEntry.getBbox())) {
                        return mapGestalt.setMapStyle(offlineMapEntry.getBaseMapName(), offlineMapEntry.getBaseMapStyleName());
                    }
                }
            }

            return false;
        }

        public void fitBounds(BoundingBox box, boolean animated, double maxZoom, CameraCallback callback) {
            // Pads every side by 40 dp converted to pixels.
            int padding = DimensionUtils.dpToPixelSize(MapBoxFragment.this.requireContext(), 40.0F);
            moveToBounds(box, animated, new int[]{padding, padding, padding, padding}, maxZoom, callback);
        }

        public void clear() {
            // Removes every annotation and forgets all registered markers, then clears the
            // loader's targets and trails and refreshes the view-model overlays.
            map.clear();
            markers.clear();
            if (snippetProvider != null) {
                snippetProvider.createBuilder().clearTargets().clearTrails().apply(getContext(), "MapBoxFragment#MapInteraction#clear()");
                viewModel.refreshOverlays();
            }
        }

        public void moveToBounds(BoundingBox box, boolean animated, int[] padding, double maxZoom, CameraCallback callback) {
            // A box outside the project region shows a toast and reports to the callback with
            // canceled false without moving; a box that yields no camera returns without calling
            // the callback at all.
            if (ProjectRegionChecker.isBoxOutsideRegion(getContext(), box)) {
                Toast.makeText(getContext(), R.string.alert_content_not_in_project_region, Toast.LENGTH_LONG).show();
                if (callback != null) {
                    callback.onCameraAnimationFinished(this, false);
                }
            } else {
                CameraPosition position = computeCameraPosition(box, padding, maxZoom);
                if (position == null) {
                    return;
                }

                // Tracking is turned off first so the tracking camera does not follow the user
                // instead of showing the box.
                setTrackingMode(MapLocationStatus.NONE);

                if (animated) {
                    animateCameraToWithCallback(position, callback);
                } else {
                    moveCameraTo(position, callback);
                }
            }
        }

        public void deselectMarkers() {
            // Works purely through side effects of the two find methods, which remove the preview
            // marker and deselect the first selected ordinary marker; their results are discarded.
            findSelectedSnippet();
            findSelectedMarker();
        }

        public void fitBoundsDefaultZoom(BoundingBox box, boolean animated, int[] padding, CameraCallback callback) {
            // Uses the map's current max zoom as the limit.
            moveToBounds(box, animated, padding, map.getMaxZoomLevel(), callback);
        }

        public final CameraUpdate createCameraUpdate(BoundingBox box, int[] mapPadding, double maxZoom) {
            // Null or invalid boxes give null.
            CameraPosition cameraPosition = null;
            if (box != null && box.isValid()) {
                CameraUpdate result;
                // A zero-span box is a point: if it is already visible the zoom never decreases,
                // otherwise maxZoom is used; with maxZoom 13 and current zoom 15, a visible point
                // stays at 15 and an off-screen one goes to 13.
                if (box.isEmptySpan()) {
                    // Handle the case of a point
                    ApiLocation center = box.getNorthEast();
                    if (map != null) {
                        cameraPosition = map.getCameraPosition();
                    }
                    BoundingBox visibleBounds = getVisibleBounds();
                    double zoom = visibleBounds != null && visibleBounds.contains(center)
                            ? Math.max(maxZoom, cameraPosition != null ? cameraPosition.zoom : maxZoom)
                            : maxZoom;

                    result = CameraUpdateFactory.newLatLngZoom(new LatLng(center.getLatitude(), center.getLongitude()), zoom);
                } else {
                    // Other boxes become a BoundsCameraUpdate fed the padding array's indices 0 to
                    // 3 in order, with 16.0 as its final argument.
                    result = new BoundsCameraUpdate(LocationExtensionsKt2.toLatLngBounds(box),
                            mapPadding[0], mapPadding[1], mapPadding[2], mapPadding[3],
                            Double.valueOf(16.0));
                }
                return result;
            }

            return null;
        }

        public void fitToSnippet(OoiSnippet ooiSnippet, boolean animated, double maxZoom, CameraCallback callback) {
            // Fits the snippet's bounds with the default 40 dp padding.
            fitBounds(BoundsCalculator.boundsOfSnippet(ooiSnippet), animated, maxZoom, callback);
        }

        public boolean hasMapStyle() {
            return mapStyle != null && mapStyle.isOfflineMap();
        }

        public void fitToSnippetDefaultZoom(OoiSnippet snippet, boolean animated, CameraCallback callback) {
            fitToSnippet(snippet, animated, 13.0, callback);
        }

        public void takeSnapshot(MapboxMap.SnapshotReadyCallback callback) {
            if (map != null) {
                map.snapshot(callback);
            }
        }

        public void fitToDetailed(OoiDetailed ooiDetailed, boolean animated) {
            fitToDetailedZoom(ooiDetailed, animated, 13.0);
        }

        public final Pair<String, Marker> findSelectedMarker() {
            // Inspects only the first selected marker; an ordinary one is deselected as a side
            // effect and returned with its id, while the preview marker is left for
            // findSelectedSnippet.
            List<Marker> selectedMarkers = map.getSelectedMarkers();
            if (!selectedMarkers.isEmpty()) {
                Marker marker = selectedMarkers.get(0);
                final String markerId = this.findMarkerId(marker);
                if (!DUMMY_MARKER_ID.equals(markerId)) {
                    map.deselectMarker(marker);
                    return new Pair<>(markerId, marker);
                }
            }

            return null;
        }

        public void fitToDetailedZoom(OoiDetailed ooiDetailed, boolean animated, double maxZoom) {
            fitToDetailedWithCallback(ooiDetailed, animated, maxZoom, null);
        }

        public final Pair<String, OoiSnippet> findSelectedSnippet() {
            // Inspects only the first selected marker.
            List<Marker> selectedMarkers = map.getSelectedMarkers();
            if (!selectedMarkers.isEmpty()) {
                String markerId = this.findMarkerId(selectedMarkers.get(0));
                if (DUMMY_MARKER_ID.equals(markerId)) {
                    // The snippet id is read before removeMarker, since removal drops the registry
                    // entry that holds it; the returned snippet is null when the loader no longer
                    // knows it.
                    String snippetId = this.findSnippetId(markerId);
                    removeMarker(DUMMY_MARKER_ID);
                    OoiSnippet ooiSnippet = snippetProvider != null ? snippetProvider.findSnippet(snippetId) : null;
                    return new Pair<>(markerId, ooiSnippet);
                }
            }

            return null;
        }

        public void fitToDetailedWithCallback(OoiDetailed ooi, boolean animated, double maxZoom, CameraCallback callback) {
            fitBounds(BoundsCalculator.boundsOfSnippet(ooi), animated, maxZoom, callback);
        }

        public CameraPosition getCameraPosition() {
            return this.map.getCameraPosition();
        }

        public void fitToDetailedDefaultZoom(OoiDetailed data, boolean animated, CameraCallback callback) {
            fitToDetailedWithCallback(data, animated, 13.0, callback);
        }

        public MapConfig getMapStyleModel() {
            return mapStyle;
        }

        public void fitToSuggestion(CoordinateSuggestion suggestion, boolean animated) {
            fitToCoordinateSuggestion(suggestion, animated, 13.0);
        }

        public LatLngBounds getBoundsForRect(Rect rect) {
            // Converts the rect's top-left and bottom-right screen corners to a bounding box; null
            // without a map.
            if (this.map != null) {
                Projection projection = this.map.getProjection();
                return new LatLngBounds.Builder()
                        .include(projection.fromScreenLocation(new PointF(rect.left, rect.top)))
                        .include(projection.fromScreenLocation(new PointF(rect.right, rect.bottom)))
                        .build();
            }

            return null;
        }

        public void fitToCoordinateSuggestion(CoordinateSuggestion suggestion, boolean animated, double maxZoom) {
            fitBounds(BoundsCalculator.boundsOfCoordinate(suggestion), animated, maxZoom, null);
        }

        public Marker getMarker(String id) {
            final Pair<Marker, String> pair = markers.get(id);

            return pair != null ? pair.getFirst() : null;
        }

        public void fitToLocationSuggestion(LocationSuggestion suggestion, boolean animated) {
            fitToLocationSuggestionZoom(suggestion, animated, 13.0);
        }

        public final String findMarkerId(Marker toBeFound) {
            // Unregistered or null markers give null.
            if (toBeFound == null) {
                return null;
            }

            // Linear scan comparing Mapbox marker ids, so the cost grows with the number of
            // registered markers.
            for (Map.Entry<String, Pair<Marker, String>> entry : markers.entrySet()) {
                final Marker marker;
                if (entry.getValue() != null) {
                    marker = entry.getValue().getFirst();
                } else {
                    marker = null;
                }
                if (marker != null && marker.getId() == toBeFound.getId()) {
                    return entry.getKey();
                }
            }

            return null;
        }

        public void fitToLocationSuggestionZoom(LocationSuggestion location, boolean animated, double maxZoom) {
            fitBounds(BoundsCalculator.boundsOfSuggestion(location), animated, maxZoom, null);
        }

        public final String findSnippetId(String markerId) {
            if (markerId == null) {
                return null;
            }

            final Pair<Marker, String> pair = markers.get(markerId);

            return pair != null ? pair.getSecond() : null;
        }

        public double getResolutionAt(double latitude) {
            // Meters per pixel at the given latitude, or 1.0 without a map.
            if (map != null) {
                return map.getProjection().getMetersPerPixelAtLatitude(latitude);
            }

            return 1.0;
        }

        public List<BaseMapOverlay> getOverlays() {
            Context context = getContext();
            // Active overlays for the preferred base map and style; null without a context or a
            // provider.
            if (context != null && mapConfigProvider != null) {
                MapLayerPreferences prefs = MapLayerPreferences.obtain(context);
                return prefs.collectActiveOverlays(mapConfigProvider, prefs.selectBaseMap(mapConfigProvider), prefs.selectBaseMapStyle(mapConfigProvider));
            }
            return null;
        }

        public LatLng getCenter() {
            return this.map.getCameraPosition().target;
        }

        public MapLocationStatus getTrackingMode() {
            return MapBoxFragment.this.trackingMode;
        }

        public BoundingBox getVisibleBounds() {
            BoundingBox bounds;
            // If reading the visible region with false throws a NullPointerException, the region
            // is read again with true.
            try {
                bounds = MapBounds.toBoundingBox(map.getProjection().getVisibleRegion(false).latLngBounds);
            } catch (NullPointerException npe) {
                bounds = MapBounds.toBoundingBox(map.getProjection().getVisibleRegion(true).latLngBounds);
            }
            return bounds;
        }

        public double getZoom() {
            return this.map.getCameraPosition().zoom;
        }

        // ===================================================================================
        // SECTION: LOCATION
        // ===================================================================================

        @SuppressLint("MissingPermission")
        public final void ensureLocationComponent() {
            // Needs an interactive map and a fully loaded style; the component is created once per
            // style, while the tracking mode is reapplied on every call with onlyIfChanged false
            // so feeds and camera mode are wired even for an unchanged mode.
            if (interactive && map.getStyle() != null && map.getStyle().isFullyLoaded()) {
                if (locationComponent == null) {
                    locationComponent = map.getLocationComponent();

                    // The default engine is disabled because locationHistory is set as engine
                    // below; the stale state starts after 3000 ms without updates, and tracking
                    // gives way after a 50 dp first move or a 75 dp multi-finger move.
                    locationComponent.activateLocationComponent(LocationComponentActivationOptions
                            .builder(MapBoxFragment.this.requireContext(), map.getStyle())
                            .useDefaultLocationEngine(false)
                            .locationComponentOptions(LocationComponentOptions.builder(MapBoxFragment.this.requireContext())
                                    .foregroundDrawable(R.drawable.tracking_marker)
                                    .enableStaleState(true)
                                    .trackingGesturesManagement(true)
                                    .trackingInitialMoveThreshold(DimensionUtils.dpToPixels(MapBoxFragment.this.requireContext(), 50.0F))
                                    .trackingMultiFingerMoveThreshold(DimensionUtils.dpToPixels(MapBoxFragment.this.requireContext(), 75.0F))
                                    .staleStateTimeout(3000L)
                                    .build())
                            .build());
                    // First creation also applies the saved offline mode, which registers the map
                    // click listeners, and confines the camera to the project area.
                    mapGestalt.setSaveOfflineMode(saveOfflineMode);
                    mapGestalt.zoomToProjectBounds();

                    locationComponent.setLocationEngine(locationHistory);
                    locationComponent.setLocationComponentEnabled(true);

                    // Seeds the new component with the last location so it shows before the engine
                    // reports.
                    if (lastLocation != null) {
                        locationComponent.forceLocationUpdate(lastLocation);
                    }

                    locationComponent.addOnLocationClickListener(this::notifyLocationUpdated);
                    locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                }

                applyTrackingMode(MapBoxFragment.this.trackingMode, false);
            }
        }

        public boolean isMapStyleRemote() {
            return mapStyle != null && mapStyle.supportsOffline();
        }

        public boolean isDarkStyle() {
            return mapStyle != null && mapStyle.isDark(MapBoxFragment.this.requireContext());
        }

        public boolean isScaleViewVisible() {
            return showMapScaleView && scaleView != null && scaleView.getAlpha() > 0.0F;
        }

        public boolean isShowingAltitude() {
            return offlineRegionAvailable;
        }

        public final void notifyLocationUpdated() {
            // Location-click handler; reports the component's last location when there is one.
            final Location location = locationComponent.getLastKnownLocation();
            if (mapListener != null && location != null) {
                mapListener.onLocationClicked(MapBoxFragment.this, location);
            }
        }

        public final void animateOverlaysOut(AnimatorListenerAdapter listener) {
            // Fades both views to alpha 0; the listener fires at the end, when isScaleViewVisible
            // reports false.
            scaleView.animate().setListener(listener).alpha(0.0F);
            altitudeView.animate().alpha(0.0F);
        }

        public final void onLocationChangedAnimated(Location location, int cameraMode, MapInteraction mapGestalt, boolean canceled) {
            // End of the centring animation in applyTrackingMode: re-attaches the tracking
            // listener, feeds the location and only now switches the camera mode, whether the
            // animation finished or was cancelled.
            if (locationComponent != null) {
                locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
            }
            onChanged(location);

            if (locationComponent != null && locationComponent.getCameraMode() != cameraMode) {
                locationComponent.setCameraMode(cameraMode);
            }
        }

        public OoiMapLoader.Builder getSnippetUpdater() {
            // Requires a loader to be set.
            return snippetProvider.createBuilder();
        }

        public void resetCameraToDefault() {
            // Jumps without animation, with padding applied by moveCameraTo.
            moveCameraTo(computeInitialCameraPosition(), null);
        }

        public void moveCamera(CameraPosition cameraPosition) {
            moveCameraTo(cameraPosition, null);
        }

        public void moveCameraTo(CameraPosition cameraPosition, CameraCallback callback) {
            moveCameraInternal(cameraPosition, false, callback);
        }

        public void moveCameraInternal(CameraPosition cameraPosition, boolean paddingApplied, CameraCallback callback) {
            // Padding is added unless the caller states it already is; the scale bar is updated at
            // once because the move is not animated.
            if (cameraPosition == null) {
                return;
            }

            CameraPosition target = !paddingApplied ? applyPadding(cameraPosition) : cameraPosition;
            map.moveCamera(CameraUpdateFactory.newCameraPosition(target), createCameraCallback(callback));
            scaleView.updateScale(computeMetersPerPixel(map.getProjection()));
        }

        public Marker removeMarker(String key) {
            // Drops the registry entry and the map annotation; returns the removed marker, or null
            // for an unknown key.
            final Pair<Marker, String> pair = markers.remove(key);

            if (pair != null) {
                final Marker toBeRemoved = pair.getFirst();
                if (toBeRemoved != null) {
                    map.removeMarker(toBeRemoved);
                }
                return toBeRemoved;
            }

            return null;
        }

        public void resetTrackingAndCamera() {
            // Returns when no wrapper exists.
            if (mapGestalt == null) {
                return;
            }

            // Bearing-following is lowered to plain following so the following camera no longer
            // controls the bearing, and running transitions are cancelled before animating back to
            // bearing 0.
            if (MapBoxFragment.this.trackingMode == MapLocationStatus.FOLLOW_WITH_BEARING) {
                setTrackingMode(MapLocationStatus.FOLLOW);
            }

            mapGestalt.map.cancelTransitions();
            animateCameraTo(new CameraPosition.Builder(map.getCameraPosition()).bearing(0.0).build());
        }

        public final void animateOverlays(boolean applyFade) {
            // Does nothing while the scale view is disabled.
            if (!showMapScaleView) {
                return;
            }

            // Reports the scale bar's visibility to the listener when the animation ends.
            AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mapListener != null) {
                        mapListener.onScaleViewVisibilityChanged(MapBoxFragment.this, isScaleViewVisible());
                    }
                }
            };

            // With applyFade the fade-out runs after 30 seconds; otherwise every pending fade on
            // uiHandler is cancelled and both views return to full opacity.
            if (applyFade) {
                uiHandler.postDelayed(() -> animateOverlaysOut(listener), TimeUnit.SECONDS.toMillis(30L));
            } else {
                scaleView.animate().cancel();
                uiHandler.removeCallbacksAndMessages(null);

                scaleView.animate().setListener(listener).alpha(1.0F);
                altitudeView.animate().alpha(1.0F);
            }
        }

        public final void setKeepScreenOn(boolean keepOn) {
            // Needs an activity window and a context.
            Window window = MapBoxFragment.this.getActivity() != null ? MapBoxFragment.this.getActivity().getWindow() : null;
            if (window != null && getContext() != null) {
                boolean keepScreenOnPreference = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getContext()
                        .getString(R.string.preference_key_app_tracking_and_gps_keep_screen_on), true);
                boolean trackRecording = new TrackRecorderPreferences(MapBoxFragment.this.requireContext()).isActive();

                // The flag is set only when the keep-screen-on preference (default on) allows it
                // and either the tracking mode asks for it or a track recording is active; with
                // the preference on, tracking off and a recording active, the screen stays on.
                if (keepScreenOnPreference && (keepOn || trackRecording)) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }

        @SuppressLint("MissingPermission")
        public void setTrackingMode(MapLocationStatus trackingMode) {
            applyTrackingMode(trackingMode, true);
        }

        public final void applyTrackingMode(MapLocationStatus newTrackingMode, boolean onlyIfChanged) {
            // setTrackingMode passes onlyIfChanged true, so repeating the current mode is a no-op;
            // ensureLocationComponent and bindLocationSource pass false to rewire everything.
            if (getContext() == null || (onlyIfChanged && newTrackingMode == MapBoxFragment.this.trackingMode)) {
                return;
            }

            final MapLocationStatus previousTrackingMode = MapBoxFragment.this.trackingMode;
            MapBoxFragment.this.trackingMode = newTrackingMode;

            // The tracking listener is detached while the mode changes and re-attached either
            // right away or after the centring animation.
            if (locationComponent != null) {
                locationComponent.removeOnCameraTrackingChangedListener(MapBoxFragment.this);
            }

            // Render mode stays 4 except for heading-following, which uses 8; each branch picks
            // its own camera mode.
            int renderMode = 4;
            int cameraMode;

            switch (newTrackingMode) {
                case FOLLOW:
                    // Following modes observe the high-accuracy feed and drop the other two, so
                    // one location LiveData drives the fragment at a time.
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .observe(getLifecycleOwner(), MapBoxFragment.this);
                    BalancedLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    AdaptiveLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    cameraMode = 24;
                    break;

                case FOLLOW_WITH_BEARING:
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .observe(getLifecycleOwner(), MapBoxFragment.this);
                    BalancedLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    AdaptiveLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    cameraMode = 32;
                    break;

                case FOLLOW_WITH_HEADING:
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .observe(getLifecycleOwner(), MapBoxFragment.this);
                    BalancedLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    AdaptiveLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    renderMode = 8;
                    cameraMode = 34;
                    break;

                default:
                    // Save battery while the map is not visible to the user
                    cameraMode = 8;
                    // Without tracking the high-accuracy feed is dropped; a visible map uses the
                    // balanced feed and a hidden one the adaptive feed, the other being removed in
                    // each case.
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    if (mapUserVisible) {
                        BalancedLocationLiveData.Companion.getInstance(getContext())
                                .observe(getLifecycleOwner(), MapBoxFragment.this);
                        AdaptiveLocationLiveData.Companion.getInstance(getContext())
                                .removeObserver(MapBoxFragment.this);
                        break;
                    }
                    AdaptiveLocationLiveData.Companion.getInstance(MapBoxFragment.this.requireContext())
                            .observe(getLifecycleOwner(), MapBoxFragment.this);
                    BalancedLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    break;
            }

            // Re-evaluated on every mode change.
            setKeepScreenOn(newTrackingMode.keepsScreenOn());

            if (locationSource != null) {
                // The external source's observer is removed and observed again, re-registering it
                // with the current lifecycle owner.
                LiveData<Location> data = locationSource.getLocationData();
                data.removeObserver(locationSourceObserver);
                data.observe(getLifecycleOwner(), locationSourceObserver);
            }

            if (locationComponent != null && locationComponent.getRenderMode() != renderMode) {
                locationComponent.setRenderMode(renderMode);
            }

            // Centring happens only on a switch from NONE to a tracking mode, with a last known
            // location inside the project region and a location component present.
            Location location = LocationUtils.getLastKnownLocation(MapBoxFragment.this.requireContext());
            boolean animating = false;
            if (location != null && previousTrackingMode == MapLocationStatus.NONE
                    && MapBoxFragment.this.trackingMode != MapLocationStatus.NONE
                    && !ProjectRegionChecker.isOutsideRegion(getContext(), LocationExtensionsKt2.toApiLocation(location))
                    && locationComponent != null) {
                // Started tracking inside the project area => center the map at the user
                double zoom = Math.max(map.getCameraPosition().zoom, 13.0);
                if (zoom != map.getCameraPosition().zoom) {
                    final int finalCameraMode = cameraMode;
                    animateCameraToWithCallback(new CameraPosition.Builder()
                                    .zoom(zoom)
                                    .target(LocationExtensionsKt2.toLatLng(location))
                                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                                    .bearing(map.getCameraPosition().bearing)
                                    .tilt(map.getCameraPosition().tilt)
                                    .build(),
                            (gestalt, canceled) -> onLocationChangedAnimated(location, finalCameraMode, gestalt, canceled));
                    animating = true;
                }
            }

            // Without an animation the listener, the location and the camera mode are applied at
            // once; a null location is harmless because handleLocation drops it.
            if (!animating) {
                if (locationComponent != null) {
                    locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                }
                onChanged(location);
                if (locationComponent != null && locationComponent.getCameraMode() != cameraMode) {
                    locationComponent.setCameraMode(cameraMode);
                }
            }

            // The listener learns the new mode after all wiring is done.
            if (mapListener != null) {
                mapListener.onTrackingModeChanged(MapBoxFragment.this, MapBoxFragment.this.trackingMode);
            }
        }

        public Marker addMarker(String key, MarkerOptions options) {
            // Ordinary markers carry no snippet id.
            return addMarkerInternal(key, null, options);
        }

        public void showSnippetPreview(OoiSnippet source) {
            Context context = getContext();

            // Returns without a context.
            if (context == null) {
                return;
            }

            // Any selection is cleared first.
            deselectMarkers();

            if (source != null && source.getPoint() != null) {
                // The icon is a new, fully transparent ALPHA_8 bitmap 20 dp wide and as tall as
                // this snippet's label offset, so the marker stays invisible while its height
                // positions the info window.
                final int height = MarkerFactory.getLabelOffset(context, source);
                final Bitmap icon = Bitmap.createBitmap(DimensionUtils.dpToPixelSize(context, 20.0F), height, Bitmap.Config.ALPHA_8);

                // The old preview marker is removed because addMarkerInternal rejects an id that
                // is already registered.
                removeMarker(DUMMY_MARKER_ID);
                final Marker marker = addMarkerInternal(
                        DUMMY_MARKER_ID,
                        source.getId(),
                        new MarkerOptions()
                                .position(new LatLng(source.getPoint().getLatitude(), source.getPoint().getLongitude()))
                                .icon(IconFactory.getInstance(context).fromBitmap(icon))
                                .title(source.getTitle()));
                // Selecting the marker opens its info window, which getInfoWindow fills through
                // the listener.
                map.selectMarker(marker);
            }
        }

        public Marker addMarkerInternal(String id, String snippetId, MarkerOptions options) {
            // Null or already registered ids return null without adding anything, so a caller
            // replacing a marker must remove it first.
            if (id == null || markers.containsKey(id)) {
                return null;
            }

            final Marker mapBoxMarker = map.addMarker(options);
            markers.put(id, new Pair<>(mapBoxMarker, snippetId));

            return mapBoxMarker;
        }

        public void refreshLocationAccess() {
            // Asks for the location permission through refreshLocation.
            refreshLocation(true);
        }

        public void animateCameraTo(CameraPosition position) {
            animateCameraToWithCallback(position, null);
        }

        public void setLocationCallback(LocationCallback callback) {
            // The callback is stored before refreshLocation(true), which may already call it when
            // no location is known yet.
            locationCallback = callback;
            refreshLocation(true);
        }

        public void animateCameraToWithCallback(CameraPosition position, CameraCallback callback) {
            if (position == null) {
                return;
            }

            // Fragment padding is applied and the animation runs for 700 ms; a null position is
            // ignored and its callback never called.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(applyPadding(position)), 700, createCameraCallback(callback));
        }

        public void setShowMapScaleView(boolean show) {
            // The scale bar still needs zoom 5 or more through updateScaleView, while the altitude
            // label is switched directly and may be hidden again by showAltitudeView on the next
            // camera move.
            showMapScaleView = show;

            updateScaleView(map.getCameraPosition());
            altitudeView.setVisibility(showMapScaleView ? View.VISIBLE : View.GONE);
        }

        public void applySnippetChanges(OoiMapLoader.Builder builder) {
            // The view-model overlays are refreshed after the builder's changes are applied, as in
            // clear.
            builder.apply(getContext(), "MapBoxFragment#MapInteraction#apply()");
            viewModel.refreshOverlays();
        }

        public boolean setMapStyle(String overlayId, BaseMapStyle.Name fallbackStyle) {
            Context context = getContext();
            // Writes the base-map choice through MapLayerPreferences and returns its result; false
            // without a context, provider or id.
            if (context != null && mapConfigProvider != null && overlayId != null) {
                return MapLayerPreferences.obtain(context).applyBaseMap(mapConfigProvider, overlayId, fallbackStyle);
            }
            return false;
        }

        public final CameraPosition applyPadding(CameraPosition position) {
            // Builds a new position from the given one with the fragment padding added.
            return new CameraPosition.Builder(position)
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .build();
        }

        public void setOverlayEnabled(BaseMapOverlay.Name overlayName, boolean enabled) {
            Context context = getContext();
            // Ignored without a context, provider or overlay name.
            if (context != null && mapConfigProvider != null && overlayName != null) {
                MapLayerPreferences.obtain(context).toggleOverlay(mapConfigProvider, overlayName, enabled);
            }
        }

        public void setSaveOfflineMode(boolean saveOffline) {
            // Click listeners are removed first so they are never registered twice.
            saveOfflineMode = saveOffline;
            map.removeOnMapClickListener(onMapClickListener);
            map.removeOnMapLongClickListener(onMapLongClickListener);

            if (saveOffline) {
                animateCameraTo(new CameraPosition.Builder(map.getCameraPosition())
                        .bearing(0.0)
                        .tilt(0.0)
                        .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                        .build());
            } else {
                map.addOnMapClickListener(onMapClickListener);
                map.addOnMapLongClickListener(onMapLongClickListener);
            }

            map.getUiSettings().setRotateGesturesEnabled(!saveOffline);
            map.getUiSettings().setTiltGesturesEnabled(!saveOffline);
            map.setMinZoomPreference(saveOffline ? computeSaveOfflineMinZoom() : computeMapMinZoom());

            scaleView.setVisibility(!saveOffline && showMapScaleView ? View.VISIBLE : View.GONE);
            altitudeView.setVisibility(!saveOffline && showMapScaleView ? View.VISIBLE : View.GONE);
            copyrightView.setVisibility(!saveOffline ? View.VISIBLE : View.GONE);
        }

        public final void zoomToProjectBounds() {
            // Without a project area no limits are set.
            BoundingBox projectBounds = findProjectBounds();
            if (projectBounds != null) {
                final LatLngBounds latLngBounds = new LatLngBounds.Builder()
                        .include(LocationExtensionsKt2.toLatLng(projectBounds.getNorthEast()))
                        .include(LocationExtensionsKt2.toLatLng(projectBounds.getSouthWest()))
                        .build();

                // The minimum zoom becomes one level below the zoom that fits the whole project,
                // but not below computeMapMinZoom: a project fitting at 9.4 gets 8.4, and with the
                // destination-app floor of 7 one fitting at 7.5 gets 7.
                final CameraPosition cameraPosition = map.getCameraForLatLngBounds(latLngBounds, new int[]{0, 0, 0, 0});

                if (cameraPosition != null) {
                    map.setMinZoomPreference(Math.max(cameraPosition.zoom - 1.0, computeMapMinZoom()));
                }

                // Expand the project bounds by the map padding converted to meters
                double metersPerPixel = map.getProjection().getMetersPerPixelAtLatitude(map.getCameraPosition().target.getLatitude());
                // Each side's pixel padding times meters per pixel at the camera latitude; 100 px
                // at 10 m/px pads that side by 1000 m.
                long paddingStartMeters = Math.round(paddingStart * metersPerPixel);
                long paddingTopMeters = Math.round(paddingTop * metersPerPixel);
                long paddingEndMeters = Math.round(paddingEnd * metersPerPixel);
                long paddingBottomMeters = Math.round(metersPerPixel * paddingBottom);

                BoundingBox paddedProjectBounds = projectBounds.newBuilder().padding(
                        new long[]{paddingStartMeters, paddingTopMeters, paddingEndMeters, paddingBottomMeters}).build();

                if (paddedProjectBounds != null) {
                    projectBounds = paddedProjectBounds;
                }

                // The camera target may not leave the padded project box.
                map.setLatLngBoundsForCameraTarget(new LatLngBounds.Builder()
                        .include(LocationExtensionsKt2.toLatLng(projectBounds.getNorthEast()))
                        .include(LocationExtensionsKt2.toLatLng(projectBounds.getSouthWest()))
                        .build());
            }
        }

        public void bindLocationSource(LifecycleOwner owner, LocationSource source) {
            // The source is dropped when the owner is destroyed, and tracking is reapplied both
            // now and then, so its observer is added now and no longer re-added afterwards.
            locationSource = source;

            owner.getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                public void onDestroy() {
                    source.getLocationData().removeObserver(locationSourceObserver);
                    locationSource = null;
                    applyTrackingMode(MapBoxFragment.this.trackingMode, false);
                }
            });
            applyTrackingMode(MapBoxFragment.this.trackingMode, false);
        }

        public final void updateScaleView(CameraPosition position) {
            // Visible only with the scale view enabled and zoom at least 5, so zoom 4.9 hides it;
            // the listener hears only about real visibility changes.
            int visibility = scaleView.getVisibility();
            scaleView.setVisibility(showMapScaleView && position.zoom >= 5.0 ? View.VISIBLE : View.GONE);
            if (visibility != scaleView.getVisibility() && mapListener != null) {
                mapListener.onScaleViewVisibilityChanged(MapBoxFragment.this, isScaleViewVisible());
            }
        }

        public CameraPosition getCameraForBounds(BoundingBox box) {
            // Uses the map's max zoom as the limit.
            return getCameraForBoundsWithZoom(box, map.getMaxZoomLevel());
        }

        /**
         * A null callback yields a null Mapbox callback; a fresh MapInteraction around the same map is
         * passed on finish or cancel, and nothing is delivered once the fragment is detached or
         * removing.
         */
        public final MapboxMap.CancelableCallback createCameraCallback(final CameraCallback callback) {
            // The callback's first argument is a fresh wrapper around the same map.
            return callback == null ? null : new MapboxMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (!isDetached() && !isRemoving() && MapInteraction.this.map != null) {
                        callback.onCameraAnimationFinished(new MapInteraction(MapInteraction.this.map), false);
                    }
                }

                @Override
                public void onCancel() {
                    if (!isDetached() && !isRemoving() && MapInteraction.this.map != null) {
                        callback.onCameraAnimationFinished(new MapInteraction(MapInteraction.this.map), true);
                    }
                }
            };
        }

        public CameraPosition getCameraForBoundsWithZoom(BoundingBox box, double maxZoom) {
            // Same 40 dp padding as fitBounds, but only computes the position without moving.
            int padding = DimensionUtils.dpToPixelSize(MapBoxFragment.this.requireContext(), 40.0F);
            return computeCameraPosition(box, new int[]{padding, padding, padding, padding}, maxZoom);
        }

        public void zoomToBounds(BoundingBox bounds) {
            zoomToBoundsWithZoom(bounds, map.getMaxZoomLevel());
        }

        public CameraPosition computeCameraPosition(BoundingBox boundingBox, int[] mapPadding, double maxZoom) {
            CameraUpdate cameraUpdate = createCameraUpdate(boundingBox, mapPadding, maxZoom);
            // Null for null or invalid boxes.
            return cameraUpdate != null ? cameraUpdate.getCameraPosition(map) : null;
        }

        public void zoomToBoundsWithZoom(BoundingBox bounds, double maxZoom) {
            fitBoundsWithZoom(bounds, true, maxZoom);
        }

        public void centerOnLocation(ApiLocation location) {
            centerOnLocationWithMode(location, true);
        }

        public void zoomToBoundsAnimated(BoundingBox bounds, boolean animate) {
            fitBoundsWithZoom(bounds, animate, map.getMaxZoomLevel());
        }

        public void centerOnLocationWithMode(ApiLocation location, boolean animate) {
            // Keeps zoom, bearing and tilt and replaces only the target; an invalid location or a
            // missing camera is ignored.
            CameraPosition cameraPosition = map != null ? map.getCameraPosition() : null;

            if (location == null || !location.isValid() || cameraPosition == null) {
                return;
            }

            cameraPosition = new CameraPosition.Builder(cameraPosition)
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .build();
            if (animate) {
                animateCameraTo(cameraPosition);
            } else {
                moveCamera(cameraPosition);
            }
        }

        public void fitBoundsWithCallback(BoundingBox box, boolean animated, double maxZoom, CameraCallback callback) {
            fitBounds(box, animated, maxZoom, callback);
        }

        public void reset() {
            deselectMarkers();
        }

        public boolean setBaseMap(String baseMapId, BaseMapStyle.Name variant) {
            return setMapStyle(baseMapId, variant);
        }

        public BoundingBox getBoundingBox() {
            return getVisibleBounds();
        }

        public void setCameraPosition(CameraPosition position) {
            moveCamera(position);
        }

        public void setBounds(BoundingBox bounds) {
            zoomToBounds(bounds);
        }

        public BaseMap getMapStyle() {
            return mapStyle != null ? mapStyle.getBaseMap() : null;
        }

        public boolean isOfflineSavingAvailable() {
            // Returns the flag last computed by checkOfflineRegionVisible.
            return offlineRegionAvailable;
        }

        /** Whether the shown map style can be saved offline (an item's download needs it); hasMapStyle asked only the download override. */
        public boolean isOfflineDownloadAvailable() {
            // Looks at the shown style itself rather than at whether it is an offline map.
            return mapStyle != null && mapStyle.supportsOffline();
        }

        public boolean isDownloadZoomLevel() {
            // Uses the same threshold as checkBoundsChanged.
            return map.getCameraPosition().zoom >= computeSaveOfflineMinZoom();
        }

        public boolean hasOfflineMaps() {
            return !viewModel.getOfflineMaps().isEmpty();
        }

        /** Fits the camera to the project area, then runs the callback (also when there is none). */
        public void zoomToProjectArea(Runnable callback) {
            BoundingBox projectBounds = findProjectBounds();
            if (projectBounds == null) {
                if (callback != null) callback.run();
                return;
            }
            // The callback runs once the fit ends, whether the animation finished or was
            // cancelled.
            fitBounds(projectBounds, true, map.getMaxZoomLevel(), (interaction, canceled) -> {
                if (callback != null) callback.run();
            });
        }

        public void clearSelection() {
            deselectMarkers();
        }

        public void fitBoundsWithZoom(BoundingBox bounds, boolean animate, double maxZoom) {
            fitBounds(bounds, animate, maxZoom, null);
        }
    }

    // --------------------------- LISTENERS ---------------------------

    public interface LocationCallback {
        /**
         * Invoked by refreshLocation once a location request has been resolved.
         */
        void onLocationRequestFinished();
    }

    public interface MapListener {
        /**
         * Each method receives this fragment first; the boolean click methods decide
         * handleMapClick's result, onOoiDragStarted decides whether a drag may start, and the
         * info-window getters may return null to get an empty window.
         */
        void onMarkerClicked(MapBoxFragment map, String markerId, Marker marker);

        void onOoiClicked(MapBoxFragment map, OoiSnippet snippet);

        void onLocationClicked(MapBoxFragment map, Location location);

        void onMapBoundsChanged(MapBoxFragment map);

        void onMapMoved(MapBoxFragment map);

        void onMultipleOoisClicked(MapBoxFragment map, LatLng latLng, List<OoiSnippet> snippets);

        void onMarkerDeselected(MapBoxFragment map, String markerId, Marker marker);

        void onMapConfigChanged(MapBoxFragment map, MapConfig mapStyle);

        void onMapRotationStarted(MapBoxFragment map);

        void onMapMoveStarted(MapBoxFragment map);

        void onScaleViewVisibilityChanged(MapBoxFragment map, boolean scaleViewVisible);

        void onOoiDeselected(MapBoxFragment map, OoiSnippet snippet);

        boolean onMapLongClicked(MapBoxFragment map, LatLng latLng);

        View getMarkerInfoWindow(MapBoxFragment map, String markerId, Marker marker);

        void onOfflineMapsInViewChanged(MapBoxFragment map, boolean offlineMapsInView);

        void onOoiDragged(MapBoxFragment map, OoiSnippet snippet, LatLng from, LatLng to);

        void onTrackingModeChanged(MapBoxFragment map, MapLocationStatus trackingMode);

        boolean onMapClicked(MapBoxFragment map, LatLng latLng);

        void onCameraMoved(MapBoxFragment map, CameraPosition cameraPosition, LatLngBounds bounds);

        boolean onOoiDragStarted(MapBoxFragment map, OoiSnippet snippet, LatLng latLng);

        void onMultipleOoisLongClicked(MapBoxFragment map, LatLng latLng, List<OoiSnippet> snippets);

        void onSaveOfflineAvailabilityChanged(MapBoxFragment map, boolean offlineRegionAvailable);

        void onMapMoveEnded(MapBoxFragment map);

        void onOoiLongClicked(MapBoxFragment map, OoiSnippet ooi);

        void onMapRotationEnded(MapBoxFragment map);

        void onMapRotated(MapBoxFragment map);

        void onOoiInfoWindowClicked(MapBoxFragment map, OoiSnippet snippet);

        void onSegmentClicked(MapBoxFragment map, Segment segment, LatLng latLng);

        void onSegmentLongClicked(MapBoxFragment map, Segment segment, LatLng latLng);

        void onOoiDropped(MapBoxFragment map, OoiSnippet snippet, LatLng from, LatLng to);

        View getOoiInfoWindow(MapBoxFragment map, OoiSnippet ooiSnippet);

        void onMarkerInfoWindowClicked(MapBoxFragment map, String markerId, Marker marker);
    }

    public interface LocationSource {
        /**
         * While isActive is true and this data has observers, it replaces the built-in location
         * feeds in onChanged.
         */
        LiveData<Location> getLocationData();

        boolean isActive();
    }

    public interface CameraCallback {
        /**
         * canceled is true when Mapbox cancelled the camera move; moveToBounds also calls it with
         * false for boxes outside the project region without moving.
         */
        void onCameraAnimationFinished(MapInteraction mapGestalt, boolean canceled);
    }

    public interface MapDataListener {
        /**
         * Receives each orientation update that onDataChanged gets from the view model.
         */
        void onMapDataChanged(MapBoxFragment map, MapRotation rotation);
    }

    private static class OfflineCallback implements OfflineManager.FileSourceCallback {

        /**
         * Holds the fragment while the cache clear runs; onSuccess reconnects only if the fragment
         * still has a map view.
         */
        private final MapBoxFragment fragment;

        OfflineCallback(final MapBoxFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess() {
            // A null map view means the view was destroyed meanwhile, so there is no map to
            // reconnect.
            if (fragment.mapView != null) {
                fragment.refreshMapConnection();
            }
        }

        @Override
        public void onError(String message) {
        }
    }
}
