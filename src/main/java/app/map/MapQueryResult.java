/*
 * Decides what a tap on the map hit and turns that into a loadable QueryHit. The constructor first
 * reduces the rendered features with mergeFeatures, which keeps one feature with an id or replaces
 * several with a synthetic virtual cluster. evaluate then checks them against the OoiSource list
 * and sets hasResult. createRequest later walks the same features and wraps the request of the
 * first source that knows a snippet, segment or cluster so that it yields a QueryHit. The
 * draggable and long-click flags filter which id features count in all three steps.
 */
package app.map;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.NoResultException;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class MapQueryResult {

    @NonNull
    public final List<OoiSource> strategies;

    @NonNull
    public final List<Feature> features;

    public final LatLng point;

    public final boolean longClickable;

    public final boolean draggable;

    /**
     * Set to true by evaluate on the first match and never reset; createRequest and isNoResult
     * read it.
     */
    public boolean hasResult = false;


    @WorkerThread
    public MapQueryResult(@NonNull List<OoiSource> ooiStrategy,
                   @NonNull LatLng point,
                   @NonNull List<Feature> features,
                   boolean filterLongClickable,
                   boolean filterDraggable) {
        // The filter flags are assigned before mergeFeatures, which reads them, and strategies is
        // assigned before evaluate, which loops over it; reordering these lines would make those
        // calls see default values or a null list.
        this.point = point;
        this.longClickable = filterLongClickable;
        this.draggable = filterDraggable;

        this.features = mergeFeatures(features);

        this.strategies = ooiStrategy;

        evaluate();
    }

    public final void evaluate() {
        for (Feature feature : features) {
            if (feature.hasProperty("id")) {
                String id = feature.getStringProperty("id");
                // With draggable on, only features whose draggable property is true pass; with it
                // off and longClickable on, only features whose longclickable property is true
                // pass; with both off, every feature with a non-null id passes.
                if (id != null
                        && (!draggable || (feature.hasProperty("draggable") && feature.getBooleanProperty("draggable")))
                        && (draggable || !longClickable || (feature.hasProperty("longclickable") && feature.getBooleanProperty("longclickable")))) {
                    // All sources are asked for a snippet before any is asked for a segment, so a
                    // snippet in any source wins over a segment with the same id.
                    for (OoiSource s : strategies) {
                        if (s.hasSnippet(id)) {
                            hasResult = true;
                            return;
                        }
                    }
                    for (OoiSource s : strategies) {
                        if (s.hasSegment(id)) {
                            hasResult = true;
                            return;
                        }
                    }
                }
            }
            // Synthetic cluster features built by mergeFeatures carry their member ids in
            // point_ids; a match for any one id in any source is enough.
            if (feature.hasProperty("virtual_cluster") && feature.getBooleanProperty("virtual_cluster")) {
                JsonElement pointIds = feature.hasProperty("point_ids") ? feature.getProperty("point_ids") : null;
                if (pointIds != null && pointIds.isJsonArray()) {
                    Set<String> ids = new LinkedHashSet<>();
                    for (JsonElement jsonElement : pointIds.getAsJsonArray()) {
                        ids.add(jsonElement.getAsString());
                    }

                    List<String> list = new ArrayList<>(ids);
                    for (OoiSource s : strategies) {
                        if (s.hasAnySnippet(list)) {
                            hasResult = true;
                            return;
                        }
                    }
                }
            }

            String dmsId = dmsIdOf(feature);
            if (dmsId == null) {
                continue;
            }
            for (OoiSource s : strategies) {
                if (s.hasSnippet(dmsId)) {
                    hasResult = true;
                    return;
                }
            }
        }
    }

    public boolean isNoResult() {
        return !hasResult;
    }

    @NonNull
    public BaseRequest<QueryHit> createRequest(@NonNull Context context) {
        // Before a successful evaluate, this returns a result request built from a
        // NoResultException instead of throwing.
        if (!hasResult) {
            return RequestFactory.createResultRequest(new NoResultException("QueryResult hasResult is false"));
        }
        // The first feature in merged order that matches decides the result. For each feature the
        // checks run id snippet, id segment, dms id snippet, then cluster, and within each check
        // the first source in list order wins.
        for (final Feature feature : features) {
            if (feature.hasProperty("id")) {
                String id = feature.getStringProperty("id");
                if (id != null
                        && (!draggable || (feature.hasProperty("draggable") && feature.getBooleanProperty("draggable")))
                        && (draggable || !longClickable || (feature.hasProperty("longclickable") && feature.getBooleanProperty("longclickable")))) {
                    for (OoiSource s : strategies) {
                        if (s.hasSnippet(id)) {
                            return snippetRequest(feature, s.getSnippet(id));
                        }
                    }
                    for (OoiSource s : strategies) {
                        if (s.hasSegment(id)) {
                            return segmentRequest(feature, s.getSegment(id));
                        }
                    }
                }
            }

            String dmsId = dmsIdOf(feature);
            if (dmsId != null) {
                for (OoiSource s : strategies) {
                    if (s.hasSnippet(dmsId)) {
                        return snippetRequest(feature, s.getSnippet(dmsId));
                    }
                }
            }
            if (feature.hasProperty("virtual_cluster") && feature.getBooleanProperty("virtual_cluster")) {
                JsonElement pointIds = feature.hasProperty("point_ids") ? feature.getProperty("point_ids") : null;
                if (pointIds != null && pointIds.isJsonArray()) {
                    Set<String> ids = new LinkedHashSet<>();
                    for (JsonElement jsonElement : pointIds.getAsJsonArray()) {
                        ids.add(jsonElement.getAsString());
                    }
                    List<String> list = new ArrayList<>(ids);
                    List<BaseRequest<List<OoiSnippet>>> requests = new ArrayList<>();
                    for (OoiSource s : strategies) {
                        if (s.hasAnySnippet(list)) {
                            requests.add(s.getSnippets(list));
                        }
                    }
                    if (!requests.isEmpty()) {
                        return requestCluster(context, feature, list, requests);
                    }
                }
            }
        }
        return RequestFactory.createResultRequest(new NoResultException("Found no result though hasResult is true"));
    }

    /**
     * Whenever the dms_id_status key is present, its string value is returned without the
     * splitting below.
     */
    @Nullable
    public final String dmsIdOf(Feature feature) {
        if (feature.hasProperty("dms_id_status")) {
            return feature.getStringProperty("dms_id_status");
        }
        String dmsId = feature.hasProperty("dms_id") ? feature.getStringProperty("dms_id") : null;

        // Combined ids start with "+"; the first non-empty part is used
        if (dmsId != null && dmsId.startsWith("+")) {
            // For example, "+123+456" splits into "", "123" and "456", giving "123"; a value with
            // no non-empty part, such as "+", splits into an empty array and stays unchanged.
            for (String maybe : dmsId.split("\\+")) {
                if (maybe != null && !maybe.isEmpty()) {
                    dmsId = maybe;
                    break;
                }
            }
        }
        return dmsId;
    }

    @NonNull
    public final BaseRequest<QueryHit> segmentRequest(final Feature feature, BaseRequest<Segment> s) {
        // The wrapper maps the loaded Segment into a QueryHit that carries the tapped feature and
        // the segment, with both snippet slots null; snippetRequest below does the same for a
        // single snippet.
        return new TransformRequest<Segment, QueryHit>(s) {
            @Override
            public QueryHit to(Segment data) {
                return new QueryHit(feature, null, data, null);
            }
        };
    }

    @NonNull
    public final BaseRequest<QueryHit> snippetRequest(final Feature feature, BaseRequest<OoiSnippet> s) {
        return new TransformRequest<OoiSnippet, QueryHit>(s) {
            @Override
            public QueryHit to(OoiSnippet data) {
                return new QueryHit(feature, data, null, null);
            }
        };
    }

    @NonNull
    public final BaseRequest<QueryHit> requestCluster(Context context, final Feature feature, final List<String> list, List<BaseRequest<List<OoiSnippet>>> requests) {
        if (requests.isEmpty()) {
            return RequestFactory.createResultRequest(new NoResultException("clusterQueryResultRequest: Requests are empty"));
        }
        // The per-source snippet requests are combined into one request typed to return a list of
        // snippet lists, which to flattens below.
        BaseRequest<List<List<OoiSnippet>>> combined = new OAX(context).util().iterativeResults(requests);
        return new TransformRequest<List<List<OoiSnippet>>, QueryHit>(combined) {
            @Override
            public QueryHit to(List<List<OoiSnippet>> data) {
                // Merging into a LinkedHashSet drops snippets that several sources returned, as
                // judged by OoiSnippet's equals.
                Set<OoiSnippet> merged = new LinkedHashSet<>();
                for (List<OoiSnippet> list : data) {
                    merged.addAll(list);
                }
                ArrayList<OoiSnippet> result = new ArrayList<>(merged);
                // Here list is the ordered point-id parameter, because the loop variable of that
                // name ended with the loop. With ids ["b","a"], snippets a, b come out as b, a; an
                // id missing from the list gives -1 and sorts first, and the stable sort keeps
                // ties in merged order.
                Collections.sort(result, (lhs, rhs) -> Integer.compare(list.indexOf(lhs.getId()), list.indexOf(rhs.getId())));
                return new QueryHit(feature, null, null, result);
            }
        };
    }

    /**
     * Returns the features without an id first, in source order, followed by at most one entry
     * derived from all features that have an id: the lone id feature, one chosen feature, or a
     * virtual cluster.
     */
    @NonNull
    public final List<Feature> mergeFeatures(@NonNull List<Feature> source) {
        List<Feature> features = new ArrayList<>();
        List<Feature> withId = new ArrayList<>();
        for (Feature feature : source) {
            if (feature.hasProperty("type") && "rail".equalsIgnoreCase(feature.getStringProperty("type"))) {
                continue;
            }
            if (feature.hasProperty("id") && feature.getStringProperty("id") != null) {
                withId.add(feature);
            } else {
                features.add(feature);
            }
        }

        if (withId.size() > 1) {
            Set<String> ids = new LinkedHashSet<>();
            boolean hasDraggable = false;
            for (Feature feature : withId) {
                String id = feature.getStringProperty("id");
                // Ids ending in _segment take no part in the cluster count or the draggable check,
                // and in the cluster branch those features are dropped entirely.
                if (id.endsWith("_segment")) {
                    continue;
                }
                if (!hasDraggable) {
                    hasDraggable = feature.hasProperty("draggable") && feature.getBooleanProperty("draggable");
                }
                ids.add(id);
            }
            // A cluster is built only when both filter flags are off, there are at least two
            // distinct non-segment ids and none of those features is draggable. For ids "a", "a",
            // "b" the set is {a, b}, so point_count is 2 and point_ids is ["a","b"]; evaluate and
            // createRequest read only these properties, not the fixed point geometry.
            if (!draggable && !longClickable && ids.size() > 1 && !hasDraggable) {
                features.add(Feature.fromJson("{\n" +
                        "      \"type\": \"Feature\",\n" +
                        "      \"geometry\": {\n" +
                        "        \"type\": \"Point\",\n" +
                        "        \"coordinates\": [0.0, 0.0]\n" +
                        "      },\n" +
                        "      \"properties\": {\n" +
                        "        \"virtual_cluster\": true,\n" +
                        "        \"point_count\": " + ids.size() + ",\n" +
                        "        \"point_ids\": " + new JSONArray(ids) + "\n" +
                        "      }\n" +
                        "    }"));
            } else {
                // Keep a single feature: draggable ones first, then points over other geometries.
                Feature feature = withId.remove(0);
                // Trace for a LineString, then a Point, then a draggable Polygon, with the first
                // two not draggable: the LineString starts as the pick; the Point replaces it as a
                // point of another type with the same draggability; the Polygon then replaces that
                // because it is draggable and the pick is not. A non-draggable feature never
                // replaces a draggable pick.
                String lastType = feature.geometry() != null ? feature.geometry().type() : null;
                boolean lastDraggable = feature.hasProperty("draggable") && feature.getBooleanProperty("draggable");
                for (Feature current : withId) {
                    String currentType = current.geometry() != null ? current.geometry().type() : null;
                    boolean currentDraggable = current.hasProperty("draggable") && current.getBooleanProperty("draggable");
                    if (currentDraggable && !lastDraggable) {
                        feature = current;
                        lastType = currentType;
                        lastDraggable = true;
                    } else if (currentDraggable == lastDraggable && currentType != null && !currentType.equals(lastType) && GeoJson.Type.POINT.mRawValue.equals(currentType)) {
                        feature = current;
                        lastType = currentType;
                    }
                }
                features.add(feature);
            }
        } else {
            features.addAll(withId);
        }

        return features;
    }

    /**
     * Result of createRequest: the hit feature plus one of snippet, track or snippets, filled by
     * snippetRequest, segmentRequest or requestCluster, with the other two left null.
     */
    public static class QueryHit {
        public final Feature feature;
        public final OoiSnippet snippet;
        public final Segment track;
        public final List<OoiSnippet> snippets;

        public QueryHit(Feature feature, OoiSnippet snippet, Segment track, List<OoiSnippet> snippets) {
            this.feature = feature;
            this.snippet = snippet;
            this.track = track;
            this.snippets = snippets;
        }

        public List<OoiSnippet> getSnippets() {
            return snippets;
        }

        public Feature getFeature() {
            return feature;
        }

        public Segment getSegment() {
            return track;
        }

        public OoiSnippet getSnippet() {
            return snippet;
        }


    }
}
