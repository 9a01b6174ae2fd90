/*
 * Downloads one item's details for offline use, then, for tours and tracks when navigation is
 * enabled, its navigation data, then the further tasks the item yields. Results go to a
 * ProgressCallback. Repository calls block through sync(), while callback notifications are posted
 * to the main looper. downloadOoi sets ooiId and detailedOoi, which deleteRelatedOoi and
 * getDetailedOoi read. Every failure or cancellation path deletes the stored related item before
 * returning its state, and success ends by requesting an offline maps sync.
 */
package com.zendelix.showcase.offline;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.zendelix.navigation.NavigationUtils;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.extensions.CategoryTreeExtensionsKt;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.offline.OfflineDownload.DownloadState;

import app.map2.MapConfig;
import app.offline.OfflineTaskCollector;
import app.offline.ProgressCallback;
import app.shell.AppConfig;
import app.navigation.NavigationSupport;

import app.extensions.PathExtensionsKt;
import util.RoutingSources;

import java.util.Queue;

import kotlin.Pair;

public class OfflineMapDownloader {
    @NonNull private final OAX oax;
    @NonNull private final MapConfig mapConfig;
    @NonNull private final OfflineMapsRepository offlineMaps;
    @NonNull private final ProgressCallback<OoiDetailed> progressCallback;
    @NonNull private final Handler handler;

    private String ooiId;
    private OoiDetailed detailedOoi;

