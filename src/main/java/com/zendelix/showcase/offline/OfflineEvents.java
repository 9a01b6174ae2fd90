/*
 * Shows a full-screen transparent dialog where the user picks a map area to save offline, and
 * shows that area's size in square kilometres and an estimated download size. Map work always goes
 * through getDialogHost().requestMapResult, which hands a MapInteraction to a callback. onStart
 * turns off overlays and content layers that are not available offline, and onStop turns back on
 * only what was turned off. Camera, style and rectangle changes all recompute the area and size
 * text. The download button runs a connectivity check and an access check, then hands the clamped
 * bounds to SaveOfflineService.
 */
package com.zendelix.showcase.offline;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import app.binding.LayoutHolder;
import app.live.MapContentLiveData;
import app.map2.MapConfig;
import app.map2.MapSource;
import app.map2.RasterSource;
import app.access.UserAccessGate;
import app.maplayers.MapLayersFragment;
import app.menu.Navigator;
import app.evlanor.MapLocationStatus;
import app.support.PurchaseSettings;
import app.shell.MapViewport;
import app.time.UnitFactory;
import app.units.format.FormatterFactory;
import app.duration.NumberFormatter;
import dialog.BaseDialogFragment;
import geo2.GeoUtils;
import app.geo.MapBounds;
import app.extensions.LocationExtensionsKt2;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.map.MapTile;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.utils.ConnectivityHelper;
import com.zendelix.showcase.Analytics2;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction;
import com.zendelix.showcase.map.MapFragment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Listens both to map events and to changes of the selection rectangle drawn by MapSavingView, so
 * either source can refresh the estimates.
 */
