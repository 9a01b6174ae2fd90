/*
 * Keeps the set of objects shown on the map (snippets, detailed objects, segments and trails),
 * each paired with its map features in a per-kind map, and turns them into a MapSnippetQuery
 * whenever they change. Changes are staged on a Builder. createBuilder snapshots the ids each map
 * holds, the caller records additions (add*) and removals (remove*, retain*, clear*,
 * replaceTrails), and Builder.apply runs the merge on the main thread. The merge runs under the
 * loader lock. It removes hidden ids first, then adds builder entries whose keys are absent,
 * compares versions, and calls setData with a fresh query only if something changed. findSnippet,
 * getSnippets, queryAt and bindFragment read through the current query under the same lock, and
 * return null or do nothing before the first query exists.
 */
package app.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.map2.MapConfig;
import app.ui.fragments.Logger2;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * getLock, getData and setData are not declared here, so they come from AsyncLoader; getData holds
 * the query last built from the maps below, and every public method takes getLock before touching
 * it.
 */
public class OoiMapLoader extends AsyncLoader<MapSnippetQuery> {

    /**
     * Only used to build the MyMapDataQueryResultProvider that queryAt adds as a second source.
     */
    private final OoiDataSource owner;

    /**
     * Each map pairs a shown object with its feature list, which may be null because the
     * one-argument add methods store null. LinkedHashMap keeps insertion order, and
     * synchronizedMap only guards single calls, so the multi-step merge in apply relies on getLock
     * instead.
     */
    private final Map<OoiSnippet, List<MapFeature>> snippetTargets;
    private final Map<OoiDetailed, List<MapFeature>> detailedTargets;
    private final Map<Segment, List<MapFeature>> segmentTargets;

    private final Map<OoiSnippet, List<MapFeature>> snippetRoutes;
    private final Map<OoiSnippet, List<MapFeature>> snippetPaths;
    private final Map<OoiSnippet, List<MapFeature>> snippetEvents;

    private final Map<WebcamSnippet, List<MapFeature>> webcamTrails;
    private final Map<AvalancheReportSnippet, List<MapFeature>> avalancheTrails;
    private final Map<ImageSnippet, List<MapFeature>> imageTrails;

    private final Map<OoiSnippet, List<MapFeature>> snippetOffers;
    private final Map<OoiDetailed, List<MapFeature>> detailedPois;
    private final Map<OoiDetailed, List<MapFeature>> detailedRoutes;

    private final Map<OoiSnippet, List<MapFeature>> snippetLists;
    private final Map<OoiDetailed, List<MapFeature>> detailedLists;
    private final Map<OoiDetailed, List<MapFeature>> detailedTours;

    /**
     * A plain HashSet; it is changed only inside apply under getLock and read by the Builder
     * constructor through getTrails.
     */
    private final Set<MapFeature> trails;

    /**
     * Starts at -1 until the first apply copies a builder's version; any later difference from a
     * builder's version forces a rebuild.
     */
    private int version;

    public OoiMapLoader(OoiDataSource owner) {
        this.owner = owner;

        snippetTargets = Collections.synchronizedMap(new LinkedHashMap<>());
        detailedTargets = Collections.synchronizedMap(new LinkedHashMap<>());
        segmentTargets = Collections.synchronizedMap(new LinkedHashMap<>());

        snippetRoutes = Collections.synchronizedMap(new LinkedHashMap<>());
        snippetPaths = Collections.synchronizedMap(new LinkedHashMap<>());
        snippetEvents = Collections.synchronizedMap(new LinkedHashMap<>());

        webcamTrails = Collections.synchronizedMap(new LinkedHashMap<>());
        avalancheTrails = Collections.synchronizedMap(new LinkedHashMap<>());
        imageTrails = Collections.synchronizedMap(new LinkedHashMap<>());

        snippetOffers = Collections.synchronizedMap(new LinkedHashMap<>());
        detailedPois = Collections.synchronizedMap(new LinkedHashMap<>());
        detailedRoutes = Collections.synchronizedMap(new LinkedHashMap<>());

        detailedLists = Collections.synchronizedMap(new LinkedHashMap<>());
        detailedTours = Collections.synchronizedMap(new LinkedHashMap<>());
        snippetLists = Collections.synchronizedMap(new LinkedHashMap<>());

        trails = new HashSet<>();

        version = -1;
    }

    /**
     * Building under the lock means the constructor's id snapshots cannot catch apply halfway
     * through its removals and additions.
     */
    public OoiMapLoader.Builder createBuilder() {
        synchronized (getLock()) {
            return new OoiMapLoader.Builder(this);
        }
    }

    /**
     * Returns null while no query has been built yet; otherwise the lookup by id is left to the
     * current query.
     */
    public OoiSnippet findSnippet(String snippetId) {
        synchronized (getLock()) {
            final MapSnippetQuery current = getData();
            return current != null ? current.findSnippet(snippetId) : null;
        }
    }

    /**
     * Null before the first query exists, which differs from an empty list once a query with no
     * snippets is built.
     */
    public List<OoiSnippet> getSnippets() {
        synchronized (getLock()) {
            final MapSnippetQuery current = getData();
            return current != null ? current.listSnippets() : null;
        }
    }

    /**
     * Passes two sources to the query, its own buildResult first and then a provider over owner.
     * The result is null when no query exists yet; otherwise it is returned while the lock is
     * still held.
     */
    public MapQueryResult queryAt(com.mapbox.mapboxsdk.maps.MapboxMap map, LatLng where, boolean includeTrails, boolean includePaths) {
        synchronized (getLock()) {
            final MapSnippetQuery current = getData();

            if (current != null) {
                return current.queryAt(
                        Arrays.<OoiSource>asList(current.buildResult(), new MyMapDataQueryResultProvider(owner)),
                        map,
                        where,
                        includeTrails,
                        includePaths
                );
            }
        }

        return null;
    }

