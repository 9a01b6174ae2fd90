/*
 * Commands arrive as start intents whose extras pick the action: start a map or object download on
 * a thread-pool task, report progress, cancel, or cancel only when the current download matches
 * given ids. While a task runs, its listener callbacks update the ongoing notification (id 900)
 * and send matching local broadcasts; success or failure posts a separate tappable result
 * notification (id 1000) and stops the service. The downloader field is the only record of whether
 * a download is active, and the static running flag tracks the service's lifetime for other code.
 */
package com.zendelix.showcase.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat.Builder;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.gozo.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.MainActivity;

import app.offline.OfflineSettings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Foreground service that runs a single offline download
 */
public class SaveOfflineService extends Service implements OfflineDownloadTask.DownloadListener {

    /**
     * Static, so it reflects whether an instance exists between onCreate and onDestroy; read
     * through isRunning.
     */
    public static boolean running;

    public NotificationManagerCompat notificationManager;
    public Builder notificationBuilder;
    /**
     * Non-null while this service owns a download; new downloads start only when it is null.
     */
    public OfflineDownloadTask downloader;
    public LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;
        notificationManager = NotificationManagerCompat.from(SaveOfflineService.this);
        // The notification is prepared once here: an indeterminate bar with the preparing title,
        // ongoing so it cannot be swiped away, opening the offline dialog on tap.
        notificationBuilder = new Builder(this, getString(R.string.notification_channel_offline_downloads_id))
            .setSmallIcon(android.R.drawable.stat_sys_download);