public class OfflineEvents extends BaseDialogFragment
        implements MapFragment.MapFragmentListener, MapSavingView.OnSavingRectChangedListener {
    /**
     * Source of the selected screen rectangle; every size, area and download calculation reads
     * getAbsoluteSavingRect from it.
     */
    private MapSavingView savingView;
    private TextView areaText;
    private TextView sizeText;
    private StandardButton downloadButton;
    private MaterialSwitch fullSizeSwitch;
    private TextView fullSizeHint;

    private MapContentLiveData contentLiveData;

    /**
     * Each flag is set only when suspendConflictingSettings changed that setting itself.
     * restoreSettings therefore undoes only its own changes and leaves settings the user had
     * already chosen untouched.
     */
    private boolean pelvaNixSuspended;
    private boolean myMapSuspended;
    private boolean interactiveSuspended;
    private boolean nearbySuspended;
    private boolean audioGuideSuspended;
    private boolean offlineMapsSuspended;

    /**
     * Holds the overlays disabled in onStart; they are re-enabled in onStop. The list is cleared
     * there after use.
     */
    private List<BaseMapOverlay> hiddenOverlays = new ArrayList<>();

    /**
     * The arguments bundle is empty; the fragment needs no parameters.
     */
    public static OfflineEvents newInstance() {
        Bundle args = new Bundle();
        OfflineEvents fragment = new OfflineEvents();
        fragment.setArguments(args);
        return fragment;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onDownloadClick(View view) {
        // The download starts only once the host can supply a MapInteraction, so startDownload
        // never runs without a map.
        getDialogHost().requestMapResult(this::startDownload);
    }

    private void onFullSizeToggled(CompoundButton button, boolean toggled) {
        // The full-size switch changes only the size estimate, so the area is not recomputed here.
        updateSize(savingView.getAbsoluteSavingRect());
    }

    private void onLayerSelectionClick(View view) {
        getDialogHost().requestMapResult(this::showLayerSelection);
    }

    /**
     * The MapInteraction is not used. The layer dialog opens only when the activity has a parent
     * delegate fragment; otherwise the click does nothing.
     */
    private void showLayerSelection(MapInteraction mapInteraction) {
        final BaseFragment currentFragment = getBaseActivity().getParentDelegate();
        if (currentFragment != null) {
            currentFragment.showDialog(MapLayersFragment.newInstance(requireContext(), true), MapLayersFragment.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the full-screen transparent dialog theme so the map behind stays visible around the
        // selection frame.
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_map_saving, inflater, container);

        savingView = holder.findView(R.id.map_saving_view);
        savingView.setOnSavingRectChangedListener(this);

        View layerSelection = holder.findView(R.id.map_layer_selection);
        layerSelection.setOnClickListener(this::onLayerSelectionClick);

        downloadButton = holder.findView(R.id.btn_download);
        downloadButton.setOnClickListener(this::onDownloadClick);

        areaText = holder.findView(R.id.map_area);
        sizeText = holder.findView(R.id.map_size);
        fullSizeSwitch = holder.findView(R.id.full_size_download);
        // The switch and its hint start hidden; updateFullSizeVisibility shows them once the map
        // style is known to have extra sources.
        fullSizeSwitch.setVisibility(View.GONE);
        fullSizeHint = holder.findView(R.id.full_size_download_hint);
        fullSizeHint.setVisibility(View.GONE);
        fullSizeSwitch.setOnCheckedChangeListener(this::onFullSizeToggled);

        // Shows or hides the full-size switch for the current style and clears any map selection
        // before the user picks an area.
        getDialogHost().requestMapResult(this::prepareMap);

        // Update size and area a first time after rendering
        savingView.getViewTreeObserver()
                  .addOnPreDrawListener(
                          new ViewTreeObserver.OnPreDrawListener() {
                              // Runs once, just before the first draw, when the saving rectangle
                              // has real dimensions. The listener removes itself, and returning
                              // false cancels that one draw pass.
                              @Override
                              public boolean onPreDraw() {
                                  updateSize(savingView.getAbsoluteSavingRect());
                                  updateArea(savingView.getAbsoluteSavingRect());
                                  savingView.getViewTreeObserver().removeOnPreDrawListener(this);
                                  return false;
                              }
                          });

        View closeButton = holder.findView(R.id.close_button);
        closeButton.setOnClickListener(this::onCloseClick);

        return holder.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes both texts on resume, in case the map moved while the dialog was in the
        // background.
        updateSize(savingView.getAbsoluteSavingRect());
        updateArea(savingView.getAbsoluteSavingRect());
    }

    public void onStart() {
        super.onStart();
        getDialogHost().addMapListener(this);

        // contentLiveData must be assigned before suspendConflictingSettings is requested, because
        // that callback reads and writes it.
        contentLiveData = MapContentLiveData.Companion.getInstance(requireActivity().getApplication());
        getDialogHost().requestMapResult(this::suspendConflictingSettings);
    }

    @Override
    public void onStop() {
        super.onStop();
        getDialogHost().removeMapListener(this);

        // Restores whatever onStart suspended; the map listener is removed first, so the restore
        // is not followed by further listener callbacks from this dialog.
        getDialogHost().requestMapResult(this::restoreSettings);
    }

    // Called in onStart
    private void suspendConflictingSettings(MapInteraction mapInteraction) {
        // Resets tracking and the camera so the user starts the selection from a neutral map
        // position.
        mapInteraction.resetTrackingAndCamera();

        // Each overlay not available offline is both recorded in hiddenOverlays and turned off, so
        // restoreSettings knows exactly which overlays to turn back on.
        for (BaseMapOverlay baseMapOverlay : mapInteraction.getOverlays()) {
            if (!baseMapOverlay.isAvailableForOffline()) {
                hiddenOverlays.add(baseMapOverlay);
                mapInteraction.setOverlayEnabled(baseMapOverlay.getOverlayName(), false);
            }
        }

        if (contentLiveData.getPelvaNixEnabled()) {
            pelvaNixSuspended = true;
            contentLiveData.setPelvaNixEnabled(false);
        }
        if (contentLiveData.getMyMapEnabled()) {
            myMapSuspended = true;
            contentLiveData.setMyMapEnabled(false);
        }
        if (contentLiveData.getInteractiveElementsEnabled()) {
            interactiveSuspended = true;
            contentLiveData.setInteractiveElementsEnabled(false);
        }
        if (contentLiveData.getNearbyEnabled()) {
            nearbySuspended = true;
            contentLiveData.setNearbyEnabled(false);
        }
        if (contentLiveData.getAudioGuideEnabled()) {
            audioGuideSuspended = true;
            contentLiveData.setAudioGuideEnabled(false);
        }
        // This is the inverse case: offline maps are switched on if they were off, and the flag
        // means that restoreSettings switches them off again.
        if (!contentLiveData.getOfflineMapsEnabled()) {
            offlineMapsSuspended = true;
            contentLiveData.setOfflineMapsEnabled(true);
        }
    }

    // Called in onStop
    private void restoreSettings(MapInteraction mapInteraction) {
        // Turns back on only the overlays hidden in onStart, then clears the list so a later
        // onStart starts empty.
        for (BaseMapOverlay baseMapOverlay : hiddenOverlays) {
            mapInteraction.setOverlayEnabled(baseMapOverlay.getOverlayName(), true);
        }
        hiddenOverlays.clear();
        if (pelvaNixSuspended) {
            contentLiveData.setPelvaNixEnabled(true);
        }
        if (myMapSuspended) {
            contentLiveData.setMyMapEnabled(true);
        }
        if (interactiveSuspended) {
            contentLiveData.setInteractiveElementsEnabled(true);
        }
        if (nearbySuspended) {
            contentLiveData.setNearbyEnabled(true);
        }
        if (audioGuideSuspended) {
            contentLiveData.setAudioGuideEnabled(true);
        }
        if (offlineMapsSuspended) {
            contentLiveData.setOfflineMapsEnabled(false);
        }
        // All flags are cleared after restoring, so the next start records only what it changes
        // itself.
        pelvaNixSuspended = false;
        myMapSuspended = false;
        interactiveSuspended = false;
        nearbySuspended = false;
        audioGuideSuspended = false;
        offlineMapsSuspended = false;
    }

    @Override
    public void onMapEvent(MapFragment map, MapFragment.MapEvent event) {
        // Only CAMERA_CHANGED is handled, because a pan or zoom changes what the fixed screen
        // rectangle covers; all other events are ignored.
        switch (event) {
            case CAMERA_CHANGED:
                updateSize(savingView.getAbsoluteSavingRect());
                updateArea(savingView.getAbsoluteSavingRect());
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Every touch on the dialog's decor view is also dispatched to the activity, so gestures
        // reach the activity's window behind the transparent dialog.
        if ((dialog.getWindow() != null) && (dialog.getWindow().getDecorView() != null)) {
            dialog.getWindow()
                  .getDecorView()
                  .setOnTouchListener(
                          new View.OnTouchListener() {
                              @Override
                              public boolean onTouch(View view, MotionEvent event) {
                                  requireActivity().dispatchTouchEvent(event);
                                  // Returning false leaves the event unconsumed, so the dialog's
                                  // own views handle it as well.
                                  return false;
                              }
                          });
        }
    }

    /**
     * This and the following listener callbacks take no action; the ones with return values return
     * null or false.
     */
    @Override
    public void onLocationChanged(MapFragment map, Location location) {

    }

    @Override
    public void onSnippetDetailsRequested(MapFragment map, OoiSnippet snippet) {

    }

    @Override
    public void onSnippetInfoClick(MapFragment map, OoiSnippet snippet) {

    }

    @Override
    public View onSnippetInfoView(MapFragment map, OoiSnippet snippet) {
        return null;
    }

    @Override
    public void onSnippetSelected(MapFragment map, OoiSnippet snippet) {

    }

    @Override
    public void onSnippetDeselected(MapFragment map, OoiSnippet ooiSnippet) {

    }

    @Override
    public void onSnippetDragged(MapFragment map, OoiSnippet snippet, LatLng location, LatLng draggedLocation) {

    }

    @Override
    public void onSnippetRangeSelected(MapFragment map, OoiSnippet snippet, LatLng location, LatLng rangeFocus) {

    }

    @Override
    public boolean onSnippetTapped(MapFragment map, OoiSnippet snippet, LatLng location) {
        return false;
    }

    @Override
    public void onMapClusterClick(MapFragment map, LatLng location, List<OoiSnippet> list) {

    }

    @Override
    public void onLocationStateChanged(MapFragment map, MapLocationStatus locationStatus) {

    }

    @Override
    public void onMarkerTapped(MapFragment map, String markerId, Marker marker) {

    }

    @Override
    public void onMarkerSelected(MapFragment map, String markerId, Marker marker) {

    }

    @Override
    public void onMarkerDeselected(MapFragment map, String markerId, Marker marker) {

    }

    @Override
    public View onMarkerInfoView(MapFragment map, String markerId, Marker marker) {
        return null;
    }

    @Override
    public void onMapLongPress(MapFragment map, LatLng location, List<OoiSnippet> list) {

    }

    @Override
    public boolean onMapClickConsumed(MapFragment map, LatLng location) {
        return false;
    }

    @Override
    public void onSegmentTapped(MapFragment map, Segment segment, LatLng location) {

    }

    @Override
    public void onSegmentLongPressed(MapFragment map, Segment segment, LatLng location) {

    }

    @Override
    public void onStyleChanged(MapFragment map, MapConfig style) {
        // A style change can add or remove extra raster sources, which changes both whether the
        // switch is shown and the size estimate.
        updateFullSizeVisibility(style);
        updateSize(savingView.getAbsoluteSavingRect());
        updateArea(savingView.getAbsoluteSavingRect());
    }

    private void updateSize(final Rect savingRect) {
        // A zero-sized rectangle, as before layout, yields no estimate, so the previous size text
        // is kept.
        if ((savingRect.height() == 0) || (savingRect.width() == 0)) {
            return;
        }
        getDialogHost().requestMapResult(mapInteraction -> {
            updateSizeText(savingRect, mapInteraction);
        });
    }

    private void updateArea(final Rect savingRect) {
        // Unlike updateSize, there is no zero-size check here; when clampBounds returns null,
        // updateAreaText simply leaves the text unchanged.
        getDialogHost().requestMapResult(mapInteraction -> {
            updateAreaText(savingRect, mapInteraction);
        });
    }

    private void startDownload(final MapInteraction mapInteraction) {
        // After the toast and dismiss the method returns, so no download checks run.
        if (!ConnectivityHelper.isNetworkAvailable(requireContext())) {
            // Toast and dismiss for the no-network case.
            Toast.makeText(requireContext(), R.string.alert_offline_text, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        // With the destination_app__enabled flag set, the access check is skipped. The download
        // then depends only on isShowingAltitude; otherwise a toast explains that the download is
        // not available.
        if (getResources().getBoolean(R.bool.destination_app__enabled)) {
            if (mapInteraction.isShowingAltitude()) {
                Integer maxZoomLimit = getMaxZoomLimit(mapInteraction);
                startOfflineSaving(mapInteraction, savingView.getAbsoluteSavingRect(), maxZoomLimit);
            } else {
                Toast.makeText(requireContext(), R.string.map_download_not_available, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Without that flag, the access gate decides, and onAccessChecked continues with its
            // boolean result.
            UserAccessGate.whenOfflineAllowedOther(
                    this,
                    proAccountActiveAndAllowed -> onAccessChecked(mapInteraction, proAccountActiveAndAllowed)
            );
        }
    }

    private void prepareMap(final MapInteraction mapInteraction) {
        // Called once from onCreateView; onStyleChanged keeps the switch visibility current
        // afterwards.
        updateFullSizeVisibility(mapInteraction.getMapStyleModel());
        mapInteraction.clearSelection();
    }

    private int calculateMaxZoomLimit(final MapInteraction mapInteraction) {

        // Falls back to skipping one zoom level when no context is attached; otherwise the count
        // of levels to skip comes from a resource.
        int maxZoomLimitSubtract = 1;
        if (getContext() != null) {
            maxZoomLimitSubtract = getContext().getResources()
                                               .getInteger(R.integer.number_of_zoom_levels_to_skip_for_essential_download);
        }

        MapConfig mapConfig = mapInteraction.getMapStyleModel();

        int extraMaxZoom = 0;
        if ((mapConfig != null) && mapConfig.hasExtraSources()) {
            for (MapSource layer : mapConfig.getAllSources()) {
                // Only layers that are both typed RASTER and actually RasterSource instances take
                // part in the calculation; every other layer is skipped.
                if ((layer.getSourceType() != MapSource.SourceType.RASTER) || !(layer instanceof RasterSource)) {
                    continue;
                }
                for (RasterSource.RasterTileSource source : ((RasterSource) layer).getSources()) {
                    // The limit is the highest tile-source maximum zoom minus the skip count. For
                    // example, sources with maxZoom 16 and 18 and a skip count of 2 give max(14,
                    // 16) = 16.
                    extraMaxZoom = Math.max(extraMaxZoom, source.getMaxZoom() - maxZoomLimitSubtract);
                }
            }
        }

        // Returns 0 when the style has no extra sources or no raster tile sources, because
        // extraMaxZoom starts at 0 and never goes below it.
        return extraMaxZoom;
    }

    private Integer getMaxZoomLimit(final MapInteraction mapInteraction) {
        Integer downloadZoomLimit = null;

        // Returns null, meaning no zoom limit, when the style has no extra sources or when the
        // user asked for the full-size download.
        if (mapInteraction.getMapStyleModel().hasExtraSources() && !fullSizeSwitch.isChecked()) {
            downloadZoomLimit = calculateMaxZoomLimit(mapInteraction);
        }
        return downloadZoomLimit;
    }

    /**
     * Counts the slippy-map tiles covering the bounds at each zoom from minZoom to maxZoom
     * inclusive, by taking the tile rectangle between the tiles of the south-west and north-east
     * corners.
     */
    private long countTiles(LatLngBounds bounds, int minZoom, int maxZoom) {
        long c = 0;
        for (int zoom = minZoom; zoom <= maxZoom; ++zoom) {
            LatLng southWest = new LatLng(bounds.getLatSouth(), bounds.getLonWest());
            LatLng northEast = new LatLng(bounds.getLatNorth(), bounds.getLonEast());
            // Tile y usually grows southwards, so the corners' x and y are ordered with min and
            // max rather than assumed.
            final MapTile mapTileSW = MapTile.from(LocationExtensionsKt2.toApiLocation(southWest), zoom);
            final MapTile mapTileNE = MapTile.from(LocationExtensionsKt2.toApiLocation(northEast), zoom);
            int minX = Math.min(mapTileSW.getX(), mapTileNE.getX());
            int minY = Math.min(mapTileSW.getY(), mapTileNE.getY());
            // For example, corner tiles (10, 20) and (12, 18) give (12 − 10 + 1) × (20 − 18 + 1) =
            // 9 tiles at that zoom. An empty range with minZoom > maxZoom adds nothing.
            c += (long) ((Math.max(mapTileSW.getX(), mapTileNE.getX()) - minX + 1) *
                         (Math.max(mapTileSW.getY(), mapTileNE.getY()) - minY + 1));
        }
        return c;
    }

    /**
     * Converts the screen rect to map bounds, intersected with the project region when one exists.
     * Returns null without map bounds or services, or when the rect lies outside the region.
     */
    private LatLngBounds clampBounds(final MapInteraction mapInteraction, final Rect savingRect) {
        LatLngBounds bounds = mapInteraction.getBoundsForRect(savingRect);

        MapViewport mapViewport = OAApplication.getAppState(getContext());
        if ((mapViewport == null) || (bounds == null)) {
            return null;
        }

        BoundingBox projectRegion = mapViewport.getBoundingBox();
        if (projectRegion != null) {
            // The larger west and south values and the smaller east and north values give the
            // overlap. For example, bounds with longitudes 5 to 9 inside a region with longitudes
            // 6 to 12 yield 6 to 9.
            double west = Math.max(bounds.getLonWest(), projectRegion.getSouthWest().getLongitude());
            double east = Math.min(bounds.getLonEast(), projectRegion.getNorthEast().getLongitude());
            double south = Math.max(bounds.getLatSouth(), projectRegion.getSouthWest().getLatitude());
            double north = Math.min(bounds.getLatNorth(), projectRegion.getNorthEast().getLatitude());

            // If the rect lies entirely outside the region, west can exceed east; no bounds then.
            if ((west > east) || (south > north)) {
                // No overlap.
                return null;
            }
            LatLng ne = new LatLng(north, east);
            LatLng sw = new LatLng(south, west);
            bounds = new LatLngBounds.Builder().include(ne).include(sw).build();
        }

        return bounds;
    }

    @Override
    public void onSavingRectChanged(final Rect savingRect) {
        updateSize(savingRect);
        updateArea(savingRect);
    }

    /**
     * Estimates bytes from tile counts: 1000 base vector tiles plus two per vector tile in zooms 1
     * to 14, at 10 kB each, and 25 kB per raster tile. The displayed figure is then rounded up to
     * a 5-megabyte step.
     */
    private void updateSizeText(final Rect savingRect, final MapInteraction mapInteraction) {
        final LatLngBounds bounds = clampBounds(mapInteraction, savingRect);

        long sizeFull = 0;
        long sizeReduced = 0;

        boolean hasExtraSources = false;

        if (bounds != null) {
            MapConfig mapConfig = mapInteraction.getMapStyleModel();
            // hasExtraSources stays false when the bounds are null, so the choice below then falls
            // to sizeFull, which is also 0.
            hasExtraSources = (mapConfig != null) && mapConfig.hasExtraSources();

            // base estimate
            long vectorTiles = 1000;
            // rasterTiles feeds the full estimate and reducedRasterTiles feeds the limited
            // estimate; the vector part is shared by both.
            long rasterTiles = 0;
            long reducedRasterTiles = 0;

            if (hasExtraSources) {
                // Uses the same limit as calculateMaxZoomLimit, so the reduced estimate matches a
                // download without the full-size switch.
                int zoomLimit = calculateMaxZoomLimit(mapInteraction);
                // Each non-raster layer adds its own vector estimate, so the vector count grows
                // with the number of such layers.
                for (MapSource layer : mapConfig.getAllSources()) {
                    if ((layer.getSourceType() != MapSource.SourceType.RASTER) || !(layer instanceof RasterSource)) {
                        // estimated size for a non-raster source
                        vectorTiles += countTiles(bounds, 1, 14) * 2;
                        continue;
                    }

                    for (RasterSource.RasterTileSource source : ((RasterSource) layer).getSources()) {
                        // The full estimate counts tiles over each raster source's whole zoom
                        // range.
                        rasterTiles += countTiles(bounds, source.getMinZoom(), source.getMaxZoom());
                        // The reduced estimate stops at the same zoom limit that is used for the
                        // actual download.
                        reducedRasterTiles += countTiles(bounds, source.getMinZoom(), Math.min(source.getMaxZoom(), zoomLimit));
                    }
                }
            } else {
                vectorTiles += countTiles(bounds, 1, 14) * 2;
            }
            // Example: with no extra sources and 500 tiles in zooms 1 to 14, vectorTiles is 1000 +
            // 1000 = 2000, giving 20,000,000 bytes for both estimates.
            long vectorSize = vectorTiles * 10000; // 10kB per tile
            sizeFull = rasterTiles * 25000 + vectorSize; // 25kB per raster tile
            sizeReduced = vectorSize + reducedRasterTiles * 25000;
        }

        // The reduced figure is shown only when extra sources exist and the full-size switch is
        // off.
        long actualSize = sizeReduced;
        if (!hasExtraSources || fullSizeSwitch.isChecked()) {
            actualSize = sizeFull;
        }

        // A size of 0, from null bounds, leaves the previous text in place.
        if (actualSize > 0) {
            double roundingStep = UnitFactory.dataSize().megabytesToBytes(5.0);
            // Rounds up to the next multiple of the step. A value just above one step shows as two
            // steps, and an exact multiple stays as it is.
            actualSize = (long) (Math.ceil(actualSize / roundingStep) * roundingStep);

            sizeText.setText(FormatterFactory.create(requireContext())
                                             .createDataSizeFormatter()
                                             .measureBytes(actualSize)
                                             .setFormatter(NumberFormatter.groupedWhole())
                                             .getText());
        }
    }

    private void updateAreaText(final Rect savingRect, final MapInteraction mapInteraction) {
        final LatLngBounds bounds = clampBounds(mapInteraction, savingRect);

        if (bounds != null) {
            // GeoUtils.area returns square metres here, so dividing by 1e6 gives the square
            // kilometres the formatter expects.
            double areaInSquareMeters = GeoUtils.area(MapBounds.latLngBoundsToRectangle(bounds));

            areaText.setText(
                    FormatterFactory.create(requireContext()).createAreaFormatter().setAreaKilometers(areaInSquareMeters / 1e6).format());
        }
    }

    public void updateFullSizeVisibility(MapConfig mapConfig) {
        // The switch and its hint are always shown or hidden together, because the switch only
        // matters when extra raster sources exist.
        if (mapConfig.hasExtraSources()) {
            fullSizeSwitch.setVisibility(View.VISIBLE);
            fullSizeHint.setVisibility(View.VISIBLE);
        } else {
            fullSizeSwitch.setVisibility(View.GONE);
            fullSizeHint.setVisibility(View.GONE);
        }
    }

    private Unit onAccessChecked(final MapInteraction mapInteraction, Boolean proAccountActiveAndAllowed) {
        // Access is granted either by an active, allowed pro account or by the map having a style;
        // the altitude check then applies as in startDownload.
        if (proAccountActiveAndAllowed || mapInteraction.hasMapStyle()) {
            if (mapInteraction.isShowingAltitude()) {
                Integer maxZoomLimit = getMaxZoomLimit(mapInteraction);
                startOfflineSaving(mapInteraction, savingView.getAbsoluteSavingRect(), maxZoomLimit);
            } else {
                Toast.makeText(requireContext(), R.string.map_download_not_available, Toast.LENGTH_SHORT).show();
            }
        } else if (PurchaseSettings.isProAccountUpgradesActive(requireContext())) {
            dismiss();
            Analytics2.trackEvent(Analytics2.Event.OFFLINE_DOWNLOAD);
            Analytics2.sendEvent(Analytics2.Event.OFFLINE_DOWNLOAD);
            Navigator.openOfflineDownloads(OfflineEvents.this);
        }
        // The Kotlin callback type expects a Unit result, and null is returned for it.
        return null;
    }

    private void startOfflineSaving(MapInteraction mapInteraction, Rect savingRect, Integer maxZoomLimit) {
        // Bounds are recomputed from the current rectangle, so the saved area matches the area
        // shown in the estimate.
        final LatLngBounds bounds = clampBounds(mapInteraction, savingRect);

        if (bounds != null) {
            // Returns without dismissing when the fragment is detached, since neither the service
            // nor the activity could be started.
            if ((getActivity() == null) || (getContext() == null)) {
                return;
            }

            Intent serviceIntent = new Intent(getActivity(), SaveOfflineService.class);
            // The zoom limit extra is added only when a limit exists; with the full-size switch
            // on, the intent carries bounds alone.
            serviceIntent.putExtra("lat_lng_bounds", bounds);
            if (maxZoomLimit != null) {
                serviceIntent.putExtra("max_zoom_limit", maxZoomLimit);
            }
            getActivity().startService(serviceIntent);

            getContext().startActivity(IntentFactory.createOfflineDialogIntent(getContext()));
        }

        // The dialog is also dismissed when the bounds are null, so a selection outside the region
        // closes it without starting a download.
        dismiss();
    }
}
