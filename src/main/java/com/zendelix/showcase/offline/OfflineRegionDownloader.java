/*
 * Downloads one offline map region through the map SDK's OfflineManager and keeps a matching
 * OfflineMap record in the offline maps repository. downloadRegion blocks its caller on a
 * two-count latch while the SDK callbacks and a forever observer on the offline maps live data,
 * whose work is posted to the main looper, drive progress: onCreate stores the region and asks for
 * a reload, onChanged counts down once the reloaded data shows the record linked to the new region
 * and starts the download, and onStatusChanged counts down again on completion. finish releases
 * the latch at once on failure or cancellation, then deletes the region and, for a newly created
 * map, the record. downloadRegion has to run off the main thread, or its wait would block the
 * posts it depends on.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Observer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.zendelix.gozo.R;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;

import app.geo.MapBounds;
import app.geo.PlaceNameResolver;
import app.live.CompositeLiveData;
import app.live.OfflineMapsLiveData;
import app.map2.MapConfig;
import app.models.OfflineMapOverlay;
import app.offline.ProgressCallback;
import app.ui.fragments.Logger2;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class OfflineRegionDownloader implements OfflineRegion.OfflineRegionObserver, OfflineManager.CreateOfflineRegionCallback,
    Observer<OfflineMapOverlay> {

    /**
     * Result handed back by downloadRegion; written by the callbacks before they count the latch
     * down.
     */
    public OfflineDownload.DownloadState downloadState;
    public OfflineRegion offlineRegion;
    /**
     * Two handlers on the same main looper, so clearing delayHandler's pending markSuccess does
     * not drop the observe, refresh or stop posts queued on mainHandler, and the reverse.
     */
    public final Handler mainHandler;
    public final Handler delayHandler;
    /**
     * Count 2 means waiting for the region to be linked to the record, 1 means downloading, 0
     * releases downloadRegion.
     */
    public final CountDownLatch completionLatch;
    public final ProgressCallback<OfflineRegion> cancellable;
    public final Context context;
    public String offlineMapId;
    /**
     * Latest completed resource count and size, written to the record after success.
     */
    public long downloadedTiles;
    public long downloadedBytes;
    /**
     * Lets cleanup tell whether the repository record was created by this download; only such
     * records are deleted on failure.
     */
    public boolean isNewMap;

    public OfflineRegionDownloader(Context context, ProgressCallback<OfflineRegion> cancellable) {
        this.context = context;
        this.completionLatch = new CountDownLatch(2);
        this.cancellable = cancellable;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.delayHandler = new Handler(Looper.getMainLooper());
        this.downloadedTiles = 0L;
        this.downloadedBytes = 0L;
        this.isNewMap = true;
    }

    /**
     * Drops any queued refresh or stop before posting, so the observer registration is the next
     * thing this handler runs.
     */
    public final void scheduleObserve() {
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.post(this::observeLiveData);
    }

    public final void scheduleRefresh() {
        mainHandler.post(this::requestRefresh);
    }

    /**
     * Drops queued refreshes so none reloads the live data after observation stops.
     */
    public final void scheduleStopObserving() {
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.post(this::stopObserving);
    }

    /**
     * Counts the latch down to zero whatever stage it was in, so downloadRegion wakes even if the
     * region was never linked; the state is written first so the waiting thread sees it. Any
     * pending delayed success is cancelled so it cannot overwrite the final state.
     */
    public final void finish(OfflineDownload.DownloadState downloadState) {
        delayHandler.removeCallbacksAndMessages(null);
        this.downloadState = downloadState;
        while (completionLatch.getCount() > 0L) {
            completionLatch.countDown();
        }
        cleanup();
    }

    /**
     * Runs only through finish, so a download that ends through status completion or markSuccess
     * keeps its region; the record delete runs asynchronously with no listener.
     */
    public synchronized void cleanup() {
        if (offlineRegion != null) {
            offlineRegion.setObserver(null);
            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
            offlineRegion.delete(new OfflineUtils.NoOpDeleteCallback());
            offlineRegion = null;
        }

        if (isNewMap && offlineMapId != null) {
            // Remove the offline map again if it was newly created
            RepositoryManager.instance(context)
                .getOfflineMaps()
                .deleteByIds(CollectionUtils.wrap(offlineMapId))
                .async((ResultListener) null);
            offlineMapId = null;
        }
    }

    /**
     * observeForever keeps the observer registered without a lifecycle owner, so stopObserving has
     * to undo it on every exit of downloadRegion; LiveData requires the main thread here, which is
     * why this is only reached through mainHandler.
     */
    public final void observeLiveData() {
        final CompositeLiveData compositeLiveData = OfflineMapsLiveData.findInstance(context);
        if (compositeLiveData != null) {
            compositeLiveData.observeForever(this);
        }
    }

    /**
     * The reload is what delivers fresh overlay data to onChanged; it is skipped when no live data
     * instance exists.
     */
    public final void requestRefresh() {
        final OfflineMapsLiveData liveData = OfflineMapsLiveData.findInstance(context);
        if (liveData != null) {
            liveData.reload();
        }
    }

    public final void stopObserving() {
        final CompositeLiveData liveData = OfflineMapsLiveData.findInstance(context);
        if (liveData != null) {
            liveData.removeObserver(this);
        }
    }

    /**
     * Delayed success path: the region is kept and only the second latch count is released.
     */
    public final void markSuccess() {
        offlineRegion.setObserver(null);
        downloadState = OfflineDownload.DownloadState.DOWNLOAD_SUCCESS;
        completionLatch.countDown();
    }

    /**
     * Runs in this order: start observing, build the region definition and metadata, create or
     * update the repository record, create the SDK region, wait on the latch, and after success
     * store the final tile and byte counts. Every early return and the normal exit post
     * stopObserving.
     */
    public OfflineDownload.DownloadState downloadRegion(MapConfig mapConfig, LatLngBounds bounds, Integer maxZoomLimit, OfflineMap existingMap,
                                 OoiDetailed detailed, boolean isFullsizeDownload) {
        scheduleObserve();

        // A positive maxZoomLimit is used one level lower and anything else falls back to the map
        // config; the result is then capped by the app-wide offline limit, e.g. limit 15 gives 14,
        // then min(global, 14).
        final int maxZoomSettings = maxZoomLimit == null || maxZoomLimit <= 0 ? mapConfig.getMaxZoomLevel() : maxZoomLimit - 1;
        final int maxZoom = Math.min(context.getResources().getInteger(R.integer.global_max_zoom_level_offline_download), maxZoomSettings);

        // The title comes from the detailed object when given, otherwise from a place name looked
        // up for the bounds.
        final String title = detailed != null ? detailed.getTitle() : PlaceNameResolver.getPlaceName(context, MapBounds.latLngBoundsToRectangle(bounds));
        // The pixel ratio is the screen density, so tiles are fetched at the device's resolution.
        final OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(mapConfig.getStyleUrl(context),
            bounds,
            1.0, // minZoom
            maxZoom,
            context.getResources().getDisplayMetrics().density);

        final OfflineMapsRepository offlineMapsRepository = RepositoryManager.instance(context).getOfflineMaps();
        final Bundle offlineMapMetadata = OfflineUtils.buildRegionMetadata(mapConfig, title, MapBounds.toBoundingBox(bounds), maxZoomLimit,
            detailed != null ? RelatedOoi.builder()
                .id(detailed.getId())
                .title(detailed.getTitle())
                .type(detailed.getType())
                .category(detailed.getCategory())
                .build() : null,
            isFullsizeDownload);

        // Without an explicit existing map, the record already linked to the object is reused, so
        // a repeated download of the same object updates it rather than adding a second one.
        OfflineMap offlineMap = existingMap;
        if (offlineMap == null && detailed != null) {
            offlineMap = offlineMapsRepository.findOfflineMapForOoi(detailed.getId()).sync();
        }

        if (offlineMap != null) {
            // Use existing id if offline map already exists
            offlineMapMetadata.putString("id", offlineMap.getId());
        }

        // A null item ends the download before anything is created in the repository or the SDK.
        OfflineMap offlineMapUpdate = offlineMapsRepository.newItem(offlineMapMetadata);
        if (offlineMapUpdate == null) {
            scheduleStopObserving();
            return OfflineDownload.DownloadState.DOWNLOAD_FAILED;
        }

        offlineMapId = offlineMapUpdate.getId();
        // Set only after the id is known, because cleanup deletes a new record only when both are
        // set.
        isNewMap = (offlineMap == null);

        if (!isNewMap) {
            // Add the values from existing map
            offlineMapUpdate = offlineMapUpdate.newBuilder()
                .downloadedBytes(offlineMap.getDownloadedBytes())
                .build();
        }

        final BaseRequest<OfflineMap> offlineMapRequest;
        if (isNewMap) {
            offlineMapRequest = offlineMapsRepository.create(offlineMapUpdate);
        } else {
            // Existing map, update it
            offlineMapRequest = offlineMapsRepository.update(offlineMapUpdate);
        }

        if (offlineMapRequest == null) {
            scheduleStopObserving();
            return OfflineDownload.DownloadState.DOWNLOAD_FAILED;
        }

        OfflineMap createdOfflineMap = offlineMapRequest.sync();
        if (createdOfflineMap == null) {
            scheduleStopObserving();
            return OfflineDownload.DownloadState.DOWNLOAD_FAILED;
        }

        // Adds this device's unique id to the record's device set; this updated copy goes into the
        // region metadata and is not written back to the repository here.
        final Set<String> deviceSet = createdOfflineMap.getDevices();
        deviceSet.add(new OAX(context).util().uniqueDeviceId());
        createdOfflineMap = createdOfflineMap.newBuilder()
            .devices(deviceSet)
            .build();

        // The record plus the map config's sources, source pattern and pro level are serialized as
        // JSON into the region's metadata bytes.
        final ObjectNode offlineMapMetadataJson = ObjectMappers.getSharedMapper().createObjectNode()
            .putPOJO("offline_map", createdOfflineMap)
            .putPOJO("sources", mapConfig.getSources())
            .putPOJO("sources_regex", mapConfig.getSourcesRegex())
            .put("user_pro_level", mapConfig.getAccessLevel().getProFeature());

        // Preset to failed so that a serialization error, which skips both region creation and the
        // wait, returns failure.
        downloadState = OfflineDownload.DownloadState.DOWNLOAD_FAILED;
        try {
            final byte[] metadata = ObjectMappers.getSharedMapper().writeValueAsBytes(offlineMapMetadataJson);
            OfflineManager.getInstance(context).createOfflineRegion(
                definition,
                metadata,
                this
            );

            // Blocks until onChanged and a completion path have each counted down, or finish
            // releases both counts.
            completionLatch.await();
        } catch (InterruptedException | JsonProcessingException e) {
            e.printStackTrace();
            // On interrupt the flag is restored and finish is posted to the main looper to remove
            // the region and record; the method then carries on with the current state, normally
            // the preset failure.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                new Handler(Looper.getMainLooper()).post(() -> finish(OfflineDownload.DownloadState.DOWNLOAD_FAILED));
            }
        }

        // On success the record gets the final tile and byte counts from the last status; a failed
        // update turns the result into failure although the region stays downloaded.
        if (downloadState == OfflineDownload.DownloadState.DOWNLOAD_SUCCESS) {
            final OfflineMap offlineMapUpdateAfterSuccess = createdOfflineMap.newBuilder()
                .downloadedTiles(downloadedTiles)
                .downloadedBytes(downloadedBytes)
                .build();
            final BaseRequest<OfflineMap> secondOfflineMapRequest = offlineMapsRepository.update(offlineMapUpdateAfterSuccess);
            if (secondOfflineMapRequest == null) {
                scheduleStopObserving();
                return OfflineDownload.DownloadState.DOWNLOAD_FAILED;
            }

            offlineMap = secondOfflineMapRequest.sync();
            if (offlineMap == null) {
                scheduleStopObserving();
                return OfflineDownload.DownloadState.DOWNLOAD_FAILED;
            }
        }

        scheduleStopObserving();
        return downloadState;
    }

    @Override
    public void onChanged(OfflineMapOverlay overlay) {
        // Ignored until both the region exists (set in onCreate) and the record id is known.
        if (overlay == null || offlineMapId == null || offlineRegion == null) {
            return;
        }

        // Only the snippet whose id matches the record is inspected; the loop stops at the first
        // such OtherSnippet whether or not it is linked yet.
        for (final OoiSnippet snippet : overlay.getSnippets()) {
            if (offlineMapId == null || !offlineMapId.equals(snippet.getId())) {
                continue;
            }

            if (snippet instanceof OtherSnippet) {
                final OfflineMapSnippetData offlineSnippetData = (OfflineMapSnippetData) ((OtherSnippet) snippet).getData();
                // The linked local id has to equal the region id as text, e.g. region 42 and "42";
                // the count check makes this fire once, so later reloads do not reactivate the
                // region.
                if (offlineSnippetData.getLocalOfflineMapId() != null
                    && Long.toString(offlineRegion.getId()).equals(offlineSnippetData.getLocalOfflineMapId())
                    && completionLatch.getCount() == 2) {
                    cancellable.onComplete(offlineRegion);
                    offlineRegion.setObserver(this);
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                    completionLatch.countDown();
                }
                break;
            }
        }

        // Still waiting for the link: another reload is requested, which comes back here, so this
        // polls until the record shows the region.
        if (completionLatch.getCount() == 2) {
            scheduleRefresh();
        }
    }

    @Override
    public void onCreate(OfflineRegion offlineRegion) {
        this.offlineRegion = offlineRegion;
        scheduleRefresh();
    }

    @Override
    public void onError(String error) {
        Logger2.error(SaveOfflineService.class.getName(), "Error creating/deleting offline region: " + error);
        finish(OfflineDownload.DownloadState.DOWNLOAD_FAILED);
    }

    @Override
    public void onStatusChanged(OfflineRegionStatus status) {
        // Every status cancels a pending delayed success, so markSuccess fires only after 25 s
        // with no further status.
        delayHandler.removeCallbacksAndMessages(null);
        // Cancellation is noticed only when a status arrives.
        if (cancellable.isCancelled()) {
            finish(OfflineDownload.DownloadState.DOWNLOAD_CANCELLED);
            return;
        }

        downloadedTiles = status.getCompletedResourceCount();
        downloadedBytes = status.getCompletedResourceSize();

        cancellable.onProgress(status.getRequiredResourceCount(), status.getCompletedResourceCount(), status.getCompletedResourceSize());

        // Three outcomes: fully complete counts down at once; active and counted complete by
        // OfflineUtils waits 25 s for a final status; inactive with fewer completed than required
        // resources fails. Any other status only reports progress.
        if (status.isComplete()) {
            offlineRegion.setObserver(null);
            downloadState = OfflineDownload.DownloadState.DOWNLOAD_SUCCESS;
            completionLatch.countDown();
        } else if (OfflineUtils.isRegionComplete(status) && status.getDownloadState() == OfflineRegion.STATE_ACTIVE) {
            // Completed, mark success after a delay
            delayHandler.postDelayed(this::markSuccess, 25000L);
        } else if (!status.isComplete() && status.getDownloadState() == OfflineRegion.STATE_INACTIVE) {
            if (status.getCompletedResourceCount() < status.getRequiredResourceCount()) {
                // Mapbox download incomplete
                finish(OfflineDownload.DownloadState.DOWNLOAD_FAILED);
            }
        }
    }

    @Override
    public void onError(OfflineRegionError error) {
        Logger2.error(SaveOfflineService.class.getName(), "Error downloading offline region: reason:" + error.getReason());
        Logger2.error(SaveOfflineService.class.getName(), "Error downloading offline region: message:" + error.getMessage());
    }

    @Override
    public void mapboxTileCountLimitExceeded(long limit) {
        Logger2.error(SaveOfflineService.class.getName(), "Offline region exceeds the tile count limit: " + limit);
        finish(OfflineDownload.DownloadState.DOWNLOAD_FAILED);
    }
}
