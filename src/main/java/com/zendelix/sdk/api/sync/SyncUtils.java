/*
 * Helpers that get objects ready for the backend and trigger syncs. Upload conversion turns an
 * object into a Jackson tree with the shared mapper and pads each empty array with a single null,
 * skipping the subtrees under a fixed set of keys; the Tour and Track overloads first drop a path
 * that was not modified. preparePathForUpload swaps local ids in a tour path for backend ids
 * through the RepositoryManager, then turns segments without geometry into single-point lines or
 * removes them. The caching helpers compare each repository's last server sync against the max
 * stale of the options and request a sync, waiting for it under some policies.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.extensions.RepositoryManagerExtensionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SyncUtils {

    /**
     * @exclude
     */
    public static ObjectNode asUploadJson(Object object) {
        final ObjectNode root = ObjectMappers.getSharedMapper().convertValue(object, ObjectNode.class);
        // The tree is padded in place, so the returned node already carries the changes.
        applyUploadFormat(root);
        return root;
    }

    /**
     * @exclude
     */
    private static void applyUploadFormat(JsonNode jsonNode) {
        // Fields under these keys are not walked at all, so their arrays and everything nested in
        // them stay as converted.
        Set<String> ignoreArraysOfEmptyObjects = new HashSet<>();
        ignoreArraysOfEmptyObjects.add("geoJson");
        ignoreArraysOfEmptyObjects.add("track");
        ignoreArraysOfEmptyObjects.add("path");
        ignoreArraysOfEmptyObjects.add("translations");
        ignoreArraysOfEmptyObjects.add("forContentList");

        applyUploadFormat(jsonNode, ignoreArraysOfEmptyObjects);
    }

    private static void applyUploadFormat(JsonNode jsonNode, Set<String> ignoreArraysOfEmptyObjects) {
        // Fill empty arrays with null
        fillEmptyArraysWithNull(jsonNode, ignoreArraysOfEmptyObjects);
    }

    /**
     * Check if the given id is a locally created object.
     *
     * @param id An object id
     *
     * @return Is it a locally created object?
     */
    public static boolean isLocalId(String id) {
        return (Repository.Type.fromId(id) != null);
    }

    /**
     * Check if the given object should be synced.
     *
     * @param object An object
     *
     * @return Should it be synced?
     */
    public static boolean isSyncable(Identifiable object) {
        // An object without a local id is never synced, whatever its content.
        if (object == null || SyncExtensionsKt.getLocalId(object) == null) {
            return false;
        }

        // This check returns before the Validatable one, so an OoiDetailed is judged by the action
        // alone.
        if (object instanceof OoiDetailed) {
            OoiDetailedIsSyncableAction action = new OoiDetailedIsSyncableAction();
            ((OoiDetailed) object).apply(action);
            return action.isSyncable();
        }

        if (object instanceof Validatable) {
            return ((Validatable) object).isValid();
        }

        // Objects covered by neither check are synced as long as they have a local id.
        return true;
    }

    /**
     * @exclude
     */
    public static TourPath preparePathForUpload(Context context, TourPath path) {
        if (path == null) {
            return null;
        }

        TourPath.Meta pathMeta = path.getMeta();
        if (pathMeta != null) {
            // Only a local original tour id is rewritten; if it does not map to exactly one
            // backend id it becomes null rather than staying local.
            if (path.getMeta().getOriginalTourId() != null) {
                String originalTourId = path.getMeta().getOriginalTourId();
                if (isLocalId(originalTourId)) {
                    List<String> serverIds = RepositoryManager.instance(context).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(originalTourId));
                    if (serverIds != null && serverIds.size() == 1) {
                        originalTourId = serverIds.get(0);
                    } else {
                        originalTourId = null;
                    }
                    TourPath.Meta newMeta = path.getMeta().newBuilder().originalTourId(originalTourId).build();
                    path = path.newBuilder().meta(newMeta).build();
                }
            }
        }

        // Taken before any segment rewrite; its indices line up with the path because nothing is
        // removed until the final loop.
        List<Segment> segments = CollectionUtils.safeCopy(path.getSegments());

        // Keyed by local OOI id so all ids go to the repository in one call; the LinkedHashMap
        // keeps segment order.
        Map<String, Segment> localSegmentOoisById = new LinkedHashMap<>();
        for (Segment segment : segments) {
            if (segment.getMeta() != null && segment.getMeta().getOoi() != null) {
                IdObject localOoi = segment.getMeta().getOoi();

                if (isLocalId(localOoi.getId())) {
                    localSegmentOoisById.put(localOoi.getId(), segment);
                }
            }
        }

        if (!localSegmentOoisById.isEmpty()) {
            // Only ids present in the returned map are processed; a segment whose local id is
            // absent keeps its local OOI.
            Map<String, String> segmentMap = RepositoryManager.instance(context).mapLocalIdsToBackendIds(localSegmentOoisById.keySet());
            for (Map.Entry<String, String> entry : segmentMap.entrySet()) {
                String serverEntityId = entry.getValue();

                Segment segment = localSegmentOoisById.get(entry.getKey());
                if (segment != null && segment.getMeta() != null && segment.getMeta().getOoi() != null) {
                    // A mapped OOI gets the backend id and its localId field cleared; a null
                    // backend id removes the OOI from the segment meta.
                    IdObject ooi = (serverEntityId != null ? segment.getMeta().getOoi().newBuilder().id(serverEntityId).set("localId", null).build() : null);
                    Segment.Meta meta = segment.getMeta().newBuilder().ooi(ooi).build();
                    segment = segment.newBuilder().meta(meta).build();
                    localSegmentOoisById.put(entry.getKey(), segment);
                }
            }
        }

        // Re-keys the rewritten segments by their own segment id, which the loop below looks up
        // for each original segment.
        Map<String, Segment> modifiedSegmentsById = new LinkedHashMap<>();
        for (Segment segment : localSegmentOoisById.values()) {
            modifiedSegmentsById.put(segment.getId(), segment);
        }

        Set<Segment> segmentsToRemove = new HashSet<>();
        for (int iterator = 0; iterator < segments.size(); iterator++) {
            Segment segment = segments.get(iterator);
            Segment modifiedSegment = modifiedSegmentsById.get(segment.getId());
            if (modifiedSegment != null) {
                // The rewritten segment replaces the original at the same index and is the one
                // checked for geometry next.
                path = path.newBuilder().replace(iterator, modifiedSegment).build();
                segment = modifiedSegment;
            }

            GeoJsonFeatureCollection main = segment.getMain();
            if (main != null && !main.isEmpty()) {
                // NOOP
            } else {
                // Segments without geometry but with a valid point become a single point line string
                ApiLocation point = segment.getPoint();
                if (point != null && point.isValid()) {
                    LineString lineString = LineString.builder().coordinates(CollectionUtils.wrap(point)).build();
                    segment = segment.newBuilder().from(lineString).build();
                    path = path.newBuilder().replace(iterator, segment).build();
                } else {
                    // The stored segment is the version now in the path, so the indexOf below can
                    // find it.
                    segmentsToRemove.add(segment);
                }
            }
        }

        // indexOf looks in the path as it stands, so the removals before do not shift the index.
        for (Segment segment : segmentsToRemove) {
            int iterator = path.getSegments().indexOf(segment);
            if (iterator != -1) {
                path = path.newBuilder().remove(iterator).build();
            }
        }

        return path;
    }

    /**
     * Requests a sync of the given repository if its last sync is older than
     * the max stale of the {@link CachingOptions}.
     *
     * <p>Nothing happens if the options are missing or the policy is
     * {@link CachingOptions.Policy#USE_CACHED_VALUE}. For UPDATE and DONT_CACHE
     * this method blocks until the sync is done, at most 60 seconds.</p>
     *
     * @param context The current context
     * @param repository The current repository
     * @param cachingOptions The caching options
     */
    public static void evaluateCachingOptionsAndSync(Context context, Repository<?> repository, CachingOptions cachingOptions) {
        List<Repository<?>> asList = new ArrayList<>();
        asList.add(repository);
        evaluateCachingOptionsAndSync(context, asList, cachingOptions);
    }

    /**
     * Requests a sync of the given repositories whose last sync is older than
     * the max stale of the {@link CachingOptions}.
     *
     * <p>Nothing happens if the options are missing or the policy is
     * {@link CachingOptions.Policy#USE_CACHED_VALUE}. For UPDATE and DONT_CACHE
     * this method blocks until the sync is done, at most 60 seconds.</p>
     *
     * @param context The current context
     * @param repositories The current repository list
     * @param cachingOptions The caching options
     */
    public static void evaluateCachingOptionsAndSync(Context context, Collection<Repository<?>> repositories, CachingOptions cachingOptions) {
        // Missing options or USE_CACHED_VALUE mean cached data is used and no repository is
        // checked.
        if (cachingOptions == null || cachingOptions.getPolicy() == CachingOptions.Policy.USE_CACHED_VALUE) {
            return;
        }

        if (cachingOptions.getUpdateCallback() != null) {
            // The callback is not supported here; it is only logged and the evaluation goes on.
            RepositoryManager.instance(context).getSyncLogger().e(SyncUtils.class.getSimpleName(), "Repository data-loading does not support cachingOptions.updateCallback");
        }

        List<Repository.Type> maxStaleExceededRepositoryTypes = new ArrayList<>();
        for (Repository<?> repository : repositories) {
            final String lastSyncString = repository.getSyncEngine().getTimestamp(SyncEngine.SyncTimestamp.LAST_SYNC_WITH_SERVER);
            // A repository with no recorded sync counts from 0, so its age is the full epoch time
            // in seconds and exceeds any max stale below that.
            final long lastSyncInMilli = (lastSyncString != null ? TimestampUtils.millisFromIso8601Timestamp(lastSyncString) : 0);

            // Age in whole seconds, compared directly with getMaxStale: a last sync 90,500 ms ago
            // gives 90, which exceeds a max stale of 60.
            final int lastSyncAgoInSec = (int) ((System.currentTimeMillis() - lastSyncInMilli) / 1000);
            if (lastSyncAgoInSec > cachingOptions.getMaxStale()) {
                maxStaleExceededRepositoryTypes.add(repository.getType());
            }
        }

        final RepositoryManager repositoryManager = RepositoryManager.instance(context);
        switch (cachingOptions.getPolicy()) {
            case UPDATE:
            case DONT_CACHE:
                // The sync is requested even when no repository is stale; the callback releases
                // the latch once it runs.
                CountDownLatch countRequest = new CountDownLatch(1);
                RepositoryManagerExtensionsKt.requestSyncWithCallback(repositoryManager, maxStaleExceededRepositoryTypes, (ignored) -> {
                    countRequest.countDown();
                    return null;
                });

                try {
                    // The result of await is not checked, so after 60 seconds the method returns
                    // whether or not the callback ran; an interrupt also ends the wait.
                    countRequest.await(60 * 1000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;

            case UPDATE_BACKGROUND:
                // This policy requests the sync without waiting on a latch.
                repositoryManager.requestSync(maxStaleExceededRepositoryTypes);
                break;

            // Any other policy requests no sync.
            default:
                break;
        }
    }

    /**
     * @exclude
     */
    public static ObjectNode asUploadJson(Tour tour) {
        TourPath tourPath = tour.getPath();
        // An unmodified path is left out of the upload by nulling it on a rebuilt copy of the
        // tour.
        if (tourPath != null && !tourPath.isModified()) {
            tour = tour.newBuilder().path(null).build();
        }

        // The cast selects the Object overload; without it this call would resolve to this same
        // method and recurse.
        return asUploadJson((Object) tour);
    }

    /**
     * @exclude
     */
    public static ObjectNode asUploadJson(Track track) {
        TourPath tourPath = track.getPath();
        if (tourPath != null && !tourPath.isModified()) {
            track = track.newBuilder().path(null).build();
        }

        return asUploadJson((Object) track);
    }

    /**
     * Walks the tree depth first and turns each empty array into [null], e.g. {"tags": [],
     * "track": [], "a": [[]]} becomes {"tags": [null], "track": [], "a": [[null]]}.
     */
    private static void fillEmptyArraysWithNull(JsonNode jsonNode, Set<String> ignoreArraysOfEmptyObjects) {
        if (jsonNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                // Every field whose key is not in the ignore set is visited; scalar values match
                // neither branch below and stay as they are.
                if (jsonNode.isObject() || jsonNode.isArray()) {
                    if (!ignoreArraysOfEmptyObjects.contains(entry.getKey())) {
                        fillEmptyArraysWithNull(entry.getValue(), ignoreArraysOfEmptyObjects);
                    }
                }
            }
        } else if (jsonNode.isArray()) {
            ArrayNode arrayNode = (ArrayNode) jsonNode;
            // The ignore set is checked only against object keys, so it never applies to array
            // elements.
            if (arrayNode.size() == 0) {
                arrayNode.addNull();
            } else {
                for (JsonNode nestedNode : arrayNode) {
                    if (nestedNode.isObject() || nestedNode.isArray()) {
                        fillEmptyArraysWithNull(nestedNode, ignoreArraysOfEmptyObjects);
                    }
                }
            }
        }
    }

}
