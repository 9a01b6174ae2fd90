/*
 * Holds one immutable map feature: a GeoJson shape, the GeoJsonLayer it is drawn on, an optional
 * id and a set of MapIcon tags. Instances come from MapFeatureBuilder, whose build checks the
 * required fields and then hands itself to the constructor. toBuilder goes the other way, so a
 * feature is changed by loading it into a builder, setting fields and building a new one. Equality
 * for sets and maps rests on featureId and layer only when an id is present.
 */
package app.map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class MapFeature {

    @Nullable
    public final String featureId;

    @NonNull
    public final GeoJsonLayer layer;

    @NonNull
    public final GeoJson geoJson;

    @NonNull
    public final Set<MapIcon> tags;

    /**
     * Reads every field from the builder through its static accessors; callers should go through
     * build, which rejects a missing layer or GeoJson before this runs.
     */
    public MapFeature(MapFeatureBuilder builder) {
        this.featureId = MapFeatureBuilder.featureIdOf(builder);
        this.layer = MapFeatureBuilder.layerOf(builder);
        this.geoJson = MapFeatureBuilder.geoJsonOf(builder);
        this.tags = CollectionUtils.safeCopy(MapFeatureBuilder.tagsOf(builder));
    }

    public static GeoJson geoJsonOf(MapFeature mapFeature) {
        return mapFeature.geoJson;
    }

    public static GeoJsonLayer layerOf(MapFeature mapFeature) {
        return mapFeature.layer;
    }

    public static String featureIdOf(MapFeature mapFeature) {
        return mapFeature.featureId;
    }

    public static Set<MapIcon> tagsOf(MapFeature mapFeature) {
        return mapFeature.tags;
    }

    @NonNull
    public GeoJsonLayer getLayer() {
        return layer;
    }

    @NonNull
    public GeoJson getGeoJson() {
        return geoJson;
    }

    @NonNull
    public Set<MapIcon> getTags() {
        return tags;
    }

    /**
     * With an id, two features are equal when the ids match and both refer to the same layer
     * object, whatever their GeoJson or tags. For example, two features with id "a" on one layer
     * are equal even with different shapes, so a LinkedHashSet keeps only the first one added.
     * Without an id, only the same instance is equal.
     */
    @Override
    public boolean equals(Object o) {
        if (featureId == null) {
            return super.equals(o);
        }
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MapFeature that = (MapFeature) o;
        return Objects.equals(featureId, that.featureId) && layer == that.layer;
    }

    /**
     * Branches on featureId the same way equals does, so equal features always hash alike.
     */
    @Override
    public int hashCode() {
        if (featureId == null) {
            return super.hashCode();
        }
        return Objects.hash(featureId, layer);
    }

    @NonNull
    public MapFeatureBuilder toBuilder() {
        return new MapFeatureBuilder(this);
    }

    public static MapFeatureBuilder builder() {
        return new MapFeatureBuilder();
    }

    public static final class MapFeatureBuilder {

        public String featureId;

        public GeoJsonLayer layer;

        public GeoJson geoJson;

        public Set<MapIcon> tags;

        public static GeoJson geoJsonOf(MapFeatureBuilder builder) {
            return builder.geoJson;
        }

        public static GeoJsonLayer layerOf(MapFeatureBuilder builder) {
            return builder.layer;
        }

        public static String featureIdOf(MapFeatureBuilder builder) {
            return builder.featureId;
        }

        public static Set<MapIcon> tagsOf(MapFeatureBuilder builder) {
            return builder.tags;
        }

        public MapFeatureBuilder() {
        }

        public MapFeatureBuilder(@NonNull MapFeature mapFeature) {
            this.featureId = MapFeature.featureIdOf(mapFeature);
            this.layer = MapFeature.layerOf(mapFeature);
            this.geoJson = MapFeature.geoJsonOf(mapFeature);
            this.tags = CollectionUtils.safeCopy(MapFeature.tagsOf(mapFeature));
        }

        /**
         * Only layer and GeoJson are required; featureId and tags may stay null.
         */
        @NonNull
        public MapFeature build() {
            if (layer == null || geoJson == null) {
                throw new IllegalArgumentException("MapFeature must have GeoJsonLayer and GeoJson");
            }
            return new MapFeature(this);
        }

        @NonNull
        public MapFeatureBuilder setGeoJson(@NonNull GeoJson geoJson) {
            this.geoJson = geoJson;

            return this;
        }

        @NonNull
        public MapFeatureBuilder setLayer(@NonNull GeoJsonLayer layer) {
            this.layer = layer;

            return this;
        }

        @NonNull
        public MapFeatureBuilder setFeatureId(@Nullable String featureId) {
            this.featureId = featureId;

            return this;
        }

        /**
         * Creates the tag set on first use; adding an icon that is already present leaves the set
         * unchanged.
         */
        @NonNull
        public MapFeatureBuilder addTag(@NonNull MapIcon icon) {
            if (tags == null) {
                tags = new HashSet<>();
            }
            tags.add(icon);

            return this;
        }
    }
}
