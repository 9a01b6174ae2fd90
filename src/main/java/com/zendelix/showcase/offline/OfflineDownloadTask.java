/*
 * Runs one offline download as an AsyncTask whose kind, map region or OOI, is fixed at
 * construction. doInBackground reads the current map config and then downloads either one region,
 * or the OOI followed by a region around its bounds. Both downloaders report through
 * progressCallback, which turns their counts into parcelable DownloadState snapshots published to
 * the UI thread. onProgressUpdate, onPostExecute and onCancelled store the latest snapshot in
 * currentState and pass it to the listener. The parcelable DownloadState carries progress, while
 * OfflineDownload.DownloadState is only the step result.
 */
package com.zendelix.showcase.offline;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.zendelix.gozo.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import app.geo.MapBounds;
import app.live.UserMapConfigViewModel;
import app.map.BoundsCalculator;
import app.map2.LocationFix;
import app.map2.MapConfig;
import app.offline.ProgressCallback;

import java.util.List;

/**
 * Runs one offline download in the background: a map region (params: offline map id, bounds, max
 * zoom) or an OOI with its media (params: offline map id, OOI id, save media), and reports the
 * progress to the {@link DownloadListener}.
 */
public class OfflineDownloadTask extends AsyncTask<Object, DownloadState, OfflineDownload.DownloadState> {

    /**
     * AsyncTask calls these on the main thread; getCurrentState calls onDownloadProgress on its
     * caller's thread.
     */
    public interface DownloadListener {
        void onDownloadProgress(DownloadState progressState);

        void onDownloadSucceeded(DownloadState progressState);

        void onDownloadFailed(DownloadState progressState);

        void onDownloadCancelled(DownloadState progressState);
    }

    private final OAX oax;
    private final OfflineTypes.Type target;
    private DownloadListener listener;
    /**
     * It is written on the main thread and may be read from other threads through getCurrentState.
     */
    private volatile DownloadState currentState;
    /**
     * These fields are filled in while the task runs and are copied into every later snapshot;
     * regionId stays -1 until a region is known.
     */
    private String offlineMapId;
    private String ooiId;
    private String title;
    private long regionId = -1;