    public OfflineMapDownloader(@NonNull OAX oax, @NonNull MapConfig mapConfig, @NonNull ProgressCallback<OoiDetailed> progressCallback) {
        this.oax = oax;
        this.mapConfig = mapConfig;
        this.offlineMaps = RepositoryManager.instance(oax.getContext()).getOfflineMaps();
        this.progressCallback = progressCallback;
        // The handler is bound to the main looper, so onComplete and onProgress always run on the
        // UI thread, whatever thread calls downloadOoi.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Uses the id from the last downloadOoi call; before any call it is null.
     */
    public void deleteRelatedOoi() {
        offlineMaps.relatedOois().delete(ooiId);
    }

    public OoiDetailed getDetailedOoi() {
        return detailedOoi;
    }

    private void notifyComplete() {
        progressCallback.onComplete(detailedOoi);
    }

    private void notifyProgress(long queued, long done, long remaining) {
        progressCallback.onProgress(queued, done, remaining);
    }

    @NonNull
    public DownloadState downloadOoi(@NonNull String ooiId, boolean full) {
        this.ooiId = ooiId;

        // A null result means the details could not be fetched, and any partial entry is removed.
        detailedOoi = offlineMaps.relatedOois().download(this.ooiId).sync();
        if (detailedOoi == null) {
            deleteRelatedOoi();
            return DownloadState.DOWNLOAD_FAILED;
        }

        // Navigation data is fetched only for tours and tracks, and only when navigation is
        // enabled; all other items skip straight to postComplete.
        if ((detailedOoi.getType() == OoiType.TOUR || detailedOoi.getType() == OoiType.TRACK) &&
            NavigationSupport.isNavigationEnabled(oax.getContext())) {
            CategoryTree tree = oax.routing()
                                   .loadTree(detailedOoi.getType(), CachingOptions.builder()
                                                                                  .policy(CachingOptions.Policy.UPDATE)
                                                                                  .maxStale(-1)
                                                                                  .build())
                                   .sync();
            if (tree == null) {
                deleteRelatedOoi();
                return DownloadState.DOWNLOAD_FAILED;
            }
            // A category that is missing or not found in the routing tree leaves type and speed
            // null, so the later fallbacks decide them.
            final CategoryTree foundCategory = (detailedOoi.getCategory() != null)
                    ? CategoryTreeExtensionsKt.findCategory(tree, detailedOoi.getCategory().getId())
                    : null;

            String type = null;
            Double speed = null;

            if ((foundCategory != null) && (foundCategory.getRouting() != null)) {
                if (foundCategory.getRouting().getSpeed() != null) {
                    speed = foundCategory.getRouting().getSpeed().getDefault();
                }
                type = foundCategory.getRouting().getRoutingProfile();
            }
            // When either value is missing, both are replaced from the path analysis, even one
            // already found in the category.
            if ((speed == null) || (type == null)) {
                TourPath tourPath = null;
                if (detailedOoi.getType() == OoiType.TRACK) {
                    tourPath = ((Track) detailedOoi).getPath();
                } else if (detailedOoi.getType() == OoiType.TOUR) {
                    tourPath = ((Tour) detailedOoi).getPath();
                }
                if (tourPath != null) {
                    Pair<String, Double> result = PathExtensionsKt.getActivityTypeAndSpeed(tourPath);
                    type = result.getFirst();
                    speed = result.getSecond();
                }
            }
            // The category icon name is a last resort for the profile; the speed may still stay
            // null.
            if (type == null) {
                if ((detailedOoi.getCategory() != null) && (detailedOoi.getCategory().getIcon() != null)) {
                    type = detailedOoi.getCategory().getIcon().getName();
                }
            }

            AppConfig appConfig = OAApplication.getAppConfig(oax.getContext());
            boolean disabledManualSegments = (appConfig != null) && appConfig.isManualSegmentsDisabled();

            NavigationQuery.Builder builder =
                    NavigationQuery.builder()
                                   .sources(RoutingSources.toSources(mapConfig))
                                   .profile(type)
                                   .speed(speed)
                                   .enableManualSegments(!disabledManualSegments)
                                   .fallbackLanguageCode(NavigationUtils.fallbackLanguage(oax.getContext()));
            FilterQuery.QuantityFormat format = NavigationUtils.navigationQuantityFormat(oax.getContext());
            if (format != null) {
                builder.quantityFormat(format);
            }
            NavigationQuery query = builder.build();
            // Both a false and a null result count as failure.
            if (offlineMaps.relatedOois().downloadNavigationBlob(detailedOoi.getId(), query).sync() != Boolean.TRUE) {
                deleteRelatedOoi();
                return DownloadState.DOWNLOAD_FAILED;
            }
        }

        // Completion is posted once the details, and any navigation data, are stored, which is
        // before the further tasks below run. Progress posts can therefore arrive after
        // onComplete.
        postComplete();

        // The collector walks the detailed item and gathers the extra download tasks it yields,
        // plus a primary task.
        final OfflineTaskCollector taskCollector = new OfflineTaskCollector(oax, offlineMaps);
        detailedOoi.apply(taskCollector);

        final Queue<OfflineTask> queue = taskCollector.getTasks();
        if (!queue.isEmpty()) {
            // With full set, the whole queue is worked through; otherwise only the primary task is
            // considered.
            if (full) { // process all tasks
                final int queueSize = queue.size();
                while (!queue.isEmpty()) {
                    // Cancellation is checked before each task, so a cancelled download stops
                    // between tasks and removes what was stored.
                    if (progressCallback.isCancelled()) {
                        deleteRelatedOoi();
                        return DownloadState.DOWNLOAD_CANCELLED;
                    }

                    // Progress example: with 4 tasks, after the first is polled and not put back,
                    // queue.size() is 3, so done is 4 − 3 = 1. A task put back posts no progress.
                    OfflineTask offlineTask = queue.poll();
                    // A task not in DOWNLOAD_SUCCESS with at most one attempt goes back to the end
                    // of the queue; more attempts fail the whole download.
                    if ((offlineTask != null) && (offlineTask.getState() != DownloadState.DOWNLOAD_SUCCESS)) {
                        if (offlineTask.getAttempts() <= 1) {
                            // retry later, no progress update for this round
                            queue.add(offlineTask);
                            continue;
                        } else {
                            deleteRelatedOoi();
                            return DownloadState.DOWNLOAD_FAILED;
                        }
                    }

                    // processed count against the initial queue size, no remaining count
                    postProgress(queueSize, queueSize - queue.size(), -1);
                }
            } else { // process only the primary task
                // Without a primary task, nothing runs in this branch and the method goes on to
                // the sync request and success.
                if (taskCollector.getPrimaryTask() != null) {
                    if (progressCallback.isCancelled()) {
                        deleteRelatedOoi();
                        return DownloadState.DOWNLOAD_CANCELLED;
                    }

                    OfflineTask offlineTask = taskCollector.getPrimaryTask();
                    while ((offlineTask != null) && (offlineTask.getState() != DownloadState.DOWNLOAD_SUCCESS)) {
                        if (offlineTask.getAttempts() <= 1) {
                            // Run once more by this loop, as the full download retries a task.
                            queue.add(offlineTask);
                        } else {
                            deleteRelatedOoi();
                            return DownloadState.DOWNLOAD_FAILED;
                        }
                    }

                    // The partial download reports one of one done.
                    postProgress(1, 1, -1);
                }
            }
        }

        // Success in every path asks the repository manager to sync offline maps.
        RepositoryManager instance = RepositoryManager.instance(oax.getContext());
        instance.requestSync(Repository.Type.OFFLINE_MAPS);

        return DownloadState.DOWNLOAD_SUCCESS;
    }

    private void postComplete() {
        handler.post(() -> notifyComplete());
    }

    private void postProgress(long registered, long done, long remaining) {
        handler.post(() -> notifyProgress(registered, done, remaining));
    }
}
