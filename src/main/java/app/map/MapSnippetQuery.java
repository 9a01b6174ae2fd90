/*
 * Gathers the MapFeature lists of many groups of snippets, detailed objects and segments for one
 * map state, and answers taps against what the map has rendered. The constructor freezes
 * insertion-ordered copies of every map. A null list value means the features are built on demand
 * from GeoJsonOverlays when collectFeatures runs, and that method merges all groups into one
 * ordered set in a fixed group order. listSnippets and buildResult expose the same keys as snippet
 * data. queryAt overwrites the single hitBox on each call to pick the rendered features near a
 * point and hands them to MapQueryResult.
 */
package app.map;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.display.DimensionUtils;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the map features of snippets, details and segments and queries the features rendered around a point.
 */
public class MapSnippetQuery extends BaseMapQuery {

    /**
     * Number of null-valued clustered entries that get full snippetLayers before the rest fall
     * back to snippetOverlay; -1 removes the limit.
     */
    public final int lazyThreshold;
    /**
     * One rectangle that every queryAt call overwrites, so all calls on one instance share it.
     */
    public final RectF hitBox;
    /**
     * Half the side of the tap square in pixels, taken from dpToPixels(context, 15f).
     */
    public final float hitRadius;

    public final Map<OoiSnippet, List<MapFeature>> clusteredSnippets;
    public final Map<OoiDetailed, List<MapFeature>> detailedOois;
    public final Map<Segment, List<MapFeature>> segments;
    public final Map<OoiSnippet, List<MapFeature>> extraSnippets;
    public final Map<OoiSnippet, List<MapFeature>> unlinkedSnippets;

    public final Map<OoiSnippet, List<MapFeature>> snippetLayer;
    public final Map<WebcamSnippet, List<MapFeature>> webcams;
    public final Map<AvalancheReportSnippet, List<MapFeature>> avalancheReports;
    public final Map<ImageSnippet, List<MapFeature>> images;

    public final Map<OoiSnippet, List<MapFeature>> secondarySnippets;
    public final Map<OoiDetailed, List<MapFeature>> detailedExtras;
    public final Map<OoiDetailed, List<MapFeature>> detailedBackups;
    public final Map<OoiDetailed, List<MapFeature>> detailedFallbacks;
    public final Map<OoiSnippet, List<MapFeature>> otherSnippets;

    public final Map<OoiDetailed, List<MapFeature>> lastDetailed;

    public final Set<MapFeature> fixedFeatures;

