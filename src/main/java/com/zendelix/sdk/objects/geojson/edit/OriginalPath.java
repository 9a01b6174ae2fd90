package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.UUID;

/**
 * An original path made of {@link Segment}s with its {@link TourPath.Meta}.
 */
@JsonDeserialize(builder = OriginalPath.Builder.class)
public class OriginalPath extends IdObject {

    private final List<Segment> mSegments;
    private final TourPath.Meta mMeta;

    /**
     * Instantiates a new {@link OriginalPath.Builder}.
     */
    public static OriginalPath.Builder builder() {
        return new OriginalPath.Builder();
    }

    /**
     * Returns the {@link Segment}s of this object as a {@link GeoJsonFeatureCollection}.
     */
    @JsonIgnore
    public GeoJsonFeatureCollection asGeoJson() {
        // Derived values (GeoJSON, bbox, point) are computed from the segments on every call and
        // are not cached.
        return SegmentUtils.asGeoJson(this.mSegments);
    }

    /**
     * Returns a minimum {@link BoundingBox} that encloses all {@link Segment}s of this object.
     */
    @JsonIgnore
    public BoundingBox getBbox() {
        return SegmentUtils.getBbox(this.mSegments);
    }

    /**
     * Additional properties common to the full path.
     *
     * @see TourPath.Meta
     */
    public TourPath.Meta getMeta() {
        return mMeta;
    }

    /**
     * Returns a single {@link ApiLocation} derived from the {@link Segment}s of this path.
     */
    @JsonIgnore
    public ApiLocation getPoint() {
        return SegmentUtils.getPoint(this.mSegments);
    }

    /**
     * The segments of this path.
     */
    public List<Segment> getSegments() {
        return mSegments;
    }

    /**
     * Returns {@code true} if the {@link Segment}s list is empty.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return mSegments.isEmpty();
    }

    private OriginalPath(OriginalPath.Builder builder) {
        super(builder);

        // Copying decouples the path from later changes to the builder's list; how a null list is
        // treated is up to safeCopy.
        this.mSegments = CollectionUtils.safeCopy(builder.mSegments);
        // Meta is never null after construction: a missing value becomes an empty Meta built with
        // defaults.
        this.mMeta = builder.mMeta != null
            ? builder.mMeta
            : TourPath.Meta.builder().build();
    }

    @Override
    public OriginalPath.Builder newBuilder() {
        return new OriginalPath.Builder(this);
    }

    /**
     * A {@link OriginalPath} builder.
     */
    public static final class Builder extends BaseBuilder<Builder, OriginalPath> {

        private List<Segment> mSegments;
        private TourPath.Meta mMeta;

        /**
         * Instantiates a new {@link OriginalPath.Builder}.
         */
        public Builder() {
            // Each new builder gets a fresh random UUID as its id; the copy constructor keeps the
            // source id instead.
            this.mId = UUID.randomUUID().toString();
        }

        /**
         * Instantiates a {@link Builder} with the data from the {@link OriginalPath} object.
         * All non-collection fields are shallow-copied.
         *
         * @param originalPath The source object.
         */
        public Builder(OriginalPath originalPath) {
            super(originalPath);

            this.mSegments = CollectionUtils.safeCopy(originalPath.mSegments);
            this.mMeta = originalPath.mMeta;
        }

        /**
         * Copies the segments and the meta data of the given {@link TourPath}.
         */
        public Builder from(TourPath tourPath) {
            // Replaces both segments and meta, so any earlier values on this builder are
            // overwritten; the id stays unchanged.
            this.mSegments = CollectionUtils.safeCopy(tourPath.getSegments());
            this.mMeta = tourPath.getMeta();

            return this;
        }

        /**
         * Build a segments list from the given {@link GeoJson}.
         */
        public Builder from(GeoJson geoJson) {
            // The whole GeoJSON becomes exactly one segment, and any earlier segments list is
            // replaced.
            return segments(CollectionUtils.wrap(
                Segment.builder().from(geoJson).build()));
        }

        /**
         * Sets the {@link TourPath.Meta} of this path.
         */
        @JsonProperty("meta")
        public Builder meta(TourPath.Meta meta) {
            mMeta = meta;

            return this;
        }

        /**
         * The segments of this path.
         */
        @JsonProperty("segments")
        public Builder segments(List<Segment> segments) {
            // The list is stored by reference here; the copy happens only when build runs.
            mSegments = segments;

            return this;
        }

        /**
         * Overridden {@link BaseBuilder#self()}, type is the {@link OriginalPath.Builder} subclass.
         */
        @Override
        public Builder self() {
            return this;
        }

        /**
         * Builds a new {@link OriginalPath} object.
         */
        @Override
        public OriginalPath build() {
            return new OriginalPath(this);
        }

    }

}