    /**
     * Does nothing when there is no query or it is not ready yet; nothing here retries, so a later
     * call is needed to bind once the query is ready.
     */
    @Override
    public void bindFragment(Fragment fragment, MapConfig mapConfig, com.mapbox.mapboxsdk.maps.MapboxMap map, Mode mode) {
        synchronized (getLock()) {
            final MapSnippetQuery current = getData();

            if (current != null && current.isReady()) {
                current.bind(fragment, mapConfig, map, mode);
            }
        }
    }

    /**
     * Builds a new query over the live maps, the current version and trails, and hands over
     * getData() as the previous query. apply calls it while holding getLock, so the maps do not
     * change during construction.
     */
    @NonNull
    @Override
    public MapSnippetQuery createData(@NonNull Context context) {
        return new MapSnippetQuery(
                context,
                version,
                snippetTargets,
                detailedTargets,
                segmentTargets,
                snippetRoutes,
                snippetPaths,
                snippetEvents,
                webcamTrails,
                imageTrails,
                avalancheTrails,
                snippetOffers,
                detailedPois,
                detailedRoutes,
                detailedLists,
                snippetLists,
                detailedTours,
                trails,
                getData()
        );
    }

    /**
     * Removals run before additions. Because the add loops skip keys that are already present,
     * hiding an object and re-adding it in the same builder is the way to replace its features.
     * For example, with snippet S shown, removeSnippetTarget(S) plus addSnippetTarget(S, f) first
     * drops S and then puts S with f.
     */
    private void apply(@NonNull Context context, @NonNull OoiMapLoader.Builder target) {
        synchronized (getLock()) {
            final long start = System.currentTimeMillis();

            // Stays false unless some removal, addition or version change below happens; it
            // decides whether setData runs.
            boolean dirty = false;

            // Remove (hidden) elements
            dirty |= removeById(snippetTargets, OoiMapLoader.Builder.hiddenSnippetIds(target));
            dirty |= removeById(detailedTargets, OoiMapLoader.Builder.hiddenDetailedTargetIds(target));
            dirty |= removeById(segmentTargets, OoiMapLoader.Builder.hiddenSegmentTargetIds(target));
            dirty |= removeById(snippetRoutes, OoiMapLoader.Builder.hiddenSnippetRouteIds(target));
            dirty |= removeById(snippetPaths, OoiMapLoader.Builder.hiddenSnippetPathIds(target));
            dirty |= removeById(snippetEvents, OoiMapLoader.Builder.hiddenSnippetEventIds(target));
            dirty |= removeById(webcamTrails, OoiMapLoader.Builder.hiddenWebcamTrailIds(target));
            dirty |= removeById(avalancheTrails, OoiMapLoader.Builder.hiddenAvalancheTrailIds(target));
            dirty |= removeById(imageTrails, OoiMapLoader.Builder.hiddenImageTrailIds(target));
            dirty |= removeById(snippetOffers, OoiMapLoader.Builder.hiddenSnippetOfferIds(target));
            dirty |= removeById(detailedPois, OoiMapLoader.Builder.hiddenDetailedPoiIds(target));
            dirty |= removeById(detailedRoutes, OoiMapLoader.Builder.hiddenDetailedRouteIds(target));
            dirty |= removeById(detailedLists, OoiMapLoader.Builder.hiddenDetailedListIds(target));
            dirty |= removeById(detailedTours, OoiMapLoader.Builder.hiddenDetailedTourIds(target));
            // Trails are removed by MapFeature equality, not by id; removedTrails holds features
            // copied from the snapshot taken when the builder was made.
            dirty |= trails.removeAll(OoiMapLoader.Builder.removedTrails(target));
            dirty |= removeById(snippetLists, OoiMapLoader.Builder.hiddenSnippetListIds(target));

            // Add new elements
            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : OoiMapLoader.Builder.snippetTargets(target).entrySet()) {
                if (!snippetTargets.containsKey(entry.getKey())) {
                    snippetTargets.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            for (Map.Entry<OoiDetailed, List<MapFeature>> entry : OoiMapLoader.Builder.detailedTargets(target).entrySet()) {
                if (!detailedTargets.containsKey(entry.getKey())) {
                    detailedTargets.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            for (Map.Entry<Segment, List<MapFeature>> entry : OoiMapLoader.Builder.segmentTargets(target).entrySet()) {
                if (!segmentTargets.containsKey(entry.getKey())) {
                    segmentTargets.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            // The builder's snippetTrails entries are stored in this loader's snippetEvents map.
            // Its hiddenSnippetEventIds set removes from that same map.
            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : OoiMapLoader.Builder.snippetTrails(target).entrySet()) {
                if (!snippetEvents.containsKey(entry.getKey())) {
                    snippetEvents.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            for (Map.Entry<WebcamSnippet, List<MapFeature>> entry : OoiMapLoader.Builder.webcamTrails(target).entrySet()) {
                if (!webcamTrails.containsKey(entry.getKey())) {
                    webcamTrails.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : OoiMapLoader.Builder.snippetRoutes(target).entrySet()) {
                if (!snippetRoutes.containsKey(entry.getKey())) {
                    snippetRoutes.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : OoiMapLoader.Builder.snippetPaths(target).entrySet()) {
                if (!snippetPaths.containsKey(entry.getKey())) {
                    snippetPaths.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            for (Map.Entry<AvalancheReportSnippet, List<MapFeature>> entry : OoiMapLoader.Builder.avalancheTrails(target).entrySet()) {
                if (!avalancheTrails.containsKey(entry.getKey())) {
                    avalancheTrails.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            for (Map.Entry<ImageSnippet, List<MapFeature>> entry : OoiMapLoader.Builder.imageTrails(target).entrySet()) {
                if (!imageTrails.containsKey(entry.getKey())) {
                    imageTrails.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            // The builder's snippetEvents entries go into snippetOffers, which hiddenSnippetOfferIds
            // clears.
            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : OoiMapLoader.Builder.snippetEvents(target).entrySet()) {
                if (!snippetOffers.containsKey(entry.getKey())) {
                    snippetOffers.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            // Builder detailedTrails entries are stored in detailedPois, builder detailedPois in
            // detailedRoutes, builder detailedTours in detailedLists, builder snippetOffers in
            // snippetLists, and builder detailedLists in detailedTours. In each case the hidden
            // set that removes them is the one named after the loader map.
            for (Map.Entry<OoiDetailed, List<MapFeature>> entry : OoiMapLoader.Builder.detailedTrails(target).entrySet()) {
                if (!detailedPois.containsKey(entry.getKey())) {
                    detailedPois.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            for (Map.Entry<OoiDetailed, List<MapFeature>> entry : OoiMapLoader.Builder.detailedPois(target).entrySet()) {
                if (!detailedRoutes.containsKey(entry.getKey())) {
                    detailedRoutes.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            for (Map.Entry<OoiDetailed, List<MapFeature>> entry : OoiMapLoader.Builder.detailedTours(target).entrySet()) {
                if (!detailedLists.containsKey(entry.getKey())) {
                    detailedLists.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            for (Map.Entry<OoiSnippet, List<MapFeature>> entry : OoiMapLoader.Builder.snippetOffers(target).entrySet()) {
                if (!snippetLists.containsKey(entry.getKey())) {
                    snippetLists.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            for (Map.Entry<OoiDetailed, List<MapFeature>> entry : OoiMapLoader.Builder.detailedLists(target).entrySet()) {
                if (!detailedTours.containsKey(entry.getKey())) {
                    detailedTours.put(entry.getKey(), entry.getValue());
                    dirty = true;
                }
            }

            // Matched by equality, so a feature that is already present is neither replaced nor
            // counted as a change.
            for (MapFeature feature : OoiMapLoader.Builder.trails(target)) {
                if (!trails.contains(feature)) {
                    trails.add(feature);
                    dirty = true;
                }
            }

            // A version change alone forces a rebuild. For example, loader at 3 with setVersion(4)
            // rebuilds even when no entry changed. Without setVersion the builder carries the
            // loader's own version and adds nothing here.
            dirty |= (version != OoiMapLoader.Builder.version(target));

            version = OoiMapLoader.Builder.version(target);

            // Skipping setData when nothing changed keeps the same query object, so an empty
            // builder costs only the scan.
            if (dirty) {
                setData(createData(context));
            }

            // Logs elapsed milliseconds for the whole merge, the rebuild included.
            Logger2.log(getClass().getName(), "apply() took " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Walks the map's keys and removes every key whose getId is in hiddenIds, using the iterator
     * so the map can shrink during the walk. It returns true if at least one key was removed, so
     * an empty hiddenIds or ids that are not present give false. Segment keys work here because
     * the type bound requires Identifiable.
     */
    private static <T extends Identifiable> boolean removeById(Map<T, ?> map, Set<String> hiddenIds) {
        boolean dirty = false;

        final Iterator<T> keyIterator = map.keySet().iterator();
        while (keyIterator.hasNext()) {
            final T next = keyIterator.next();

            if (hiddenIds.contains(next.getId())) {
                keyIterator.remove();
                dirty = true;
            }
        }

        return dirty;
    }

    /**
     * These static accessors let the nested Builder read the loader's maps, trails and version.
     * Its constructor uses them to take the id snapshots that the retain methods compare against.
     */
    private static Map<OoiSnippet, List<MapFeature>> getSnippetTargets(OoiMapLoader loader) {
        return loader.snippetTargets;
    }

    private static Map<OoiDetailed, List<MapFeature>> getDetailedTargets(OoiMapLoader loader) {
        return loader.detailedTargets;
    }

    private static Map<Segment, List<MapFeature>> getSegmentTargets(OoiMapLoader loader) {
        return loader.segmentTargets;
    }

    private static Map<OoiSnippet, List<MapFeature>> getSnippetRoutes(OoiMapLoader loader) {
        return loader.snippetRoutes;
    }

    private static Map<OoiSnippet, List<MapFeature>> getSnippetPaths(OoiMapLoader loader) {
        return loader.snippetPaths;
    }

    private static Map<OoiSnippet, List<MapFeature>> getSnippetEvents(OoiMapLoader loader) {
        return loader.snippetEvents;
    }

    private static Map<WebcamSnippet, List<MapFeature>> getWebcamTrails(OoiMapLoader loader) {
        return loader.webcamTrails;
    }

    private static Map<AvalancheReportSnippet, List<MapFeature>> getAvalancheTrails(OoiMapLoader loader) {
        return loader.avalancheTrails;
    }

    private static Map<ImageSnippet, List<MapFeature>> getImageTrails(OoiMapLoader loader) {
        return loader.imageTrails;
    }

    private static Map<OoiSnippet, List<MapFeature>> getSnippetOffers(OoiMapLoader loader) {
        return loader.snippetOffers;
    }

    private static Map<OoiDetailed, List<MapFeature>> getDetailedPois(OoiMapLoader loader) {
        return loader.detailedPois;
    }

    private static Map<OoiDetailed, List<MapFeature>> getDetailedRoutes(OoiMapLoader loader) {
        return loader.detailedRoutes;
    }

    private static Map<OoiDetailed, List<MapFeature>> getDetailedLists(OoiMapLoader loader) {
        return loader.detailedLists;
    }

    private static Map<OoiDetailed, List<MapFeature>> getDetailedTours(OoiMapLoader loader) {
        return loader.detailedTours;
    }

    private static Map<OoiSnippet, List<MapFeature>> getSnippetLists(OoiMapLoader loader) {
        return loader.snippetLists;
    }

    private static Set<MapFeature> getTrails(OoiMapLoader loader) {
        return loader.trails;
    }

    private static int getVersion(OoiMapLoader loader) {
        return loader.version;
    }

    /**
     * Entry point for the Builder's runnable into the private apply, so the merge always runs
     * under this loader's lock.
     */
    private static void applyBuilder(OoiMapLoader loader, Context context, OoiMapLoader.Builder builder) {
        loader.apply(context, builder);
    }

    /**
     * Collects one batch of changes against a snapshot of the loader. It keeps three groups: id
     * sets copied from the loader, maps of objects to add, and sets of ids to hide. Nothing
     * reaches the loader until apply runs.
     */
    public static class Builder {

        private final OoiMapLoader owner;

        /**
         * Ids present in each loader map when the builder was created; the matching retain method
         * subtracts its keep list from these.
         */
        private final Set<String> snippetIds;
        private final Set<String> detailedTargetIds;
        private final Set<String> segmentTargetIds;
        private final Set<String> snippetRouteIds;
        private final Set<String> snippetPathIds;
        private final Set<String> snippetEventIds;
        private final Set<String> webcamTrailIds;
        private final Set<String> avalancheTrailIds;
        private final Set<String> imageTrailIds;
        private final Set<String> snippetOfferIds;
        private final Set<String> detailedPoiIds;
        private final Set<String> detailedRouteIds;
        private final Set<String> detailedListIds;
        private final Set<String> detailedTourIds;
        private final Set<String> snippetListIds;
        /**
         * Every trail feature present at creation; clearTrails and replaceTrails mark all of them
         * for removal.
         */
        private final Set<MapFeature> allTrails;

        /**
         * Staged additions, keyed by object; a later add for the same object replaces the earlier
         * staged list and moves it to the end.
         */
        private final Map<OoiSnippet, List<MapFeature>> snippetTargets;
        private final Map<OoiDetailed, List<MapFeature>> detailedTargets;
        private final Map<Segment, List<MapFeature>> segmentTargets;

        private final Map<OoiSnippet, List<MapFeature>> snippetRoutes;
        private final Map<OoiSnippet, List<MapFeature>> snippetPaths;
        private final Map<OoiSnippet, List<MapFeature>> snippetTrails;

        private final Map<WebcamSnippet, List<MapFeature>> webcamTrails;
        private final Map<AvalancheReportSnippet, List<MapFeature>> avalancheTrails;
        private final Map<ImageSnippet, List<MapFeature>> imageTrails;

        private final Map<OoiSnippet, List<MapFeature>> snippetEvents;
        private final Map<OoiDetailed, List<MapFeature>> detailedTrails;
        private final Map<OoiDetailed, List<MapFeature>> detailedPois;

        private final Map<OoiDetailed, List<MapFeature>> detailedTours;
        private final Map<OoiSnippet, List<MapFeature>> snippetOffers;
        private final Map<OoiDetailed, List<MapFeature>> detailedLists;

        /**
         * Trail features staged for addition; only replaceTrails fills this set.
         */
        private final Set<MapFeature> trails;

        /**
         * Ids to drop from the loader maps; they grow across calls and are never cleared, so hides
         * from several calls are combined.
         */
        private final Set<String> hiddenSnippetIds;
        private final Set<String> hiddenDetailedTargetIds;
        private final Set<String> hiddenSnippetRouteIds;
        private final Set<String> hiddenSnippetPathIds;
        private final Set<String> hiddenSegmentTargetIds;
        private final Set<String> hiddenSnippetEventIds;
        private final Set<String> hiddenWebcamTrailIds;
        private final Set<String> hiddenAvalancheTrailIds;
        private final Set<String> hiddenImageTrailIds;
        private final Set<String> hiddenSnippetOfferIds;
        private final Set<String> hiddenDetailedPoiIds;
        private final Set<String> hiddenDetailedRouteIds;
        private final Set<String> hiddenDetailedListIds;
        private final Set<String> hiddenDetailedTourIds;
        private final Set<String> hiddenSnippetListIds;
        /**
         * Trail features to drop, filled from allTrails.
         */
        private final Set<MapFeature> removedTrails;

        /**
         * Copied from the loader so that a builder without setVersion does not trigger a rebuild
         * on its own.
         */
        private int version;

        public Builder(@NonNull OoiMapLoader source) {
            owner = source;

            // Ids are taken once, here. A retain call therefore never hides an object that another
            // builder added to the loader after this one was created.
            snippetIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getSnippetTargets(source).keySet()));
            detailedTargetIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getDetailedTargets(source).keySet()));
            segmentTargetIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getSegmentTargets(source).keySet()));

            snippetRouteIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getSnippetRoutes(source).keySet()));
            snippetPathIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getSnippetPaths(source).keySet()));
            snippetEventIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getSnippetEvents(source).keySet()));

            webcamTrailIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getWebcamTrails(source).keySet()));
            avalancheTrailIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getAvalancheTrails(source).keySet()));
            imageTrailIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getImageTrails(source).keySet()));

            snippetOfferIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getSnippetOffers(source).keySet()));
            detailedPoiIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getDetailedPois(source).keySet()));
            detailedRouteIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getDetailedRoutes(source).keySet()));

            detailedListIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getDetailedLists(source).keySet()));
            detailedTourIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getDetailedTours(source).keySet()));
            snippetListIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(OoiMapLoader.getSnippetLists(source).keySet()));

            allTrails = CollectionUtils.safeCopy(OoiMapLoader.getTrails(source));

            snippetTargets = new LinkedHashMap<>();
            detailedTargets = new LinkedHashMap<>();
            segmentTargets = new LinkedHashMap<>();

            snippetRoutes = new LinkedHashMap<>();
            snippetPaths = new LinkedHashMap<>();
            snippetTrails = new LinkedHashMap<>();

            webcamTrails = new LinkedHashMap<>();
            avalancheTrails = new LinkedHashMap<>();
            imageTrails = new LinkedHashMap<>();

            snippetEvents = new LinkedHashMap<>();
            detailedTrails = new LinkedHashMap<>();
            detailedPois = new LinkedHashMap<>();

            detailedTours = new LinkedHashMap<>();
            snippetOffers = new LinkedHashMap<>();
            detailedLists = new LinkedHashMap<>();

            trails = new HashSet<>();

            hiddenSnippetIds = new LinkedHashSet<>();
            hiddenDetailedTargetIds = new LinkedHashSet<>();
            hiddenSnippetRouteIds = new LinkedHashSet<>();
            hiddenSnippetPathIds = new LinkedHashSet<>();
            hiddenSegmentTargetIds = new LinkedHashSet<>();
            hiddenSnippetEventIds = new LinkedHashSet<>();
            hiddenWebcamTrailIds = new LinkedHashSet<>();
            hiddenAvalancheTrailIds = new LinkedHashSet<>();
            hiddenImageTrailIds = new LinkedHashSet<>();
            hiddenSnippetOfferIds = new LinkedHashSet<>();
            hiddenDetailedPoiIds = new LinkedHashSet<>();
            hiddenDetailedRouteIds = new LinkedHashSet<>();
            hiddenDetailedListIds = new LinkedHashSet<>();
            hiddenDetailedTourIds = new LinkedHashSet<>();
            hiddenSnippetListIds = new LinkedHashSet<>();
            removedTrails = new HashSet<>();

            version = OoiMapLoader.getVersion(source);
        }

        /**
         * Any value different from the loader's version makes apply rebuild even with no other
         * change.
         */
        @NonNull
        public OoiMapLoader.Builder setVersion(int version) {
            this.version = version;

            return this;
        }

        /**
         * Stores a null feature list for the path.
         */
        @NonNull
        public OoiMapLoader.Builder addSnippetPath(@NonNull OoiSnippet ooiSnippet) {
            return addSnippetPath(ooiSnippet, null);
        }

        @NonNull
        public OoiMapLoader.Builder addSnippetPath(@NonNull OoiSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            // Removing first moves the key to the end of the LinkedHashMap's order; a plain put on
            // an existing key would keep its old position. For example, adding A, B and then A
            // again yields the order B, A.
            snippetPaths.remove(ooiSnippet);

            snippetPaths.put(ooiSnippet, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addDetailedTarget(@NonNull OoiDetailed ooiDetailed) {
            return addDetailedTarget(ooiDetailed, null);
        }

        @NonNull
        public OoiMapLoader.Builder addDetailedTarget(@NonNull OoiDetailed ooiDetailed, @Nullable List<MapFeature> mapFeatures) {
            detailedTargets.remove(ooiDetailed);

            detailedTargets.put(ooiDetailed, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addSegmentTarget(@NonNull Segment segment, @Nullable List<MapFeature> mapFeatures) {
            segmentTargets.remove(segment);

            segmentTargets.put(segment, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addSnippetTarget(@NonNull OoiSnippet ooiSnippet) {
            return addSnippetTarget(ooiSnippet, null);
        }

        @NonNull
        public OoiMapLoader.Builder addSnippetTarget(@NonNull OoiSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            snippetTargets.remove(ooiSnippet);

            snippetTargets.put(ooiSnippet, mapFeatures);

            return this;
        }

        /**
         * Each snippet is added with a null feature list; a snippet repeated in the list ends up
         * in the position of its last occurrence.
         */
        @NonNull
        public OoiMapLoader.Builder addSnippetTargets(@NonNull List<OoiSnippet> ooiSnippets) {
            for (final OoiSnippet snippet : ooiSnippets) {
                addSnippetTarget(snippet);
            }

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addSnippetTrail(@NonNull OoiSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            snippetTrails.remove(ooiSnippet);

            snippetTrails.put(ooiSnippet, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addDetailedTrail(@NonNull OoiDetailed ooiDetailed, @Nullable List<MapFeature> mapFeatures) {
            detailedTrails.remove(ooiDetailed);

            detailedTrails.put(ooiDetailed, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addDetailedPoi(@NonNull OoiDetailed ooiDetailed, @Nullable List<MapFeature> mapFeatures) {
            detailedPois.remove(ooiDetailed);

            detailedPois.put(ooiDetailed, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addSnippetEvent(@NonNull OoiSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            snippetEvents.remove(ooiSnippet);

            snippetEvents.put(ooiSnippet, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addDetailedTour(@NonNull OoiDetailed ooiDetailed, @Nullable List<MapFeature> mapFeatures) {
            detailedTours.remove(ooiDetailed);

            detailedTours.put(ooiDetailed, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addSnippetOffer(@NonNull OoiSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            snippetOffers.remove(ooiSnippet);

            snippetOffers.put(ooiSnippet, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addDetailedList(@NonNull OoiDetailed ooiDetailed, @Nullable List<MapFeature> mapFeatures) {
            detailedLists.remove(ooiDetailed);

            detailedLists.put(ooiDetailed, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addWebcamTrail(@NonNull WebcamSnippet webcamSnippet, @Nullable List<MapFeature> mapFeatures) {
            webcamTrails.remove(webcamSnippet);

            webcamTrails.put(webcamSnippet, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addAvalancheTrail(@NonNull AvalancheReportSnippet avalancheReportSnippet, @Nullable List<MapFeature> mapFeatures) {
            avalancheTrails.remove(avalancheReportSnippet);

            avalancheTrails.put(avalancheReportSnippet, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addImageTrail(@NonNull ImageSnippet imageSnippet, @Nullable List<MapFeature> mapFeatures) {
            imageTrails.remove(imageSnippet);

            imageTrails.put(imageSnippet, mapFeatures);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder addSnippetRoute(@NonNull OoiSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            snippetRoutes.remove(ooiSnippet);

            snippetRoutes.put(ooiSnippet, mapFeatures);

            return this;
        }

        // Drops all current trails and replaces them with the overlay built from the given locations
        @NonNull
        public OoiMapLoader.Builder replaceTrails(List<ApiLocation> trail, String id, GeoJsonLayer geoJsonLayer) {
            // Discards trails staged earlier in this builder and marks all snapshot trails for
            // removal. apply removes before it adds, so an overlay feature equal to an old one is
            // still present afterwards.
            trails.clear();
            removedTrails.addAll(allTrails);

            // The overlay features come from GeoJsonOverlays.lineOverlay for the given locations,
            // id and layer.
            trails.addAll(GeoJsonOverlays.lineOverlay(trail, id, geoJsonLayer));

            return this;
        }

        /**
         * A null or empty keep list becomes an empty set, which hides every segment id in the
         * snapshot; clearTargets depends on this.
         */
        @NonNull
        public OoiMapLoader.Builder retainSegmentTargets(@Nullable String... keepIds) {
            return retainSegmentTargets(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        // Hides every currently shown id that is not in keepIds
        @NonNull
        public OoiMapLoader.Builder retainSegmentTargets(@NonNull Collection<String> keepIds) {
            // Null entries are dropped from the keep collection before the difference is taken.
            CollectionUtils.removeNulls(keepIds);

            // For example, snapshot {a, b, c} with keep {b, x} gives hidden {a, c}; x is ignored
            // because it was never in the snapshot.
            final Set<String> hiddenIds = new HashSet<>(segmentTargetIds);
            hiddenIds.removeAll(keepIds);

            hiddenSegmentTargetIds.addAll(hiddenIds);

            return this;
        }

        /**
         * Records the id under hiddenSnippetPathIds. apply() uses that set to remove entries from the
         * snippetPaths map. A null id is ignored.
         */
        @NonNull
        public OoiMapLoader.Builder removeSnippetPath(@Nullable String hiddenId) {
            if (hiddenId != null) {
                hiddenSnippetPathIds.add(hiddenId);
            }

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder retainDetailedTargets(@Nullable String... keepIds) {
            return retainDetailedTargets(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        @NonNull
        public OoiMapLoader.Builder retainDetailedTargets(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(detailedTargetIds);
            hiddenIds.removeAll(keepIds);

            hiddenDetailedTargetIds.addAll(hiddenIds);

            return this;
        }

        /**
         * The id need not be present in the loader; removeById simply finds nothing to remove and
         * does not mark dirty.
         */
        @NonNull
        public OoiMapLoader.Builder removeDetailedTarget(@Nullable String hiddenId) {
            if (hiddenId != null) {
                hiddenDetailedTargetIds.add(hiddenId);
            }

            return this;
        }

        /**
         * Same as the segment version: no arguments means no snippet target is kept.
         */
        @NonNull
        public OoiMapLoader.Builder retainSnippetTargets(@Nullable String... keepIds) {
            return retainSnippetTargets(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        @NonNull
        public OoiMapLoader.Builder retainSnippetTargets(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(snippetIds);
            hiddenIds.removeAll(keepIds);

            // Hidden ids from successive calls are combined. For example, with snapshot {a, b, c},
            // retainSnippetTargets("a") hides {b, c} and a later retainSnippetTargets("b") adds
            // {a, c}, so all three go.
            hiddenSnippetIds.addAll(hiddenIds);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder removeSnippetTarget(@Nullable String hiddenId) {
            if (hiddenId != null) {
                hiddenSnippetIds.add(hiddenId);
            }

            return this;
        }

        /**
         * Hides by the snippet's id, so any loader key with an equal id is removed, not only this
         * exact instance.
         */
        @NonNull
        public OoiMapLoader.Builder removeSnippetTarget(@NonNull OoiSnippet ooiSnippet) {
            return removeSnippetTarget(ooiSnippet.getId());
        }

        @NonNull
        public OoiMapLoader.Builder removeSnippetPath(@NonNull OoiSnippet ooiSnippet) {
            return removeSnippetPath(ooiSnippet.getId());
        }

        /**
         * Compares against the snippetRoutes snapshot and hides through hiddenSnippetRouteIds; an
         * id in the keep list that was never shown has no effect.
         */
        @NonNull
        public OoiMapLoader.Builder retainSnippetRoutes(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(snippetRouteIds);
            hiddenIds.removeAll(keepIds);

            hiddenSnippetRouteIds.addAll(hiddenIds);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder retainWebcamTrails(@Nullable String... keepIds) {
            return retainWebcamTrails(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        /**
         * Its hidden ids are stored under hiddenWebcamTrailIds, which apply() uses against webcamTrails.
         */
        @NonNull
        public OoiMapLoader.Builder retainWebcamTrails(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(webcamTrailIds);
            hiddenIds.removeAll(keepIds);

            hiddenWebcamTrailIds.addAll(hiddenIds);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder retainAvalancheTrails(@Nullable String... keepIds) {
            return retainAvalancheTrails(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        /**
         * Its hidden ids are stored under hiddenAvalancheTrailIds, which apply() uses against
         * avalancheTrails.
         */
        @NonNull
        public OoiMapLoader.Builder retainAvalancheTrails(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(avalancheTrailIds);
            hiddenIds.removeAll(keepIds);

            hiddenAvalancheTrailIds.addAll(hiddenIds);

            return this;
        }

        /**
         * A null or empty array hides every snippet route in the snapshot.
         */
        @NonNull
        public Builder retainSnippetRoutes(@Nullable String... keepIds) {
            return retainSnippetRoutes(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        /**
         * Compares against the snippetOffers snapshot stored in snippetOfferIds, and hides through
         * hiddenSnippetOfferIds.
         */
        @NonNull
        public Builder retainSnippetOffers(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(snippetOfferIds);
            hiddenIds.removeAll(keepIds);

            hiddenSnippetOfferIds.addAll(hiddenIds);

            return this;
        }

        /**
         * A null or empty array hides every snippet offer in the snapshot.
         */
        @NonNull
        public Builder retainSnippetOffers(@Nullable String... keepIds) {
            return retainSnippetOffers(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        /**
         * A null or empty array hides every detailed tour in the snapshot.
         */
        @NonNull
        public Builder retainDetailedTours(@Nullable String... keepIds) {
            return retainDetailedTours(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        /**
         * Compares against the imageTrails snapshot and hides through hiddenImageTrailIds.
         */
        @NonNull
        public Builder retainImageTrails(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(imageTrailIds);
            hiddenIds.removeAll(keepIds);

            hiddenImageTrailIds.addAll(hiddenIds);

            return this;
        }

        @NonNull
        public Builder retainDetailedRoutes(@Nullable String... keepIds) {
            return retainDetailedRoutes(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        /**
         * Compares against the detailedRoutes snapshot and hides through hiddenDetailedRouteIds.
         */
        @NonNull
        public Builder retainDetailedRoutes(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(detailedRouteIds);
            hiddenIds.removeAll(keepIds);

            hiddenDetailedRouteIds.addAll(hiddenIds);

            return this;
        }

        /**
         * Compares against the detailedTours snapshot and hides through hiddenDetailedTourIds.
         */
        @NonNull
        public Builder retainDetailedTours(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(detailedTourIds);
            hiddenIds.removeAll(keepIds);

            hiddenDetailedTourIds.addAll(hiddenIds);

            return this;
        }

        @NonNull
        public Builder retainDetailedPois(@Nullable String... keepIds) {
            return retainDetailedPois(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        /**
         * Compares against the detailedPois snapshot and hides through hiddenDetailedPoiIds.
         */
        @NonNull
        public Builder retainDetailedPois(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(detailedPoiIds);
            hiddenIds.removeAll(keepIds);

            hiddenDetailedPoiIds.addAll(hiddenIds);

            return this;
        }

        // Hides all snippet, detailed and segment targets
        @NonNull
        public Builder clearTargets() {
            // Each call passes no ids, so each keep set is empty and every snapshot id of the
            // three kinds is hidden. Targets staged with add* in this builder are still added
            // afterwards, because removal runs first.
            retainSnippetTargets();
            retainDetailedTargets();
            retainSegmentTargets();
            return this;
        }

        /**
         * Marks only the snapshot trails for removal and leaves trails staged by replaceTrails
         * untouched. So replaceTrails followed by clearTrails still shows the new overlay.
         */
        @NonNull
        public OoiMapLoader.Builder clearTrails() {
            removedTrails.addAll(allTrails);

            return this;
        }

        /**
         * Compares against the snippetEvents snapshot and hides through hiddenSnippetEventIds.
         */
        @NonNull
        public OoiMapLoader.Builder retainSnippetEvents(@NonNull Collection<String> keepIds) {
            // An id is hidden only if it was shown when the builder was made.
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(snippetEventIds);
            hiddenIds.removeAll(keepIds);

            hiddenSnippetEventIds.addAll(hiddenIds);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder retainSnippetEvents(@Nullable String... keepIds) {
            return retainSnippetEvents(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        @NonNull
        public OoiMapLoader.Builder retainImageTrails(@Nullable String... keepIds) {
            return retainImageTrails(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        /**
         * Compares against the snippetLists snapshot and hides through hiddenSnippetListIds.
         */
        @NonNull
        public OoiMapLoader.Builder retainSnippetLists(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(snippetListIds);
            hiddenIds.removeAll(keepIds);

            hiddenSnippetListIds.addAll(hiddenIds);

            return this;
        }

        @NonNull
        public OoiMapLoader.Builder retainSnippetLists(@Nullable String... keepIds) {
            // A null or empty array hides every snippet list in the snapshot.
            return retainSnippetLists(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        @NonNull
        public OoiMapLoader.Builder retainDetailedLists(@Nullable String... keepIds) {
            return retainDetailedLists(keepIds != null && keepIds.length > 0 ? new HashSet<>(Arrays.asList(keepIds)) : new HashSet<>());
        }

        /**
         * Compares against the detailedLists snapshot and hides through hiddenDetailedListIds.
         */
        @NonNull
        public OoiMapLoader.Builder retainDetailedLists(@NonNull Collection<String> keepIds) {
            CollectionUtils.removeNulls(keepIds);

            final Set<String> hiddenIds = new HashSet<>(detailedListIds);
            hiddenIds.removeAll(keepIds);

            hiddenDetailedListIds.addAll(hiddenIds);

            return this;
        }

        /**
         * caller only appears in the log line. On the main thread the merge runs before this
         * returns. From any other thread it is posted and this returns first, so the loader has
         * not changed yet. The runnable reads the builder when it runs, so edits made before then
         * are included.
         */
        public void apply(@NonNull final Context context, @NonNull final String caller) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    final long start = System.currentTimeMillis();
                    // Goes through the static bridge into the loader's private apply, which takes
                    // getLock.
                    applyBuilder(OoiMapLoader.Builder.owner(Builder.this), context, Builder.this);
                    Logger2.log(
                            getClass().getName(),
                            "mTarget.apply() called from " + caller + " took " + (System.currentTimeMillis() - start)
                    );
                }
            };

            // Compares the current thread's looper with the main looper to decide between running
            // now and posting.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                r.run();
            } else {
                // A new Handler on the main looper queues the runnable behind work already posted
                // there.
                new Handler(Looper.getMainLooper()).post(r);
            }
        }

        /**
         * These static accessors hand the builder's staged maps, hidden sets, trails and version
         * to the loader's apply.
         */
        private static OoiMapLoader owner(OoiMapLoader.Builder builder) {
            return builder.owner;
        }

        private static Set<String> hiddenSnippetIds(OoiMapLoader.Builder builder) {
            return builder.hiddenSnippetIds;
        }

        private static Set<String> hiddenDetailedTargetIds(OoiMapLoader.Builder builder) {
            return builder.hiddenDetailedTargetIds;
        }

        private static Set<String> hiddenSegmentTargetIds(OoiMapLoader.Builder builder) {
            return builder.hiddenSegmentTargetIds;
        }

        private static Set<String> hiddenSnippetRouteIds(OoiMapLoader.Builder builder) {
            return builder.hiddenSnippetRouteIds;
        }

        private static Set<String> hiddenSnippetPathIds(OoiMapLoader.Builder builder) {
            return builder.hiddenSnippetPathIds;
        }

        private static Set<String> hiddenSnippetEventIds(OoiMapLoader.Builder builder) {
            return builder.hiddenSnippetEventIds;
        }

        private static Set<String> hiddenWebcamTrailIds(OoiMapLoader.Builder builder) {
            return builder.hiddenWebcamTrailIds;
        }

        private static Set<String> hiddenAvalancheTrailIds(OoiMapLoader.Builder builder) {
            return builder.hiddenAvalancheTrailIds;
        }

        private static Set<String> hiddenImageTrailIds(OoiMapLoader.Builder builder) {
            return builder.hiddenImageTrailIds;
        }

        private static Set<String> hiddenSnippetOfferIds(OoiMapLoader.Builder builder) {
            return builder.hiddenSnippetOfferIds;
        }

        private static Set<String> hiddenDetailedPoiIds(OoiMapLoader.Builder builder) {
            return builder.hiddenDetailedPoiIds;
        }

        private static Set<String> hiddenDetailedRouteIds(OoiMapLoader.Builder builder) {
            return builder.hiddenDetailedRouteIds;
        }

        private static Set<String> hiddenDetailedListIds(OoiMapLoader.Builder builder) {
            return builder.hiddenDetailedListIds;
        }

        private static Set<String> hiddenDetailedTourIds(OoiMapLoader.Builder builder) {
            return builder.hiddenDetailedTourIds;
        }

        private static Set<String> hiddenSnippetListIds(OoiMapLoader.Builder builder) {
            return builder.hiddenSnippetListIds;
        }

        private static Map<OoiSnippet, List<MapFeature>> snippetTargets(OoiMapLoader.Builder builder) {
            return builder.snippetTargets;
        }

        private static Map<OoiDetailed, List<MapFeature>> detailedTargets(OoiMapLoader.Builder builder) {
            return builder.detailedTargets;
        }

        private static Map<Segment, List<MapFeature>> segmentTargets(OoiMapLoader.Builder builder) {
            return builder.segmentTargets;
        }

        private static Map<OoiSnippet, List<MapFeature>> snippetRoutes(OoiMapLoader.Builder builder) {
            return builder.snippetRoutes;
        }

        private static Map<OoiSnippet, List<MapFeature>> snippetPaths(OoiMapLoader.Builder builder) {
            return builder.snippetPaths;
        }

        private static Map<OoiSnippet, List<MapFeature>> snippetTrails(OoiMapLoader.Builder builder) {
            return builder.snippetTrails;
        }

        private static Map<WebcamSnippet, List<MapFeature>> webcamTrails(OoiMapLoader.Builder builder) {
            return builder.webcamTrails;
        }

        private static Map<AvalancheReportSnippet, List<MapFeature>> avalancheTrails(OoiMapLoader.Builder builder) {
            return builder.avalancheTrails;
        }

        private static Map<ImageSnippet, List<MapFeature>> imageTrails(OoiMapLoader.Builder builder) {
            return builder.imageTrails;
        }

        private static Map<OoiSnippet, List<MapFeature>> snippetEvents(OoiMapLoader.Builder builder) {
            return builder.snippetEvents;
        }

        private static Map<OoiDetailed, List<MapFeature>> detailedTrails(OoiMapLoader.Builder builder) {
            return builder.detailedTrails;
        }

        private static Map<OoiDetailed, List<MapFeature>> detailedPois(OoiMapLoader.Builder builder) {
            return builder.detailedPois;
        }

        private static Map<OoiDetailed, List<MapFeature>> detailedTours(OoiMapLoader.Builder builder) {
            return builder.detailedTours;
        }

        private static Map<OoiSnippet, List<MapFeature>> snippetOffers(OoiMapLoader.Builder builder) {
            return builder.snippetOffers;
        }

        private static Map<OoiDetailed, List<MapFeature>> detailedLists(OoiMapLoader.Builder builder) {
            return builder.detailedLists;
        }

        private static Set<MapFeature> trails(OoiMapLoader.Builder builder) {
            return builder.trails;
        }

        private static int version(OoiMapLoader.Builder builder) {
            return builder.version;
        }

        private static Set<MapFeature> removedTrails(OoiMapLoader.Builder builder) {
            return builder.removedTrails;
        }
    }
}