    /**
     * Each map is wrapped as an unmodifiable copy in a LinkedHashMap, so later changes to the
     * caller's maps are not seen and iteration keeps the caller's order; a null map argument
     * throws NullPointerException from the LinkedHashMap constructor.
     */
    public MapSnippetQuery(Context context,
                    int lazyThreshold,
                    Map<OoiSnippet, List<MapFeature>> clusteredSnippets,
                    Map<OoiDetailed, List<MapFeature>> detailedOois,
                    Map<Segment, List<MapFeature>> segments,
                    Map<OoiSnippet, List<MapFeature>> extraSnippets,
                    Map<OoiSnippet, List<MapFeature>> unlinkedSnippets,
                    Map<OoiSnippet, List<MapFeature>> snippetLayer,
                    Map<WebcamSnippet, List<MapFeature>> webcams,
                    Map<ImageSnippet, List<MapFeature>> images,
                    Map<AvalancheReportSnippet, List<MapFeature>> avalancheReports,
                    Map<OoiSnippet, List<MapFeature>> secondarySnippets,
                    Map<OoiDetailed, List<MapFeature>> detailedExtras,
                    Map<OoiDetailed, List<MapFeature>> detailedBackups,
                    Map<OoiDetailed, List<MapFeature>> detailedFallbacks,
                    Map<OoiSnippet, List<MapFeature>> otherSnippets,
                    Map<OoiDetailed, List<MapFeature>> lastDetailed,
                    Set<MapFeature> fixedFeatures,
                    MapSnippetQuery previous) {

        super(previous);

        this.lazyThreshold = lazyThreshold;

        this.hitBox = new RectF();
        this.hitRadius = DimensionUtils.dpToPixels(context, 15f);

        this.clusteredSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(clusteredSnippets));
        this.detailedOois = Collections.unmodifiableMap(new LinkedHashMap<>(detailedOois));
        this.segments = Collections.unmodifiableMap(new LinkedHashMap<>(segments));
        this.extraSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(extraSnippets));
        this.unlinkedSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(unlinkedSnippets));

        this.snippetLayer = Collections.unmodifiableMap(new LinkedHashMap<>(snippetLayer));
        this.webcams = Collections.unmodifiableMap(new LinkedHashMap<>(webcams));
        this.avalancheReports = Collections.unmodifiableMap(new LinkedHashMap<>(avalancheReports));
        this.images = Collections.unmodifiableMap(new LinkedHashMap<>(images));

        this.secondarySnippets = Collections.unmodifiableMap(new LinkedHashMap<>(secondarySnippets));
        this.detailedExtras = Collections.unmodifiableMap(new LinkedHashMap<>(detailedExtras));
        this.detailedBackups = Collections.unmodifiableMap(new LinkedHashMap<>(detailedBackups));
        this.detailedFallbacks = Collections.unmodifiableMap(new LinkedHashMap<>(detailedFallbacks));
        this.otherSnippets = Collections.unmodifiableMap(new LinkedHashMap<>(otherSnippets));

        this.lastDetailed = Collections.unmodifiableMap(new LinkedHashMap<>(lastDetailed));

        // fixedFeatures goes through CollectionUtils.safeCopy instead of the unmodifiable map
        // wrapping used above.
        this.fixedFeatures = CollectionUtils.safeCopy(fixedFeatures);
    }

    @Override
    @NonNull
    public Set<MapFeature> collectFeatures(@NonNull Context context) {
        final Set<MapFeature> result = new LinkedHashSet<>();

        final List<MapFeature> clustered = new ArrayList<>();

        int loaded = 0;
        // loaded counts only entries whose list is null. With lazyThreshold 2 and three such
        // entries, the first two get snippetLayers and the third gets snippetOverlay; a threshold
        // of 0 gives every one an overlay.
        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : clusteredSnippets.entrySet()) {
            List<MapFeature> toAdd = entry.getValue();

            // A supplied list, even an empty one, is used as given; only null triggers building.
            if (toAdd == null) {
                // Beyond the threshold only the lighter overlay is built
                loaded++;
                if (lazyThreshold == -1 || loaded <= lazyThreshold) {
                    toAdd = GeoJsonOverlays.snippetLayers(context, entry.getKey());
                } else {
                    toAdd = GeoJsonOverlays.snippetOverlay(context, entry.getKey());
                }
            }

            if (toAdd != null) {
                clustered.addAll(toAdd);
            }
        }

        // Reversing the whole list also reverses each snippet's own features, so the last
        // clustered entry comes first. Because result is a LinkedHashSet, a feature equal to one
        // already added is dropped, and the earlier one keeps its place.
        Collections.reverse(clustered);

        if (!clustered.isEmpty()) {
            result.addAll(clustered);
        }

        // Detailed objects are never skipped; a null list is built with detailedLayers.
        for (Map.Entry<OoiDetailed, List<MapFeature>> entry : detailedOois.entrySet()) {
            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.detailedLayers(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }


        for (Map.Entry<Segment, List<MapFeature>> entry : segments.entrySet()) {
            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.segmentOverlays(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        // Snippet-layer entries, like the webcams and avalanche reports below, are skipped when
        // the same snippet is clustered or a detailed object has its id, so those features are not
        // added a second time.
        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : snippetLayer.entrySet()) {
            if (clusteredSnippets.containsKey(entry.getKey()) || containsDetailedId(entry.getKey())) {
                continue;
            }

            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.snippetLayers(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        for (Map.Entry<WebcamSnippet, List<MapFeature>> entry : webcams.entrySet()) {
            if (clusteredSnippets.containsKey(entry.getKey()) || containsDetailedId(entry.getKey())) {
                continue;
            }

            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.snippetLayers(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        // Extra snippets, images, secondary snippets, other snippets, detailedExtras,
        // detailedBackups and detailedFallbacks are skipped only for clustered keys, never for
        // detailed ids.
        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : extraSnippets.entrySet()) {
            if (clusteredSnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.snippetLayers(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        // Unlinked snippets are never filtered, and their layers are built without a Context.
        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : unlinkedSnippets.entrySet()) {
            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.pelvaNixTrackLayers(entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        for (Map.Entry<AvalancheReportSnippet, List<MapFeature>> entry : avalancheReports.entrySet()) {
            if (clusteredSnippets.containsKey(entry.getKey()) || containsDetailedId(entry.getKey())) {
                continue;
            }

            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.snippetLayers(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        for (Map.Entry<ImageSnippet, List<MapFeature>> entry : images.entrySet()) {
            if (clusteredSnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.snippetLayers(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : secondarySnippets.entrySet()) {
            if (clusteredSnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.snippetLayers(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        for (Map.Entry<OoiDetailed, List<MapFeature>> entry : detailedExtras.entrySet()) {
            // clusteredSnippets is keyed by OoiSnippet, so a detailed key is skipped only if it
            // equals a clustered snippet key.
            if (clusteredSnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.detailedLayers(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }
        for (Map.Entry<OoiDetailed, List<MapFeature>> entry : detailedBackups.entrySet()) {
            if (clusteredSnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.detailedLayers(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        for (Map.Entry<OoiDetailed, List<MapFeature>> entry : detailedFallbacks.entrySet()) {
            if (clusteredSnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.detailedLayers(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        for (Map.Entry<OoiSnippet, List<MapFeature>> entry : otherSnippets.entrySet()) {
            if (clusteredSnippets.containsKey(entry.getKey())) {
                continue;
            }

            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.snippetLayers(context, entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        // Last detailed entries are added without filtering, and a null list gets a reachability
        // overlay.
        for (Map.Entry<OoiDetailed, List<MapFeature>> entry : lastDetailed.entrySet()) {
            List<MapFeature> toAdd = entry.getValue();

            if (toAdd == null) {
                toAdd = GeoJsonOverlays.reachabilityOverlay(entry.getKey());
            }

            if (toAdd != null) {
                result.addAll(toAdd);
            }
        }

        // Fixed features and then the project region overlay go last; anything equal that is
        // already in the set keeps its earlier place.
        result.addAll(fixedFeatures);

        List<MapFeature> projectRegion = GeoJsonOverlays.projectRegionOverlay(context);
        if (projectRegion != null) {
            result.addAll(projectRegion);
        }

        return result;
    }

    /**
     * Scans detailedOois keys one by one for a matching id, once for each checked snippet; a null
     * snippet or id counts as no match.
     */
    public final boolean containsDetailedId(OoiSnippet snippet) {
        String id = (snippet != null) ? snippet.getId() : null;

        if (id == null) {
            return false;
        }

        for (OoiDetailed detailed : detailedOois.keySet()) {
            if (id.equals(detailed.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Snippets come in listSnippets order, duplicates included, and segment keys come in insertion
     * order.
     */
    public InMemoryOoiSource buildResult() {
        return new InMemoryOoiSource(
                listSnippets(),
                new ArrayList<>(segments.keySet()));
    }

    /**
     * Rebuilds the merged list on every call and returns the first snippet in that order whose id
     * equals the given one, or null.
     */
    public OoiSnippet findSnippet(@NonNull String id) {
        for (OoiSnippet o : listSnippets()) {
            if (o.getId().equals(id)) {
                return o;
            }
        }

        return null;
    }

    /**
     * Concatenates keys group by group without removing duplicates, so a snippet held in two maps
     * appears twice; detailedOois, unlinkedSnippets, lastDetailed and segments are left out.
     * Adding the detailed groups to a List<OoiSnippet> requires OoiDetailed to be a subtype of
     * OoiSnippet.
     */
    @NonNull
    public List<OoiSnippet> listSnippets() {
        List<OoiSnippet> merged = new ArrayList<>();

        merged.addAll(clusteredSnippets.keySet());
        merged.addAll(extraSnippets.keySet());
        merged.addAll(snippetLayer.keySet());

        merged.addAll(webcams.keySet());
        merged.addAll(images.keySet());
        merged.addAll(avalancheReports.keySet());

        merged.addAll(secondarySnippets.keySet());
        merged.addAll(detailedExtras.keySet());
        merged.addAll(detailedBackups.keySet());
        merged.addAll(detailedFallbacks.keySet());
        merged.addAll(otherSnippets.keySet());
        return merged;
    }

    @WorkerThread
    @NonNull
    public MapQueryResult queryAt(@NonNull List<OoiSource> ooiStrategy,
                           @NonNull MapboxMap mapboxMap,
                           @NonNull LatLng latLng,
                           boolean filterLongClickable,
                           boolean filterDraggable) {

        // Projects the tapped position to screen pixels and centres the box on it: with hitRadius
        // 45 and the point at (100, 200), the box spans 55 to 145 across and 155 to 245 down.
        PointF centerPoint = mapboxMap.getProjection().toScreenLocation(latLng);
        hitBox.left = centerPoint.x - hitRadius;
        hitBox.right = centerPoint.x + hitRadius;
        hitBox.top = centerPoint.y - hitRadius;
        hitBox.bottom = centerPoint.y + hitRadius;

        // Mapbox returns the features rendered inside the box, which is given in screen
        // coordinates.
        List<Feature> hits = mapboxMap.queryRenderedFeatures(hitBox);

        // Merging and evaluation run inside the MapQueryResult constructor, so the returned result
        // already has hasResult set.
        return new MapQueryResult(ooiStrategy,
                latLng,
                hits,
                filterLongClickable,
                filterDraggable);
    }

}
