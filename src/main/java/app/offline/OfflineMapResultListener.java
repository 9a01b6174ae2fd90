/*
 * Forwards the OfflineMap from an SDK lookup, together with the region-migration context captured
 * at construction, into one MigrateRegionsCallback.migrateRegion call. The object holds no logic
 * of its own: every field is set once in the constructor and passed through unchanged.
 */
package app.offline;

import android.content.Context;

import app.map2.LocationFix;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.showcase.offline.MigrateRegionsCallback;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listener to handle onResult event of getting info for an offline map for loading the migration
 * data
 */

public final class OfflineMapResultListener implements ResultListener {
    public final MigrateRegionsCallback loader;
    /**
     * The counter is passed by reference, so any counting that migrateRegion does on it changes
     * the caller's AtomicInteger instance.
     */
    public final AtomicInteger pendingCount;
    public final ResultListener listener;
    public final long requestId;
    public final LocationFix state;
    public final Context context;
    public final OAX oax;
    public final Map.Entry entry;
    public final OfflineMapsRepository repository;

    public OfflineMapResultListener(
            MigrateRegionsCallback loader,
            AtomicInteger pendingCount,
            ResultListener listener,
            long requestId,
            LocationFix state,
            Context context,
            OAX oax,
            Map.Entry entry,
            OfflineMapsRepository repository) {
        this.loader = loader;
        this.pendingCount = pendingCount;
        this.listener = listener;
        this.requestId = requestId;
        this.state = state;
        this.context = context;
        this.oax = oax;
        this.entry = entry;
        this.repository = repository;
    }

    @Override
    public final void onResult(Object obj) {
        // The result is cast to OfflineMap, so any other non-null type delivered here throws
        // ClassCastException; a null result is passed on as null.
        loader.migrateRegion(
                pendingCount,
                listener,
                requestId,
                state,
                context,
                oax,
                entry,
                repository,
                (OfflineMap) obj);
    }
}