        notificationBuilder.setContentTitle(getString(R.string.preparing_download));
        notificationBuilder.setContentInfo("");
        notificationBuilder.setProgress(100, 0, true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setTicker(getString(R.string.preparing_download));

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 900,
            IntentFactory.createOfflineDialogIntent(this),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(resultPendingIntent);


        // The cancel action starts this same service with the cancel extra, which reaches the
        // cancel branch of onStartCommand.
        PendingIntent cancelIntent = PendingIntent.getService(this, 900,
            new Intent(this, SaveOfflineService.class).putExtra("cancel", true),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.addAction(R.drawable.ic_stat_close,
            getString(R.string.cancel),
            cancelIntent);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Service has been started to check the current progress state
        if (hasDownloader() && intent.getBooleanExtra("broadcast_progress", false)) {
            downloader.getCurrentState();
        } else if (intent.getBooleanExtra("cancel", false)) {
            if (hasDownloader()) {
                // Service has been started to cancel downloads
                downloader.cancel(false);
                downloader = null;
            }
            stopDownloadService();
        } else if (hasDownloader() && intent.getBooleanExtra("cancel_if_matching", false)) {
            // Cancel the current download if it matches one of the given ids
            DownloadState progressState = downloader.getCurrentState();
            if (progressState != null) {
                // Object ids take precedence: region ids are checked only when no object id list
                // is sent, and nothing happens if the current download matches neither.
                String[] ooiIds = intent.getStringArrayExtra("ooi_id_list");
                final long[] mapIds = intent.getLongArrayExtra("region_ids");
                if (ooiIds != null) {
                    Set<String> ids = new HashSet<>(Arrays.asList(ooiIds));
                    if (ids.contains(progressState.getOoiId())) {
                        downloader.cancel(false);
                        downloader = null;
                        stopDownloadService();
                    }
                } else if (mapIds != null) {
                    // Boxed into a set of Long so it can be compared with the region id from the
                    // state.
                    Set<Long> min = new HashSet<>();
                    for (long mapId : mapIds) {
                        min.add(mapId);
                    }
                    if (min.contains(progressState.getRegionId())) {
                        downloader.cancel(false);
                        downloader = null;
                        stopDownloadService();
                    }
                }
            }
        } else if (!hasDownloader() && intent.hasExtra("lat_lng_bounds")) {
            // Offline mode is switched off before a download starts, and the service goes to the
            // foreground with the preparing notification before any work begins.
            new OfflineSettings(SaveOfflineService.this).setOfflineModeEnabled(false);
            startForeground(900, notificationBuilder.build());

            final LatLngBounds bounds = intent.getParcelableExtra("lat_lng_bounds");
            downloader = new OfflineDownloadTask(new OAX(this), OfflineTypes.Type.MAP);
            downloader.setListener(this);

            // -1 is passed on when no zoom limit was given.
            final int maxZoomLimit = intent.getIntExtra("max_zoom_limit", -1);
            // The task runs on the shared thread pool, so its work stays off the main thread.
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent.getStringExtra("offline_map_id"), bounds, maxZoomLimit);
        } else if (!hasDownloader() && intent.hasExtra("ooi_id")) {
            new OfflineSettings(SaveOfflineService.this).setOfflineModeEnabled(false);
            startForeground(900, notificationBuilder.build());

            final String ooiId = intent.getStringExtra("ooi_id");
            // Media is saved unless the caller explicitly passes false.
            final boolean shouldSaveMedia = intent.getBooleanExtra("should_save_media", true);
            downloader = new OfflineDownloadTask(new OAX(this), OfflineTypes.Type.OOI);
            downloader.setListener(this);
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent.getStringExtra("offline_map_id"), ooiId, shouldSaveMedia);
        } else if (hasDownloader()) {
            Toast.makeText(this, R.string.download_in_progress, Toast.LENGTH_LONG).show();
        } else {
            stopDownloadService();
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted to resume the
        // download.
        return START_NOT_STICKY;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onDownloadSucceeded(DownloadState progressState) {
        final PendingIntent resultPendingIntent;
        // Tapping the result opens the offline maps list for a map download and the object's
        // screen otherwise; CLEAR_TOP with SINGLE_TOP brings an existing instance of that screen
        // to the front instead of stacking a new one.
        if (progressState.getType() == OfflineTypes.Type.MAP) {
            resultPendingIntent = PendingIntent.getActivity(this, 1000,
                IntentFactory.createOfflineMapsIntent(this)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(this, 1000,
                IntentFactory.createOoiIntent(this, progressState.getOoiId())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // The result uses id 1000, separate from the progress id 900, so it stays after
        // stopForeground removes the progress notification.
        notificationManager.notify(1000, new Builder(SaveOfflineService.this, getString(R.string.notification_channel_offline_downloads_id))
            .setSmallIcon(2131231587)
            .setContentTitle(progressState.getMessage())
            .setContentIntent(resultPendingIntent)
            .setAutoCancel(true)
            .build());

        sendSuccessBroadcast(progressState);
        // Request map sync
        RepositoryManager.instance(this).requestSync(Repository.Type.OFFLINE_MAPS);
        stopDownloadService();
    }

    @Override
    public void onDownloadProgress(DownloadState progressState) {
        // A null or empty subtitle leaves the previous subtext in place rather than clearing it.
        notificationBuilder.setContentTitle(progressState.getTitle());
        final String title = progressState.getSubtitle() != null ? progressState.getSubtitle() : "";
        if (!title.isEmpty()) {
            notificationBuilder.setSubText(title);
        }
        notificationBuilder.setContentText(progressState.getMessage());
        // Negative progress gives an indeterminate bar, e.g. -1 shows a moving bar and 42 shows 42
        // of 100.
        final boolean indeterminate = (progressState.getProgress() < 0);
        // negative progress increase defines indeterminate progress
        notificationBuilder.setProgress(100, indeterminate ? 0 : progressState.getProgress(), indeterminate);

        // Reposting under id 900 replaces the foreground notification in place.
        notificationManager.notify(900, notificationBuilder.build());
        sendProgressBroadcast(progressState);
    }

    @Override
    public void onDownloadFailed(DownloadState progressState) {
        // Failure results open the main screen.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1000,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationManager.notify(1000, new Builder(SaveOfflineService.this, getString(R.string.notification_channel_offline_downloads_id))
            .setSmallIcon(2131231587)
            .setContentTitle(progressState.getMessage())
            .setContentIntent(resultPendingIntent)
            .setAutoCancel(true)
            .build());

        sendFailBroadcast(progressState);
        stopDownloadService();
    }

    @Override
    public void onDownloadCancelled(DownloadState progressState) {
        // Cancellation posts no result notification; listeners only get the broadcast.
        sendCancelBroadcast(progressState);
        stopDownloadService();
    }

    public boolean hasDownloader() {
        return downloader != null;
    }

    public final void sendCancelBroadcast(DownloadState progressState) {
        // All four broadcasts stay inside the app and carry the state under download_state;
        // receivers tell them apart by action.
        final Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_CANCEL").putExtra("download_state", progressState);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void sendFailBroadcast(DownloadState progressState) {
        final Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_FAIL").putExtra("download_state", progressState);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void sendSuccessBroadcast(DownloadState progressState) {
        final Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_SUCCESS").putExtra("download_state", progressState);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void sendProgressBroadcast(DownloadState progressState) {
        final Intent intent = new Intent("com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE").putExtra("download_state", progressState);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void stopDownloadService() {
        // stopForeground(true) also removes the progress notification before the service stops
        // itself.
        stopForeground(true);
        stopSelf();
    }
}