    public OfflineDownloadTask(OAX oax, OfflineTypes.Type target) {
        this.oax = oax;
        this.target = target;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /** The latest progress, sent to the listener again. */
    public DownloadState getCurrentState() {
        // A local copy makes the null check and the callback see the same snapshot.
        DownloadState state = currentState;
        if (state != null && listener != null) {
            listener.onDownloadProgress(state);
        }
        return state;
    }

    /**
     * Snapshots from this task always have a null subtitle.
     */
    private DownloadState state(String message, int progress) {
        return new DownloadState(target, ooiId, regionId, offlineMapId, title, null, message, progress);
    }

    private <T> ProgressCallback<T> progressCallback() {
        return new ProgressCallback<T>() {
            @Override
            public void onProgress(long required, long completed, long speed) {
                // Both downloaders pass the required count first and the completed count second
                // (the region's status, the queued and done files).
                int progress = required > 0 ? (int) (completed * 100 / required) : -1;
                // For example, 10 of 40 gives 25 and 40 of 40 gives 100, while a required count of
                // 0 gives -1, meaning unknown. publishProgress hands the snapshot to
                // onProgressUpdate on the main thread.
                publishProgress(state(oax.getContext().getString(R.string.download_in_progress), progress));
            }

            @Override
            public boolean isCancelled() {
                // The downloaders poll this, so cancel() on the task also stops their work.
                return OfflineDownloadTask.this.isCancelled();
            }

            @Override
            public void onComplete(T result) {
                // The result type decides what is kept: an OOI's title, or a region's id, for the
                // later snapshots.
                if (result instanceof OoiDetailed) {
                    title = ((OoiDetailed) result).getTitle();
                } else if (result instanceof OfflineRegion) {
                    regionId = ((OfflineRegion) result).getId();
                }
            }
        };
    }

    @Override
    protected OfflineDownload.DownloadState doInBackground(Object... params) {
        Context context = oax.getContext();
        // params[0] is the offline map id and may be null.
        offlineMapId = (String) params[0];
        LocationFix fix = UserMapConfigViewModel.Companion.getInstance((Application) context.getApplicationContext()).getValue();
        MapConfig mapConfig = fix != null ? fix.configFor(context) : null;
        // With no location fix or no config, the task fails before publishing any progress, and
        // onPostExecute reports the failure.
        if (mapConfig == null) {
            return OfflineDownload.DownloadState.DOWNLOAD_FAILED;
        }
        // -1 marks the progress as unknown while the download is prepared.
        publishProgress(state(context.getString(R.string.preparing_download), -1));
        if (target == OfflineTypes.Type.MAP) {
            OfflineRegionDownloader downloader = new OfflineRegionDownloader(context, progressCallback());
            // A map downloaded again (its page's update) keeps its offline map: the region is linked to the stored one.
            OfflineMap existingMap = null;
            // Stored maps are looked up only when an id was given; sync() blocks, which is allowed
            // on this background thread.
            List<OfflineMap> offlineMaps = offlineMapId != null ? RepositoryManager.instance(context).getOfflineMaps().loadOfflineMaps().sync() : null;
            if (offlineMaps != null) {
                for (OfflineMap offlineMap : offlineMaps) {
                    // If several stored maps share the id, the last one wins.
                    if (offlineMapId.equals(offlineMap.getId())) existingMap = offlineMap;
                }
            }
            OfflineDownload.DownloadState result = downloader.downloadRegion(mapConfig, (LatLngBounds) params[1], (Integer) params[2], existingMap, null, true);
            // The region id is taken whether or not the download succeeded, so even a failure
            // snapshot carries it.
            if (downloader.offlineRegion != null) {
                regionId = downloader.offlineRegion.getId();
            }
            return result;
        }
        ooiId = (String) params[1];
        // A missing third param means a full download. So [id, ooiId] and [id, ooiId, true] are
        // full, while false or null are not.
        boolean full = params.length < 3 || Boolean.TRUE.equals(params[2]);
        OfflineMapDownloader downloader = new OfflineMapDownloader(oax, mapConfig, progressCallback());
        OfflineDownload.DownloadState result = downloader.downloadOoi(ooiId, full);
        // The region step runs only after the item itself downloaded successfully.
        if (result != OfflineDownload.DownloadState.DOWNLOAD_SUCCESS) {
            return result;
        }
        // The item's offline map: a region over the item's bounds, the item its related object (found again on a re-download).
        OoiDetailed detailed = downloader.getDetailedOoi();
        OfflineRegionDownloader regionDownloader = new OfflineRegionDownloader(context, progressCallback());
        // The region covers the bounds computed from the item's snippet and passes the item along,
        // with no zoom limit and no existing map.
        result = regionDownloader.downloadRegion(mapConfig, MapBounds.toLatLngBounds(BoundsCalculator.boundsOfSnippet(detailed.asSnippet())), null, null, detailed, full);
        if (regionDownloader.offlineRegion != null) {
            regionId = regionDownloader.offlineRegion.getId();
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(DownloadState... values) {
        // AsyncTask may batch several updates; only the newest is kept and reported.
        currentState = values[values.length - 1];
        if (listener != null) {
            listener.onDownloadProgress(currentState);
        }
    }

    @Override
    protected void onPostExecute(OfflineDownload.DownloadState result) {
        Context context = oax.getContext();
        if (result == OfflineDownload.DownloadState.DOWNLOAD_SUCCESS) {
            // A success snapshot always reports 100.
            currentState = state(context.getString(R.string.alert_map_downloaded_text), 100);
            if (listener != null) listener.onDownloadSucceeded(currentState);
        } else if (result == OfflineDownload.DownloadState.DOWNLOAD_CANCELLED) {
            // A cancelled result goes through the same path as AsyncTask cancellation, so the
            // listener sees a single cancel callback.
            onCancelled();
        } else {
            // A failure snapshot has progress -1 and the not-available message.
            currentState = state(context.getString(R.string.map_download_not_available), -1);
            if (listener != null) listener.onDownloadFailed(currentState);
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled snapshot has no message and unknown progress.
        currentState = state(null, -1);
        if (listener != null) listener.onDownloadCancelled(currentState);
    }
}
